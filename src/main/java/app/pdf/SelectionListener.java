/*
 * Lets a SelectionController receive file-selection callbacks. create binds the owner, and each
 * onSucess passes it on with the payload cast to JSRef. A payload of another type throws
 * ClassCastException.
 */
package app.pdf;

import com.codename1.util.SuccessCallback;

/**
 * Casts the payload to ui.Browser.JSRef and forwards it to SelectionController.onFileSelected.
 */
final class SelectionListener implements SuccessCallback {
	private final SelectionController owner;

	private SelectionListener(SelectionController owner) {
		this.owner = owner;
	}

	public static SuccessCallback create(SelectionController owner) {
		return new SelectionListener(owner);
	}

	public void onSucess (Object _struct) {
		SelectionController.onFileSelected(owner, (ui.Browser.JSRef) _struct);
	}
}
