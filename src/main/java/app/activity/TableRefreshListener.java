/*
 * Passes each action event to RowTable.handleRowAction together with the table, row and panel
 * fixed at creation, so each listener instance stays bound to one row.
 */
package app.activity;

import ui.Panel;
import widgets.SelectableRow;
import events.ActionEvent;
import events.ActionListener;

final class TableRefreshListener implements ActionListener {
    private final RowTable table;
    private final SelectableRow row;
    private final Panel panel;

    private TableRefreshListener(RowTable table, SelectableRow row, Panel panel) {
        this.table = table;
        this.row = row;
        this.panel = panel;
    }

    /**
     * The constructor is private; each call returns a new listener.
     */
    public static ActionListener create(RowTable table, SelectableRow row, Panel panel) {
        return new TableRefreshListener(table, row, panel);
    }

    @Override
    public void actionPerformed(ActionEvent event) {
        RowTable.handleRowAction(table, row, panel, event);
    }
}
