package app.allergy;

import j1.a_2;
import j1.b_2;

/**
 * Routes b_2 events to DataSetBuilder.onRowClicked with the row this forwarder wraps.
 */
final class RowClickForwarder implements b_2 {
	private final j0.g_2 row;

	private RowClickForwarder(j0.g_2 row) {
		this.row = row;
	}

	public static b_2 wrap(j0.g_2 row) {
		return new RowClickForwarder(row);
	}

	@Override
	public void g(a_2 event) {
		DataSetBuilder.onRowClicked(row, event);
	}
}
