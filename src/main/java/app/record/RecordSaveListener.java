package app.record;

/**
 * A save action that tells afterwards whether it saved (EvolutionScreen's save button closes the
 * screen only then).
 */
public interface RecordSaveListener extends events.ActionListener {

    boolean isSaved();
}
