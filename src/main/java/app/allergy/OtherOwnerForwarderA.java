/*
 * Turns an action event into a call to MultipartRequest.runOtherOwnerActionA, passing the owner,
 * row and panel captured at creation. Because the constructor is private, create is the only way
 * to build one, and the fields never change afterwards.
 */
package app.allergy;

final class OtherOwnerForwarderA implements events.ActionListener
{
    private final MultipartRequest owner;
    private final widgets.SelectableRow source;
    private final ui.Panel panel;

    private OtherOwnerForwarderA(MultipartRequest owner, widgets.SelectableRow source, ui.Panel panel)
    {
        this.owner = owner;
        this.source = source;
        this.panel = panel;
    }

    public static events.ActionListener create(MultipartRequest owner, widgets.SelectableRow source, ui.Panel panel)
    {
        return new OtherOwnerForwarderA(owner, source, panel);
    }

    @Override
    public void actionPerformed(events.ActionEvent e)
    {
        MultipartRequest.runOtherOwnerActionA(owner, source, panel, e);
    }
}
