/*
 * Adapter that fixes a boolean flag and a SelectableRow at creation and passes both, with each
 * event, to EvolutionSignPanel.onRowReleased.
 */
package app.evolution;

import widgets.SelectableRow;
import events.ActionEvent;
import events.ActionListener;

final class FlagActionListener implements ActionListener {
    /**
     * Captured by value at creation, so later changes to the caller's variable don't reach this
     * listener.
     */
    private final boolean enabled;
    private final SelectableRow settings;

    private FlagActionListener(boolean enabled, SelectableRow settings) {
        this.enabled = enabled;
        this.settings = settings;
    }

    public static ActionListener create(boolean enabled, SelectableRow settings) {
        return new FlagActionListener(enabled, settings);
    }

    @Override
    public void actionPerformed(ActionEvent event) {
        EvolutionSignPanel.onRowReleased(this.enabled, this.settings, event);
    }
}
