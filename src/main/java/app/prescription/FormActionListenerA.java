/*
 * Bridges an action event to PrescriptionPanel.onRowPointer, so one listener class can serve many
 * rows: each instance carries its own row, button and component alongside the owner.
 */
package app.prescription;

import ui.Button2;
import ui.Component;
import widgets.SelectableRow;
import events.ActionEvent;
import events.ActionListener;

/**
 * Keeps the cost-center source, button and panel fixed at creation and passes them, with the
 * event, to onRowPointer.
 */
final class FormActionListenerA implements ActionListener {
	private final PrescriptionPanel owner;
	private final SelectableRow costCenterSource;
	private final Button2 button;
	private final Component panel;

	/**
	 * The constructor is private, so instances come only from create, which hands callers the
	 * ActionListener type rather than this class.
	 */
	private FormActionListenerA(PrescriptionPanel owner,
			SelectableRow costCenterSource, Button2 button, Component panel) {
		this.owner = owner;
		this.costCenterSource = costCenterSource;
		this.button = button;
		this.panel = panel;
	}

	public static ActionListener create(PrescriptionPanel owner,
			SelectableRow costCenterSource, Button2 button, Component panel) {
		return new FormActionListenerA(owner, costCenterSource, button, panel);
	}

	@Override
	public void actionPerformed(ActionEvent arg0) {
		this.owner.onRowPointer(this.costCenterSource, this.button,
				this.panel, arg0);
	}
}
