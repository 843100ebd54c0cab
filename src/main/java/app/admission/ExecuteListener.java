package app.admission;

import app.ui.Panel;
import app.ui.event.ActionEvent;
import app.ui.event.ActionListener;
import app.ui.table.SelectableRow;

/**
 * Forwards clicks to UserGroupPanel.handleExecute with the owner, row and panel captured at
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
	 * The only way to build one, since the constructor is private.
	 */
	public static ActionListener create(UserGroupPanel owner, SelectableRow target, Panel panel) {
		return new ExecuteListener(owner, target, panel);
	}



	@Override
	public void actionPerformed(ActionEvent event) {
		UserGroupPanel.handleExecute(owner, target, panel, event);
	}

}
