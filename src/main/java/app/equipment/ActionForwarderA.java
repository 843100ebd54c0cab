/*
 * Wraps a RentalScreen callback as an ActionListener: each event it receives is passed to
 * RentalScreen.handleButtonAction along with the owner, row, button and component fixed at
 * creation.
 */
package app.equipment;

import events.ActionEvent;
import events.ActionListener;
import widgets.SelectableRow;
import ui.Button2;
import ui.Component;

/**
  * Action listener that forwards its events to
  * RentalScreen.handleButtonAction together with the values it was created with.
  */

final class ActionForwarderA implements ActionListener
{
    private ActionForwarderA(RentalScreen owner, SelectableRow context, Button2 button, Component style)
    {
        this.owner = owner;
        this.context = context;
        this.button = button;
        this.style = style;
    }

    /**
     * The constructor is private, so this factory is the only way to obtain a forwarder; it
     * returns the plain listener interface type.
     */
    public static ActionListener create(RentalScreen owner, SelectableRow context, Button2 button, Component style)
    {
        return new ActionForwarderA(owner, context, button, style);
    }

    @Override
    public void actionPerformed(ActionEvent event)
    {
        RentalScreen.handleButtonAction(owner,context, button, style, event);
    }

    private final RentalScreen owner;
    private final SelectableRow context;
    private final Button2 button;
    private final Component style;
}
