/*
 * Adapts each action event into a call to the static ConstantCombo.handleComboAction. It passes
 * along the owner combo and the AutoCompleteTextField bound at creation. The constructor is
 * private, so the static create is the only way to get an instance.
 */
package app.pdf;

import ui.AutoCompleteTextField;
import events.ActionEvent;
import events.ActionListener;

final class ComponentActionListener implements ActionListener {
    private final ConstantCombo owner;
    private final AutoCompleteTextField button;

    private ComponentActionListener(ConstantCombo owner, AutoCompleteTextField button) {
        this.owner = owner;
        this.button = button;
    }

    public static ActionListener create(ConstantCombo owner, AutoCompleteTextField button) {
        return new ComponentActionListener(owner, button);
    }

    public void actionPerformed(ActionEvent _evt) {
        ConstantCombo.handleComboAction(owner, button, _evt);
    }
}
