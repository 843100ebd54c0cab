/*
 * Adapts a change notification to the static ChecklistPanel.validateInput, carrying the panel,
 * text area and request code captured by create, so one validator can serve several fields; old
 * and new values pass through unchanged.
 */
package app.prescription;

import ui.TextArea;
import events.ChangeListener;

final class IntActionAdapter implements ChangeListener {
	private final ChecklistPanel owner;
	private final TextArea target;
	private final Integer requestCode;

	private IntActionAdapter(final ChecklistPanel owner, final TextArea target, final Integer requestCode) {
		this.owner = owner;
		this.target = target;
		this.requestCode = requestCode;
	}

	public static ChangeListener create(final ChecklistPanel owner, final TextArea target, final Integer requestCode) {
		return new IntActionAdapter(owner, target, requestCode);
	}

	@Override
	public void a(final int oldValue, final int newValue) {
		ChecklistPanel.validateInput(owner, target, requestCode, oldValue, newValue);
	}
}
