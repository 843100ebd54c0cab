/*
 * Binds a FormConfig and a PrescriptionItemPanel into one ActionListener; each event is forwarded
 * with both to the static PrescriptionPanel.onItemAction, so that handler receives the form
 * configuration alongside the panel.
 */
package app.prescription2;

final class ForwardingListenerTwo implements events.ActionListener {
	private final FormConfig context;
	private final PrescriptionPanel.PrescriptionItemPanel target;

	private ForwardingListenerTwo(FormConfig context, PrescriptionPanel.PrescriptionItemPanel target) {
		this.context = context;
		this.target = target;
	}

	public static events.ActionListener of(FormConfig context, PrescriptionPanel.PrescriptionItemPanel target) {
		return new ForwardingListenerTwo(context, target);
	}

	@Override
	public void actionPerformed(events.ActionEvent event) {
		PrescriptionPanel.onItemAction(context, target, event);
	}
}
