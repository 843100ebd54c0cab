package app.prescription2;

import events.ActionEvent;
import events.ActionListener;

/**
 * Forwards the item window's "Editar Resp." button to its responsibility handler.
 */
final class ProcedureListener implements ActionListener {
	private final PrescriptionItemWindow window;

	private ProcedureListener(PrescriptionItemWindow window) {
		this.window = window;
	}

	public static ActionListener create(PrescriptionItemWindow window) {
		return new ProcedureListener(window);
	}

	@Override
	public void actionPerformed(ActionEvent event) {
		PrescriptionItemWindow.handleEditions(window, event);
	}
}
