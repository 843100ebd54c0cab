package app.pdf;

/**
 * Passes the label it was created for to SelectionList.fieldUpdated with each event.
 */
final class FieldUpdateHandler implements j1.b_2 {
	
	private final SelectionList owner;
	
	private final h1.h0_2 field;
	
	private FieldUpdateHandler(SelectionList owner, h1.h0_2 field) {
		
		this.owner = owner;
		this.field = field;
		
	}
	
	public static j1.b_2 create(SelectionList owner, h1.h0_2 field) {
		
		return new FieldUpdateHandler(owner, field);
		
	}
	
	@Override
	public void g(j1.a_2 event) {
		
		owner.fieldUpdated(field, event);
		
	}

}
