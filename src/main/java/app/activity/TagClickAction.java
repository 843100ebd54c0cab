/*
 * An ActionListener adapter. create returns an instance holding four fixed references, and each
 * actionPerformed call passes them together with the event to the static
 * MedicationSchedulePage.onRowAction.
 */
package app.activity;

import ui.Button2;
import ui.Component;
import widgets.SelectableRow;
import events.ActionEvent;
import events.ActionListener;

/**
 * Forwards a click to MedicationSchedulePage.onRowAction with the handler, row, button and panel captured
 * at creation.
 */
final class TagClickAction implements ActionListener {

    private final Component panel;
    private final SelectableRow sourceTable;
    private final MedicationSchedulePage handler;
	private final Button2 button;

    /**
     * Private, so instances come only from create, which returns them as plain ActionListener.
     */
    private TagClickAction(MedicationSchedulePage handler, SelectableRow sourceTable, Button2 button, Component panel) {
        this.handler = handler;
        this.sourceTable = sourceTable;
        this.button = button;
        this.panel = panel;
    }

    public static ActionListener create(MedicationSchedulePage handler, SelectableRow sourceTable, Button2 button, Component panel) {
        return new TagClickAction(handler, sourceTable, button, panel);
    }

    /**
     * All four fields are final, so one listener always reports the same handler, row, button and
     * panel.
     */
    @Override
    public void actionPerformed(ActionEvent ev) {
        MedicationSchedulePage.onRowAction(handler, sourceTable, button, panel, ev);
    }
}
