package ui;

/** Framework layer: the button (Codename One's Button as its peer); its action listeners fire on a tap. */
public class Button extends Button2 {
    public Button() {
        this(new com.codename1.ui.Button());
    }

    public Button(String text) {
        this(new com.codename1.ui.Button(text));
    }

    public Button(String text, Icon icon) {
        this(new com.codename1.ui.Button(text, icon == null ? null : icon.getPeer()));
    }

    public Button(Icon icon) {
        this(new com.codename1.ui.Button(icon == null ? null : icon.getPeer()));
    }

    /** A button that shows and fires a command. */
    public Button(Action command) {
        this(new com.codename1.ui.Button(command.getPeer()));
    }

    protected Button(com.codename1.ui.Button peer) {
        super(peer);
    }

    public com.codename1.ui.Button getButtonPeer() {
        return (com.codename1.ui.Button) peer;
    }

    @Override
    public void addActionListener(events.ActionListener l) {
        getButtonPeer().addActionListener(events.ActionListener.toPeer(l));
    }

    public void setClickListener(events.ActionListener l) {
        addActionListener(l);
    }

    public void setOnClick(events.ActionListener l) {
        addActionListener(l);
    }

    public void onClick(events.ActionListener l) {
        addActionListener(l);
    }

    /** Puts the button in its pressed state, as the start of a tap does. */
    public void pressed() {
        getButtonPeer().pressed();
    }

    public void h8() {
        pressed();
    }

    /** Releases the button: its listeners and command run, as at the end of a tap. */
    public void released() {
        getButtonPeer().released();
    }

    public void i8() {
        released();
    }

    /** The command the button shows and fires. */
    public void setCommand(Action command) {
        getButtonPeer().setCommand(command == null ? null : command.getPeer());
    }

    public void o8(Action command) {
        setCommand(command);
    }

    public Action getCommand() {
        return Action.wrap(getButtonPeer().getCommand());
    }

    public void setRolloverIcon(Icon icon) {
        getButtonPeer().setRolloverIcon(icon == null ? null : icon.getPeer());
    }

    public void setCapsText(boolean caps) {
        getButtonPeer().setCapsText(caps);
    }

    public void setTactile(boolean tactile) {
        getButtonPeer().setTactileTouch(tactile);
    }

    /** The readable callers use these names where the obfuscated ones enable the button. */
    public void setPrimary(boolean enabled) {
        setEnabled(enabled);
    }

    public void setEmphasized(boolean enabled) {
        setEnabled(enabled);
    }

    public void setFlat(boolean enabled) {
        setEnabled(enabled);
    }

    public void setDefault(boolean enabled) {
        setEnabled(enabled);
    }

    public void setDefaultButton(boolean enabled) {
        setEnabled(enabled);
    }

    public void setBorderless(boolean enabled) {
        setEnabled(enabled);
    }

    public void setBackButton(boolean enabled) {
        setEnabled(enabled);
    }
}
