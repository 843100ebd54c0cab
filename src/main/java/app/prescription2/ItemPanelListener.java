package app.prescription2;

import events.ActionEvent;
import events.ActionListener;

/**
 * Forwards a tap on a material row (MaterialSelectionDialog.ItemPanel) to the row, which selects
 * it as its toggle would.
 */
final class ItemPanelListener implements ActionListener {
	private final MaterialSelectionDialog.ItemPanel row;

	private ItemPanelListener(MaterialSelectionDialog.ItemPanel row) {
		this.row = row;
	}

	public static ActionListener create(MaterialSelectionDialog.ItemPanel row) {
		return new ItemPanelListener(row);
	}

	@Override
	public void actionPerformed(ActionEvent event) {
		row.select();
	}
}
