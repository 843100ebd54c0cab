/*
 * Forwards each action to the static ScreenPresenter.handleAction with the target given to create,
 * the only way to build one since the constructor is private.
 */
package app.prescription;

import events.ActionEvent;
import events.ActionListener;

final class TargetActionListener implements ActionListener {

	private final ScreenPresenter target;

	private TargetActionListener(ScreenPresenter target) {
		this.target = target;
	}
	
	public static ActionListener create(ScreenPresenter target) {
		return new TargetActionListener(target);
	}
	
	@Override
	public void actionPerformed(ActionEvent event) {
		ScreenPresenter.handleAction(target, event);
	}
}
