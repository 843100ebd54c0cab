/*
 * Adapts the static VisitorForm.onRowClicked to ActionListener. The constructor is private, so
 * instances come only from create; the stored form and row are final, so every event is passed
 * along with the same pair.
 */
package app.activity;

import widgets.SelectableRow;
import events.ActionEvent;
import events.ActionListener;

/**
 * Binds one VisitorForm and one row, forwarding that row's action event to
 * VisitorForm.onRowClicked.
 */
final class ParticipantRowListener implements ActionListener {
	private final VisitorForm screen;
	private final SelectableRow row;

	private ParticipantRowListener(VisitorForm screen, SelectableRow row) {
		this.screen = screen;
		this.row = row;
	}

	public static ActionListener create(VisitorForm screen, SelectableRow row) {
		return new ParticipantRowListener(screen, row);
	}

	@Override
	public void actionPerformed(ActionEvent evt) {
		VisitorForm.onRowClicked(this.screen, this.row, evt);
	}
}
