package app.delivery;

import events.ActionEvent;
import events.ActionListener;

/**
 * Listens to dialog actions.
 */
final class DialogActionListener
implements ActionListener {
	private final DeliveryRegistrationScreen owner;

	/**
	 * Private, so instances come only from forDialog().
	 */
	private DialogActionListener(DeliveryRegistrationScreen owner) {
		super();
		this.owner = owner;
	}

	/**
	 * Creates a listener for dialog actions.
	 * @param owner Screen owning the dialog
	 * @return Action listener
	 */
	public static ActionListener forDialog(DeliveryRegistrationScreen owner) {
		return new DialogActionListener(owner);
	}

	@Override
	public void actionPerformed(ActionEvent actionEvent) {
		// Passes every event unchanged to the owning screen and holds no other state.
		owner.armorScreenDialogActionPerformed(actionEvent);
	}
}
