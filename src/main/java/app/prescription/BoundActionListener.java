/*
 * Binds one row item and its table to a MaterialListScreen so one shared screen method can serve
 * many rows: create captures the three values, and each action event is forwarded with them to
 * handleRowAction unchanged.
 */
package app.prescription;

import widgets.SelectableRow;
import events.ActionEvent;
import events.ActionListener;

final class BoundActionListener implements ActionListener {
	private final MaterialListScreen owner;
	private final SelectableRow table;
	private final MaterialListScreen.MaterialItem rowItem;

	private BoundActionListener(final MaterialListScreen owner, final SelectableRow table, final MaterialListScreen.MaterialItem rowItem) {
		this.owner = owner;
		this.table = table;
		this.rowItem = rowItem;
	}

	public static ActionListener create(final MaterialListScreen owner, final SelectableRow table, final MaterialListScreen.MaterialItem rowItem) {
		return new BoundActionListener(owner, table, rowItem);
	}

	@Override
	public void actionPerformed(final ActionEvent event) {
		owner.handleRowAction(table, rowItem, event);
	}
}
