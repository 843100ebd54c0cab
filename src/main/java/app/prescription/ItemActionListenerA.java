package app.prescription;

import j1.a_2;
import j1.b_2;

/**
 * Holds its panel and routes each event back to it through access$400.
 */
final class ItemActionListenerA implements b_2 {
	private final PrescriptionMaterialPanel owner;

	private ItemActionListenerA(PrescriptionMaterialPanel owner) {
		this.owner = owner;
	}

	public static b_2 create(PrescriptionMaterialPanel owner) {
		return new ItemActionListenerA(owner);
	}

	@Override
	public void g(a_2 arg0) {
		PrescriptionMaterialPanel.access$400(this.owner, arg0);
	}
}
