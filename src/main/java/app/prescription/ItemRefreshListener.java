package app.prescription;

import events.ActionEvent;
import events.ActionListener;

/**
 * Holds its panel and routes each event back to it through onReverseLoss.
 */
final class ItemRefreshListener implements ActionListener {
	private final PrescriptionMaterialPanel owner;

	private ItemRefreshListener(PrescriptionMaterialPanel owner) {
		this.owner = owner;
	}

	public static ActionListener create(PrescriptionMaterialPanel owner) {
		return new ItemRefreshListener(owner);
	}

	@Override
	public void actionPerformed(ActionEvent arg0) {
		this.owner.onReverseLoss(arg0);
	}
}
