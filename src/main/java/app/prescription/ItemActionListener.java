/*
 * Adapts an action on one CardContainer into a call to PrescriptionMaterialPanel.handleItemAction
 * with that item and the event; the private constructor leaves create as the only way to build
 * one.
 */
package app.prescription;

import cards.CardContainer;
import events.ActionEvent;
import events.ActionListener;

final class ItemActionListener implements ActionListener {

	private final PrescriptionMaterialPanel target;
	private final CardContainer item;

	private ItemActionListener(PrescriptionMaterialPanel target, CardContainer item) {
		this.target = target;
		this.item = item;
	}
	
	public static ActionListener create(PrescriptionMaterialPanel target, CardContainer item) {
		return new ItemActionListener(target, item);
	}
	
	@Override
	public void actionPerformed(ActionEvent event) {
		target.handleItemAction(item, event);
	}
}
