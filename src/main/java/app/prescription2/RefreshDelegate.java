package app.prescription2;

import events.ActionEvent;
import events.ActionListener;

/**
 * This listener forwards every action event to the target window through access$300.
 */
final class RefreshDelegate implements ActionListener {

	private final PrescriptionItemWindow target;

	/**
	 * Constructs and returns a new instance of this class.
	 * 
	 * @param target the object to delegate to
	 * 
	 */
	private RefreshDelegate(PrescriptionItemWindow target) {
		this.target = target;
	}

	/**
	 * Constructs and returns a new instance of this class.
	 * 
	 * @param target the object to delegate to
	 * 
	 */
	public static ActionListener of(PrescriptionItemWindow target) {
		return new RefreshDelegate(target);
	}

	@Override
	public void actionPerformed(ActionEvent event) {
		PrescriptionItemWindow.handleEdit(target, event);
	}

}
