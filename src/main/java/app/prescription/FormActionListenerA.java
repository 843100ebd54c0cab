package app.prescription;

import h1.h0_2;
import h1.o_2;
import j0.g_2;
import j1.a_2;
import j1.b_2;

/**
 * Keeps the cost-center source, button and panel fixed at creation and passes them, with the
 * event, to access$400.
 */
final class FormActionListenerA implements b_2 {
	private final PrescriptionPanel owner;
	private final g_2 costCenterSource;
	private final h0_2 button;
	private final o_2 panel;

	private FormActionListenerA(PrescriptionPanel owner,
			g_2 costCenterSource, h0_2 button, o_2 panel) {
		this.owner = owner;
		this.costCenterSource = costCenterSource;
		this.button = button;
		this.panel = panel;
	}

	public static b_2 create(PrescriptionPanel owner,
			g_2 costCenterSource, h0_2 button, o_2 panel) {
		return new FormActionListenerA(owner, costCenterSource, button, panel);
	}

	@Override
	public void g(a_2 arg0) {
		PrescriptionPanel.access$400(this.owner, this.costCenterSource, this.button,
				this.panel, arg0);
	}
}
