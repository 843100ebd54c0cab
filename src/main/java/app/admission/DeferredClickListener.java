package app.admission;

import event.ActionEvent;
import event.ActionListener;
import ui.Panel;
import widget.SelectableRow;

/**
 * Forwards a click on a row, together with its panel, to the patient list.
 */
final class DeferredClickListener implements ActionListener {

    private final PatientSelectPanel patientList;
    private final SelectableRow target;
    private final Panel panel;

    private DeferredClickListener(PatientSelectPanel patientList, SelectableRow target, Panel panel) {
        this.patientList = patientList;
        this.target = target;
        this.panel = panel;
    }

    /**
     * The row and panel are fixed when the listener is made, so each click is handed over with the
     * row it was attached to.
     */
    public static ActionListener of(PatientSelectPanel patientList, SelectableRow target, Panel panel) {
        return new DeferredClickListener(patientList, target, panel);
    }

    @Override
    public void actionPerformed(ActionEvent evt) {
        // The event is passed on unchanged with the stored row and panel.
        patientList.deferredHandleCellClick(target, panel, evt);
    }
}
