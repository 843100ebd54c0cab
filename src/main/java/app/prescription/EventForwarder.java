package app.prescription;

/**
 * Forwards action events to the given PrescSchedulePanel.
 */
final class EventForwarder implements events.ActionListener {

	private final PrescSchedulePanel row;

	private EventForwarder(PrescSchedulePanel row) {
		this.row = row;
	}

	/**
	 * Each forwarder is bound to one row and passes every event to updateDuration.
	 */
	public static events.ActionListener create(PrescSchedulePanel row) {
		return new EventForwarder(row);
	}

	@Override
	public void actionPerformed(events.ActionEvent ev) {
		row.updateDuration();
	}

}
