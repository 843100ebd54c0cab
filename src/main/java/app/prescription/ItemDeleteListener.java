package app.prescription;

import j1.a_2;
import j1.b_2;

/**
 * Holds its panel and routes each event back to it through access$300.
 */
final class ItemDeleteListener implements b_2 {
	private final ActivityFilterPanel owner;

	private ItemDeleteListener(ActivityFilterPanel owner) {
		this.owner = owner;
	}

	public static b_2 create(ActivityFilterPanel owner) {
		return new ItemDeleteListener(owner);
	}

	@Override
	public void g(a_2 arg0) {
		ActivityFilterPanel.access$300(this.owner, arg0);
	}
}
