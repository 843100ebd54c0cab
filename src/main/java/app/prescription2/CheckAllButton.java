/*
 * Icon button bound to its OptionSelectionDialog through outer.super, because IconButton is inner;
 * configureAction is empty.
 */
package app.prescription2;

import ui.Icon;

class CheckAllButton extends OptionSelectionDialog.IconButton {
    
	final OptionSelectionDialog outer;
	
	CheckAllButton(
			OptionSelectionDialog outer,
			String text, Icon image) { 
		outer.super(text, image);
		this.outer = outer;
	}

	@Override
	public void configureAction() {}

}
