package app.pdf;

import h1.c_2;
import j1.a_2;
import j1.b_2;

/**
 * Binds one button to its ConstantCombo, so changeComponent knows which button fired.
 */
final class ComponentActionListener implements b_2 {
    private final ConstantCombo owner;
    private final c_2 button;

    private ComponentActionListener(ConstantCombo owner, c_2 button) {
        this.owner = owner;
        this.button = button;
    }

    public static b_2 create(ConstantCombo owner, c_2 button) {
        return new ComponentActionListener(owner, button);
    }

    public void g(a_2 _evt) {
        // Passes the owner, the bound button and the event.
        ConstantCombo.changeComponent(owner, button, _evt);
    }
}
