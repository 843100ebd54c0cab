package events;

/**
 * Framework layer: an action listener (Codename One's ui.events.ActionListener under the code's name). Its one
 * method is {@link #actionPerformed}; {@code g}, {@code perform}, {@code onClick} and {@code run} are the other
 * names callers use. {@link #toPeer} registers it on a Codename One component.
 */
public interface ActionListener<T extends ActionEvent> {
    void actionPerformed(T evt);

    default void g(T evt) {
        actionPerformed(evt);
    }

    default void perform(T evt) {
        actionPerformed(evt);
    }

    default void onClick(T evt) {
        actionPerformed(evt);
    }

    default void run(T evt) {
        actionPerformed(evt);
    }

    /** A Codename One listener that hands each event on to {@code l}. */
    @SuppressWarnings("unchecked")
    static com.codename1.ui.events.ActionListener toPeer(ActionListener l) {
        return e -> l.actionPerformed(new ActionEvent(e));
    }
}
