package app.pdf;

import v1.m_2;

/**
 * Casts the payload to h1.e_2.x_2 and forwards it to SelectionController.onDateTimeSubmitted.
 */
final class ResultListener implements m_2 {
	private final SelectionController owner;

	private ResultListener(SelectionController owner) {
		this.owner = owner;
	}

	public static m_2 create(SelectionController owner) {
		return new ResultListener(owner);
	}

	public void b (Object _struct) {
		SelectionController.onDateTimeSubmitted(owner, (ui.Browser.JSRef) _struct);
	}
}
