/*
 * Forwards a row button's action to PatientSearchPanel.handleRowButtonAction together with its
 * row, button and label. Instances come only from create.
 */
package app.prescription;

import ui.Button2;
import ui.Component;
import widgets.SelectableRow;
import events.ActionEvent;
import events.ActionListener;

final class PanelButtonListener implements ActionListener {

	private final PatientSearchPanel panel;
	private final SelectableRow group;
	private final Button2 button;
	private final Component label;

	private PanelButtonListener(PatientSearchPanel panel, SelectableRow group, Button2 button, Component label) {
		this.panel = panel;
		this.group = group;
		this.button = button;
		this.label = label;
	}
	
	public static ActionListener create(PatientSearchPanel panel, SelectableRow group, Button2 button, Component label) {
		return new PanelButtonListener(panel, group, button, label);
	}
	
	@Override
	public void actionPerformed(ActionEvent event) {
		// The label is cast to ui.Panel here, so passing any other Component type to create throws
		// ClassCastException on the first action.
		panel.handleRowButtonAction(group, button, (ui.Panel) label, event);
	}
}
