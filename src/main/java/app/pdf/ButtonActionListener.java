/*
 * Forwards each action event to ItemSelector.handleAction with the selector given to create; since
 * the constructor is private, create is the only way to build one.
 */
package app.pdf;

final class ButtonActionListener implements events.ActionListener {
    private final ItemSelector selector;

    private ButtonActionListener(ItemSelector selector) {
        this.selector = selector;
    }

    public static events.ActionListener create(ItemSelector selector) {
        return new ButtonActionListener(selector);
    }

    @Override
    public void actionPerformed(events.ActionEvent event) {
        ItemSelector.handleAction(this.selector, event);
    }
}
