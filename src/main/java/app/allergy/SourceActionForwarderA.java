package app.allergy;

final class SourceActionForwarderA implements events.ActionListener
{
    private final components.SelectableRow source;

    private SourceActionForwarderA(components.SelectableRow source)
    {
        this.source = source;
    }

    public static events.ActionListener create(components.SelectableRow source)
    {
        return new SourceActionForwarderA(source);
    }

    @Override
    public void actionPerformed(events.ActionEvent e)
    {
        SelectableRowPanel.runSourceActionA(source, e);
    }
}
