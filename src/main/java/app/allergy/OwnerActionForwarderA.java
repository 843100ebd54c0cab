/*
 * Turns an action event into a call to SelectableRowPanel.runOwnerActionA, passing the owner, row
 * and panel captured at creation. Because the constructor is private, create is the only way to
 * build one, and the fields never change afterwards.
 */
package app.allergy;

final class OwnerActionForwarderA implements events.ActionListener
{
    private final SelectableRowPanel owner;
    private final widgets.SelectableRow source;
    private final ui.Panel panel;

    private OwnerActionForwarderA(SelectableRowPanel owner, widgets.SelectableRow source, ui.Panel panel)
    {
        this.owner = owner;
        this.source = source;
        this.panel = panel;
    }

    public static events.ActionListener create(SelectableRowPanel owner, widgets.SelectableRow source, ui.Panel panel)
    {
        return new OwnerActionForwarderA(owner, source, panel);
    }

    @Override
    public void actionPerformed(events.ActionEvent e)
    {
        SelectableRowPanel.runOwnerActionA(owner, source, panel, e);
    }
}
