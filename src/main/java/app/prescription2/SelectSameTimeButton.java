/*
 * Icon button that reaches the dialog through outer.super, IconButton being an inner class;
 * configureAction is overridden as empty.
 */
package app.prescription2;

import ui.Icon;

class SelectSameTimeButton extends OptionSelectionDialog.IconButton {
    
	final OptionSelectionDialog outer;
	
	SelectSameTimeButton(
			OptionSelectionDialog outer,
			String text, Icon image) { 
		outer.super(text, image);
		this.outer = outer;
	}

	@Override
	public void configureAction() {}

}
