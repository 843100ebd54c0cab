package app.pdf;

import j1.a_2;
import j1.b_2;
import n1.c_2;

/**
 * Binds one view to its ConstantCombo, so onViewInteraction receives the view that fired.
 */
final class ComponentClickListener implements b_2 {
    private final ConstantCombo owner;
    private final c_2 view;

    private ComponentClickListener(ConstantCombo owner, c_2 view) {
        this.owner = owner;
        this.view = view;
    }

    public static b_2 create(ConstantCombo owner, c_2 view) {
        return new ComponentClickListener(owner, view);
    }

    public void g(a_2 _evt) {
        ConstantCombo.onViewInteraction(owner, view, _evt);
    }
}
