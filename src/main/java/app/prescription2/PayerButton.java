/*
 * Payer button; dialog.super supplies the enclosing ResponsibilityDialog that the inner
 * PaddedButton needs, and commit does nothing.
 */
package app.prescription2;

import ui.Icon;

/**
 * Payer button class
 */
class PayerButton extends ResponsibilityDialog.PaddedButton {

	final ResponsibilityDialog dialog;

	PayerButton(ResponsibilityDialog dialog, String text, Icon icon) {

		dialog.super(text, icon);

		this.dialog = dialog;
	}

	@Override
	public void commit() {

	}
}
