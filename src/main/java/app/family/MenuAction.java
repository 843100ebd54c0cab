/*
 * Turns a click into a call on a PhoneListForm: each instance binds one owner and one argument
 * string, and every action event passes that argument to owner.dialNumber.
 */
package app.family;

import events.ActionEvent;
import events.ActionListener;

final class MenuAction implements ActionListener {
    private final PhoneListForm owner;
    private final String argument;

    private MenuAction(PhoneListForm owner, String argument) {
        this.owner = owner;
        this.argument = argument;
    }

    public static ActionListener create(PhoneListForm owner, String argument) {
        return new MenuAction(owner, argument);
    }

    @Override
    public void actionPerformed(ActionEvent event) {
        // Dials the bound phone text through the owner.
        owner.dialNumber(argument);
    }
}
