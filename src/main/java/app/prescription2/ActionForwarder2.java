package app.prescription2;

import events.ActionEvent;
import events.ActionListener;

/**
 * Forwards action events to the owning {@link OptionSelectionDialog}.
 */
final class ActionForwarder2 implements ActionListener
{
	/**
	 * Owning option selection dialog.
	 */
	private final OptionSelectionDialog owner;

	/**
	 * Private constructor.
	 *
	 * @param owner Owning dialog.
	 */
	private ActionForwarder2(OptionSelectionDialog owner)
	{
		// The owner is not checked here; a null owner fails only when an event arrives.
		this.owner = owner;
	}

	/**
	 * Creates a forwarder bound to the provided dialog.
	 *
	 * @param owner Owning dialog.
	 * @return Action listener delegating to the owner.
	 */
	public static ActionListener create(OptionSelectionDialog owner)
	{
		return new ActionForwarder2(owner);
	}

	/**
	 * Delegates the action event back to the owner implementation.
	 *
	 * @param e Fired action event.
	 */
	@Override
	public void actionPerformed(ActionEvent e)
	{
		// The forwarder holds only its owner, so every event reaches that dialog's option method.
		OptionSelectionDialog.handleDeleteSelected(owner, e);
	}
}
