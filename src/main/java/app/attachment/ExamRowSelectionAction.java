/*
 * Listener for one row of ExamRequestPanel. It holds the panel, the SelectableRow and that row's
 * inner panel, and on each action passes all three plus the event to ExamRequestPanel.access$600.
 */
package app.attachment;

import ui.Panel;
import widgets.SelectableRow;
import events.ActionEvent;
import events.ActionListener;

final class ExamRowSelectionAction implements ActionListener {
    private final ExamRequestPanel panel;
    private final SelectableRow row;
    private final Panel rowPanel;

    private ExamRowSelectionAction(ExamRequestPanel panel, SelectableRow row, Panel rowPanel) {
        this.panel = panel;
        this.row = row;
        this.rowPanel = rowPanel;
    }

    /**
     * The only way to build one, since the constructor is private.
     */
    public static ActionListener create(ExamRequestPanel panel, SelectableRow row, Panel rowPanel) {
        return new ExamRowSelectionAction(panel, row, rowPanel);
    }

    @Override
    public void actionPerformed(ActionEvent event) {
        ExamRequestPanel.access$600(this.panel, this.row, this.rowPanel, event);
    }
}
