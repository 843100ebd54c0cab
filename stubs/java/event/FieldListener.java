package event;

/**
 * Framework layer: a focus listener (Codename One's ui.events.FocusListener under the code's name), told with the
 * code's component when it gains and loses the focus. Its two names stand the other way round from Codename One's:
 * the code leaves a field in {@code focusGained} (named {@code a} under the code's other name: the typed value
 * taken, the limits checked) and enters it in {@code focusLost} ({@code b}). {@link #toPeer} registers it on a
 * Codename One component.
 */
public interface FieldListener {
    void focusGained(ui.Component cmp);

    void focusLost(ui.Component cmp);

    /** A Codename One focus listener that hands each change on to {@code l} with the code's component. */
    static com.codename1.ui.events.FocusListener toPeer(FieldListener l) {
        return new com.codename1.ui.events.FocusListener() {
            @Override
            public void focusGained(com.codename1.ui.Component cmp) {
                l.focusLost(ui.Component.wrap(cmp));
            }

            @Override
            public void focusLost(com.codename1.ui.Component cmp) {
                l.focusGained(ui.Component.wrap(cmp));
            }
        };
    }
}
