/*
 * Icon button built with outer.super because IconButton is inner to the dialog; its
 * configureAction does nothing.
 */
package app.prescription2;

import ui.Icon;

class RestoreButton extends OptionSelectionDialog.IconButton {
    
	final OptionSelectionDialog outer;
	
	RestoreButton(
			OptionSelectionDialog outer,
			String text, Icon image) { 
		outer.super(text, image);
		this.outer = outer;
	}

	@Override
	public void configureAction() {}

}
