/*
 * Adapts a click to a static call on PatientSearchScreen: create captures the owner screen, the
 * row and the panel, and every actionPerformed passes those three plus the event to
 * PatientSearchScreen.access$300.
 */
package app.activity;

import widgets.SelectableRow;
import events.ActionEvent;
import events.ActionListener;
import ui.Panel;

final class ForwardingActionOne implements ActionListener {

    private final PatientSearchScreen owner;

    private final SelectableRow settings;

    private final Panel panel;

    private ForwardingActionOne(PatientSearchScreen owner, SelectableRow settings, Panel panel) {
        this.owner = owner;
        this.settings = settings;
        this.panel = panel;
    }

    /**
     * The constructor is private, so this factory is the only way to get an instance; each call
     * returns a new listener.
     */
    public static ActionListener create(PatientSearchScreen owner, SelectableRow settings, Panel panel) {
        return new ForwardingActionOne(owner, settings, panel);
    }

    @Override
    public void actionPerformed(ActionEvent event) {
        PatientSearchScreen.access$300(owner, settings, panel, event);
    }

}
