package app.pdf;

import j1.a_2;
import j1.b_2;

/**
 * Forwards the event, with its owner, to SelectionController.viewHandler.
 */
final class DetachPdfListener implements b_2 {
    private final SelectionController owner;

    private DetachPdfListener(SelectionController owner) {
        this.owner = owner;
    }

    public static b_2 create(SelectionController owner) {
        return new DetachPdfListener(owner);
    }

    public void g(a_2 _evt) {
        SelectionController.viewHandler(owner, _evt);
    }
}
