package app.pdf;

import v1.m_2;

/**
 * Casts the payload to h1.e_2.x_2, then forwards it to SelectionController.onImageSelected.
 */
final class ViewPdfEventListener implements m_2 {
	private final SelectionController owner;

	private ViewPdfEventListener(SelectionController owner) {
		this.owner = owner;
	}

	public static m_2 create(SelectionController owner) {
		return new ViewPdfEventListener(owner);
	}

	public void b (Object _struct) {
		// Any other payload type throws ClassCastException.
		SelectionController.onImageSelected(owner, (ui.Browser.JSRef) _struct);
	}
}
