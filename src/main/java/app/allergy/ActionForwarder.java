/*
 * Adapts a SelectableRow to an ActionListener: forward wraps the row, and each action event is
 * passed, together with that row, to the picker's static handler.
 */
package app.allergy;

import widgets.SelectableRow;

import events.ActionEvent;
import events.ActionListener;

/**
 * Encaminha eventos de acao para {@code MedicationPicker.handleEvent}.
 */
final class ActionForwarder implements ActionListener {

    private final SelectableRow target;

    private ActionForwarder(SelectableRow target) {
        this.target = target;
    }

    public static ActionListener forward(SelectableRow target) {
        return new ActionForwarder(target);
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        MedicationPicker.handleEvent(target, e);
    }
}
