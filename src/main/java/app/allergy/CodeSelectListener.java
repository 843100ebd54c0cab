/*
 * Handles a press on one row of CodeSelectDialog: it dims every other row through deselectOthers,
 * raises its own content panel to transparency 90, and repaints the list.
 */
package app.allergy;

import events.ActionEvent;
import events.ActionListener;

final class CodeSelectListener
implements events.ActionListener {

	private final widgets.SelectableRow toggle;
	private final ui.Panel panel;
	private final CodeSelectDialog owner;

	private CodeSelectListener(CodeSelectDialog owner, widgets.SelectableRow toggle, ui.Panel panel) {
		this.owner = owner;
		this.toggle = toggle;
		this.panel = panel;
	}

	public static ActionListener create(CodeSelectDialog owner, widgets.SelectableRow toggle, ui.Panel panel) {
		return new CodeSelectListener(owner, toggle, panel);
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		// Dimming runs first, so this panel ends up as the only one at 90.
		this.owner.deselectOthers(this.toggle);
		this.panel.getAllStyles().setBgTransparency(90);
		this.owner.listPanel.repaint();
	}

}
