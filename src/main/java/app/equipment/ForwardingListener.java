/*
 * Forwards every action event to RentalMaterialsPanel.handleForward along with the owning panel
 * captured at creation; instances come only from create.
 */
package app.equipment;

import events.ActionEvent;
import events.ActionListener;

final class ForwardingListener implements ActionListener {

	private final RentalMaterialsPanel owner;

	private ForwardingListener(final RentalMaterialsPanel owner) {
		this.owner = owner;
	}

	public static ActionListener create(final RentalMaterialsPanel owner) {
		return new ForwardingListener(owner);
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		RentalMaterialsPanel.handleForward(this.owner, e);
	}	
}
