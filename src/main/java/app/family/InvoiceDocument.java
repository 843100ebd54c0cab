/*
 * Holds one record's fields in a map keyed by the record's own field names, and offers lookup and
 * formatting helpers over it, plus id, comment and panel hooks that subclasses fill in. The
 * constructor copies the record into the map before any subclass constructor body runs, so
 * subclass constructors can already read values. Lookups uppercase the requested name, so a field
 * is found only when its stored name is uppercase. The inverted flag is only stored here;
 * subclasses read it when they style their panels.
 */
package app.family;

import app.format.DateFormatter2;
import app.format.NumberFormatter;
import app.model.ComponentFactory2;
import api.DataField;
import api.Record;
import api.Session2;
import ui.Panel;

import java.util.Date;
import java.util.HashMap;

/*
 * 
 * 	Formata os dados do documento de fatura para apresentar em tela.
 * 
 * 
 */

abstract public class InvoiceDocument {

	protected Session2 						session		= null;
	protected HashMap<String, Object>		params		= null;
	protected ComponentFactory2				uiFactory	= null;						
	/**
	 * Filled by loadFields from the constructor; a later loadFields call adds entries or replaces
	 * those with the same name.
	 */
	protected HashMap<String,Object> 		fields 		= new HashMap<String,Object>();
    protected Long 		paymentId 	= null; // IDPAYMENT
    protected Long 		billId 		= null; // IDRECOGBILL
	protected Long 		pdfId 		= null; // IDPDFDOCUMENT
	private   boolean inverted = false;
		
	public InvoiceDocument(					Session2 						session,
											ComponentFactory2				uiFactory,
											Record 							reg, 
											HashMap<String, Object> 		params ){									
		this.session	= session	;
		this.params		= params	;
		this.uiFactory	= uiFactory	;

		loadFields(reg);
			
	}

	public String formatMoney(Double v) {
		return ((v != null) ? NumberFormatter.getInstance().formatPercent(v) : "");
	}

	public String formatDate(Date dt) {
		return formatDateTime(dt, false);
	}
	
	/**
	 * A null date gives an empty string; otherwise the pattern adds hours, minutes and seconds
	 * only when showTime is true.
	 */
	public String formatDateTime(Date dt, boolean showTime) {
		String ret = "";
		if (dt != null) {
			DateFormatter2 fmt = new DateFormatter2(showTime ? "dd/MM/yyyy HH:mm:ss" : "dd/MM/yyyy");
			ret = fmt.format(dt);
		}
		return ret;
	}

	public String formatDateField(String fname,boolean showTime) {
		Date dt = (Date)getValue(fname);
		return formatDateTime(dt, showTime);
	}
	
	public String formatMoneyField(String fname) {
		String dbname = fname.toUpperCase();
		Double dbl = (Double)fields.get(dbname);
		// A missing or null field is formatted as zero rather than returned as an empty string.
		if (dbl == null) dbl = Double.valueOf(0);
		return formatMoney(dbl);
	}
	
	public Object getField(String fname) {
		String dbname = fname.toUpperCase();
		Object ret = fields.get(dbname);
		// Missing entries come back as an empty string, so callers can call toString without a
		// null check.
		if (ret == null) ret = "";
		return ret;
	}
	
	public abstract String getComments();
	
	abstract public ui.Panel buildPanel(); // Atualiza e devolve o painel...
	
	public Long getPaymentId(){
		return paymentId;
	}
	
	public Long getPdfId(){
		return pdfId;
	}


	public Long getBillId() {
		return billId;
	}

	public Object getValue(String dbname) {
		String key = dbname.toUpperCase();		
		return fields.get(key);
	}

	public boolean isInverted() {
		return inverted;
	}
	
	public void loadFields(Record reg) {
		for(DataField fld : reg.fields) {
			fields.put(fld.getName(),fld.getValue());
		}
	}

	public void setInverted(boolean v) {
		this.inverted = v;
	}
	
}
