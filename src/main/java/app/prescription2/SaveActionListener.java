/*
 * Action listener bound to one ResponsibilityDialog that passes each event to its closeDialog;
 * instances are built only through create.
 */
package app.prescription2;

import events.ActionEvent;
import events.ActionListener;

final class SaveActionListener implements ActionListener {
	private final ResponsibilityDialog owner;
	
	private SaveActionListener(ResponsibilityDialog owner) {
		this.owner = owner;
	}

	public static ActionListener create(ResponsibilityDialog owner) {
		return new SaveActionListener(owner); 
	}

	@Override
	public void actionPerformed(ActionEvent event) {
		owner.closeDialog(event);		
	} 

}
