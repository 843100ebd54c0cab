package app.pdf;

import com.codename1.util.SuccessCallback;

/**
 * Forwards each event to SelectionController.handleValueChange. The event must be a ui.Browser.JSRef or
 * the cast fails.
 */
final class ComboValueListener implements SuccessCallback {
    private final SelectionController controller;

    private ComboValueListener(SelectionController controller) {
        this.controller = controller;
    }

    public static SuccessCallback create(SelectionController controller) {
        return new ComboValueListener(controller);
    }

    @Override
    public void onSucess(Object event) {
        SelectionController.handleValueChange(this.controller, (ui.Browser.JSRef)event);
    }
}
