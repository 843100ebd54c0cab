package app.admission;

import ui.Button2;
import ui.Component;
import events.ActionEvent;
import events.ActionListener;
import widgets.SelectableRow;

/**
 * Forwards clicks to HealthReportScreen.onRowAction. It passes the owner, the selected row, the
 * confirm button and the dialog, all captured when the listener was built.
 */
final class ConfirmListener implements ActionListener {

	private final HealthReportScreen owner;
	private final SelectableRow target;
	private final Button2 confirmButton;
	private final Component dialog;

	private ConfirmListener(HealthReportScreen owner, SelectableRow target, Button2 confirmButton, Component dialog) {
		this.owner = owner;
		this.target = target;
		this.confirmButton = confirmButton;
		this.dialog = dialog;
	}


	/**
	 * The only way to build one, since the constructor is private.
	 */
	public static ActionListener create(HealthReportScreen owner, SelectableRow target, Button2 confirmButton, Component dialog) {
		return new ConfirmListener(owner, target, confirmButton, dialog);
	}



	@Override
	public void actionPerformed(ActionEvent event) {
		HealthReportScreen.onRowAction(owner, target, confirmButton, dialog, event);
	}

}
