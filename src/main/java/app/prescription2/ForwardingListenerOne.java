package app.prescription2;

/**
 * Forwards each event, together with the panel captured at creation, to
 * PrescriptionItemList.onItemPanelAction.
 */
final class ForwardingListenerOne implements j1.b_2 {
	private final PrescriptionItemList.PrescriptionItemPanel target;

	private ForwardingListenerOne(PrescriptionItemList.PrescriptionItemPanel target) {
		this.target = target;
	}

	public static j1.b_2 of(PrescriptionItemList.PrescriptionItemPanel target) {
		return new ForwardingListenerOne(target);
	}

	@Override
	public void g(j1.a_2 event) {
		PrescriptionItemList.onItemPanelAction(target, event);
	}
}
