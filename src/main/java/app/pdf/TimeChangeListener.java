package app.pdf;

import v1.m_2;

/**
 * Casts the payload to h1.e_2.x_2 and forwards it to SelectionController.onTimeChanged.
 */
final class TimeChangeListener implements m_2 {
	private final SelectionController owner;

	private TimeChangeListener(SelectionController owner) {
		this.owner = owner;
	}

	public static m_2 create(SelectionController owner) {
		return new TimeChangeListener(owner);
	}

	public void b (Object _struct) {
		SelectionController.onTimeChanged(owner, (ui.Browser.JSRef) _struct);
	}
}
