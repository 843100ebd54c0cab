package app.pdf;

import h1.e_2;
import v1.m_2;

final class ButtonClickForwarder implements m_2 {
    private final SelectionController owner;

    private ButtonClickForwarder(SelectionController controller) {
        this.owner = controller;
    }

    public static m_2 create(SelectionController controller) {
        return new ButtonClickForwarder(controller);
    }

    @Override
    public void b(Object push) {
        // Every push must be an e_2.x_2; anything else throws ClassCastException here.
        SelectionController.access$500(owner, (e_2.x_2) push);
    }
}
