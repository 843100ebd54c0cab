package ui;

/**
 * Framework layer: a text field with its label and messages in one container (Codename One's TextComponent as
 * its peer). The builder calls return the same component.
 */
public class TextComponent extends ui.Panel {
    public TextComponent() {
        this(new com.codename1.ui.TextComponent());
    }

    /** Wraps an existing Codename One text component (see ui.Component.wrap). */
    public TextComponent(com.codename1.ui.TextComponent peer) {
        super(peer);
    }

    public com.codename1.ui.TextComponent getTextComponentPeer() {
        return (com.codename1.ui.TextComponent) peer;
    }

    /** The error message under the field; null clears it. */
    public TextComponent errorMessage(String message) {
        getTextComponentPeer().errorMessage(message);
        return this;
    }

    /** Whether the field takes several lines. */
    public TextComponent multiline(boolean multiline) {
        getTextComponentPeer().multiline(multiline);
        return this;
    }

    /** The text field inside. */
    public ui.TextField getField() {
        return (ui.TextField) ui.Component.wrap(getTextComponentPeer().getField());
    }
}
