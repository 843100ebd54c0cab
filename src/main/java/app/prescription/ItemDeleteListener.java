package app.prescription;

import events.ActionEvent;
import events.ActionListener;

/**
 * Holds its panel and routes each event back to it through onCareToggled.
 */
final class ItemDeleteListener implements ActionListener {
	private final ActivityFilterPanel owner;

	private ItemDeleteListener(ActivityFilterPanel owner) {
		this.owner = owner;
	}

	public static ActionListener create(ActivityFilterPanel owner) {
		return new ItemDeleteListener(owner);
	}

	@Override
	public void actionPerformed(ActionEvent arg0) {
		ActivityFilterPanel.onCareToggled(this.owner, arg0);
	}
}
