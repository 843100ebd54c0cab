/*
 * Turns each onSucess call into SelectionController.handleClick for the controller given to
 * create. The pushed object is cast to Browser.JSRef, so any other type throws ClassCastException.
 */
package app.pdf;

import com.codename1.util.SuccessCallback;
import ui.Browser;

final class ButtonClickForwarder implements SuccessCallback {
    private final SelectionController owner;

    private ButtonClickForwarder(SelectionController controller) {
        this.owner = controller;
    }

    public static SuccessCallback create(SelectionController controller) {
        return new ButtonClickForwarder(controller);
    }

    @Override
    public void onSucess(Object push) {
        SelectionController.handleClick(owner, (Browser.JSRef) push);
    }
}
