/*
 * Edits a simple prescription item, where each item record is saved as its own SUBITEM with
 * REFERENCE 1. The constructor runs loadDurations before initControls, so the detail forms and the
 * DURATION_X display field exist once the controls are built. Saving checks quantities, strips
 * DURATION_X, then renumbers and converts each record before handing over to BaseForm. refresh
 * runs prepareRecord on every record before BaseForm's own refresh.
 */
package app.prescription2;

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

public class SimpleItemEditor extends BaseForm {
	protected Form firstDetail = null;
	protected Form secondDetail = null;

	/** Creates a new instance of SimpleItemEditor */
	public SimpleItemEditor(Session2 session, String formTitle,
			FormConfig adaptorParam,
			FormConfig.MedicationGroup medicationTypeParam) {
		super(session, formTitle, adaptorParam, medicationTypeParam, 1064L);
		setTitle(formTitle);
		IwMobileApp.getInstance().showDebugMenu(this, 1);
		setScrollable(false);
		loadDurations();
		initControls();
		initExtras();
	}
	
	private void initControls() {
		initLayout(true);
		initToolbar();
		initItemPanel();
		initDetailSheets();
		initCommands();
		initFieldControls();
		initFooter();
	}

	private void initExtras() {	}
	
	/**
	 * Uses sheet 2 as the first and sheet 1 as the second detail, shows the first record's
	 * DURATION as h:mm on every record and creates both detail forms.
	 */
	private void loadDurations() {
		firstSheet = 2; 
		secondSheet = 1;
		String tDuration = null;
		Double duration = null;
		RecordSet tTemp = medicationGroup.getRecords();
		duration = (Double) tTemp.records.get(0).getField("DURATION").getValue();
		if (duration != null) {
			// decimal hours to h:mm
			String str1 = duration.toString();
			tDuration = str1.substring(0, str1.indexOf("."));
			long minutes = Math.round(Double.parseDouble("0"
					+ str1.substring(str1.indexOf("."))) * 60);
			// Example: -2.9999 gives "-2" and 60 minutes, which carries away from zero to "-3:00";
			// 1.25 gives "1:15".
			if (minutes == 60) {
				minutes = 0;
				tDuration = Long.toString(Long.parseLong(tDuration) + (duration < 0 ? -1 : 1));
			}
			String str2 = "00" + Long.toString(minutes);
			tDuration += ":" + str2.substring(str2.length() - 2);
		}

		for (Record tRec : tTemp.records) {
			tRec.addField(new DataField("DURATION_X", "String", tDuration));

            // When sequencing is on, records with no SEQ get the SEQ of their cached medicament
            // type, if that SEQ is not null.
            if( prescription.usesMedicamentSequence()){
                boolean replenishable = tRec.getField("SEQ").getValue() == null;
                if( replenishable){
                    Integer tmp = (Integer)tRec.getField("MedicamentType").getValue();
                    Integer seq = (Integer)CacheManager.getMedicamentType(session, tmp).getField("SEQ").getValue();
                    if( seq != null){
                        tRec.getField("SEQ").setValue(seq);
                    }
                }
			}
		}

		firstDetail = Form.createWithKey(session, formCode, firstSheet);
		if (firstDetail.getField("PAYER") != null) {
			firstDetail.getField("PAYER").setEnabled(false);
		}
		if (firstDetail.getField("SUPPLIER") != null) {
			firstDetail.getField("SUPPLIER").setEnabled(false);
		}
		secondDetail = Form.createWithKey(session, formCode, secondSheet);
		if (secondDetail.getField("PAYER") != null) {
			secondDetail.getField("PAYER").setEnabled(false);
		}
		if (secondDetail.getField("SUPPLIER") != null) {
			secondDetail.getField("SUPPLIER").setEnabled(false);
		}
        firstDetail.getField("ENDDATE").setEnabled(false);
        if(prescription.isStartDateLocked())
            firstDetail.getField("STARTDATE").setEnabled(false);
	}

	@Override
	public Form getFirstDetail() {
		return firstDetail;
	}

	@Override
	public Form getSecondDetail() {
		return secondDetail;
	}
	
    @Override
    protected void validateAndSave(ActionEvent event) {
        boolean ok = true;
		// The first record with a null or 0.0 QUANTITY shows message 6359 and aborts; here the
		// check runs before quantities are converted.
		for( Record tRecord : itemTable.records ) {
            if(tRecord.getField("QUANTITY").getValue() == null || ((Double)tRecord.getField("QUANTITY").getValue()).doubleValue() == 0) {
	            MessageBox.show(MessageType.ATTENTION, DialogOptions.OK, 6359, "0");
	            ok = false;
            	break;
            }
        }
        if( ok ) {
			ComponentFactory.removeColumn(itemTable, "DURATION_X");
			int rcount = 0;
	        // Records are renumbered 1..n in table order, each with REFERENCE 1, and only the
	        // first keeps INSTRUCTIONS; display names and flags are marked unmodified so they do
	        // not count as edits.
	        for( Record tRecord : itemTable.records ) {
				rcount = rcount + 1;
				prepareRecord(tRecord);
				tRecord.getField("SUBITEM").setValue(Integer.valueOf(rcount));
				tRecord.getField("REFERENCE").setValue(Integer.valueOf(1));
				
				ComponentFactory.convertQuantities( tRecord, true );
				
				if( rcount > 1 ) {
					tRecord.getField("INSTRUCTIONS").setValue( null );
					tRecord.getField("INSTRUCTIONS").setModified(false);
				}
				tRecord.getField("SCMEDICAMENTNAME").setModified(false);
				tRecord.getField("ALTERNATENAME").setModified(false);
				tRecord.getField("APPLICATIONTYPENAME").setModified(false);
				tRecord.getField("FREQUENCYNAME").setModified(false);
                tRecord.getField("ANTIMICROBIAL").setModified(false);
                tRecord.getField("MEDCRITICAL").setModified(false);
	            tRecord.fields.remove(tRecord.getField("DURATION_X"));
	        }
	        super.validateAndSave(event);
        }
    }
	
    @Override
    public void refresh (FormControl control) {
        for( Record tRecord : itemTable.records ) {
        	prepareRecord(tRecord);
        }
        super.refresh(control);
    }
}
