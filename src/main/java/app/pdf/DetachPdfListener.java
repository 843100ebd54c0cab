/*
 * Turns each action event into a call to SelectionController.viewHandler with the owner bound at
 * creation. The private constructor leaves the static create as the only factory.
 */
package app.pdf;

import events.ActionEvent;
import events.ActionListener;

final class DetachPdfListener implements ActionListener {
    private final SelectionController owner;

    private DetachPdfListener(SelectionController owner) {
        this.owner = owner;
    }

    public static ActionListener create(SelectionController owner) {
        return new DetachPdfListener(owner);
    }

    public void actionPerformed(ActionEvent _evt) {
        SelectionController.viewHandler(owner, _evt);
    }
}
