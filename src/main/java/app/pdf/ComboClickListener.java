package app.pdf;

/**
 * Forwards each event to SelectionController.handleClick. The event must be an h1.e_2.x_2 or the
 * cast fails.
 */
final class ComboClickListener implements v1.m_2 {
    private final SelectionController controller;

    private ComboClickListener(SelectionController controller) {
        this.controller = controller;
    }

    public static v1.m_2 create(SelectionController controller) {
        return new ComboClickListener(controller);
    }

    @Override
    public void b(Object event) {
        SelectionController.handleClick(this.controller, (ui.Browser.JSRef)event);
    }
}
