/*
 * Turns an action event into a call to PatientSearchPanel.openRootFeatureScreen, passing the
 * captured row and panel together with the event.
 */
package app.laundry;

import events.ActionEvent;
import events.ActionListener;
import ui.Panel;
import widgets.SelectableRow;

final class PanelListener implements ActionListener {
	private final PatientSearchPanel screen;
	private final SelectableRow dialog;
private final Panel panel;

	private PanelListener(PatientSearchPanel screen, SelectableRow dialog, Panel panel) {
		this.screen = screen;
		this.dialog = dialog;
		this.panel = panel;
	}

	/**
	 * The only construction path, since the constructor is private; it returns the listener typed
	 * as ActionListener.
	 */
	public static ActionListener create(PatientSearchPanel screen, SelectableRow dialog, Panel panel) {
		return new PanelListener(screen, dialog, panel);
	}

	@Override
	public void actionPerformed(ActionEvent event) {
		screen.openRootFeatureScreen(dialog, panel, event);
	}
}
