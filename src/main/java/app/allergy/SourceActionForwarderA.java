/*
 * Forwards each action event, together with the row captured by create, to
 * SelectableRowPanel.runSourceActionA. It holds no other state.
 */
package app.allergy;

final class SourceActionForwarderA implements events.ActionListener
{
    private final widgets.SelectableRow source;

    private SourceActionForwarderA(widgets.SelectableRow source)
    {
        this.source = source;
    }

    public static events.ActionListener create(widgets.SelectableRow source)
    {
        return new SourceActionForwarderA(source);
    }

    @Override
    public void actionPerformed(events.ActionEvent e)
    {
        SelectableRowPanel.runSourceActionA(source, e);
    }
}
