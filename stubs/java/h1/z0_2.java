package h1;

/**
 * Framework layer: a text field with its label and messages in one container (Codename One's TextComponent as
 * its peer). The builder calls return the same component.
 */
public class z0_2 extends ui.Panel {
    public z0_2() {
        this(new com.codename1.ui.TextComponent());
    }

    /** Wraps an existing Codename One text component (see ui.Component.wrap). */
    public z0_2(com.codename1.ui.TextComponent peer) {
        super(peer);
    }

    public com.codename1.ui.TextComponent getTextComponentPeer() {
        return (com.codename1.ui.TextComponent) peer;
    }

    /** The error message under the field; null clears it. */
    public z0_2 q9(String message) {
        getTextComponentPeer().errorMessage(message);
        return this;
    }

    /** Whether the field takes several lines. */
    public z0_2 B9(boolean multiline) {
        getTextComponentPeer().multiline(multiline);
        return this;
    }

    /** The text field inside. */
    public ui.TextField x9() {
        return (ui.TextField) ui.Component.wrap(getTextComponentPeer().getField());
    }
}
