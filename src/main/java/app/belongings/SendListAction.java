/*
 * Binds one PatientDetailForm.ActionButton to its index, 0 to 3 from the form's constructor, and
 * on each click calls that button's openSendList with the index.
 */
package app.belongings;

import events.ActionEvent;
import events.ActionListener;

final class SendListAction implements ActionListener {
    private final PatientDetailForm.ActionButton button;
    private final int index;

    private SendListAction(final PatientDetailForm.ActionButton button, final int index) {
        this.button = button;
        this.index = index;
    }

    public static ActionListener create(final PatientDetailForm.ActionButton button, final int index) {
        return new SendListAction(button, index);
    }

    @Override
    public void actionPerformed(final ActionEvent actionEvent) {
        button.openSendList(index);
    }
}
