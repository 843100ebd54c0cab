package events;

/**
 * Framework layer: a selection listener (Codename One's ui.events.SelectionListener, which it is): told the old
 * and the new selected index (of tabs). Its one method is {@link #onValuesChanged}; Codename One calls
 * {@code selectionChanged}.
 */
public interface IntIntListener extends com.codename1.ui.events.SelectionListener {
    void onValuesChanged(int oldSelected, int newSelected);

    @Override
    default void selectionChanged(int oldSelected, int newSelected) {
        onValuesChanged(oldSelected, newSelected);
    }

    /** The Codename One listener for {@code l}: the listener itself. */
    static com.codename1.ui.events.SelectionListener toPeer(IntIntListener l) {
        return l;
    }
}
