/*
 * Represents a receivable record: shows its fields as a styled text block and finds the payment
 * and PDF ids on demand by querying with the bill id. The constructor takes the bill id from the
 * string field SrcSysDocBillId; getPaymentId and getPdfId each query when their cached value is
 * null and a bill id exists, keeping the result only when exactly one row comes back. Comments are
 * always empty for this type.
 */
package app.family;

import app.model.ComponentFactory;
import app.model.ComponentFactory2;
import api.Record;
import api.RecordSet;
import api.Session2;
import com.iw.mobile.ColorPalette;
import graphics.Colors;
import layouts.BorderLayout;
import layouts.BoxLayout;
import styles.Style;
import styles.StyleFactory;
import ui.Font;
import ui.IconFactory;
import ui.Panel;

import java.util.HashMap;

public class ReceivableDocument extends InvoiceDocument {

	
	public ReceivableDocument(					Session2 						session,
												ComponentFactory2				uiFactory,
												Record 							reg,
												HashMap<String, Object> 		params )
	{
		super(session,uiFactory,reg,params);

		// Base getValue returns null when the field is absent, leaving billId null; a string that
		// is not a number, including "", makes parseLong throw and construction fail.
		String strBillId = (String)this.getValue("SrcSysDocBillId");		
		
		if(strBillId != null){
			
			billId = Long.parseLong(strBillId);
						
		}
			
	}

	@Override
	public String getComments() {

		return "";
	}

	@Override
	public Long getPaymentId() {

		// The found id is cached in paymentId, so the query runs again only while no single
		// matching row has been found.
		if(paymentId == null){
		
			if(billId != null){
			
				String sql = "SELECT A.IDPAYMENT FROM FINRECOGBILLPAYM A WHERE A.IDRECOGBILL = " + billId.toString();						
		
				RecordSet	rs = null;
				Exception error=null;
				
				try{
					
					rs = ComponentFactory.executeQuery(session, sql);
					
					if(rs != null){
						// Zero or several rows leave the id null; any exception is printed and
						// swallowed, and null is returned.
						if(rs.records.size() == 1){																
							
							Record record = rs.records.get(0);
							paymentId = (Long)record.getField("IDPAYMENT").getValue();
	
						}						
					}
					
				}catch(Exception e){
					error=e;
				}
			
				if (error != null) error.printStackTrace();
			}
		}			

		return paymentId;
	}
	
	@Override
	public Long getPdfId() {
		
		// Same lookup as getPaymentId, against FINRECOGBILL by its ID, caching IDPDFDOCUMENT once
		// found.
		if(pdfId == null){
			
			if(billId != null){
			
				String sql = "SELECT A.IDPDFDOCUMENT FROM FINRECOGBILL A WHERE A.ID = " + billId.toString();						
		
				RecordSet	rs = null;
				Exception error=null;
				
				try{
					
					rs = ComponentFactory.executeQuery(session, sql);
					
					if(rs != null){
						if(rs.records.size() == 1){																
							
							Record record = rs.records.get(0);
							pdfId = (Long)record.getField("IDPDFDOCUMENT").getValue();						
							
						}						
					}
					
				}catch(Exception e){
					error=e;
				}
			
				if (error != null) error.printStackTrace();
			}
		}			

		return pdfId;
		
	}
	
	@Override
	public Panel buildPanel() {
		
		Panel mainPanel = new Panel(BoxLayout.create());
				
		
		StringBuilder sb = new StringBuilder();
		
		sb.append("ID Doc. Receber: ");
		// getField returns "" for missing fields, so absent values print as empty text rather than
		// "null".
		Object f = this.getField("FOCDOCRECEIVABLEID");
		sb.append(f);
		
		sb.append("\nPeríodo: ");
		f = this.getField("FOCDOCBASEDATELIST");
		sb.append(f);

		sb.append("\nSituação: ");
		f = this.getField("RECDOCSTATUSNAME");
		sb.append(f);

		sb.append("\nSacado: ");
		f = this.getField("CUSTOMERFULLNAME");
		sb.append(f);
		
		sb.append("\nTipo Doc: ");
		f = this.getField("FOCDOCTYPENAME");
		sb.append(f);
		
		sb.append("\nSubstituição: ");
		f = this.getField("FOCDOCSUBSTITUTEDIDLIST");
		sb.append(f);
		
		sb.append("\nID Fatura IW: ");
		f = this.getField("SRCSYSDOCBILLID");
		sb.append(f);
				
		sb.append("\nValor Atualizado: ");
		// A missing value shows as 0,00; otherwise the Double is formatted through formatMoney.
		if(this.getValue("FOCDOCINSTRUCTIONVALTOREC") == null){
			sb.append("0,00");
		}else{
			sb.append(this.formatMoney((Double)this.getValue("FOCDOCINSTRUCTIONVALTOREC")));					
		}
								
		sb.append("\nVencimento: ");
		// The due date includes the time, and a missing one prints as empty text.
		sb.append(formatDateField("FOCDOCACTUALDUEDATE",true));
		
		Panel panel = uiFactory.createTextField(
								sb.toString());

		int bgcolor2 = ColorPalette.colorTeal;
		int fgcolor = Colors.white;
		
		if (this.isInverted()) {
			bgcolor2 = Colors.white;
			fgcolor = ColorPalette.colorTeal;
		}
		
		panel.getComponentAt(0).getStyle().setBgColor(bgcolor2);
		panel.getComponentAt(0).getStyle().setFgColor(fgcolor);
		panel.getComponentAt(0).getStyle().setOpacity(255);

		if (this.isInverted()) {
			panel.getComponentAt(0).getStyle().setBorder(Font.createBorder(64,
				1,16));
		}
		
		Panel bodyPane = new Panel(new BorderLayout());
		
		bodyPane.addWithConstraint("Center",panel);
		
		if (true) {
		
			// The Button style is set to white on green before it is used for the status icon.
			Style style = StyleFactory.getInstance().getComponentStyle("Button");

			style.setBgColor(Colors.green);
			style.setFgColor(Colors.white);
			style.setOpacity(255);
		
			IconFactory fb = null;
			
			Integer datas = (Integer)this.getValue("RECDOCSTATUSCOD");
			
			if(datas != null){				
				// Only status code 3 gets an icon, placed in North above the text; any other or
				// missing code shows none.
				if(datas.intValue() == 3) {
					fb = IconFactory.fromCharacter((char)0xe86c, style);
				}								
			}
			
			if(fb != null) {        	
				bodyPane.addIcon("North", fb);
			}
				
			
		}		
				
		mainPanel.addComponent(bodyPane);		


		return mainPanel;
	}
	
}
