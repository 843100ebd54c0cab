/*
 * Icon button that needs its enclosing dialog for outer.super, since IconButton is inner;
 * configureAction is empty.
 */
package app.prescription2;

import ui.Icon;

class UncheckAllButton extends OptionSelectionDialog.IconButton {
    
	final OptionSelectionDialog outer;
	
	UncheckAllButton(
			OptionSelectionDialog outer,
			String text, Icon image) { 
		outer.super(text, image);
		this.outer = outer;
	}

	@Override
	public void configureAction() {}

}
