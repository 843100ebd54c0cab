/*
 * Turns a click on a list row into a call to ItemListForm.handleItemClick, passing along the
 * screen and item fixed when the listener was built through create.
 */
package app.family;

import events.ActionEvent;
import events.ActionListener;

final class CallClickListener implements ActionListener {

	private final ItemListForm screen;
	private final ListItem item;

	private CallClickListener(final ItemListForm screen, final ListItem item) {
		this.screen = screen;
		this.item = item;
	}

	public static ActionListener create(final ItemListForm screen, final ListItem item) {
		return new CallClickListener(screen, item);
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		ItemListForm.handleItemClick(screen, item, e);
	}
}
