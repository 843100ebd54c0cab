/*
 * Forwards an action on a SelectableRow to PatientSearchPanel.handleRowPanelAction, passing the
 * row and its container Panel with the event; the private constructor leaves create as the only
 * way to build one.
 */
package app.prescription;

import ui.Panel;
import widgets.SelectableRow;
import events.ActionEvent;
import events.ActionListener;

final class PanelRowListener implements ActionListener {

	private final PatientSearchPanel panel;
	private final SelectableRow group;
	private final Panel container;

	private PanelRowListener(PatientSearchPanel panel, SelectableRow group, Panel container) {
		this.panel = panel;
		this.group = group;
		this.container = container;
	}
	
	public static ActionListener create(PatientSearchPanel panel, SelectableRow group, Panel container) {
		return new PanelRowListener(panel, group, container);
	}
	
	@Override
	public void actionPerformed(ActionEvent event) {
		panel.handleRowPanelAction(group, container, event);
	}
}
