package app.pdf;

import com.codename1.util.SuccessCallback;
import ui.Browser;

final class ButtonReleaseForwarder implements SuccessCallback {
    private final SelectionController owner;

    private ButtonReleaseForwarder(SelectionController controller) {
        this.owner = controller;
    }

    public static SuccessCallback create(SelectionController controller) {
        return new ButtonReleaseForwarder(controller);
    }

    @Override
    public void onSucess(Object push) {
        // Every push must be an e_2.x_2; any other object throws ClassCastException before
        // handleClick runs.
        SelectionController.handleClick(owner, (Browser.JSRef) push);
    }
}
