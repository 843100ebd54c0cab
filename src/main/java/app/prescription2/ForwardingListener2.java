package app.prescription2;

import app.ui.event.ActionEvent;
import app.ui.event.ActionListener;

/**
 * Passes every action to access$700 of the OptionSelectionDialog it was created for.
 */
final class ForwardingListener2 implements ActionListener {

	private final OptionSelectionDialog target;

	private ForwardingListener2( OptionSelectionDialog gateway ){
		this.target = gateway;
	}
	
	public static ActionListener create( OptionSelectionDialog gateway ) {
		ForwardingListener2 rv = new ForwardingListener2( gateway );
		return rv;
	}
	
	@Override
	public void onAction( ActionEvent event ){
    	OptionSelectionDialog.access$700(this.target, event);
    }
}
