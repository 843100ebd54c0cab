package app.family;

import j1.a_2;
import j1.b_2;

/**
 * Binds a fixed argument to a PhoneListForm, so one listener class can serve several menu entries.
 */
final class MenuAction implements b_2 {
    private final PhoneListForm owner;
    private final String argument;

    private MenuAction(PhoneListForm owner, String argument) {
        this.owner = owner;
        this.argument = argument;
    }

    public static b_2 create(PhoneListForm owner, String argument) {
        return new MenuAction(owner, argument);
    }

    @Override
    public void g(a_2 event) {
        // Passes both the bound argument and the event to the owner.
        owner.handleMenuAction(argument, event);
    }
}
