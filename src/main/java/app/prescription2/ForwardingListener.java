package app.prescription2;

/**
 * Forwards each g callback to handler.acceptEvent together with the FormConfig fixed at creation.
 */
final class ForwardingListener implements j1.b_2 {

	private final PrescriptionWindow handler;
	private final FormConfig context;
	
	private ForwardingListener(PrescriptionWindow handler,FormConfig context) {
		this.handler=handler;
		this.context=context;
	}
	
	public static j1.b_2 create(PrescriptionWindow handler,FormConfig context) {
		return new ForwardingListener(handler,context);
	}
	
    @Override
    public void g(j1.a_2 ev) {
       handler.acceptEvent(context,ev);
    }
	
}
