package app.pdf;

/**
 * Routes action events to ItemSelector.handleCommand, passing along the button captured at
 * creation so the handler knows which button fired.
 */
final class ButtonCommandListener implements j1.b_2 {
    private final ItemSelector selector;
    private final h1.h0_2 button;

    private ButtonCommandListener(ItemSelector selector, h1.h0_2 button) {
        this.selector = selector;
        this.button = button;
    }

    public static j1.b_2 create(ItemSelector selector, h1.h0_2 button) {
        return new ButtonCommandListener(selector, button);
    }

    @Override
    public void g(j1.a_2 event) {
        ItemSelector.handleCommand(this.selector, this.button, event);
    }
}
