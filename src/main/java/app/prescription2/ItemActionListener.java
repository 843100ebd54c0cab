/*
 * Forwards each action event, together with the window given to create, to the static
 * PrescriptionWindow.onItemAction, which handles item actions.
 */
package app.prescription2;

import events.ActionEvent;
import events.ActionListener;

final class ItemActionListener implements ActionListener {
    private final PrescriptionWindow outer;

    private ItemActionListener(PrescriptionWindow outer) {
        this.outer = outer;
    }

    public static ActionListener create(PrescriptionWindow outer) {
        return new ItemActionListener(outer);
    }

    @Override
    public void actionPerformed(ActionEvent event) {
        PrescriptionWindow.onItemAction(this.outer, event);
    }
}
