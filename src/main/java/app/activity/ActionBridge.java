package app.activity;

/**
 * Forwards every event to VaccineCardPanel.handleAction together with its wrapped target panel.
 */
final class ActionBridge implements j1.b_2
{
    private final VaccineCardPanel target;

    private ActionBridge(VaccineCardPanel target)
    {
        this.target = target;
    }

    public static j1.b_2 wrap(VaccineCardPanel target)
    {
        return new ActionBridge(target);
    }

    public void g(j1.a_2 event)
    {
        VaccineCardPanel.handleAction(target, event);
    }
}
