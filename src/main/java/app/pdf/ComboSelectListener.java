package app.pdf;

import com.codename1.util.SuccessCallback;

/**
 * Forwards each event to SelectionController.handleSelect. The event must be a ui.Browser.JSRef or the
 * cast fails.
 */
final class ComboSelectListener implements SuccessCallback {
    private final SelectionController controller;

    private ComboSelectListener(SelectionController controller) {
        this.controller = controller;
    }

    public static SuccessCallback create(SelectionController controller) {
        return new ComboSelectListener(controller);
    }

    @Override
    public void onSucess(Object event) {
        SelectionController.handleSelect(this.controller, (ui.Browser.JSRef)event);
    }
}
