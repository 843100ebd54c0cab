/*
 * Turns a click into a call to HomeScreen.access$600, passing the HomeScreen captured by create
 * and the event unchanged.
 */
package app.admission;

import events.ActionEvent;
import events.ActionListener;

final class CancelListener implements ActionListener {

	private final HomeScreen owner;

	private CancelListener(HomeScreen owner) {
		this.owner = owner;
	}

	public static ActionListener create(HomeScreen owner) {
		return new CancelListener(owner);
	}

	@Override
	public void actionPerformed(ActionEvent event) {
		HomeScreen.access$600(owner, event);
	}

}
