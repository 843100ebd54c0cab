/*
 * Binds one UserGroupPanel, one SelectableRow and one Panel into a listener so a row's click
 * reaches UserGroupPanel.access$500 with its own context.
 */
package app.admission;

import ui.Panel;
import events.ActionEvent;
import events.ActionListener;
import widgets.SelectableRow;

/**
 * Forwards clicks to UserGroupPanel.access$500 with the owner, row and panel captured at
 * creation.
 */
final class ExecuteListener implements ActionListener {

	private final UserGroupPanel owner;
	private final SelectableRow target;
	private final Panel panel;

	private ExecuteListener(UserGroupPanel owner, SelectableRow target, Panel panel) {
		this.owner = owner;
		this.target = target;
		this.panel = panel;
	}


	/**
	 * Each call builds a new instance, and the final fields keep the captured row and panel fixed.
	 */
	public static ActionListener create(UserGroupPanel owner, SelectableRow target, Panel panel) {
		return new ExecuteListener(owner, target, panel);
	}



	@Override
	public void actionPerformed(ActionEvent event) {
		UserGroupPanel.access$500(owner, target, panel, event);
	}

}
