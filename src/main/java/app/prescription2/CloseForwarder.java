package app.prescription2;

import events.ActionEvent;
import events.ActionListener;

/**
 * Forwards action events to the owning {@link PrescriptionItemWindow}.
 */
final class CloseForwarder implements ActionListener
{
	/**
	 * Owning window.
	 */
	private final PrescriptionItemWindow owner;

	/**
	 * Private constructor.
	 *
	 * @param owner Owning window.
	 */
	private CloseForwarder(PrescriptionItemWindow owner)
	{
		// The owner is not checked here; a null owner fails only when an event arrives.
		this.owner = owner;
	}

	/**
	 * Creates a new forwarder bound to the provided window.
	 *
	 * @param owner Owning window.
	 * @return Action listener for routing close actions.
	 */
	public static ActionListener create(PrescriptionItemWindow owner)
	{
		return new CloseForwarder(owner);
	}

	/**
	 * Delegates the action event back to the owner implementation.
	 *
	 * @param e Fired action event.
	 */
	@Override
	public void actionPerformed(ActionEvent e)
	{
		// The forwarder holds only its owner, so close actions always reach the same window.
		PrescriptionItemWindow.handleChange(owner, e);
	}
}
