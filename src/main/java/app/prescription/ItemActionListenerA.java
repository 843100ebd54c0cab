package app.prescription;

import events.ActionEvent;
import events.ActionListener;

/**
 * Holds its panel and routes each event back to it through onConsume.
 */
final class ItemActionListenerA implements ActionListener {
	private final PrescriptionMaterialPanel owner;

	private ItemActionListenerA(PrescriptionMaterialPanel owner) {
		this.owner = owner;
	}

	public static ActionListener create(PrescriptionMaterialPanel owner) {
		return new ItemActionListenerA(owner);
	}

	@Override
	public void actionPerformed(ActionEvent arg0) {
		this.owner.onConsume(arg0);
	}
}
