/*
 * Edits a medication group's free-text instructions through a single form built at key type 1. The
 * constructor loads that form and the default sequences before the layout is built. The layout
 * includes an instructions field bound to the first record's INSTRUCTIONS value. getSecondaryForm
 * returns null because this dialog has no second form.
 */
package app.prescription2;

import api.Record;
import api.Session2;
import app.model.CacheManager;
import app.model.Form;
import com.iw.mobile.IwMobileApp;

/**
 * Instruction edit fields
 */
public class InstructionEditDialog extends BaseForm
{
	/** Instructions fields */
	protected Form fieldSet;

	public InstructionEditDialog(Session2 session, String description, FormConfig instructionLines, FormConfig.MedicationGroup med_gr) 
	{
		super(session, description, instructionLines, med_gr, 1098L);
		
		this.fieldSet = null;
			
		setTitle(description);
		
		IwMobileApp.getInstance().showDebugMenu(this, 1);
		
		setScrollableY(false);
		
		loadFields();
		
		initLayout();		
		
		afterInit();
	}
	
	/**
	 * Builds the layout
	 */
	private void initLayout() 
	{		
		addLinks(false);
		addFreeText();
		addDateFields();
		addPharmaFields();
		// The first record is read here, so the dialog needs at least one record.
		addInstructionsField(records.rows.get(0).get("INSTRUCTIONS"));
		addButtons();
		addHistoryBar();
	}

	private void afterInit() 
	{
		
	}

	/**
	 * Loads the form fields and the default sequences
	 */
	private void loadFields()
	{
		this.primaryLevel = 1;
		int keyType = 1;
		
		this.fieldSet = Form.createWithKey(this.session, this.formId, keyType);
		
		if (this.fieldSet.getField("PAYER") != null)
			this.fieldSet.getField("PAYER").setEditable(false);                                
			
		if (this.fieldSet.getField("SUPPLIER") != null)
			this.fieldSet.getField("SUPPLIER").setEditable(false);  

		// INSTRUCTIONS is made optional whenever the form defines it.
		if (this.fieldSet.getField("INSTRUCTIONS") != null)
			this.fieldSet.getField("INSTRUCTIONS").setMandatory(false);
		
		// ENDDATE has no null check, so the form must define it; it is always read-only.
		this.fieldSet.getField("ENDDATE").setEditable(false);
		
		if (this.config.isStartDateLocked())
		{
			this.fieldSet.getField("STARTDATE").setEditable(false);            	
		}
		  
		
		// Default sequence of the medicament type
		for (Record r : this.group.getRecords().rows)
		{
			// Same rule as in DosageEditDialog: a null SEQ takes its medicament type's default,
			// and existing values are kept.
			if (this.config.useDefaultSequence() != false)
			{
				if (r.get("SEQ").getValue() == null)
				{
					Integer currentType = (Integer)r.get("MedicamentType").getValue();									
					
					Integer defSeq = (Integer) CacheManager.getMedicamentType(this.session, currentType).get("SEQ").getValue(); 
					if (defSeq != null)
					{
						r.get("SEQ").setValue(defSeq);
					}
				}
			}
		}
	}

	/**
	 * @return - instruction fields
	 */
	@Override
	public Form getPrimaryForm() 
	{
		return this.fieldSet;
	}

	/**
	 * @return - always null
	 */
	@Override
	public Form getSecondaryForm() 
	{
		return null;
	}
}
