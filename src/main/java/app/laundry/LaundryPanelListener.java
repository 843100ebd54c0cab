/*
 * Listener that passes its owning LaundryScreen, a captured row and panel, and the event to the
 * static LaundryScreen.handleLaundryPanel. It holds no mutable state.
 */
package app.laundry;

import events.ActionEvent;
import events.ActionListener;
import widgets.SelectableRow;
import ui.Panel;

final class LaundryPanelListener implements ActionListener {

    private final LaundryScreen owner;

    private final SelectableRow field;

    private final Panel panel;

    private LaundryPanelListener(LaundryScreen owner, SelectableRow field, Panel panel) {
        this.owner = owner;
        this.field = field;
        this.panel = panel;
    }

    /**
     * The constructor is private, so this factory is the only entry point, and each call creates a
     * new listener.
     */
    public static ActionListener of(LaundryScreen owner, SelectableRow field, Panel panel) {
        return new LaundryPanelListener(owner, field, panel);
    }

    @Override
    public void actionPerformed(ActionEvent evt) {
        LaundryScreen.handleLaundryPanel( owner, field, panel, evt );
    }

}
