/*
 * Routes action events to the query panel's static handler, passing along the panel captured when
 * the listener was created.
 */
package app.notification;

import events.ActionEvent;
import events.ActionListener;

final class QueryActionListener implements ActionListener {

    private final QueryPanel owner;

    private QueryActionListener(QueryPanel owner) {
        this.owner = owner;
    }

    public static ActionListener create(QueryPanel owner) {
        return new QueryActionListener(owner);
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        QueryPanel.handleAction(owner, e);
    }
}
