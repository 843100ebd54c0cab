package app.activity;

import ui.Panel;
import widgets.SelectableRow;
import events.ActionEvent;
import events.ActionListener;

/**
 * Adapter that forwards every action event to MedicationSchedulePage.onRowClicked, together with the field, context
 * and panel captured at creation.
 */
final class ActionForwarder3 implements ActionListener {
    private final MedicationSchedulePage owner;
    private final SelectableRow context;
    private final Panel panel;

    private ActionForwarder3(MedicationSchedulePage owner, SelectableRow context, Panel panel) {
        this.owner = owner;
        this.context = context;
        this.panel = panel;
    }

    public static ActionListener create(MedicationSchedulePage owner, SelectableRow context, Panel panel) {
        return new ActionForwarder3(owner, context, panel);
    }

    @Override
    public void actionPerformed(ActionEvent event) {
        MedicationSchedulePage.onRowClicked(this.owner, this.context, this.panel, event);
    }
}
