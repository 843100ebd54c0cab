package app.pdf;

import com.codename1.util.SuccessCallback;

/**
 * Forwards each event to SelectionController.handleClick. The event must be a ui.Browser.JSRef or the
 * cast fails.
 */
final class ComboClickListener implements SuccessCallback {
    private final SelectionController controller;

    private ComboClickListener(SelectionController controller) {
        this.controller = controller;
    }

    public static SuccessCallback create(SelectionController controller) {
        return new ComboClickListener(controller);
    }

    @Override
    public void onSucess(Object event) {
        SelectionController.handleClick(this.controller, (ui.Browser.JSRef)event);
    }
}
