/*
 * Forwards each action event to PatientSearchScreen2.access$300, together with the owning screen,
 * the SelectableRow and the Panel captured by create. The constructor is private, so create is the
 * only way to get an instance. Its three references never change.
 */
package app.activity;

import ui.Panel;
import widgets.SelectableRow;
import events.ActionEvent;
import events.ActionListener;

final class SecondaryActionListener implements ActionListener {
    private final PatientSearchScreen2 owner;
    private final SelectableRow button;
    private final Panel panel;

    private SecondaryActionListener(PatientSearchScreen2 patientSearchScreen2, SelectableRow selectableRow, Panel panel) {
        this.owner = patientSearchScreen2;
        this.button = selectableRow;
        this.panel = panel;
    }

    public static ActionListener create(PatientSearchScreen2 patientSearchScreen2, SelectableRow selectableRow, Panel panel) {
        return new SecondaryActionListener(patientSearchScreen2, selectableRow, panel);
    }

    @Override
    public void actionPerformed(ActionEvent actionEvent) {
        PatientSearchScreen2.access$300(this.owner, this.button, this.panel, actionEvent);
    }
}
