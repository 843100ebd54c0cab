/*
 * Action listener that passes each event, together with its SelectionList, to
 * SelectionList.access$500.
 */
package app.pdf;

final class ValueChangeHandler implements events.ActionListener {
	
	private final SelectionList owner;
	
	private ValueChangeHandler(SelectionList owner) {
		
		this.owner = owner;
		
	}
	
	public static events.ActionListener create(SelectionList selectionList) {
		
		return new ValueChangeHandler(selectionList);
		
	}
	
	@Override
	public void actionPerformed(events.ActionEvent event) {
		
		SelectionList.access$500(owner, event);
		
	}

}
