/*
 * Shows a prescription as HTML on a non-scrolling screen. The constructor stores its arguments,
 * then loadHtml runs before buildLayout so the HtmlPane receives the final text. loadHtml fetches
 * the HTML from FormConfig.getPrescriptionHtml only when none was passed in, and substitutes a red
 * error page when that fetch returns null.
 */
package app.prescription2;

import com.iw.mobile.IwMobileApp;

import app.admission.StatusPanel;
import api.Session2;
import app.ui.HtmlPane;
import ui.Panel;
import layouts.BorderLayout;

public class PrescriptionHtmlView extends StatusPanel{
	
	private String html = null;
	private Long prescriptionId = null;
	private Integer medicationTypeId = null;
	private Session2 context;
	
	public PrescriptionHtmlView(Session2 context,String title,Long idprescription,Integer medicationTypeId,String html){
		
		setTitle(title);
		this.context = context;
		this.prescriptionId = idprescription;
		this.medicationTypeId = medicationTypeId;
		this.html = html;
		
		IwMobileApp.getInstance().showDebugMenu(this, 1);
		setScrollable(false);
		loadHtml();
		buildLayout();
		afterInit();
	}
	
	/**
	 * Passes null HTML, so loadHtml fetches it using the prescription id and medication type id.
	 */
	public PrescriptionHtmlView(Session2 context,String title,Long idprescription,Integer medicationTypeId){
		this(context,title,idprescription,medicationTypeId,null);
	}
	
	private void buildLayout(){

		Panel db = getContentPane();
		db.setLayout(new BorderLayout());
		final HtmlPane htmlpane = new HtmlPane();
		htmlpane.setHtml(html,null);
		db.addToRegion("Center",htmlpane);
		getContentPane().revalidate();
	}

	private void afterInit() {

	}
	
	private void loadHtml(){
		
		if(html != null) return;
		
		html = FormConfig.getPrescriptionHtml(context,prescriptionId,medicationTypeId);
		if(html == null){
			
			String errorMsg = "FALHA AO TENTAR OBTER VISUALIZAÇÃO DA PRESCRIÇÃO";
			html = "<html lang=\"en\">\n <head>\n  <meta charset=\"utf-8\">\n </head>\n <body >\n <p> <b> <font size=\"3\" color=\"red\">" + errorMsg + " </font> </b>\n</body>\n</html>";
		}
		
	}
}
