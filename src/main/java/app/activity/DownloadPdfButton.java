/*
 * Button that SignDocumentWindow creates for its download-original action; ActionButton is inner,
 * so construction needs a window.
 */
package app.activity;

import ui.Icon;

class DownloadPdfButton extends SignDocumentWindow.ActionButton {


	DownloadPdfButton(SignDocumentWindow signDocumentWindow, String label, Icon icon) {
		signDocumentWindow.super(label, icon);
	}

	@Override
	public void performAction () {

	}


}
