package app.pdf;

/**
 * Forwards each event to SelectionController.handleSelect. The event must be an h1.e_2.x_2 or the
 * cast fails.
 */
final class ComboSelectListener implements v1.m_2 {
    private final SelectionController controller;

    private ComboSelectListener(SelectionController controller) {
        this.controller = controller;
    }

    public static v1.m_2 create(SelectionController controller) {
        return new ComboSelectListener(controller);
    }

    @Override
    public void b(Object event) {
        SelectionController.handleSelect(this.controller, (ui.Browser.JSRef)event);
    }
}
