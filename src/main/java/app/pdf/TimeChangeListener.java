/*
 * Lets a SelectionController receive time-change callbacks. create binds the owner, and each
 * onSucess passes it on with the payload cast to JSRef. A payload of another type throws
 * ClassCastException.
 */
package app.pdf;

import com.codename1.util.SuccessCallback;

/**
 * Casts the payload to ui.Browser.JSRef and forwards it to SelectionController.onTimeChanged.
 */
final class TimeChangeListener implements SuccessCallback {
	private final SelectionController owner;

	private TimeChangeListener(SelectionController owner) {
		this.owner = owner;
	}

	public static SuccessCallback create(SelectionController owner) {
		return new TimeChangeListener(owner);
	}

	public void onSucess (Object _struct) {
		SelectionController.onTimeChanged(owner, (ui.Browser.JSRef) _struct);
	}
}
