package events;

/**
 * Framework layer: a data-changed listener (Codename One's ui.events.DataChangedListener, which it is): told the
 * kind of change (DataChangedListener.ADDED, REMOVED, CHANGED) and the index it touched. Its one method is
 * {@link #a}; Codename One calls {@code dataChanged}.
 */
public interface ChangeListener extends com.codename1.ui.events.DataChangedListener {
    void a(int type, int index);

    @Override
    default void dataChanged(int type, int index) {
        a(type, index);
    }

    /** The Codename One listener for {@code l}: the listener itself. */
    static com.codename1.ui.events.DataChangedListener toPeer(ChangeListener l) {
        return l;
    }
}
