/*
 * Bridges an action event to PrescriptionPanel.onRowAction, with the owner, row and panel bound to
 * each instance at creation.
 */
package app.prescription;

import ui.Panel;
import widgets.SelectableRow;
import events.ActionEvent;
import events.ActionListener;

/**
 * Like FormActionListenerA without a button: passes source and panel to onRowAction.
 */
final class FormActionListenerB implements ActionListener {
	private final PrescriptionPanel owner;
	private final SelectableRow costCenterSource;
	private final Panel panel;

	private FormActionListenerB(PrescriptionPanel owner,
			SelectableRow costCenterSource, Panel panel) {
		this.owner = owner;
		this.costCenterSource = costCenterSource;
		this.panel = panel;
	}

	public static ActionListener create(PrescriptionPanel owner,
			SelectableRow costCenterSource, Panel panel) {
		return new FormActionListenerB(owner, costCenterSource, panel);
	}

	@Override
	public void actionPerformed(ActionEvent arg0) {
		// arg0 is dropped, so onRowAction sees only the bound row and panel, whichever control
		// fired the event.
		this.owner.onRowAction(this.costCenterSource, this.panel);
	}
}
