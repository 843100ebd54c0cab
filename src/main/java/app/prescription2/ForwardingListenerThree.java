package app.prescription2;

/**
 * Forwards each event, with the dialog captured at creation, to
 * OptionSelectionDialog.onOptionAction.
 */
final class ForwardingListenerThree implements j1.b_2 {
	private final OptionSelectionDialog target;

	private ForwardingListenerThree(OptionSelectionDialog target) {
		this.target = target;
	}

	public static j1.b_2 of(OptionSelectionDialog target) {
		return new ForwardingListenerThree(target);
	}

	@Override
	public void g(j1.a_2 event) {
		OptionSelectionDialog.onOptionAction(target, event);
	}
}
