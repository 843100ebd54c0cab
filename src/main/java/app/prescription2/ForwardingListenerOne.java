/*
 * Wraps a PrescriptionItemPanel as an ActionListener; every action event is handed, together with
 * that panel, to the static PrescriptionPanel.onItemPanelAction. Instances come only from of.
 */
package app.prescription2;

final class ForwardingListenerOne implements events.ActionListener {
	private final PrescriptionPanel.PrescriptionItemPanel target;

	private ForwardingListenerOne(PrescriptionPanel.PrescriptionItemPanel target) {
		this.target = target;
	}

	public static events.ActionListener of(PrescriptionPanel.PrescriptionItemPanel target) {
		return new ForwardingListenerOne(target);
	}

	@Override
	public void actionPerformed(events.ActionEvent event) {
		PrescriptionPanel.onItemPanelAction(target, event);
	}
}
