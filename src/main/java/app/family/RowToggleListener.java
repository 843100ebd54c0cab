package app.family;

import events.ActionEvent;
import events.ActionListener;

/**
 * Forwards every action to InvoiceListPage.toggleInvoice with the owner and row passed to create, the
 * only way to get an instance.
 */
final class RowToggleListener implements ActionListener {
	private final InvoiceListPage owner ;
	private final InvoiceDocument row;
	 
	private RowToggleListener(InvoiceListPage Owner, InvoiceDocument Row) {
		 super() ;
		 this.owner = Owner ;
		 this.row = Row ;
	}
	 
	public static ActionListener create(InvoiceListPage Owner, InvoiceDocument Row) {
		return new RowToggleListener(Owner, Row);
	}
	  
	@Override
	public void actionPerformed(ActionEvent evt) {
		InvoiceListPage.toggleInvoice(this.owner, this.row, evt) ;
	}
}
