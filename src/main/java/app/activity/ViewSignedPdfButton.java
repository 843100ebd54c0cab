/*
 * Button that SignDocumentWindow creates for viewing the signed PDF; construction needs a window
 * instance.
 */
package app.activity;

import ui.Icon;

class ViewSignedPdfButton extends SignDocumentWindow.ActionButton {


	ViewSignedPdfButton(SignDocumentWindow signDocumentWindow, String label, Icon icon) {
		signDocumentWindow.super(label, icon);
	}

	@Override
	public void performAction () {

	}


}
