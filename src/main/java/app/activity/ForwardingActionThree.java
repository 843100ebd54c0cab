/*
 * Binds one AdmissionsScreen row action to a listener whose three captured references never
 * change, so the same row and panel reach onRowAction on every event.
 */
package app.activity;

import widgets.SelectableRow;
import events.ActionEvent;
import events.ActionListener;
import ui.Panel;

/**
 * Captures the owner screen, row and panel at creation. Each event is passed with them to
 * AdmissionsScreen.onRowAction.
 */
final class ForwardingActionThree implements ActionListener {

    private final AdmissionsScreen owner;

    private final SelectableRow settings;

    private final Panel panel;

    private ForwardingActionThree(AdmissionsScreen owner, SelectableRow settings, Panel panel) {
        this.owner = owner;
        this.settings = settings;
        this.panel = panel;
    }

    /**
     * Each call builds a separate listener; because the constructor is private, this factory is
     * the sole way to get one.
     */
    public static ActionListener create(AdmissionsScreen owner, SelectableRow settings, Panel panel) {
        return new ForwardingActionThree(owner, settings, panel);
    }

    @Override
    public void actionPerformed(ActionEvent event) {
        AdmissionsScreen.onRowAction(owner, settings, panel, event);
    }

}
