/*
 * Supplier button; dialog.super supplies the enclosing ResponsibilityDialog, and commit is
 * overridden to do nothing.
 */
package app.prescription2;

import ui.Icon;

/**
 * Supplier button class
 */
class SupplierButton extends ResponsibilityDialog.PaddedButton {

	final ResponsibilityDialog dialog;

	SupplierButton(ResponsibilityDialog dialog, String text, Icon icon) {

		dialog.super(text, icon);

		this.dialog = dialog;
	}

	@Override
	public void commit() {

	}
}
