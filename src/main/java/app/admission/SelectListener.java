package app.admission;

import app.ui.Panel;
import app.ui.event.ActionEvent;
import app.ui.event.ActionListener;
import app.ui.table.SelectableRow;

/**
 * Forwards clicks to HealthReportScreen.handleSelect with the owner, row and panel captured at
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


	/**
	 * The only way to build one, since the constructor is private.
	 */
	public static ActionListener create(HealthReportScreen owner, SelectableRow target, Panel panel) {
		return new SelectListener(owner, target, panel);
	}



	@Override
	public void actionPerformed(ActionEvent event) {
		HealthReportScreen.handleSelect(owner, target, panel, event);
	}

}
