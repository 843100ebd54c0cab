package app.prescription2;

import events.ActionEvent;
import events.ActionListener;

/**
 * This listener forwards every action event to the target controller through access$800.
 */
final class SaveDelegate implements ActionListener {

	private final OptionSelectionDialog target;

	/**
	 * Constructs and returns a new instance of this class.
	 * 
	 * @param target the object to delegate to
	 * 
	 */
	private SaveDelegate(OptionSelectionDialog target) {
		this.target = target;
	}

	/**
	 * Constructs and returns a new instance of this class.
	 * 
	 * @param target the object to delegate to
	 * 
	 */
	public static ActionListener of(OptionSelectionDialog target) {
		return new SaveDelegate(target);
	}

	@Override
	public void actionPerformed(ActionEvent event) {
		OptionSelectionDialog.handleRestore(target, event);
	}

}
