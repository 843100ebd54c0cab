/*
 * Action listener that keeps a MultiSelectPanel, a SelectableRow and a Panel fixed at creation,
 * and forwards all three with each event to the static MultiSelectPanel.onItemToggled. The private
 * constructor leaves create as the only way to build one.
 */
package app.admission;

final class ConfirmListener2 implements events.ActionListener {

	private final MultiSelectPanel owner;
	private final widgets.SelectableRow grid;
	private final ui.Panel container;

	private ConfirmListener2(MultiSelectPanel owner, widgets.SelectableRow grid,
			ui.Panel container) {
		this.owner = owner;
		this.grid = grid;
		this.container = container;
	}

	public static events.ActionListener create(MultiSelectPanel owner, widgets.SelectableRow grid,
			ui.Panel container) {
		return new ConfirmListener2(owner, grid, container);
	}

	public void actionPerformed(events.ActionEvent event) {
		MultiSelectPanel.onItemToggled(this.owner, this.grid, this.container, event);
	}
}
