package app.prescription;

import h1.r_2;
import j0.g_2;
import j1.a_2;
import j1.b_2;

/**
 * Like FormActionListenerA without a button: passes source, panel and event to access$500.
 */
final class FormActionListenerB implements b_2 {
	private final PrescriptionPanel owner;
	private final g_2 costCenterSource;
	private final r_2 panel;

	private FormActionListenerB(PrescriptionPanel owner,
			g_2 costCenterSource, r_2 panel) {
		this.owner = owner;
		this.costCenterSource = costCenterSource;
		this.panel = panel;
	}

	public static b_2 create(PrescriptionPanel owner,
			g_2 costCenterSource, r_2 panel) {
		return new FormActionListenerB(owner, costCenterSource, panel);
	}

	@Override
	public void g(a_2 arg0) {
		PrescriptionPanel.access$500(this.owner, this.costCenterSource, this.panel,
				arg0);
	}
}
