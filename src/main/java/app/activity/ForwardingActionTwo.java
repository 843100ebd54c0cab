/*
 * Adapts a click to a static call on VaccineListPanel: create captures the owner panel, the row
 * and the panel, and every actionPerformed passes those three plus the event to
 * VaccineListPanel.access$300.
 */
package app.activity;

import widgets.SelectableRow;
import events.ActionEvent;
import events.ActionListener;
import ui.Panel;

final class ForwardingActionTwo implements ActionListener {

    private final VaccineListPanel owner;

    private final SelectableRow settings;

    private final Panel panel;

    private ForwardingActionTwo(VaccineListPanel owner, SelectableRow settings, Panel panel) {
        this.owner = owner;
        this.settings = settings;
        this.panel = panel;
    }

    /**
     * The constructor is private, so this factory is the only way to get an instance; each call
     * returns a new listener.
     */
    public static ActionListener create(VaccineListPanel owner, SelectableRow settings, Panel panel) {
        return new ForwardingActionTwo(owner, settings, panel);
    }

    @Override
    public void actionPerformed(ActionEvent event) {
        VaccineListPanel.access$300(owner, settings, panel, event);
    }

}
