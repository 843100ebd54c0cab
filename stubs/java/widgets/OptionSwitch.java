package widgets;

/**
 * Framework layer: a two-state switch with a text for each state (Codename One's components.Switch, which draws
 * its thumb on the side of its state, beside a label showing the text of that state, in a panel that can also show
 * a header above them). Index 0 is the "on" state, index 1 "off".
 */
public class OptionSwitch extends ui.Panel {
    private final com.codename1.components.Switch onOff;
    private final com.codename1.ui.Label stateText = new com.codename1.ui.Label();
    private String onText = "";
    private String offText = "";

    public OptionSwitch() {
        super(new com.codename1.ui.Container(new com.codename1.ui.layouts.BorderLayout()));
        onOff = new com.codename1.components.Switch();
        getContainer().add(com.codename1.ui.layouts.BorderLayout.CENTER, stateText);
        getContainer().add(com.codename1.ui.layouts.BorderLayout.EAST, onOff);
        onOff.addActionListener(e -> showStateText());
    }

    /** Shows {@code header} above the switch, replacing any earlier one. */
    public void setHeader(ui.Component header) {
        getContainer().add(com.codename1.ui.layouts.BorderLayout.NORTH, header.getPeer());
    }

    // ---- texts

    public void setOnText(String text) {
        onText = text;
        showStateText();
    }

    public void setOffText(String text) {
        offText = text;
        showStateText();
    }

    public void setLabels(String onText, String offText) {
        setOnText(onText);
        setOffText(offText);
    }

    private void showStateText() {
        stateText.setText(onOff.isOn() ? onText : offText);
    }

    // ---- state

    @Override
    public boolean isSelected() {
        return onOff.isOn();
    }

    @Override
    public void setSelected(boolean on) {
        onOff.setValue(on);
        showStateText();
    }

    public int getSelectedIndex() {
        return isSelected() ? 0 : 1;
    }

    public void setSelectedIndex(int index) {
        setSelected(index == 0);
    }

    /** Called each time the user flips the switch. */
    @Override
    public void addActionListener(events.ActionListener l) {
        onOff.addActionListener(events.ActionListener.toPeer(l));
    }
}
