/*
 * Forwards action events from one selectable row to a static handler on the notification panel, so
 * each listener only remembers its panel and row.
 */
package app.notification;

import widgets.SelectableRow;
import events.ActionEvent;
import events.ActionListener;

final class ListClickListener implements ActionListener {

    private final NotificationPanel owner;
    private final SelectableRow target;

    private ListClickListener(NotificationPanel owner, SelectableRow target) {
        this.owner = owner;
        this.target = target;
    }

    public static ActionListener create(NotificationPanel owner, SelectableRow target) {
        return new ListClickListener(owner, target);
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        NotificationPanel.handleRowClick(owner, target, e);
    }
}
