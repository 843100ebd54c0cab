package ui;

/** Framework layer: the single-line text field (Codename One's TextField as its peer). */
public class TextField extends TextArea {
    public TextField() {
        this(new com.codename1.ui.TextField());
    }

    public TextField(String text) {
        this(new com.codename1.ui.TextField(text));
    }

    /** A field with text, hint, width in columns and input constraint. */
    public TextField(String text, String hint, int columns, int constraint) {
        this(new com.codename1.ui.TextField(text, hint, columns, constraint));
    }

    protected TextField(com.codename1.ui.TextField peer) {
        super(peer);
    }

    public com.codename1.ui.TextField getTextFieldPeer() {
        return (com.codename1.ui.TextField) peer;
    }

    public void setCursorPosition(int position) {
        getTextFieldPeer().setCursorPosition(position);
    }

    public void a9(int position) {
        setCursorPosition(position);
    }

    /** The field itself (the text component of the field). */
    public TextField getTextComponent() {
        return this;
    }

    public void setLabel(String name) {
        setName(name);
    }

    // ---- the readable twin's names for J7/s8/H and the parent's revalidate

    public boolean isKeyboardVisible() {
        return isEditing();
    }

    public void hideKeyboard() {
        stopEditing();
    }

    public void dismiss() {
        startEditing();
    }

    /** The field's container, laid out again by show(). */
    public Keyboard getKeyboard() {
        return new Keyboard(getParent());
    }

    /** What getKeyboard gives: the container of the field; show() lays it out again. */
    public static final class Keyboard {
        private final Panel parent;

        Keyboard(Panel parent) {
            this.parent = parent;
        }

        public void show() {
            if (parent != null) {
                parent.revalidate();
            }
        }
    }
}
