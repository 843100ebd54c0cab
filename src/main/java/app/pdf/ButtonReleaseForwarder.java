package app.pdf;

import ui.Browser;
import v1.m_2;

final class ButtonReleaseForwarder implements m_2 {
    private final SelectionController owner;

    private ButtonReleaseForwarder(SelectionController controller) {
        this.owner = controller;
    }

    public static m_2 create(SelectionController controller) {
        return new ButtonReleaseForwarder(controller);
    }

    @Override
    public void b(Object push) {
        // Every push must be an e_2.x_2; any other object throws ClassCastException before
        // handleClick runs.
        SelectionController.handleClick(owner, (Browser.JSRef) push);
    }
}
