/*
 * Captures one DetailListPanel, one selectable row and that row's panel when created, then hands
 * all three plus each action event to DetailListPanel.onDetailToggle. This lets a single static
 * handler know exactly which row and panel were toggled without keeping per-row state elsewhere.
 */
package app.evolution;

import ui.Panel;
import widgets.SelectableRow;
import events.ActionEvent;
import events.ActionListener;

final class DetailToggleListener implements ActionListener {
    private final DetailListPanel owner;
    private final SelectableRow row;
    private final Panel panel;

    private DetailToggleListener(DetailListPanel owner, SelectableRow row, Panel panel) {
        this.owner = owner;
        this.row = row;
        this.panel = panel;
    }

    public static ActionListener of(DetailListPanel owner, SelectableRow row, Panel panel) {
        return new DetailToggleListener(owner, row, panel);
    }

    @Override
    public void actionPerformed(ActionEvent event) {
        DetailListPanel.onDetailToggle(this.owner, this.row, this.panel, event);
    }
}
