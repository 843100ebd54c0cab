package fields;

/**
 * Framework layer: a drop-down choice of texts (Codename One's ComboBox as its peer, over a
 * DefaultListModel of the texts).
 */
public class ComboField extends ui.Component {
    public ComboField() {
        this(new com.codename1.ui.ComboBox<String>());
    }

    protected ComboField(com.codename1.ui.ComboBox<String> peer) {
        super(peer);
    }

    @SuppressWarnings("unchecked")
    public com.codename1.ui.ComboBox<String> getComboBox() {
        return (com.codename1.ui.ComboBox<String>) peer;
    }

    /** Replaces the choices; the first one becomes selected. */
    public void setItems(String[] items) {
        getComboBox().setModel(new com.codename1.ui.list.DefaultListModel<String>(items));
    }

    /** The chosen text, or null when nothing is chosen. */
    public String getSelectedText() {
        return getComboBox().getSelectedItem();
    }

    /** The index of the chosen text, or -1 when nothing is chosen. */
    public int getSelectedIndex() {
        return getComboBox().getSelectedIndex();
    }

    public void setSelectedIndex(int index) {
        getComboBox().setSelectedIndex(index);
    }
}
