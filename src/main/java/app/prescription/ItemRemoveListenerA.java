package app.prescription;

import events.ActionEvent;
import events.ActionListener;

/**
 * Holds its panel and routes each event back to it through setMode (the acknowledgement toggle).
 */
final class ItemRemoveListenerA implements ActionListener {
	private final PrescriptionPanel owner;

	private ItemRemoveListenerA(PrescriptionPanel owner) {
		this.owner = owner;
	}

	public static ActionListener create(PrescriptionPanel owner) {
		return new ItemRemoveListenerA(owner);
	}

	@Override
	public void actionPerformed(ActionEvent arg0) {
		this.owner.setMode(this.owner.acknowledgeCheck.isOn() ? 1 : 0);
	}
}
