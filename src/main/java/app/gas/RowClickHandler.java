package app.gas;

import h1.r_2;

import j0.g_2;

import j1.a_2;
import j1.b_2;

final class RowClickHandler implements b_2 {
	private final RechargeScreen owner;
	private final g_2 row;
	private final r_2 panel;

	private RowClickHandler(final RechargeScreen owner, final g_2 row, final r_2 panel) {
		this.owner = owner;
		this.row = row;
		this.panel = panel;
	}

	public static b_2 create(final RechargeScreen owner, final g_2 row, final r_2 panel) {
		return new RowClickHandler(owner, row, panel);
	}

	@Override
	public void g(final a_2 event) {
		// A "details" command only flips the row flag and returns, skipping the height change and
		// the refresh below.
		if (row.i9().c().equals("details")) {
			row.P9(!row.u9());
			return;
		} else {
			// Expande ou recolhe a linha selecionada
			if (row.u9()) {
				panel.l1().I0(90);
			} else {
				// This is the same height showSearchResults gives each row when it builds the
				// list.
				panel.l1().I0(30);
			}
		}
		owner.resultsPanel.h();
	}
}
