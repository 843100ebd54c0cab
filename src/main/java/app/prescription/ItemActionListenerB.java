package app.prescription;

import j1.a_2;
import j1.b_2;

/**
 * Holds its panel and routes each event back to it through access$500.
 */
final class ItemActionListenerB implements b_2 {
	private final PrescriptionMaterialPanel owner;

	private ItemActionListenerB(PrescriptionMaterialPanel owner) {
		this.owner = owner;
	}

	public static b_2 create(PrescriptionMaterialPanel owner) {
		return new ItemActionListenerB(owner);
	}

	@Override
 	public void g(a_2 arg0) {
		 PrescriptionMaterialPanel.access$500(this.owner, arg0);
	}
}
