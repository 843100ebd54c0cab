package app.admission;

/**
 * Listener that forwards its events to {@code UserGroupPanel}.
 */
final class DelegatingListener implements j1.b_2 {

	/**
	 * Fixed at creation. Every event goes to UserGroupPanel.onAction together with this owner.
	 */
	private final j0.g_2 owner;

	private DelegatingListener(j0.g_2 owner) {
		this.owner = owner;
	}

	public static j1.b_2 create(j0.g_2 owner) {
		return new DelegatingListener(owner);
	}

	@Override
	public void g(j1.a_2 event) {
		UserGroupPanel.onAction(owner, event);
	}
}
