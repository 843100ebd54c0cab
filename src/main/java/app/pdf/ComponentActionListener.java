package app.pdf;

import h1.c_2;
import events.ActionEvent;
import events.ActionListener;

/**
 * Binds one button to its ConstantCombo, so changeComponent knows which button fired.
 */
final class ComponentActionListener implements ActionListener {
    private final ConstantCombo owner;
    private final c_2 button;

    private ComponentActionListener(ConstantCombo owner, c_2 button) {
        this.owner = owner;
        this.button = button;
    }

    public static ActionListener create(ConstantCombo owner, c_2 button) {
        return new ComponentActionListener(owner, button);
    }

    public void actionPerformed(ActionEvent _evt) {
        // Passes the owner, the bound button and the event.
        ConstantCombo.handleComboAction(owner, button, _evt);
    }
}
