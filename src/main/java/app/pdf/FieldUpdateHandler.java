/*
 * Action listener that stores a SelectionList and a Button2, and passes them with each event to
 * SelectionList.access$300.
 */
package app.pdf;

final class FieldUpdateHandler implements events.ActionListener {
	
	private final SelectionList owner;
	
	private final ui.Button2 field;
	
	private FieldUpdateHandler(SelectionList owner, ui.Button2 field) {
		
		this.owner = owner;
		this.field = field;
		
	}
	
	public static events.ActionListener create(SelectionList owner, ui.Button2 field) {
		
		return new FieldUpdateHandler(owner, field);
		
	}
	
	@Override
	public void actionPerformed(events.ActionEvent event) {
		
		SelectionList.access$300(owner, field, event);
		
	}

}
