/*
 * Adapts a MaterialSelectionDialog to ActionListener by handing each event's source to the
 * dialog's toggleItem.
 */
package app.prescription2;

import events.ActionEvent;
import events.ActionListener;

final class ActionForwarder implements ActionListener {
	private final MaterialSelectionDialog handler;

	private ActionForwarder(MaterialSelectionDialog handler) {
		this.handler = handler;
	}

	public static ActionListener create(MaterialSelectionDialog handler) {
		return new ActionForwarder(handler);
	}

	public void actionPerformed(ActionEvent ev) {
		// Only radio-button sources work here; any other source type throws ClassCastException at
		// the cast.
		handler.toggleItem((ui.RadioButton) ev.getSource());
	}
}
