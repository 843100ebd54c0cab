package app.prescription;

import events.ActionEvent;
import events.ActionListener;

/**
 * Holds its panel and routes each event back to it through onLossOnly.
 */
final class SaveItemListener implements ActionListener {
	private final PrescriptionMaterialPanel owner;

	private SaveItemListener(PrescriptionMaterialPanel owner) {
		this.owner = owner;
	}

	public static ActionListener create(PrescriptionMaterialPanel owner) {
		return new SaveItemListener(owner);
	}

	@Override
	public void actionPerformed(ActionEvent arg0) {
		this.owner.onLossOnly(arg0);
	}
}
