/*
 * Icon button built through outer.super, because IconButton is an inner class of the dialog;
 * configureAction is a no-op.
 */
package app.prescription2;

import ui.Icon;

class DeleteSelectedButton extends OptionSelectionDialog.IconButton {
    
	final OptionSelectionDialog outer;
	
	DeleteSelectedButton(
			OptionSelectionDialog outer,
			String text, Icon image) { 
		outer.super(text, image);
		this.outer = outer;
	}

	@Override
	public void configureAction() {}

}
