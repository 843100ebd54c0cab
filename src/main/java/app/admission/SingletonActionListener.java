/*
 * A single eagerly created, stateless listener that hands every event to HomeScreen.access$500;
 * getInstance always returns that same object.
 */
package app.admission;

import events.ActionEvent;
import events.ActionListener;

final class SingletonActionListener implements ActionListener {

	private static final SingletonActionListener instance = new SingletonActionListener();

	public static ActionListener getInstance() {
		return instance;
	}

	private SingletonActionListener() {
	}

	@Override
	public void actionPerformed(ActionEvent event) {
		HomeScreen.access$500(event);
	}

}
