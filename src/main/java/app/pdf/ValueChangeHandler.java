package app.pdf;

/**
 * Passes each event unchanged to SelectionList.valueChanged.
 */
final class ValueChangeHandler implements j1.b_2 {
	
	private final SelectionList owner;
	
	private ValueChangeHandler(SelectionList owner) {
		
		this.owner = owner;
		
	}
	
	public static j1.b_2 create(SelectionList selectionList) {
		
		return new ValueChangeHandler(selectionList);
		
	}
	
	@Override
	public void g(j1.a_2 event) {
		
		owner.valueChanged(event);
		
	}

}
