package ui;

/** Framework layer: the check box (Codename One's CheckBox as its peer). */
public class CheckBox extends Button {
    public CheckBox() {
        this(new com.codename1.ui.CheckBox());
    }

    public CheckBox(String text) {
        this(new com.codename1.ui.CheckBox(text));
    }

    public CheckBox(String text, Icon icon) {
        this(new com.codename1.ui.CheckBox(text, icon == null ? null : icon.getPeer()));
    }

    protected CheckBox(com.codename1.ui.CheckBox peer) {
        super(peer);
    }

    public com.codename1.ui.CheckBox getCheckBoxPeer() {
        return (com.codename1.ui.CheckBox) peer;
    }

    @Override
    public boolean isSelected() {
        return getCheckBoxPeer().isSelected();
    }

    public boolean f8() {
        return isSelected();
    }

    @Override
    public void setSelected(boolean selected) {
        getCheckBoxPeer().setSelected(selected);
    }

    public void v8(boolean selected) {
        setSelected(selected);
    }

    public void setChecked(boolean selected) {
        setSelected(selected);
    }

    /** Shows the check box as a toggle button. */
    @Override
    public void setToggle(boolean toggle) {
        getCheckBoxPeer().setToggle(toggle);
    }

    public void setToggleEnabled(boolean toggle) {
        setToggle(toggle);
    }

    /** Puts the check mark on the other side of the text. */
    public void setOppositeSide(boolean opposite) {
        getCheckBoxPeer().setOppositeSide(opposite);
    }

    public void u8(boolean opposite) {
        setOppositeSide(opposite);
    }

    /** Listens for changes of the selected state. */
    public void addChangeListener(events.ActionListener l) {
        getCheckBoxPeer().addChangeListener(events.ActionListener.toPeer(l));
    }

    public void s8(events.ActionListener l) {
        addChangeListener(l);
    }

    public String getLabelText() {
        return getText();
    }
}
