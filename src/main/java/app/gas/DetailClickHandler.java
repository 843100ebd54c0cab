package app.gas;

import h1.h0_2;
import h1.n_2;
import h1.o_2;

import j0.g_2;

import j1.a_2;
import j1.b_2;

/**
 * Handles a click on a result row. Every click fires "select", but only a click that hit-tests to
 * the row's details button fires "details" and toggles the target panel and the button icon.
 */
final class DetailClickHandler implements b_2 {
	private final RechargeScreen owner;
	private final g_2 row;
	private final h0_2 button;
	private final o_2 target;

	private DetailClickHandler(final RechargeScreen owner, final g_2 row, final h0_2 button, final o_2 target) {
		this.owner = owner;
		this.row = row;
		this.button = button;
		this.target = target;
	}

	public static b_2 create(final RechargeScreen owner, final g_2 row, final h0_2 button, final o_2 target) {
		return new DetailClickHandler(owner, row, button, target);
	}

	@Override
	public void g(final a_2 event) {
		if (owner.detailPanels != null && owner.detailPanels.length > 0) {
			final o_2 clicked = row.W7(event.h(), event.i());
			row.x9(new n_2("select"));

			// Alterna a visibilidade do painel de detalhes e o ícone do botão
			if (clicked == button) {
				row.x9(new n_2("details"));
				target.C6(!target.L3());
				target.J5(!target.L3(), false);
				if (target.L3()) {
					button.i(owner.expandedIcon);
				} else {
					button.i(owner.collapsedIcon);
				}
				button.o();
			}
		}
		// The refresh runs even when there are no detail panels, so every click repaints the
		// results.
		owner.resultsPanel.h();
	}
}
