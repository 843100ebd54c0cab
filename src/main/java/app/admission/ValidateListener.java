package app.admission;

import app.ui.event.ActionEvent;
import app.ui.event.ActionListener;
import app.ui.table.SelectableRow;

/**
 * Forwards clicks to the static UserGroupPanel.handleValidate with the captured row. It holds no
 * owner.
 */
final class ValidateListener implements ActionListener {

	private final SelectableRow target;

	private ValidateListener(SelectableRow target) {
		this.target = target;
	}

	public static ActionListener create(SelectableRow target) {
		return new ValidateListener(target);
	}

	@Override
	public void actionPerformed(ActionEvent event) {
		UserGroupPanel.handleValidate(target, event);
	}

}
