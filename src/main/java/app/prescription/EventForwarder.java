package app.prescription;

/**
 * Forwards action events to the given PrescSchedulePanel.
 */
final class EventForwarder implements j1.b_2 {

	private final PrescSchedulePanel row;

	private EventForwarder(PrescSchedulePanel row) {
		this.row = row;
	}

	/**
	 * Each forwarder is bound to one row and passes every event to handleAction.
	 */
	public static j1.b_2 create(PrescSchedulePanel row) {
		return new EventForwarder(row);
	}

	@Override
	public void g(j1.a_2 ev) {
		PrescSchedulePanel.handleAction(row, ev);
	}

}
