package ui.events;

/**
 * Framework layer: a focus listener under PatientForm's name, whose two names mean what Codename One's do
 * ({@code focusLost} when the user leaves the field); event.FieldListener has them the other way round.
 */
public interface FieldListener {
    void focusGained(ui.Component cmp);

    void focusLost(ui.Component cmp);

    /** A Codename One focus listener that hands each change on to {@code l} with the code's component. */
    static com.codename1.ui.events.FocusListener toPeer(FieldListener l) {
        return new com.codename1.ui.events.FocusListener() {
            @Override
            public void focusGained(com.codename1.ui.Component cmp) {
                l.focusGained(ui.Component.wrap(cmp));
            }

            @Override
            public void focusLost(com.codename1.ui.Component cmp) {
                l.focusLost(ui.Component.wrap(cmp));
            }
        };
    }
}
