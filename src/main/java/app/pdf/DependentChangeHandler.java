/*
 * Action listener that stores a PrescriptionPanel, a SelectableRow and a container, and passes
 * them with each event to PrescriptionPanel.onLabeledRowChanged. The private constructor means
 * instances are made only through create.
 */
package app.pdf;

import widgets.SelectableRow;

final class DependentChangeHandler implements events.ActionListener {
	
	private final PrescriptionPanel owner;
	
	private final SelectableRow source;
	
	private final ui.Panel container;
	
	private DependentChangeHandler(PrescriptionPanel owner, SelectableRow source, ui.Panel container) {
		
		this.owner = owner;
		this.source = source;
		this.container = container;
		
	}
	
	public static events.ActionListener create(PrescriptionPanel owner, SelectableRow source, ui.Panel container) {
		
		return new DependentChangeHandler(owner, source, container);
		
	}
	
	@Override
	public void actionPerformed(events.ActionEvent event) {
		
		PrescriptionPanel.onLabeledRowChanged(owner, source, container, event);
		
	}

}
