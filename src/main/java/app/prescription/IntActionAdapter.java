package app.prescription;

import ui.EmptyComponent;
import events.ChangeListener;

final class IntActionAdapter implements ChangeListener {
	private final ChecklistPanel owner;
	private final EmptyComponent target;
	private final Integer requestCode;

	private IntActionAdapter(final ChecklistPanel owner, final EmptyComponent target, final Integer requestCode) {
		this.owner = owner;
		this.target = target;
		this.requestCode = requestCode;
	}

	public static ChangeListener create(final ChecklistPanel owner, final EmptyComponent target, final Integer requestCode) {
		return new IntActionAdapter(owner, target, requestCode);
	}

	@Override
	public void a(final int oldValue, final int newValue) {
		ChecklistPanel.validateInput(owner, target, requestCode, oldValue, newValue);
	}
}
