/*
 * Row listener that RechargeScreen.showSearchResults attaches through selectableRow.t. When
 * row.i9().c() is "details", it inverts u9() through P9 and returns without refreshing. Otherwise
 * it sets the panel's I0 to 90 or 30 from u9() and calls owner.resultsPanel.h().
 */
package app.gas;

import ui.Panel;

import widgets.SelectableRow;

import events.ActionEvent;
import events.ActionListener;

final class RowClickHandler implements ActionListener {
	private final RechargeScreen owner;
	private final SelectableRow row;
	private final Panel panel;

	private RowClickHandler(final RechargeScreen owner, final SelectableRow row, final Panel panel) {
		this.owner = owner;
		this.row = row;
		this.panel = panel;
	}

	public static ActionListener create(final RechargeScreen owner, final SelectableRow row, final Panel panel) {
		return new RowClickHandler(owner, row, panel);
	}

	@Override
	public void actionPerformed(final ActionEvent event) {
		if (row.i9().c().equals("details")) {
			row.P9(!row.u9());
			return;
		} else {
			// Expande ou recolhe a linha selecionada
			if (row.u9()) {
				panel.l1().I0(90);
			} else {
				// 30 is also the value showSearchResults gives each row when building it.
				panel.l1().I0(30);
			}
		}
		owner.resultsPanel.h();
	}
}
