package app.prescription;

import j1.a_2;
import j1.b_2;

/**
 * Holds its panel and routes each event back to it through access$900.
 */
final class ItemConfirmListener implements b_2 {
	private final PrescriptionMaterialPanel owner;

	private ItemConfirmListener(PrescriptionMaterialPanel owner) {
		this.owner = owner;
	}

	public static b_2 create(PrescriptionMaterialPanel owner) {
		return new ItemConfirmListener(owner);
	}

	@Override
	public void g(a_2 arg0) {
		PrescriptionMaterialPanel.access$900(this.owner, arg0);
	}
}
