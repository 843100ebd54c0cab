/*
 * Adapts each action event into a call to the static ConstantCombo.handleRendererAction. It passes
 * along the owner combo and the DefaultListCellRenderer bound at creation. Instances come only
 * from the static create, since the constructor is private.
 */
package app.pdf;

import events.ActionEvent;
import events.ActionListener;
import lists.DefaultListCellRenderer;

final class ComponentClickListener implements ActionListener {
    private final ConstantCombo owner;
    private final DefaultListCellRenderer view;

    private ComponentClickListener(ConstantCombo owner, DefaultListCellRenderer view) {
        this.owner = owner;
        this.view = view;
    }

    public static ActionListener create(ConstantCombo owner, DefaultListCellRenderer view) {
        return new ComponentClickListener(owner, view);
    }

    public void actionPerformed(ActionEvent _evt) {
        ConstantCombo.handleRendererAction(owner, view, _evt);
    }
}
