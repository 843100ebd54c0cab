/*
 * Wraps a PrescriptionWindow and a FormConfig in an ActionListener; each event goes, along with
 * both captured values, to the static PrescriptionWindow.handleAction.
 */
package app.prescription2;

import events.ActionEvent;
import events.ActionListener;

final class ItemListForwarder implements ActionListener {
	private final PrescriptionWindow controller;
	private final FormConfig items;

	private ItemListForwarder(PrescriptionWindow controller, FormConfig items) {
		this.controller = controller;
		this.items = items;
	}

	public static ActionListener forward(PrescriptionWindow controller, FormConfig items) {
		return new ItemListForwarder(controller, items);
	}

	public void actionPerformed(ActionEvent event) {
		PrescriptionWindow.handleAction(controller, items, event);
	}
}
