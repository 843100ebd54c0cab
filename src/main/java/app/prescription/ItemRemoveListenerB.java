package app.prescription;

import events.ActionEvent;
import events.ActionListener;

/**
 * Holds its panel and routes each event back to it through onReverseConsume.
 */
final class ItemRemoveListenerB implements ActionListener {
	private final PrescriptionMaterialPanel owner;

	private ItemRemoveListenerB(PrescriptionMaterialPanel owner) {
		this.owner = owner;
	}

	public static ActionListener create(PrescriptionMaterialPanel owner) {
		return new ItemRemoveListenerB(owner);
	}

	@Override
	public void actionPerformed(ActionEvent arg0) {
		this.owner.onReverseConsume(arg0);
	}
}
