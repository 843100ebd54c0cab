/*
 * Binds one row, its panel and the patient list at creation. Each action event is handed, together
 * with those three, to SingleSelectPanel.onTextRowPressed, so the handling itself lives in that
 * class.
 */
package app.admission;

import events.ActionEvent;
import events.ActionListener;
import ui.Panel;
import widgets.SelectableRow;

/**
 * Forwards a click on a row, together with its panel, to the patient list.
 */
final class DeferredClickListener implements ActionListener {

    private final SingleSelectPanel patientList;
    private final SelectableRow target;
    private final Panel panel;

    private DeferredClickListener(SingleSelectPanel patientList, SelectableRow target, Panel panel) {
        this.patientList = patientList;
        this.target = target;
        this.panel = panel;
    }

    /**
     * With the constructor private, this factory is the only way to create one; each call returns
     * a new instance.
     */
    public static ActionListener of(SingleSelectPanel patientList, SelectableRow target, Panel panel) {
        return new DeferredClickListener(patientList, target, panel);
    }

    @Override
    public void actionPerformed(ActionEvent evt) {
        SingleSelectPanel.onTextRowPressed(patientList, target, panel, evt);
    }
}
