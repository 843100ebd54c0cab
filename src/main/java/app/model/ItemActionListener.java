/*
 * Forwards every action event, with the SelectionDialog fixed at creation, to
 * SelectionDialog.handleAction; the private constructor leaves create as the only way to build
 * one.
 */
package app.model;

import events.ActionEvent;
import events.ActionListener;

final class ItemActionListener implements ActionListener {
    private final SelectionDialog target;

    private ItemActionListener(SelectionDialog target) {
        this.target = target;
    }

    public static ActionListener create(SelectionDialog target) {
        return new ItemActionListener(target);
    }

    public void actionPerformed(ActionEvent event) {
        SelectionDialog.handleAction(target, event);
    }
}
