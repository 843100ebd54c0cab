package widget;

/**
 * Framework layer: an on/off switch (Codename One's components.Switch as its peer). Its action listeners
 * run after the switch has changed, so they read the new state.
 */
public class Switch extends ui.Component {
    public Switch() {
        this(new com.codename1.components.Switch());
    }

    protected Switch(com.codename1.components.Switch peer) {
        super(peer);
    }

    public com.codename1.components.Switch getSwitch() {
        return (com.codename1.components.Switch) peer;
    }

    // ---- state

    public void setOn() {
        getSwitch().setOn();
    }

    public void U7() {
        setOn();
    }

    public void show() {
        setOn();
    }

    public void setOff() {
        getSwitch().setOff();
    }

    public void pack() {
        setOff();
    }

    public boolean isOn() {
        return getSwitch().isOn();
    }

    public boolean T7() {
        return isOn();
    }

    @Override
    public boolean isSelected() {
        return isOn();
    }

    public boolean isChecked() {
        return isOn();
    }

    public boolean isOff() {
        return getSwitch().isOff();
    }

    public boolean S7() {
        return isOff();
    }

    public boolean isActive() {
        return isOff();
    }

    /** Whether the user can flip the switch. */
    public void setEditable(boolean editable) {
        setEnabled(editable);
    }

    // ---- size

    /**
     * The size the switch asks its container for. The callers ask a fraction (a half, a third) of the switch's
     * size; Codename One draws the thumb and track at their own size whatever the bounds, and a narrower box cuts
     * off the end of the track where the thumb shows the state, so the switch keeps at least its drawing's size.
     */
    public void setPreferredSize(geometry.Dimension size) {
        peer.setPreferredSize(null);
        com.codename1.ui.geom.Dimension drawing = peer.getPreferredSize();
        peer.setPreferredSize(new com.codename1.ui.geom.Dimension(Math.max(size.getPeer().getWidth(), drawing.getWidth()),
                Math.max(size.getPeer().getHeight(), drawing.getHeight())));
    }

    public void s6(geometry.Dimension size) {
        setPreferredSize(size);
    }

    /** The same call where a caller passes the size as a point (x is the width, y the height). */
    public void setLocation(geom.Point size) {
        setPreferredSize(new geometry.Dimension(size.getPeer().getX(), size.getPeer().getY()));
    }

    // ---- listeners: called each time the switch changes

    @Override
    public void addActionListener(events.ActionListener l) {
        getSwitch().addActionListener(events.ActionListener.toPeer(l));
    }

    public void addToggleListener(events.ActionListener l) {
        addActionListener(l);
    }

    public void addListener(events.ActionListener l) {
        addActionListener(l);
    }
}
