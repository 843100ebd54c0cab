/*
 * Adapts an ActionListener to an OptionSelectionDialog: each action event is passed, with the
 * dialog given to create, to the static OptionSelectionDialog.handleNext.
 */
package app.prescription2;

import events.ActionEvent;
import events.ActionListener;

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
	public void actionPerformed( ActionEvent event ){
    	OptionSelectionDialog.handleNext(this.target, event);
    }
}
