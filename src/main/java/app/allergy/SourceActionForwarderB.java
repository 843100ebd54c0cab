package app.allergy;

final class SourceActionForwarderB implements events.ActionListener
{
    private final components.SelectableRow source;

    private SourceActionForwarderB(components.SelectableRow source)
    {
        this.source = source;
    }

    public static events.ActionListener create(components.SelectableRow source)
    {
        return new SourceActionForwarderB(source);
    }

    @Override
    public void actionPerformed(events.ActionEvent e)
    {
        MultipartRequest.runSourceActionB(source, e);
    }
}
