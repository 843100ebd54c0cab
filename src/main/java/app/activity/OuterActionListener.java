/*
 * Forwards each action event to PatientSearchPanel2.access$400, together with the owning panel,
 * the SelectableRow and the Panel captured by create. The constructor is private, so create is the
 * only way to get an instance. Its three references never change.
 */
package app.activity;

import ui.Panel;
import widgets.SelectableRow;
import events.ActionEvent;
import events.ActionListener;

final class OuterActionListener implements ActionListener {
    private final PatientSearchPanel2 owner;
    private final SelectableRow button;
    private final Panel panel;

    private OuterActionListener(PatientSearchPanel2 patientSearchPanel2, SelectableRow selectableRow, Panel panel) {
        this.owner = patientSearchPanel2;
        this.button = selectableRow;
        this.panel = panel;
    }

    public static ActionListener create(PatientSearchPanel2 patientSearchPanel2, SelectableRow selectableRow, Panel panel) {
        return new OuterActionListener(patientSearchPanel2, selectableRow, panel);
    }

    @Override
    public void actionPerformed(ActionEvent actionEvent) {
        PatientSearchPanel2.access$400(this.owner, this.button, this.panel, actionEvent);
    }
}
