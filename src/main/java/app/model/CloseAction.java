/*
 * Listener for a SelectionDialog's close button. It wipes the pick, marks the dialog closed rather
 * than cleared, and then disposes it.
 */
package app.model;

import events.ActionEvent;
import events.ActionListener;

final class CloseAction implements ActionListener {
    private final SelectionDialog dialog;

    private CloseAction(SelectionDialog dialogParam) {
        this.dialog = dialogParam;
    }

    public static ActionListener create(SelectionDialog dialogParam) {
        return new CloseAction(dialogParam);
    }

    @Override // events.ActionListener
    public void actionPerformed(ActionEvent actionEvent) {
        // Nulling both fields makes getSelected and getSelectedText report that nothing was
        // picked.
        this.dialog.selected = null;
        this.dialog.selectedValue = null;
        this.dialog.closed = true;
        this.dialog.onExit();
    }
}
