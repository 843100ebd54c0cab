package ui;

/**
 * Framework layer: the title bar of a form with its commands (Codename One's Toolbar as its peer), reached
 * through ui.Screen.wa().
 */
public class Toolbar extends ui.Panel {
    /** Wraps a form's Codename One toolbar (see ui.Component.wrap). */
    public Toolbar(com.codename1.ui.Toolbar peer) {
        super(peer);
    }

    public com.codename1.ui.Toolbar getToolbarPeer() {
        return (com.codename1.ui.Toolbar) peer;
    }

    /** Adds a material-icon command on the left of the bar; the listener runs when it is tapped. */
    public ui.Action addMaterialCommandToLeftBar(String name, char icon, float size, events.ActionListener l) {
        return ui.Action.wrap(getToolbarPeer().addMaterialCommandToLeftBar(name, icon, size, events.ActionListener.toPeer(l)));
    }

    /** Adds a material-icon command on the right of the bar. */
    public ui.Action addMaterialCommandToRightBar(String name, char icon, float size, events.ActionListener l) {
        return ui.Action.wrap(getToolbarPeer().addMaterialCommandToRightBar(name, icon, size, events.ActionListener.toPeer(l)));
    }

    /** Adds a command with an image on the right of the bar. */
    public ui.Action addCommandToRightBar(String name, ui.Icon icon, events.ActionListener l) {
        return ui.Action.wrap(getToolbarPeer().addCommandToRightBar(name, icon == null ? null : icon.getPeer(),
                events.ActionListener.toPeer(l)));
    }

    /** The button that shows a command, or null. */
    public ui.Button findCommandComponent(ui.Action command) {
        if (command == null) {
            return null;
        }
        return (ui.Button) ui.Component.wrap(getToolbarPeer().findCommandComponent(command.getPeer()));
    }

    public void removeCommand(ui.Action command) {
        getToolbarPeer().removeCommand(command.getPeer());
    }

    /** The commands on the right of the bar. */
    public java.util.List<ui.Action> getRightBarCommands() {
        java.util.List<ui.Action> result = new java.util.ArrayList<>();
        for (com.codename1.ui.Command c : getToolbarPeer().getRightBarCommands()) {
            result.add(ui.Action.wrap(c));
        }
        return result;
    }

    public void addCommandToLeftBar(ui.Action command) {
        getToolbarPeer().addCommandToLeftBar(command.getPeer());
    }

    public void addCommandToOverflowMenu(ui.Action command) {
        getToolbarPeer().addCommandToOverflowMenu(command.getPeer());
    }

    /** Shows a component in place of the title. */
    public void setTitleComponent(ui.Component title) {
        getToolbarPeer().setTitleComponent(title.getPeer());
    }

    /** The title component of the bar. */
    public ui.Component getTitleComponent() {
        return ui.Component.wrap(getToolbarPeer().getTitleComponent());
    }
}
