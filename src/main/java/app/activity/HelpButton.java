/*
 * Button that SignDocumentWindow creates for help; its inner ActionButton parent needs a window.
 */
package app.activity;

import ui.Icon;

class HelpButton extends SignDocumentWindow.ActionButton {


	HelpButton(SignDocumentWindow signDocumentWindow, String label, Icon icon) {
		signDocumentWindow.super(label, icon);
	}

	@Override
	public void performAction () {

	}


}
