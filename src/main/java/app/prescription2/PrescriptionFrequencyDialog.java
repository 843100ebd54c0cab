/*
 * Frequency form for a medication group, built on BaseForm with 1318L, with payer, supplier and
 * end date hidden. Fc sets y3 when Yc gives a negative index for the chosen frequency. rc then
 * calls nd for that case and checks every dosage QUANTITY before super.rc saves.
 */
package app.prescription2;

import api.DataField;
import api.Record;
import api.Session2;
import app.model.CacheManager;
import app.model.DialogOptions;
import app.model.Form;
import app.model.MessageBox;
import app.model.MessageType;
import com.iw.mobile.IwMobileApp;
import java.util.Iterator;

public class PrescriptionFrequencyDialog extends BaseForm {

	protected Form form = null;
	
	public PrescriptionFrequencyDialog(Session2 session, String title, FormConfig prescription, FormConfig.MedicationGroup group) {
		super(session, title, prescription, group, 1318L);
		
		Bb(title);
		
		IwMobileApp.getInstance().showDebugMenu(this, 1);
		
		b9(false);
		
		//setup edit fields
		setupPayerFields();
		
		//init fields
		initFields();
		
		//init options
		initOptions();
	}
	private void initFields() {
		Mc(false);
		Oc();
		Lc();
		Pc();
		cd();
		qd();
	}
	private void initOptions() {
		
	}
	private void setupPayerFields() {
		// J3 is set before the form is created.
		J3 = 1;
		
		//init edit form
		form = Form.createWithKey(z3, C3, 1);
		
		//hide payer and supplier fields
		if(form.getField("PAYER") != null) form.getField("PAYER").I(false);
		if(form.getField("SUPPLIER") != null) form.getField("SUPPLIER").I(false);
		//always hide  end date
		form.getField("ENDDATE").I(false);
		//if required - hide start date
		if(A3.k0()) form.getField("STARTDATE").I(false);
	}
	protected void Fc(DataField field) throws Exception {		
		//store if custom frequency
		Long lIdFrequency = (Long)M("IDFREQUENCY").a().q();
		if(lIdFrequency != null){
			Integer iIndex = Yc(lIdFrequency);
			if(iIndex != null && iIndex.intValue() < 0)
				y3 = true;
		}
	}
	public Form Uc() {
		return form;
	}
	public Form Vc() {
		return null;
	}
	protected void rc(events.ActionEvent e) {
		try {
			//handle new frequencies
			if(y3){
				DataField IDFREQUENCY = M("IDFREQUENCY").a();
				Record custom = Tc(IDFREQUENCY);
				int iType = (Integer)custom.c("MEDICAMENTTYPE").q();
				Long IDFREQUENCYvalue = (Long)IDFREQUENCY.q();
				if(IDFREQUENCYvalue != null){
					Integer iIndex = Yc(IDFREQUENCYvalue);
					String sNewFrequency = CacheManager.getFrequencyName(z3, A3.x(), IDFREQUENCYvalue);
					if(iIndex != null && iIndex.intValue() < 0)
						nd(iIndex
							,iType
							,custom.c("CUSTOMFREQUENCY").k()
							,sNewFrequency
							,(Double)custom.c("QUANTITY").q()
							,custom.c("MU").k()
							);
				}
			}
		} catch (Exception e2) {
		}
		
		//verify quantities on all prescribed dosages	
		Iterator<Record> dosages = T3.a.iterator();
		while(dosages.hasNext()) {
			Record r = dosages.next();
			Double d = (Double)r.c("QUANTITY").q();
			
			if(d == null || d.doubleValue() == 0){
				//quantity taken from the frequency text between | |
				String sText = Wc(r);
				if(sText != null){
					// Reads the number between the first two '|' characters. Example: "2x |1.5|
					// dose" gives iStart 4, second '|' at 7, substring "1.5", so 1.5. Text without
					// '|' makes substring throw, and d stays as it was.
					int iStart = sText.indexOf("|") + 1;
					try {
						String sPreSep = sText.substring(iStart, sText.indexOf("|", iStart));
						d = Double.parseDouble(sPreSep);
					} catch (Exception ex) {
					}
				}
				//overwrite
				if(d != null && d.doubleValue() != 0){
					r.c("QUANTITY").w(d);
					continue;
				}
				// Stops before saving; rows earlier in the loop may already hold their overwritten
				// quantities.
				MessageBox.i(MessageType.ATTENTION, DialogOptions.OK, 6359, "0");
				return;
			}						
		}
		
		//save
		super.rc(e);
	}

}
