/*
 * Action listener that passes every event, together with the FormConfig fixed at creation, to
 * PrescriptionWindow.acceptEvent; create is the only way to build one.
 */
package app.prescription2;

final class ForwardingListener implements events.ActionListener {

	private final PrescriptionWindow handler;
	private final FormConfig context;
	
	private ForwardingListener(PrescriptionWindow handler,FormConfig context) {
		this.handler=handler;
		this.context=context;
	}
	
	public static events.ActionListener create(PrescriptionWindow handler,FormConfig context) {
		return new ForwardingListener(handler,context);
	}
	
    @Override
    public void actionPerformed(events.ActionEvent ev) {
       handler.acceptEvent(context,ev);
    }
	
}
