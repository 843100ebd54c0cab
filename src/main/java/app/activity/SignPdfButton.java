/*
 * Button that SignDocumentWindow creates for signing; ActionButton is inner, so construction needs
 * a window.
 */
package app.activity;

import ui.Icon;

class SignPdfButton extends SignDocumentWindow.ActionButton {


	SignPdfButton(SignDocumentWindow signDocumentWindow, String label, Icon icon) {
		signDocumentWindow.super(label, icon);
	}

	@Override
	public void performAction () {

	}


}
