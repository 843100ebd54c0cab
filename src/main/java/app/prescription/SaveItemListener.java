package app.prescription;

import j1.a_2;
import j1.b_2;

/**
 * Holds its panel and routes each event back to it through access$600.
 */
final class SaveItemListener implements b_2 {
	private final PrescriptionMaterialPanel owner;

	private SaveItemListener(PrescriptionMaterialPanel owner) {
		this.owner = owner;
	}

	public static b_2 create(PrescriptionMaterialPanel owner) {
		return new SaveItemListener(owner);
	}

	@Override
	public void g(a_2 arg0) {
		PrescriptionMaterialPanel.access$600(this.owner, arg0);
	}
}
