/*
 * Builds a document from a payment record: the constructor copies named record fields into typed
 * members, and buildPanel renders them as one styled text block. Payment id and bill id are kept
 * in this class's own members and returned by overridden getters, while the PDF id goes into the
 * inherited field so the base getPdfId returns it. getValue here returns an empty string instead
 * of null for a missing field.
 */
package app.family;

import app.model.ComponentFactory2;
import api.Record;
import api.Session2;
import com.iw.mobile.ColorPalette;
import graphics.Colors;
import layouts.BorderLayout;
import layouts.BoxLayout;
import styles.Style;
import styles.StyleFactory;
import ui.Font;
import ui.Panel;

import java.util.Date;
import java.util.HashMap;

public class PaymentDocument extends InvoiceDocument
{

	private Long		paymentId2 				= null;
	private Long		billId2					= null;
	private Double 		recogValue 				= null;
	private Date		startDate 				= null;
	private Date		endDate   				= null;
	private String		instruction			    = null;
	private String		comments   				= null;

	public PaymentDocument(					Session2 						session,
											ComponentFactory2				uiFactory,
											Record 							reg,
											HashMap<String, Object> 		params )
	{
		super(session,uiFactory,reg,params);
		
		// Each named field is cast to the type shown, so the record must hold values of those
		// types; the names are read from the record itself, not through the uppercased map.
		this.setPaymentId((Long)reg.getField("IDPAYMENT").getValue());
		this.setBillId((Long)reg.getField("IDRECOGBILL").getValue());
		this.setRecogValue((Double) reg.getField("RECOGVALUE").getValue());
		this.setStartDate((Date)reg.getField("STARTDATE").getValue());
		this.setEndDate((Date)reg.getField("ENDDATE").getValue());
		this.setInstruction((String)reg.getField("PAYMENTINSTRUCTION").getValue());
		this.setComments((String)reg.getField("COMMENTS").getValue());
		this.setPdfId((Long)reg.getField("IDPDFDOCUMENT").getValue());
		
	}

	public void setStartDate(Date 	v){
		startDate = v;
	}

	@Override
	public String getComments() {

		return comments;
		
	}


	@Override
	public Long getPaymentId() {

		return paymentId2;
		
	}
	

	@Override
	public Long getBillId() {

		return billId2;
		
	}



	@Override
	public Object getValue(String fname) {
		String dbname = fname.toUpperCase();
		Object ret = fields.get(dbname);
		// Because a missing name yields "" instead of null, callers that cast the result to a
		// non-String type need the field to be present.
		if (ret == null) ret = "";
		return ret;
	}
	
	@Override
	public Panel buildPanel() {
		Panel mainPanel = new Panel(BoxLayout.create());
		
		
		StringBuilder sb = new StringBuilder();
		
		sb.append("Nº Doc: ");
		// Payment id and bill id must be non-null here, since toString is called on them; null
		// dates and a null value render as empty text.
		sb.append(this.getPaymentId().toString());
		
		sb.append("\nNº Fatura: ");
		sb.append(this.getBillId().toString());

		sb.append("\nVigência de ");
		sb.append(this.formatDate(this.getStartDate()));
		
		sb.append(" até ");
		sb.append(this.formatDate(this.getEndDate()));
		
		sb.append("\nValor total: ");
		sb.append(this.formatMoney(this.getRecogValue()));
		
		sb.append("\nComplemento: ");
		sb.append(this.getInstruction() == null ? "" : this.getInstruction());
		
		Panel panel = uiFactory.createTextField(
								sb.toString());
		
		int bgcolor2 = ColorPalette.colorTeal;
		int fgcolor = Colors.white;
		
		// Inverted mode swaps the two colors and adds a border, e.g. a normal panel is white text
		// on teal and an inverted one is teal text on white.
		if (this.isInverted()) {
			bgcolor2 = Colors.white;
			fgcolor = ColorPalette.colorTeal;
		}
		
		// The styling targets the first child of the panel returned by createTextField.
		panel.getComponentAt(0).getStyle().setBgColor(bgcolor2);
		panel.getComponentAt(0).getStyle().setFgColor(fgcolor);
		panel.getComponentAt(0).getStyle().setOpacity(255);

		if (this.isInverted()) {
			panel.getComponentAt(0).getStyle().setBorder(Font.createBorder(64,
				1,16));
		}
		
		Panel bodyPane = new Panel(new BorderLayout());
		
		bodyPane.addWithConstraint("Center",panel);
		
		// This changes the Style object StyleFactory returns for "Button"; it is not attached to
		// any component built here.
		Style style = StyleFactory.getInstance().getComponentStyle("Button");

		style.setBgColor(uiFactory.getForeground());
		style.setFgColor(uiFactory.getButtonColor());
		style.setOpacity(0);
		
		mainPanel.addComponent(bodyPane);		


		return mainPanel;
	}


	

	
	public Date getEndDate() {
	    return endDate;
    }


	public  String getInstruction(){
		return instruction;
	}


	public  Double getRecogValue() {
	    return recogValue;
    }

	public Date getStartDate() {
	    return startDate;
    }

	public  void setComments(String 	v) {
	    comments = v;
    }
	
	public  void setEndDate(Date 	v) {
	    endDate = v;
    }
	
	public  void setPaymentId(Long 	v) {
	    this.paymentId2 = v;
    }

	public  void setPdfId(Long v) {
		this.pdfId = v;
	}
	

	public  void setBillId(Long 	v) {
	    this.billId2 = v;
    }
	
	public  void setInstruction(String 	v) {
	    instruction = v;
    }
	
	public  void setRecogValue(Double 	v) {
	    recogValue = v;
    }
}
