package widgets;

/**
 * Framework layer: a two-state switch with a text for each state (Codename One's components.OnOffSwitch,
 * held in a panel that can also show a header above it). Index 0 is the "on" state, index 1 "off".
 */
public class OptionSwitch extends ui.Panel {
    private final com.codename1.components.OnOffSwitch onOff;

    public OptionSwitch() {
        super(new com.codename1.ui.Container(new com.codename1.ui.layouts.BorderLayout()));
        onOff = new com.codename1.components.OnOffSwitch();
        getContainer().add(com.codename1.ui.layouts.BorderLayout.CENTER, onOff);
    }

    /** Shows {@code header} above the switch, replacing any earlier one. */
    public void setHeader(ui.Component header) {
        getContainer().add(com.codename1.ui.layouts.BorderLayout.NORTH, header.getPeer());
    }

    // ---- texts

    public void setOnText(String text) {
        onOff.setOn(text);
    }

    public void setOffText(String text) {
        onOff.setOff(text);
    }

    public void setLabels(String onText, String offText) {
        setOnText(onText);
        setOffText(offText);
    }

    // ---- state

    @Override
    public boolean isSelected() {
        return onOff.isValue();
    }

    @Override
    public void setSelected(boolean on) {
        onOff.setValue(on);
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
