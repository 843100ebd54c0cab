/*
 * Adapts action events for one occurrence row, forwarding each event with the panel and record
 * captured at creation to the static OccurrenceListPanel.handleEvent. Instances come only from
 * create, because the constructor is private.
 */
package app.exception;

import events.ActionEvent;
import events.ActionListener;

final class EventAdapter implements ActionListener {
	private final OccurrenceListPanel form; 
	private final OccurrenceRecord record;

	private EventAdapter(OccurrenceListPanel form, OccurrenceRecord record) {
		this.form = form;
		this.record = record;
	}
	public static ActionListener create(OccurrenceListPanel form, OccurrenceRecord record) {
		return new EventAdapter(form, record);
	}
	@Override
	public void actionPerformed(ActionEvent event) {
	    OccurrenceListPanel.handleEvent(form, record, event);
	}
}
