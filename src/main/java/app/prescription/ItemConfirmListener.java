package app.prescription;

import events.ActionEvent;
import events.ActionListener;

/**
 * Holds its panel and routes each event back to it through onShowMaterials.
 */
final class ItemConfirmListener implements ActionListener {
	private final PrescriptionMaterialPanel owner;

	private ItemConfirmListener(PrescriptionMaterialPanel owner) {
		this.owner = owner;
	}

	public static ActionListener create(PrescriptionMaterialPanel owner) {
		return new ItemConfirmListener(owner);
	}

	@Override
	public void actionPerformed(ActionEvent arg0) {
		this.owner.onShowMaterials(arg0);
	}
}
