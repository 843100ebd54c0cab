/*
 * Turns an action event into a call to PatientSearchPanel.openPatientLaundryMenuScreen. It passes
 * along the row, button and component captured when the listener was created, plus the event
 * unchanged.
 */
package app.laundry;

import events.ActionEvent;
import events.ActionListener;
import ui.Button2;
import ui.Component;
import widgets.SelectableRow;

final class ButtonListener implements ActionListener {
	private final PatientSearchPanel screen;
	private final SelectableRow dialog;
	private final Button2 button;
	private final Component target;

	private ButtonListener(PatientSearchPanel screen, SelectableRow dialog, Button2 button, Component target) {
		this.screen = screen;
		this.dialog = dialog;
		this.button = button;
		this.target = target;
	}

	/**
	 * The constructor is private, so this factory is the only way to build the listener, and
	 * callers see it only as an ActionListener.
	 */
	public static ActionListener create(PatientSearchPanel screen, SelectableRow dialog, Button2 button, Component target) {
		return new ButtonListener(screen, dialog, button, target);
	}

	@Override
	public void actionPerformed(ActionEvent event) {
		screen.openPatientLaundryMenuScreen(dialog, button, target, event);
	}
}
