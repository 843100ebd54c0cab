package app.prescription;

import events.ActionEvent;
import events.ActionListener;

/**
 * Holds its panel and routes each event back to it through onLoss.
 */
final class ItemActionListenerB implements ActionListener {
	private final PrescriptionMaterialPanel owner;

	private ItemActionListenerB(PrescriptionMaterialPanel owner) {
		this.owner = owner;
	}

	public static ActionListener create(PrescriptionMaterialPanel owner) {
		return new ItemActionListenerB(owner);
	}

	@Override
 	public void actionPerformed(ActionEvent arg0) {
		 this.owner.onLoss(arg0);
	}
}
