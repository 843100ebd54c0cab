// Listener of an ItemSelector's prompt label: opens the selector's list.
package app.pdf;

/**
 * The listener of an ItemSelector's prompt label: a tap opens the selector's list of values
 * (ItemSelector.handleAction, as a tap on the selector itself).
 */
final class LabelClickListener implements events.ActionListener {
    private final ItemSelector selector;

    private LabelClickListener(ItemSelector selector) {
        this.selector = selector;
    }

    public static events.ActionListener create(ItemSelector selector) {
        return new LabelClickListener(selector);
    }

    @Override
    public void actionPerformed(events.ActionEvent event) {
        ItemSelector.handleAction(this.selector, event);
    }
}
