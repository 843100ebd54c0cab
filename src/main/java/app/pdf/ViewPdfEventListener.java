/*
 * Lets a SelectionController receive image-selection callbacks. create binds the owner, and each
 * onSucess passes it on. A null payload arrives as null, and a payload of another type throws
 * ClassCastException.
 */
package app.pdf;

import com.codename1.util.SuccessCallback;

/**
 * Casts the payload to ui.Browser.JSRef, then forwards it to SelectionController.onImageSelected.
 */
final class ViewPdfEventListener implements SuccessCallback {
	private final SelectionController owner;

	private ViewPdfEventListener(SelectionController owner) {
		this.owner = owner;
	}

	public static SuccessCallback create(SelectionController owner) {
		return new ViewPdfEventListener(owner);
	}

	public void onSucess (Object _struct) {
		SelectionController.onImageSelected(owner, (ui.Browser.JSRef) _struct);
	}
}
