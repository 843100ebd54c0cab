/*
 * Adapts a VaccineCardPanel to ActionListener: wrap builds the adapter, and each actionPerformed
 * forwards the panel and event to VaccineCardPanel.handleAction.
 */
package app.activity;

final class ActionBridge implements events.ActionListener
{
    private final VaccineCardPanel target;

    private ActionBridge(VaccineCardPanel target)
    {
        this.target = target;
    }

    public static events.ActionListener wrap(VaccineCardPanel target)
    {
        return new ActionBridge(target);
    }

    public void actionPerformed(events.ActionEvent event)
    {
        VaccineCardPanel.handleAction(target, event);
    }
}
