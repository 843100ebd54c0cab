/*
 * Binds one HealthReportScreen, SelectableRow and Panel into a listener so each row's click
 * reaches HealthReportScreen.onRowSelected with its own context.
 */
package app.admission;

import ui.Panel;
import events.ActionEvent;
import events.ActionListener;
import widgets.SelectableRow;

/**
 * Forwards clicks to HealthReportScreen.onRowSelected with the owner, row and panel captured at
 * creation.
 */
final class SelectListener implements ActionListener {

	private final HealthReportScreen owner;
	private final SelectableRow target;
	private final Panel panel;

	private SelectListener(HealthReportScreen owner, SelectableRow target, Panel panel) {
		this.owner = owner;
		this.target = target;
		this.panel = panel;
	}


	public static ActionListener create(HealthReportScreen owner, SelectableRow target, Panel panel) {
		return new SelectListener(owner, target, panel);
	}



	@Override
	public void actionPerformed(ActionEvent event) {
		// The owner is passed explicitly as the first argument of the call made through the
		// HealthReportScreen type.
		HealthReportScreen.onRowSelected(owner, target, panel, event);
	}

}
