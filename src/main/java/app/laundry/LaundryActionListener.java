/*
 * Listener that routes an action event, together with a captured row, button and container, to the
 * static LaundryScreen.handleLaundryAction. The owning screen is passed to that method explicitly.
 */
package app.laundry;

import events.ActionEvent;
import events.ActionListener;
import widgets.SelectableRow;
import ui.Button2;
import ui.Component;

final class LaundryActionListener implements ActionListener {

    private final LaundryScreen owner;

    private final SelectableRow field;

    private final Button2 button;
    private final Component panel;

    private LaundryActionListener(LaundryScreen owner, SelectableRow field, Button2 button, Component panel) {
        this.owner = owner;
        this.field = field;
        this.button = button;
        this.panel = panel;
    }

    /**
     * Each listener keeps fixed references, so one instance serves exactly one row and button
     * pair.
     */
    public static ActionListener of(LaundryScreen owner, SelectableRow field, Button2 button, Component panel) {
        return new LaundryActionListener(owner, field, button, panel);
    }

    @Override
    public void actionPerformed(ActionEvent evt) {
        LaundryScreen.handleLaundryAction( owner, field, button, panel, evt );
    }

}
