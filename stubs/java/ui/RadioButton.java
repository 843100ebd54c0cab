package ui;

/** Framework layer: the radio button (Codename One's RadioButton as its peer); also a Tabs tab button. */
public class RadioButton extends Button {
    public RadioButton() {
        this(new com.codename1.ui.RadioButton());
    }

    public RadioButton(String text) {
        this(new com.codename1.ui.RadioButton(text));
    }

    public RadioButton(String text, Icon icon) {
        this(new com.codename1.ui.RadioButton(text, icon == null ? null : icon.getPeer()));
    }

    protected RadioButton(com.codename1.ui.RadioButton peer) {
        super(peer);
    }

    public com.codename1.ui.RadioButton getRadioButtonPeer() {
        return (com.codename1.ui.RadioButton) peer;
    }

    @Override
    public boolean isSelected() {
        return getRadioButtonPeer().isSelected();
    }

    public boolean f8() {
        return isSelected();
    }

    @Override
    public void setSelected(boolean selected) {
        getRadioButtonPeer().setSelected(selected);
    }

    public void x8(boolean selected) {
        setSelected(selected);
    }

    public void setActive(boolean selected) {
        setSelected(selected);
    }
}
