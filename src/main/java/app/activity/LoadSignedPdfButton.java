/*
 * Button that SignDocumentWindow creates for loading a signed PDF; construction needs a window
 * instance.
 */
package app.activity;

import ui.Icon;

class LoadSignedPdfButton extends SignDocumentWindow.ActionButton {


	LoadSignedPdfButton(SignDocumentWindow signDocumentWindow, String label, Icon icon) {
		signDocumentWindow.super(label, icon);
	}

	@Override
	public void performAction () {

	}


}
