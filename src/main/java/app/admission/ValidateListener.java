package app.admission;

import events.ActionEvent;
import events.ActionListener;
import widgets.SelectableRow;

/**
 * Forwards clicks to the static UserGroupPanel.access$600 with the captured row. It holds no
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
		UserGroupPanel.access$600(target, event);
	}

}
