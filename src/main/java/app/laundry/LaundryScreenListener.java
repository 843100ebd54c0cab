/*
 * Screen-level listener that forwards every action event, together with its owning LaundryScreen,
 * to the static LaundryScreen.handleScreenAction.
 */
package app.laundry;

import events.ActionEvent;
import events.ActionListener;

final class LaundryScreenListener implements ActionListener {

    private final LaundryScreen owner;

    private LaundryScreenListener(LaundryScreen owner) {
        this.owner = owner;
    }

    public static ActionListener of(LaundryScreen owner) {
        return new LaundryScreenListener(owner);
    }

    @Override
    public void actionPerformed(ActionEvent evt) {
        LaundryScreen.handleScreenAction( owner, evt );
    }

}
