/*
 * Forwards every action event, together with the MultiItemSelector fixed at creation, to
 * DialogFactory.handleMultiItemAction; the private constructor leaves create as the only way to
 * build one.
 */
package app.model;

import events.ActionEvent;
import events.ActionListener;
import app.pdf.MultiItemSelector;

final class BoundActionListener implements ActionListener {
    private final MultiItemSelector target;

    private BoundActionListener(MultiItemSelector target) {
        this.target = target;
    }

    public static ActionListener create(MultiItemSelector target) {
        return new BoundActionListener(target);
    }

    public void actionPerformed(ActionEvent event) {
        DialogFactory.handleMultiItemAction(target, event);
    }
}
