package app.attachment;

import h1.r_2;
import j0.g_2;
import j1.a_2;
import j1.b_2;

/**
 * Listener that passes a selection event to the panel together with the row and the row panel it
 * was created for.
 */
final class ExamRowSelectionAction implements b_2 {
    private final ExamRequestPanel panel;
    private final g_2 row;
    private final r_2 rowPanel;

    private ExamRowSelectionAction(ExamRequestPanel panel, g_2 row, r_2 rowPanel) {
        this.panel = panel;
        this.row = row;
        this.rowPanel = rowPanel;
    }

    public static b_2 create(ExamRequestPanel panel, g_2 row, r_2 rowPanel) {
        return new ExamRowSelectionAction(panel, row, rowPanel);
    }

    @Override
    public void g(a_2 event) {
        ExamRequestPanel.access$600(this.panel, this.row, this.rowPanel, event);
    }
}
