/*
 * Lets a SelectionController receive calendar callbacks: create binds the owner once, and each
 * onSucess call passes that owner along. A null payload reaches the handler as null, while a
 * payload of another type throws ClassCastException.
 */
package app.pdf;

import com.codename1.util.SuccessCallback;

/**
 * Casts the payload to ui.Browser.JSRef and forwards it to SelectionController.onCalendarChanged.
 */
final class DateChangeListener implements SuccessCallback {
	private final SelectionController owner;

	private DateChangeListener(SelectionController owner) {
		this.owner = owner;
	}

	public static SuccessCallback create(SelectionController owner) {
		return new DateChangeListener(owner);
	}

	public void onSucess (Object _struct) {
		SelectionController.onCalendarChanged(owner, (ui.Browser.JSRef) _struct);
	}
}
