package app.pdf;

import events.ActionEvent;
import events.ActionListener;
import n1.c_2;

/**
 * Binds one view to its ConstantCombo, so onViewInteraction receives the view that fired.
 */
final class ComponentClickListener implements ActionListener {
    private final ConstantCombo owner;
    private final c_2 view;

    private ComponentClickListener(ConstantCombo owner, c_2 view) {
        this.owner = owner;
        this.view = view;
    }

    public static ActionListener create(ConstantCombo owner, c_2 view) {
        return new ComponentClickListener(owner, view);
    }

    public void actionPerformed(ActionEvent _evt) {
        ConstantCombo.handleRendererAction(owner, view, _evt);
    }
}
