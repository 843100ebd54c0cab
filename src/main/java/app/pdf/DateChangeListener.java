package app.pdf;

import v1.m_2;

/**
 * Casts the payload to h1.e_2.x_2 and forwards it to SelectionController.onCalendarChanged.
 */
final class DateChangeListener implements m_2 {
	private final SelectionController owner;

	private DateChangeListener(SelectionController owner) {
		this.owner = owner;
	}

	public static m_2 create(SelectionController owner) {
		return new DateChangeListener(owner);
	}

	public void b (Object _struct) {
		SelectionController.onCalendarChanged(owner, (ui.Browser.JSRef) _struct);
	}
}
