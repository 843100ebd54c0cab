/*
 * Wraps an OptionSelectionDialog as an ActionListener whose every event goes, with that dialog, to
 * the static OptionSelectionDialog.handleClose; of and create both return the same kind of
 * forwarder.
 */
package app.prescription2;

final class ForwardingListenerThree implements events.ActionListener {
	private final OptionSelectionDialog target;

	private ForwardingListenerThree(OptionSelectionDialog target) {
		this.target = target;
	}

	public static events.ActionListener of(OptionSelectionDialog target) {
		return new ForwardingListenerThree(target);
	}

	@Override
	public void actionPerformed(events.ActionEvent event) {
		OptionSelectionDialog.handleClose(target, event);
	}

	public static events.ActionListener create(OptionSelectionDialog target) { return of(target); }
}
