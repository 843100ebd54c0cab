/*
 * Adapts action events to PrescriptionWindow.dispatch: create captures a window and an item panel,
 * and every event received is passed on unchanged together with both of them.
 */
package app.prescription2;

import events.ActionEvent;
import events.ActionListener;

final class ActionDispatcher implements ActionListener {
	private final PrescriptionWindow target;
	private final PrescriptionPanel.PrescriptionItemPanel handler;

	private ActionDispatcher(final PrescriptionWindow target, final PrescriptionPanel.PrescriptionItemPanel handler) {
		this.target = target;
		this.handler = handler;
	}

	public static ActionListener create(final PrescriptionWindow target, final PrescriptionPanel.PrescriptionItemPanel handler) {
		return new ActionDispatcher(target, handler);
	}

	@Override
	public void actionPerformed(ActionEvent event) {
		PrescriptionWindow.dispatch(target, handler, event);
	}
}
