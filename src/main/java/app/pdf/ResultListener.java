/*
 * Lets a SelectionController receive date-time submission callbacks. create binds the owner, and
 * each onSucess passes it on with the payload cast to JSRef. A payload of another type throws
 * ClassCastException.
 */
package app.pdf;

import com.codename1.util.SuccessCallback;

/**
 * Casts the payload to ui.Browser.JSRef and forwards it to SelectionController.onDateTimeSubmitted.
 */
final class ResultListener implements SuccessCallback {
	private final SelectionController owner;

	private ResultListener(SelectionController owner) {
		this.owner = owner;
	}

	public static SuccessCallback create(SelectionController owner) {
		return new ResultListener(owner);
	}

	public void onSucess (Object _struct) {
		SelectionController.onDateTimeSubmitted(owner, (ui.Browser.JSRef) _struct);
	}
}
