/*
 * Forwards each action event, together with the row captured by create, to
 * MultipartRequest.runSourceActionB. It holds no other state.
 */
package app.allergy;

final class SourceActionForwarderB implements events.ActionListener
{
    private final widgets.SelectableRow source;

    private SourceActionForwarderB(widgets.SelectableRow source)
    {
        this.source = source;
    }

    public static events.ActionListener create(widgets.SelectableRow source)
    {
        return new SourceActionForwarderB(source);
    }

    @Override
    public void actionPerformed(events.ActionEvent e)
    {
        MultipartRequest.runSourceActionB(source, e);
    }
}
