package app.editor;

/**
 * Framework layer: the input rules for the editable cells of a table model (Codename One's
 * validation.Validator as its peer; table models return it from getCellEditor, as Codename One's
 * AbstractTableModel does from getValidator).
 */
public class CellEditor {
    private final com.codename1.ui.validation.Validator peer;

    public CellEditor(com.codename1.ui.validation.Validator peer) {
        this.peer = peer;
    }

    public com.codename1.ui.validation.Validator getPeer() {
        return peer;
    }
}
