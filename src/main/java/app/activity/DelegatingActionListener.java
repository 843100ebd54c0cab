package app.activity;

import ui.Button2;
import ui.Component;
import widgets.SelectableRow;
import events.ActionEvent;
import events.ActionListener;

/**
 * Binds a row, its button and a component to one listener. Each action then reaches
 * onRowAction on the screen with the same three values captured at creation.
 */
final class DelegatingActionListener implements ActionListener {
    private final PatientSearchPanel screen;

    private final SelectableRow model;

    private final Button2 button;

    private final Component action;

    private DelegatingActionListener(
       final PatientSearchPanel screen,
       final SelectableRow model,
       final Button2 button,
       final Component action
    ) {
        this.screen = screen;
        this.model = model;
        this.button = button;
        this.action = action;
    }

    public static ActionListener create(
       final PatientSearchPanel screen,
       final SelectableRow model,
       final Button2 button,
       final Component action
    ) {
        return new DelegatingActionListener(
           screen,
           model,
           button,
           action
        );
    }

    @Override
    public void actionPerformed(final ActionEvent event) {
        screen.onRowAction(model, button, action, event);
    }

}
