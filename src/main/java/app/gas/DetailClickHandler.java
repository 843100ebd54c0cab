/*
 * Handles a click on a RechargeScreen result row. With a non-empty owner.detailPanels, it sends
 * the row a "select" action. When row.W7 finds the details button at the event position, it also
 * sends a "details" action, inverts target's C6 and J5 state from target.L3() and swaps the button
 * icon. owner.resultsPanel.h() runs in every case.
 */
package app.gas;

import ui.Button2;
import ui.Action;
import ui.Component;

import widgets.SelectableRow;

import events.ActionEvent;
import events.ActionListener;

final class DetailClickHandler implements ActionListener {
	private final RechargeScreen owner;
	private final SelectableRow row;
	private final Button2 button;
	private final Component target;

	private DetailClickHandler(final RechargeScreen owner, final SelectableRow row, final Button2 button, final Component target) {
		this.owner = owner;
		this.row = row;
		this.button = button;
		this.target = target;
	}

	public static ActionListener create(final RechargeScreen owner, final SelectableRow row, final Button2 button, final Component target) {
		return new DetailClickHandler(owner, row, button, target);
	}

	@Override
	public void actionPerformed(final ActionEvent event) {
		if (owner.detailPanels != null && owner.detailPanels.length > 0) {
			final Component clicked = row.W7(event.h(), event.i());
			row.x9(new Action("select"));

			// Alterna a visibilidade do painel de detalhes e o ícone do botão
			if (clicked == button) {
				row.x9(new Action("details"));
				target.C6(!target.L3());
				target.J5(!target.L3(), false);
				// L3() is read after the flip: true picks expandedIcon, false picks collapsedIcon,
				// which is the icon makeDetailsPanel starts with.
				if (target.L3()) {
					button.i(owner.expandedIcon);
				} else {
					button.i(owner.collapsedIcon);
				}
				button.o();
			}
		}
		owner.resultsPanel.h();
	}
}
