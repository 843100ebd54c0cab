package app.prescription;

import widgets.ItemView;
import events.ActionEvent;
import events.ActionListener;

/**
 * Forwards an item event to PrescriptionMaterialPanel.handleItemAction with the target panel and
 * item fixed at creation.
 */
final class ItemActionListener implements ActionListener {

	private final PrescriptionMaterialPanel target;
	private final ItemView item;

	private ItemActionListener(PrescriptionMaterialPanel target, ItemView item) {
		this.target = target;
		this.item = item;
	}
	
	public static ActionListener create(PrescriptionMaterialPanel target, ItemView item) {
		return new ItemActionListener(target, item);
	}
	
	@Override
	public void actionPerformed(ActionEvent event) {
		PrescriptionMaterialPanel.handleItemAction(target, item, event);
	}
}
