/*
 * Adapter that captures an EvolutionSignPanel, a SelectableRow, a panel, a Button2 and a target
 * component. On each action it passes all five, with the event, to the static
 * EvolutionSignPanel.onRowAction.
 */
package app.evolution;

import widgets.SelectableRow;
import events.ActionEvent;
import events.ActionListener;
import ui.Component;
import ui.Button2;
import ui.Panel;

final class EvolutionActionListener implements ActionListener {
    private final EvolutionSignPanel owner;
    private final SelectableRow settings;
    private final Panel panel;
    private final Button2 label;
    /**
     * All five fields are final, so every event is handled with the same references given at
     * creation.
     */
    private final Component target;

    private EvolutionActionListener(EvolutionSignPanel owner, SelectableRow settings, Panel panel, Button2 label, Component target) {
        this.owner = owner;
        this.settings = settings;
        this.panel = panel;
        this.label = label;
        this.target = target;
    }

    /**
     * Static factory; the constructor is private, so callers only ever see the ActionListener
     * interface.
     */
    public static ActionListener create(EvolutionSignPanel owner, SelectableRow settings, Panel panel, Button2 label, Component target) {
        return new EvolutionActionListener(owner, settings, panel, label, target);
    }

    @Override
    public void actionPerformed(ActionEvent event) {
        EvolutionSignPanel.onRowAction(this.owner, this.settings, this.panel, this.label, this.target, event);
    }
}
