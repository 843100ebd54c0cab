/*
 * Forwards every action event, with the ItemSelector fixed at creation, to
 * DialogFactory.handleItemSelectorAction; the private constructor leaves create as the only way to
 * build one.
 */
package app.model;

import events.ActionEvent;
import events.ActionListener;
import app.pdf.ItemSelector;

final class QueryActionListener implements ActionListener {
    private final ItemSelector target;

    private QueryActionListener(ItemSelector target) {
        this.target = target;
    }

    public static ActionListener create(ItemSelector target) {
        return new QueryActionListener(target);
    }

    public void actionPerformed(ActionEvent event) {
        DialogFactory.handleItemSelectorAction(target, event);
    }
}
