/*
 * Action listener that forwards each event to ProtocolPanel.onRowClicked, together with the page,
 * row and panel captured when it was created.
 */
package app.activity;

import ui.Panel;
import widgets.SelectableRow;
import events.ActionEvent;
import events.ActionListener;

final class SelectRowListener implements ActionListener {
	private final ProtocolPanel page;
	private final SelectableRow list;
	private final Panel row;

	/**
	 * Private, so instances are made only through create.
	 */
	private SelectRowListener(ProtocolPanel page, SelectableRow list, Panel row) {
		this.page = page;
		this.list = list;
		this.row = row;
	}

	public static ActionListener create(ProtocolPanel page, SelectableRow list, Panel row) {
		return new SelectRowListener(page, list, row);
	}

    @Override
    public void actionPerformed(ActionEvent event) {
		ProtocolPanel.onRowClicked(page, list, row, event);
	}

}
