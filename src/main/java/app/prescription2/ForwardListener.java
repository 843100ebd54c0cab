/*
 * Forwards each action event to the static UserProfile.handleEvent, together with the UserProfile
 * that create captured.
 */
package app.prescription2;

import events.ActionEvent;
import events.ActionListener;

final class ForwardListener implements ActionListener {
	private final UserProfile target;

	private ForwardListener(final UserProfile target) {
		this.target = target;
	}

	public static ActionListener create(final UserProfile target) {
		return new ForwardListener(target);
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		UserProfile.handleEvent(target, e);
	}
}
