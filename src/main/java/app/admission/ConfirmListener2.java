package app.admission;

final class ConfirmListener2 implements j1.b_2 {

	private final MultiSelectPanel owner;
	private final j0.g_2 grid;
	private final h1.r_2 container;

	private ConfirmListener2(MultiSelectPanel owner, j0.g_2 grid,
			h1.r_2 container) {
		this.owner = owner;
		this.grid = grid;
		this.container = container;
	}

	public static j1.b_2 create(MultiSelectPanel owner, j0.g_2 grid,
			h1.r_2 container) {
		return new ConfirmListener2(owner, grid, container);
	}

	/**
	 * Passes the grid and container captured at creation, so the owner acts on the same components
	 * on every click.
	 */
	public void g(j1.a_2 event) {
		MultiSelectPanel.access$400(this.owner, this.grid, this.container, event);
	}
}
