/*
 * Forwards each action event to ItemSelector.handleCommand with the selector and button given to
 * create, which is the only way to build one. Both references stay fixed for the listener's life.
 */
package app.pdf;

final class ButtonCommandListener implements events.ActionListener {
    private final ItemSelector selector;
    private final ui.Button2 button;

    private ButtonCommandListener(ItemSelector selector, ui.Button2 button) {
        this.selector = selector;
        this.button = button;
    }

    public static events.ActionListener create(ItemSelector selector, ui.Button2 button) {
        return new ButtonCommandListener(selector, button);
    }

    @Override
    public void actionPerformed(events.ActionEvent event) {
        ItemSelector.handleCommand(this.selector, this.button, event);
    }
}
