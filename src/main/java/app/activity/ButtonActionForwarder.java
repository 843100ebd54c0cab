package app.activity;

import ui.Panel;
import widgets.SelectableRow;
import events.ActionEvent;
import events.ActionListener;

/**
 * Passes each action to ShiftChangePanel.onRowClicked for the screen, together with the row and panel captured by
 * create. The listener keeps no other state.
 */
final class ButtonActionForwarder implements ActionListener {

    private final ShiftChangePanel screen;
    
    private final SelectableRow model;

    private final Panel panel;

    private ButtonActionForwarder(
        final ShiftChangePanel screen,
        final SelectableRow model,
        final Panel panel
    ){
        this.screen = screen;
        this.model = model;
        this.panel = panel;
    }

    public static ActionListener create(
        final ShiftChangePanel screen,
        final SelectableRow model,
        final Panel panel
    ) {
        return new ButtonActionForwarder(screen, model, panel);
    }

    @Override
    public void actionPerformed(final ActionEvent event) {
        ShiftChangePanel.onRowClicked(screen,
            model, 
            panel,
            event
        );
    }

}
