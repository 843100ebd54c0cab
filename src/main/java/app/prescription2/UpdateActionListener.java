/*
 * Action listener bound to one PrescriptionItemWindow that forwards each event to the static
 * PrescriptionItemWindow.handleClose together with that window; create is the only way to build
 * one.
 */
package app.prescription2;

import events.ActionEvent;
import events.ActionListener;

final class UpdateActionListener implements ActionListener {
	private final PrescriptionItemWindow owner;
	
	private UpdateActionListener(PrescriptionItemWindow owner) {
		this.owner = owner;
	}

	public static ActionListener create(PrescriptionItemWindow owner) {
		return new UpdateActionListener(owner); 
	}

	@Override
	public void actionPerformed(ActionEvent event) {
		PrescriptionItemWindow.handleClose(owner, event);
	}
    
}
