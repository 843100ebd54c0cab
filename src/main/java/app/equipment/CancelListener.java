/*
 * Adapts a cancel action to a static handler: each instance captures the owning
 * RentalMaterialsPanel, a selectable row and its inner panel, and on every event passes all three
 * plus the event to RentalMaterialsPanel.handleCancel.
 */
package app.equipment;

import widgets.SelectableRow;
import events.ActionEvent;
import events.ActionListener;
import ui.Panel;

final class CancelListener implements ActionListener {

	private final RentalMaterialsPanel owner;
	private final SelectableRow row;
	private final Panel panel;
	
	/**
	 * Private constructor, so instances come only from create.
	 */
	private CancelListener(
			final RentalMaterialsPanel owner,
			final SelectableRow row, 
			final Panel panel) {
		this.owner = owner;
		this.row = row;
		this.panel = panel;
	}
	
	public static ActionListener create(
			final RentalMaterialsPanel owner,
			final SelectableRow row, 
			final Panel panel) {
		return new CancelListener(owner, row, panel);
	}
	
	@Override
	public void actionPerformed(ActionEvent e) {
		RentalMaterialsPanel.handleCancel(this.owner, this.row, this.panel, e);
	}
}
