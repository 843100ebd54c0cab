package app.prescription;

import j1.a_2;
import j1.b_2;

/**
 * Holds its panel and routes each event back to it through access$700.
 */
final class ItemRemoveListenerB implements b_2 {
	private final PrescriptionMaterialPanel owner;

	private ItemRemoveListenerB(PrescriptionMaterialPanel owner) {
		this.owner = owner;
	}

	public static b_2 create(PrescriptionMaterialPanel owner) {
		return new ItemRemoveListenerB(owner);
	}

	@Override
	public void g(a_2 arg0) {
		PrescriptionMaterialPanel.access$700(this.owner, arg0);
	}
}
