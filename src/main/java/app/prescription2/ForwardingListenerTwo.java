package app.prescription2;

/**
 * Forwards each event, with the captured FormConfig and panel, to
 * PrescriptionItemActions.onItemAction, so the handler receives both.
 */
final class ForwardingListenerTwo implements j1.b_2 {
	private final FormConfig context;
	private final PrescriptionItemList.PrescriptionItemPanel target;

	private ForwardingListenerTwo(FormConfig context, PrescriptionItemList.PrescriptionItemPanel target) {
		this.context = context;
		this.target = target;
	}

	public static j1.b_2 of(FormConfig context, PrescriptionItemList.PrescriptionItemPanel target) {
		return new ForwardingListenerTwo(context, target);
	}

	@Override
	public void g(j1.a_2 event) {
		PrescriptionItemActions.onItemAction(context, target, event);
	}
}
