package app.prescription;

import j1.a_2;
import j1.b_2;

/**
 * Holds its panel and routes each event back to it through access$800.
 */
final class ItemRefreshListener implements b_2 {
	private final PrescriptionMaterialPanel owner;

	private ItemRefreshListener(PrescriptionMaterialPanel owner) {
		this.owner = owner;
	}

	public static b_2 create(PrescriptionMaterialPanel owner) {
		return new ItemRefreshListener(owner);
	}

	@Override
	public void g(a_2 arg0) {
		PrescriptionMaterialPanel.access$800(this.owner, arg0);
	}
}
