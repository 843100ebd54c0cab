package app.activity;

import ui.Panel;
import widgets.SelectableRow;
import events.ActionEvent;
import events.ActionListener;

/**
 * Binds a row and its panel to a ProfessionalPickerDialog and passes every action event, with both,
 * to ProfessionalPickerDialog.onRowClicked. Instances come only from create, and the fields never
 * change.
 */
final class TertiaryActionListener implements ActionListener {
    private final ProfessionalPickerDialog owner;
    private final SelectableRow button;
    private final Panel panel;

    private TertiaryActionListener(ProfessionalPickerDialog professionalSearchPanel, SelectableRow selectableRow, Panel panel) {
        this.owner = professionalSearchPanel;
        this.button = selectableRow;
        this.panel = panel;
    }

    public static ActionListener create(ProfessionalPickerDialog professionalSearchPanel, SelectableRow selectableRow, Panel panel) {
        return new TertiaryActionListener(professionalSearchPanel, selectableRow, panel);
    }

    @Override
    public void actionPerformed(ActionEvent actionEvent) {
        ProfessionalPickerDialog.onRowClicked(this.owner, this.button, this.panel, actionEvent);
    }
}
