package app.prescription2;

import events.ActionEvent;
import events.ActionListener;

/**
 * This listener forwards every action event to the target controller through access$800.
 */
final class SaveDelegate implements ActionListener {

	private final Controller target;

	/**
	 * Constructs and returns a new instance of this class.
	 * 
	 * @param target the object to delegate to
	 * 
	 */
	private SaveDelegate(Controller target) {
		this.target = target;
	}

	/**
	 * Constructs and returns a new instance of this class.
	 * 
	 * @param target the object to delegate to
	 * 
	 */
	public static ActionListener of(Controller target) {
		return new SaveDelegate(target);
	}

	@Override
	public void run(ActionEvent event) {
		Controller.access$800(target, event);
	}

}
