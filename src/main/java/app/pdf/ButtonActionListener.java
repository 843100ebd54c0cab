package app.pdf;

/**
 * Routes action events to ItemSelector.handleAction for the selector captured at creation.
 */
final class ButtonActionListener implements j1.b_2 {
    private final ItemSelector selector;

    private ButtonActionListener(ItemSelector selector) {
        this.selector = selector;
    }

    public static j1.b_2 create(ItemSelector selector) {
        return new ButtonActionListener(selector);
    }

    @Override
    public void g(j1.a_2 event) {
        ItemSelector.handleAction(this.selector, event);
    }
}
