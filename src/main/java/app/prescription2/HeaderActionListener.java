/*
 * Forwards each action event, together with the window given to create, to the static
 * PrescriptionWindow.onHeaderAction, which handles the header's actions.
 */
package app.prescription2;

import events.ActionEvent;
import events.ActionListener;

final class HeaderActionListener implements ActionListener {
    private final PrescriptionWindow outer;

    private HeaderActionListener(PrescriptionWindow outer) {
        this.outer = outer;
    }

    public static ActionListener create(PrescriptionWindow outer) {
        return new HeaderActionListener(outer);
    }

    @Override
    public void actionPerformed(ActionEvent event) {
        PrescriptionWindow.onHeaderAction(this.outer, event);
    }
}
