package app.pdf;

import rows.SelectableRow;

/**
 * Binds a row and its container at creation, so that dependentChanged receives both with every
 * event.
 */
final class DependentChangeHandler implements j1.b_2 {
	
	private final PrescriptionPanel owner;
	
	private final SelectableRow source;
	
	private final h1.r_2 container;
	
	private DependentChangeHandler(PrescriptionPanel owner, SelectableRow source, h1.r_2 container) {
		
		this.owner = owner;
		this.source = source;
		this.container = container;
		
	}
	
	public static j1.b_2 create(PrescriptionPanel owner, SelectableRow source, h1.r_2 container) {
		
		return new DependentChangeHandler(owner, source, container);
		
	}
	
	@Override
	public void g(j1.a_2 event) {
		
		owner.dependentChanged(source, container, event);
		
	}

}
