package app.prescription2;

import event.ActionEvent;
import event.ActionListener;

/**
 * Forwards action events to the owning dialog's onSave; instances come only from create.
 */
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
		owner.onSave(event);		
	} 

}
