/*
 * Forwards each action event, together with the screen and item panel fixed at creation, to the
 * static PrescriptionScreen.handleAction; the private constructor means instances can only be
 * obtained through create.
 */
package app.prescription;

import events.ActionEvent;
import events.ActionListener;

final class ForwardingListener implements ActionListener
{
	private final PrescriptionScreen owner;
	private final PrescriptionItemPanel action;
	
	private ForwardingListener(PrescriptionScreen owmer_, PrescriptionItemPanel action_)
	{
		owner = owmer_;
		action = action_;
	}

	public static ActionListener create(PrescriptionScreen owner_, PrescriptionItemPanel action_)
	{
		return new ForwardingListener(owner_, action_);
	}
	
	public void actionPerformed(ActionEvent evt)
	{
		PrescriptionScreen.handleAction(owner, action, evt);
	}
}
