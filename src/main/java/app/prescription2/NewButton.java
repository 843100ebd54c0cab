package app.prescription2;

import ui.Icon;

class NewButton extends OptionSelectionDialog.IconButton {
    
	final OptionSelectionDialog outer;
	
	NewButton(
			OptionSelectionDialog outer,
			String text, Icon image) { 
		outer.super(text, image);
		this.outer = outer;
	}

	/**
	 * Overridden as a no-op so the throwing base version is never reached.
	 */
	@Override
	public void configureAction() {}

}
