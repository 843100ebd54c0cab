/*
 * Edits treatment durations for a medication group in a BaseForm with form key 1900. Before the
 * view is built, construction converts the stored DURATION of row 0 into a temporary DURATION_X
 * text column on every row. It also fills missing SEQ values and loads a primary form (key 2) and
 * a secondary form (key 1) with some fields disabled. Confirming rejects any row without a nonzero
 * quantity, then numbers and locks the rows and removes DURATION_X before the base class finishes.
 */
package app.prescription2;

import java.util.Iterator;

import api.DataField;
import api.Record;
import api.RecordSet;
import api.Session2;
import app.model.CacheManager;
import app.model.ComponentFactory;
import app.model.DialogOptions;
import app.model.Form;
import app.model.MessageBox;
import app.model.MessageType;
import com.iw.mobile.IwMobileApp;
import events.ActionEvent;

public class TreatmentDurationWindow extends BaseForm {



	protected Form primaryForm = null;
	protected Form secondaryForm = null;
	

	

	public TreatmentDurationWindow(Session2 context, String caption, FormConfig config, FormConfig.MedicationGroup items)  {

		super(context, caption, config, items, 1900L);

		setTitle(caption);
		IwMobileApp.getInstance().showDebugMenu(this, 1);
		
		this.setFocusable(false);
		initDurations();
		this.buildView();	
		this.onInit();
	}

	private void buildView() {
		enableToolbar(true);
		createHeader();
		createFooter();
		createFields();
		createPanels();
		addRows();

		addButtons();

	}
	private void onInit(){


	}
	
	
	
	private void initDurations(){
		
		this.primaryKey =2;
		this.secondaryKey =1;
		String strDuration=null;

		RecordSet results = this.entry.getItems();
		
		// The integer part is kept as text and the fraction is turned into sixtieths, e.g. 2.5
		// gives '2:30' and 3.0 gives '3:00'. A fraction that rounds to 60, such as 1.999, carries
		// one unit to give '2:00', moving away from zero for negatives. A null DURATION leaves
		// DURATION_X null.
		Double qty = (Double)results.rows.get(0).getField("DURATION").getRawValue();
		if (qty !=null){
			String str = qty.toString();
			String wholeDays = str.substring(0,str.indexOf("."));
			long mins = Math.round(0+(Double.parseDouble("0"+str.substring(str.indexOf("."))))*60);
			if (mins == 60) {
				mins = 0;
				wholeDays = Long.toString(Long.parseLong(wholeDays) + (qty < 0 ? -1 : 1));
			}
			String strMinsX =  "00"+Long.toString(mins);
			String strMins = strMinsX.substring(strMinsX.length()-2);
			strDuration = wholeDays+":"+strMins;
		}

		for (Iterator i = results.rows.iterator(); i.hasNext();){
			
			Record r= (Record)i.next();
			r.addField(new DataField("DURATION_X","String", strDuration));
			
			// With sequencing on, a row with no SEQ takes the SEQ of its medicament type, and
			// keeps null if the type has none.
			if (config.hasSequence()){
				if (r.getField("SEQ").getRawValue()==null){
					Integer typeId = (Integer)r.getField("MedicamentType").getRawValue();
					Record rMedType =CacheManager.getMedicamentType(context, typeId);
					Integer temp = (Integer) rMedType.getField("SEQ").getRawValue();
					if (temp !=null) {
						r.getField("SEQ").setValue(temp);;
					}
				}
			}
			
	
		}
		
		primaryForm = Form.createWithKey(this.context, this.formKey, this.primaryKey);
		if(primaryForm.getField("PAYER")!=null)
			primaryForm.getField("PAYER").setEnabled(false);
		if(primaryForm.getField("SUPPLIER")!=null)
				primaryForm.getField("SUPPLIER").setEnabled(false);
		
		secondaryForm = Form.createWithKey(this.context, this.formKey, this.secondaryKey);
		if(secondaryForm.getField("PAYER")!=null)
			secondaryForm.getField("PAYER").setEnabled(false);
		if(secondaryForm.getField("SUPPLIER")!=null)
			secondaryForm.getField("SUPPLIER").setEnabled(false);
		
		
		// ENDDATE is always locked in the primary form, and STARTDATE is also locked when the form
		// has editions; PAYER and SUPPLIER are locked in both forms wherever present.
		primaryForm.getField("ENDDATE").setEnabled(false);
		if (config.hasEditions()){
			primaryForm.getField("STARTDATE").setEnabled(false);
		}
		

	}
	@Override
	public Form getPrimaryForm(){
	return this.primaryForm;	
	}
	@Override
	public Form getSecondaryForm(){
	return this.secondaryForm;	
	}	

	@Override
	protected  void onConfirm(ActionEvent e){

		// Any row whose QUANTITY is null or zero shows message 6359 and aborts the whole confirm
		// before any row is changed.
		for (Iterator i = items.rows.iterator(); i.hasNext();){

			Record r = (Record)i.next();
			Double qty = (Double)r.getField("QUANTITY").getRawValue();

			if ((qty!=null)&&(qty.doubleValue()!=0)) continue;

			MessageBox.showFormatted(MessageType.ATTENTION, DialogOptions.OK, 6359, "0");
			return;
		}
		
		ComponentFactory.removeFieldFromRecords(this.items,"DURATION_X");
		// Rows are numbered from 1 in SUBITEM, and all of them get REFERENCE 1 and the new-record
		// mark. Only the first row keeps INSTRUCTIONS; later rows have it cleared and locked.
		int i=0;
		for (Iterator ii = items.rows.iterator(); ii.hasNext();){
			i++;
			Record r = (Record)ii.next();
			prepareRecord( r);
			r.getField("SUBITEM").setValue(new Integer(i));
			r.getField("REFERENCE").setValue(new Integer(1));
			ComponentFactory.setNewRecord(r,true);
			if (i >1){
				r.getField("INSTRUCTIONS").setValue(null);
				r.getField("INSTRUCTIONS").setEditable(false);
			}
			
			r.getField("SCMEDICAMENTNAME").setEditable(false);
			r.getField("ALTERNATENAME").setEditable(false);
			r.getField("APPLICATIONTYPENAME").setEditable(false);
			r.getField("FREQUENCYNAME").setEditable(false);
			r.getField("ANTIMICROBIAL").setEditable(false);
			r.getField("MEDCRITICAL").setEditable(false);
			r.fields.remove( r.getField("DURATION_X"));
			
		}
		super.onConfirm(e);
	}
	@Override
	public void onEventChanged(FormControl source) {


		// Every row goes through prepareRecord before the base class handles the change.
		for (Iterator ii = items.rows.iterator(); ii.hasNext();){
			Record r = (Record)ii.next();
			prepareRecord( r);
		}
		super.onEventChanged(source);

	}




}
