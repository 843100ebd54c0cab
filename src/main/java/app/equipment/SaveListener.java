/*
 * Binds an action to one selectable row of a SupplierPanel: on every event it passes the owner,
 * the row, its inner panel and the event to SupplierPanel's static method access$500.
 */
package app.equipment;

import widgets.SelectableRow;
import events.ActionEvent;
import events.ActionListener;
import ui.Panel;

final class SaveListener implements ActionListener {

	private final SupplierPanel owner;
	private final SelectableRow row;
	private final Panel panel;
	
	/**
	 * Private, so instances are built only through create.
	 */
	private SaveListener(
			final SupplierPanel owner,
			final SelectableRow row, 
			final Panel panel) {
		this.owner = owner;
		this.row = row;
		this.panel = panel;
	}

	public static ActionListener create(
			final SupplierPanel owner,
			final SelectableRow row, 
			final Panel panel) {
		return new SaveListener(owner, row, panel);
	}
	
	@Override
	public void actionPerformed(ActionEvent e) {
		SupplierPanel.access$500(this.owner, this.row, this.panel, e);
	}
}
