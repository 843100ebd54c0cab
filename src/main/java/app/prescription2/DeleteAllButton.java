/*
 * Icon button needing the dialog instance for outer.super, since IconButton is inner; its
 * configureAction does nothing.
 */
package app.prescription2;

import ui.Icon;

class DeleteAllButton extends OptionSelectionDialog.IconButton {
    
	final OptionSelectionDialog outer;
	
	DeleteAllButton(
			OptionSelectionDialog outer,
			String text, Icon image) { 
		outer.super(text, image);
		this.outer = outer;
	}

	@Override
	public void configureAction() {}

}
