/*
 * Turns EquipmentRequestPanel.highlightRow into an ActionListener: the owner, row and panel given
 * to create are kept and passed, with each incoming event, to that static method.
 */
package app.equipment;

import events.ActionEvent;
import events.ActionListener;
import widgets.SelectableRow;
import ui.Panel;

/**
  * Action listener that forwards its events to
  * EquipmentRequestPanel.highlightRow together with the values it was created with.
  */
final class ActionForwarderD implements ActionListener
{
    private ActionForwarderD(EquipmentRequestPanel owner, SelectableRow context, Panel panel)
    {
        this.owner = owner;
        this.context = context;
        this.panel = panel;
    }

    /**
     * The only way to build a forwarder, since the constructor is private; each call yields a new
     * instance.
     */
    public static ActionListener create(EquipmentRequestPanel owner, SelectableRow context, Panel panel)
    {
        return new ActionForwarderD(owner, context, panel);
    }

    @Override
    public void actionPerformed(ActionEvent event)
    {
        EquipmentRequestPanel.highlightRow(owner, context, panel, event);
    }

    private final EquipmentRequestPanel owner;
    private final SelectableRow context;
    private final Panel panel;
}
