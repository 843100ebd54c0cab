package app.prescription;

import j1.a_2;
import j1.b_2;

/**
 * Holds its panel and routes each event back to it through access$300.
 */
final class ItemRemoveListenerA implements b_2 {
	private final PrescriptionPanel owner;

	private ItemRemoveListenerA(PrescriptionPanel owner) {
		this.owner = owner;
	}

	public static b_2 create(PrescriptionPanel owner) {
		return new ItemRemoveListenerA(owner);
	}

	@Override
	public void g(a_2 arg0) {
		PrescriptionPanel.access$300(this.owner, arg0);
	}
}
