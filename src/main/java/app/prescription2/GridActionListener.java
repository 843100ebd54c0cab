/*
 * Forwards each action event, together with the dialog given to create, to the static
 * InfectionEventDialog.onGridAction, which handles the grid's actions.
 */
package app.prescription2;

import events.ActionEvent;
import events.ActionListener;

final class GridActionListener implements ActionListener {
    private final InfectionEventDialog outer;

    private GridActionListener(InfectionEventDialog outer) {
        this.outer = outer;
    }

    public static ActionListener create(InfectionEventDialog outer) {
        return new GridActionListener(outer);
    }

    @Override
    public void actionPerformed(ActionEvent event) {
        InfectionEventDialog.onGridAction(this.outer, event);
    }
}
