/*
 * Toggles a result row between collapsed and expanded heights on each click. When the row is
 * selected, it also looks up the row's record in the task's row map and stores it on the task.
 */
package app.notification;

import widgets.SelectableRow;
import events.ActionEvent;
import events.ActionListener;

final class ResultClickListener implements ActionListener {

    private final ResultCallback owner;
    private final SelectableRow target;

    private ResultClickListener(ResultCallback owner, SelectableRow target) {
        this.owner = owner;
        this.target = target;
    }

    public static ActionListener create(ResultCallback owner, SelectableRow target) {
        return new ResultClickListener(owner, target);
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // A selected row is expanded and its record becomes the current one.
        if (target.isSelected()) {
            target.getContent().getStyle().setHeight(90);
            owner.task.selectedRecord = owner.task.panel.rowRecords.get(target);
        } else {
            target.getContent().getStyle().setHeight(30);
        }
        // The refresh runs after either branch so the new height is laid out.
        target.refresh();
    }
}
