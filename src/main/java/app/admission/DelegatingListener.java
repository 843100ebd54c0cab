package app.admission;

/**
 * Listener that forwards its events to {@code UserGroupPanel}.
 */
final class DelegatingListener implements events.ActionListener {

	/**
	 * Fixed at creation. Every event goes to UserGroupPanel.access$800 together with this owner.
	 */
	private final widgets.SelectableRow owner;

	private DelegatingListener(widgets.SelectableRow owner) {
		this.owner = owner;
	}

	public static events.ActionListener create(widgets.SelectableRow owner) {
		return new DelegatingListener(owner);
	}

	@Override
	public void actionPerformed(events.ActionEvent event) {
		UserGroupPanel.access$800(owner, event);
	}
}
