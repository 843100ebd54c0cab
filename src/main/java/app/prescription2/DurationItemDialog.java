/*
 * Dialog for the records of one medication group, shown as a double list with two period forms.
 * Construction loads the group's records, fills in missing sequence values, and builds both period
 * forms with locked fields before it lays out the screen. getFirstPeriod and getSecondPeriod
 * expose the two forms as overrides. Saving first rejects any item with no quantity. It then sorts
 * and renumbers the items as sub-items of reference 1 and drops the DURATION_X helper field before
 * the base save runs. Opening prepares every item before the base open.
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

public class DurationItemDialog extends BaseForm {

	protected Form firstPeriod = null;
	protected Form secondPeriod = null;
	
	
	public DurationItemDialog(Session2 context, String translationKey, FormConfig parent, FormConfig.MedicationGroup group) {

		super(context, translationKey, parent, group, 1062);
		
		Bb(translationKey);

		IwMobileApp.getInstance().showDebugMenu(this, 1);
		b9(false);

		// loadDurations runs before initLayout so that firstPeriod and secondPeriod are already
		// set when the layout steps run.
		loadDurations();
		
		initLayout();
		
		initExtras();		
		
	}

	
	private void initLayout() {
		
		setDoubleList(true); //double list
		clearListPanel(); //clear list panel
		initScreen(); //initialize screen
		updateTitle(); //change title
		initFirstPeriod(); //initialize first period
		addButtons(); //add buttons
		fillList(); //fill list with prescription items
		
	}

	
	private void initExtras() {
			
	}
	
	private void loadDurations() {

		firstPeriodType = 2;
		secondPeriodType = 1;

		String w;
		String ss;
		String sm;
		long i;
		// The duration is read only from the first record, so an empty record list makes get(0)
		// throw IndexOutOfBoundsException.
		RecordSet commonDuration = medicationGroup.getRecords();
		Double dur = (Double) commonDuration.records.get(0).getField("DURATION").getValue();

		if (dur != null) {
			w = dur.toString();
			ss = w.substring(0, w.indexOf("."));
			w = w.substring(w.indexOf("."));
			w = "0" + w;
			i = (long)Math.round(Double.parseDouble(w) * 60);
			sm = "00" + Long.toString(i);
			sm = sm.substring(sm.length() - 2);
		}

		// Every row gets a DURATION_X field holding that first record's duration, which may be
		// null.
		for (Record row : commonDuration.records) {
			row.addField(new DataField("DURATION_X", "String", dur));
			
			// When sequencing is used, a row with a null SEQ takes the SEQ of its cached
			// medicament type. A null SEQ on the type leaves the row unchanged.
			if (prescription.usesSequence()) {
				if(row.getField("SEQ").getValue() == null) {
					Integer type = (Integer) row.getField("MedicamentType").getValue();
					Record medType = CacheManager.getMedicamentType(session, type);					
					Integer seq = (Integer) medType.getField("SEQ").getValue();					
					if(seq != null)
						row.getField("SEQ").setValue(seq);
				}
			}
		}
		
		
		// Both period forms have PAYER and SUPPLIER made read-only, but only where the form has
		// those fields.
		firstPeriod = Form.createWithKey(session, formKey, firstPeriodType);
		
		if (firstPeriod.getField("PAYER") != null) {
			firstPeriod.getField("PAYER").setEditable(false);
		}
		if (firstPeriod.getField("SUPPLIER") != null) {
			firstPeriod.getField("SUPPLIER").setEditable(false);
		}
		
		secondPeriod = Form.createWithKey(session, formKey, secondPeriodType);
		if (secondPeriod.getField("PAYER") != null) {
			secondPeriod.getField("PAYER").setEditable(false);
		}
		if (secondPeriod.getField("SUPPLIER") != null) {
			secondPeriod.getField("SUPPLIER").setEditable(false);
		}
		
		// The first period's ENDDATE is always read-only, and its STARTDATE is also locked when
		// the prescription fixes the start date.
		firstPeriod.getField("ENDDATE").setEditable(false);
		
		if (prescription.isStartDateFixed()) {
			firstPeriod.getField("STARTDATE").setEditable(false);
		}
	}

	@Override
	public Form getFirstPeriod() {
		return firstPeriod;
	}

	@Override
	public Form getSecondPeriod() {
		return secondPeriod;
	}

	
	@Override
	protected void prepareSave(events.ActionEvent event) {

		int i = 0;		
		// Validation comes first: one item with a null or 0.0 QUANTITY shows the message and
		// returns. In that case nothing is renumbered, DURATION_X stays in place, and
		// super.prepareSave is not called.
		for (Record row : items.records) {
			
			Double qty = (Double) row.getField("QUANTITY").getValue();
			if(qty == null || qty == 0.0)
			{
				MessageBox.showMessage(MessageType.ATTENTION,
						DialogOptions.OK, 6359,
						"0");
				return;
			}
		}
		
		
		// The items are sorted on DURATION_X before numbering, so SUBITEM follows that order, for
		// example 1, 2, 3 for three rows.
		ComponentFactory.sortBy(items,
			"DURATION_X");
			
		for (Record row : items.records) {
			i++;
	
			prepareRecord(row);
	
			row.getField("SUBITEM").setValue(new Integer(i));
			row.getField("REFERENCE").setValue(new Integer(1));
	
			// normalize records
			ComponentFactory.normalize(row, true);
	
			// Only the first sub-item keeps INSTRUCTIONS. Later rows are cleared and marked
			// unmodified.
			if (i > 1) {
				row.getField("INSTRUCTIONS").setValue(null);
				row.getField("INSTRUCTIONS").setModified(false);
			}
	
			// These name and flag fields are marked unmodified, so normalization and preparation
			// do not count as user edits.
			row.getField("SCMEDICAMENTNAME").setModified(false);
			row.getField("ALTERNATENAME").setModified(false);
			row.getField("APPLICATIONTYPENAME").setModified(false);
			row.getField("FREQUENCYNAME").setModified(false);
			row.getField("ANTIMICROBIAL").setModified(false);
			row.getField("MEDCRITICAL").setModified(false);
	
			// DURATION_X is removed only after validation has passed and the sort is done, just
			// before the base save.
			row.fields.remove(row.getField("DURATION_X"));
		}	
		super.prepareSave(event);
	}	
	
	@Override
	public void open(FormControl openContext) {
		// Each item goes through prepareRecord before the base class opens the dialog.
		for (Record row : items.records) {

			prepareRecord(row);
		}
		
		super.open(openContext);
	}
}
