package app.pdf;

/**
 * Forwards each event to SelectionController.handleValueChange. The event must be an h1.e_2.x_2 or
 * the cast fails.
 */
final class ComboValueListener implements v1.m_2 {
    private final SelectionController controller;

    private ComboValueListener(SelectionController controller) {
        this.controller = controller;
    }

    public static v1.m_2 create(SelectionController controller) {
        return new ComboValueListener(controller);
    }

    @Override
    public void b(Object event) {
        SelectionController.handleValueChange(this.controller, (ui.Browser.JSRef)event);
    }
}
