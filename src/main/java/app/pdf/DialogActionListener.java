package app.pdf;

/**
 * Routes every action event on the selector to MultiItemSelector.openSelector (the picker of
 * records) for the selector captured at creation.
 */
final class DialogActionListener implements events.ActionListener {
    private final MultiItemSelector selector;

    private DialogActionListener(MultiItemSelector selector) {
        this.selector = selector;
    }

    public static events.ActionListener create(MultiItemSelector selector) {
        return new DialogActionListener(selector);
    }

    @Override
    public void actionPerformed(events.ActionEvent event) {
        this.selector.openSelector();
    }
}
