/*
 * Binds an action to one row of a RentalMaterialsPanel. Each instance keeps the owner, the
 * SelectableRow, a Button2 and one more component, and passes all of them with the event to
 * RentalMaterialsPanel.handleRowAction, so the static handler knows which row and button fired.
 */
package app.equipment;

import widgets.SelectableRow;
import events.ActionEvent;
import events.ActionListener;
import ui.Button2;
import ui.Component;

final class RowButtonListener implements ActionListener {

	private final RentalMaterialsPanel owner;
	private final SelectableRow row;
	private final Button2 button;
	private final Component component;

	/**
	 * Private, so create is the only way to build an instance.
	 */
	private RowButtonListener(
			final RentalMaterialsPanel owner,
			final SelectableRow row, 
			final Button2 button,
			final Component component) {
		this.owner = owner;
		this.row = row;
		this.button = button;
		this.component = component;
	}

	public static ActionListener create(
			final RentalMaterialsPanel owner,
			final SelectableRow row, 
			final Button2 button, 
			final Component component) {
		return new RowButtonListener(owner, row, button, component);
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		RentalMaterialsPanel.handleRowAction(this.owner, this.row, this.button, this.component, e);
	}

}
