package app.activity;

import h1.r_2;
import j0.g_2;
import j1.a_2;
import j1.b_2;

/**
 * Binds table, row and panel once at creation, so RowTable.handleRowAction receives the same three
 * with every event.
 */
final class TableRefreshListener implements b_2 {
    private final RowTable table;
    private final g_2 row;
    private final r_2 panel;

    private TableRefreshListener(RowTable table, g_2 row, r_2 panel) {
        this.table = table;
        this.row = row;
        this.panel = panel;
    }

    public static b_2 create(RowTable table, g_2 row, r_2 panel) {
        return new TableRefreshListener(table, row, panel);
    }

    @Override
    public void g(a_2 event) {
        RowTable.handleRowAction(table, row, panel, event);
    }
}
