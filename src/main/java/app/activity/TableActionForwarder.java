/*
 * Forwards each action from a table row to PatientSearchPanel.handleTableAction, together with the
 * row model and panel fixed by create. The fields never change after construction, so one listener
 * always reports the same row and panel.
 */
package app.activity;

import ui.Panel;
import widgets.SelectableRow;
import events.ActionEvent;
import events.ActionListener;

final class TableActionForwarder implements ActionListener {

    private final PatientSearchPanel screen;
    
    private final SelectableRow model;

    private final Panel panel;

    private TableActionForwarder(
        final PatientSearchPanel screen,
        final SelectableRow model,
        final Panel panel
    ){
        this.screen = screen;
        this.model = model;
        this.panel = panel;
    }

    public static ActionListener create(
        final PatientSearchPanel screen,
        final SelectableRow model,
        final Panel panel
    ) {
        return new TableActionForwarder(screen, model, panel);
    }

    @Override
    public void actionPerformed(final ActionEvent event) {
        // The event is passed on as received, and the listener does nothing else.
        screen.handleTableAction(
            model, 
            panel,
            event
        );
    }

}
