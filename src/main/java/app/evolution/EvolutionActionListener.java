package app.evolution;

import app.core.SelectableRow;
import app.event.ActionEvent;
import app.event.ActionListener;
import app.ui.Component;
import app.ui.Label;
import app.ui.Panel;

/**
 * Named listener for one row of EvolutionSignPanel. It keeps the owner, row settings, panel, label
 * and target in final fields, so each instance stays bound to one row.
 */
final class EvolutionActionListener implements ActionListener {
    private final EvolutionSignPanel owner;
    private final SelectableRow settings;
    private final Panel panel;
    private final Label label;
    private final Component target;

    private EvolutionActionListener(EvolutionSignPanel owner, SelectableRow settings, Panel panel, Label label, Component target) {
        this.owner = owner;
        this.settings = settings;
        this.panel = panel;
        this.label = label;
        this.target = target;
    }

    public static ActionListener create(EvolutionSignPanel owner, SelectableRow settings, Panel panel, Label label, Component target) {
        return new EvolutionActionListener(owner, settings, panel, label, target);
    }

    @Override
    public void actionPerformed(ActionEvent event) {
        // Passes the captured row state plus the event to the static handler.
        EvolutionSignPanel.onRowAction(this.owner, this.settings, this.panel, this.label, this.target, event);
    }
}
