/*
 * Action listener bound to one PrescriptionItemWindow that forwards each event to the static
 * PrescriptionItemWindow.handleDelete together with that window; create is the only way to build
 * one.
 */
package app.prescription2;

import events.ActionEvent;
import events.ActionListener;

final class QueryActionListener implements ActionListener {
	private final PrescriptionItemWindow owner;
	
	private QueryActionListener(PrescriptionItemWindow owner) {
		this.owner = owner;
	}

	public static ActionListener create(PrescriptionItemWindow owner) {
		return new QueryActionListener(owner); 
	}

	@Override
	public void actionPerformed(ActionEvent event) {
		PrescriptionItemWindow.handleDelete(owner, event);
	}
    
}
