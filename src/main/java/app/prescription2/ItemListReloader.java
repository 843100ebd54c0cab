/*
 * ActionListener that fixes a PrescriptionWindow and a FormConfig at creation and passes them,
 * with every incoming event, to PrescriptionWindow.reloadItems.
 */
package app.prescription2;

import events.ActionEvent;
import events.ActionListener;

final class ItemListReloader implements ActionListener {
	private final PrescriptionWindow controller;
	private final FormConfig items;

	private ItemListReloader(PrescriptionWindow controller, FormConfig items) {
		this.controller = controller;
		this.items = items;
	}

	public static ActionListener create(PrescriptionWindow controller, FormConfig items) {
		return new ItemListReloader(controller, items);
	}

	public void actionPerformed(ActionEvent ev) {
		PrescriptionWindow.reloadItems(controller, items, ev);
	}
}
