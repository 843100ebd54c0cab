package app.prescription2;

import ui.Icon;

class NextButton extends OptionSelectionDialog.IconButton {
    
	final OptionSelectionDialog outer;
	
	NextButton(
			OptionSelectionDialog outer,
			String text, Icon image) { 
		outer.super(text, image);
		this.outer = outer;
	}

	/**
	 * Empty override. The base configureAction throws, and next() calls it every time it builds
	 * this button.
	 */
	@Override
	public void configureAction() {}

}
