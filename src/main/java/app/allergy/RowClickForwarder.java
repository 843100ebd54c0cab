/*
 * Adapts a SelectableRow to ActionListener: each action event is passed, with the row captured by
 * wrap, to DataSetBuilder.onRowClicked.
 */
package app.allergy;

import events.ActionEvent;
import events.ActionListener;

final class RowClickForwarder implements ActionListener {
	private final widgets.SelectableRow row;

	private RowClickForwarder(widgets.SelectableRow row) {
		this.row = row;
	}

	public static ActionListener wrap(widgets.SelectableRow row) {
		return new RowClickForwarder(row);
	}

	@Override
	public void actionPerformed(ActionEvent event) {
		DataSetBuilder.onRowClicked(row, event);
	}
}
