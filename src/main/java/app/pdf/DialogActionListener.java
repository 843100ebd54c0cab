package app.pdf;

/**
 * Routes every action event to MultiItemSelector.handleRemove for the selector captured at
 * creation.
 */
final class DialogActionListener implements j1.b_2 {
    private final MultiItemSelector selector;

    private DialogActionListener(MultiItemSelector selector) {
        this.selector = selector;
    }

    public static j1.b_2 create(MultiItemSelector selector) {
        return new DialogActionListener(selector);
    }

    @Override
    public void g(j1.a_2 event) {
        MultiItemSelector.handleRemove(this.selector, event);
    }
}
