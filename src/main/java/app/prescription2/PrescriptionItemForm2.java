/*
 * Edits prescription items on top of BaseForm, which receives 1901L. The constructor first runs
 * lockReadOnlyFields, which loads the Form, locks payer, supplier, end date and, when editing,
 * start date, and fills missing SEQ values from the medication-type cache. buildComponents then
 * assembles the screen. checkFrequencyValid sets customFrequencyPending for a negative frequency
 * level. validateBeforeSave then opens the custom-frequency editor and requires a nonzero quantity
 * on every item before delegating to BaseForm.
 */
package app.prescription2;

import com.iw.mobile.IwMobileApp;

import api.DataField;
import api.Record;
import api.Session2;
import app.model.CacheManager;
import app.model.DialogOptions;
import app.model.Form;
import app.model.MessageBox;
import app.model.MessageType;
import events.ActionEvent;

public class PrescriptionItemForm2 extends BaseForm {
	/**
	 * Principal formulário
	 */
	protected Form form = null;

	public PrescriptionItemForm2(Session2 context, String title, FormConfig parent, FormConfig.MedicationGroup group) {

		super(context, title, parent, group, 1901L);
		setTitle(title);
		IwMobileApp.getInstance().showDebugMenu(this, 1);
		
		setScrollable(false);
		
		lockReadOnlyFields();		
		
		buildComponents();
		
		afterInit();
	}

	
private void buildComponents() {
		
		setupToolbar(false);
		buildHeader();
		buildFields();
		buildFooter();
		buildDetailGrid();
		buildActions();
		
	}

	private void afterInit() {

	}

	
	private void lockReadOnlyFields() {

		
		pageMode = 1;
		
		form = Form.createWithKey(session, formKey, 1);

		// PAYER and SUPPLIER may be missing from the form and are null-checked; ENDDATE and
		// STARTDATE are expected to exist.
		if (form.getField("PAYER") != null)
			form.getField("PAYER").setEditable(false);
		if (form.getField("SUPPLIER") != null)
			form.getField("SUPPLIER").setEditable(false);
		
		form.getField("ENDDATE").setEditable(false);

		if(formConfig.isEditing())
			form.getField("STARTDATE").setEditable(false);

		// atribui o SEQ do tipo de medicamento aos registros sem SEQ
		for(Record rec : dataSource.getRecordSet().records){
			
			// Only records with a null SEQ are filled; a record whose medication type also has no
			// SEQ keeps its null.
			if(formConfig.assignsSequence()){
				DataField seqfield = rec.getColumn("SEQ");
				Object seq = seqfield.getValue();
				if(seq == null){
					Integer medicamentType = (Integer)rec.getColumn("MedicamentType").getValue();
					Record rgMedicament = CacheManager.getMedicamentType(session, medicamentType);
					Integer temp = (Integer)rgMedicament.getColumn("SEQ").getValue();
					if(temp != null)
						rec.getColumn("SEQ").setValue(temp);
				}
			}
		}

	}

	
	
	@Override
	protected void checkFrequencyValid(DataField idFreqField) throws Exception{
		
		// Reads the IDFREQUENCY component rather than the parameter. It only ever sets the flag,
		// never clears it.
		Long idFreq = (Long)getFieldComponent("IDFREQUENCY").getDataField().getValue();
		if(idFreq != null){
			Integer levelImport = getFrequencyLevel(idFreq);
			if(levelImport != null && levelImport < 0){
				customFrequencyPending = true;
			}
		}
	}
	
	@Override
	public Form getForm() {
		return form;
	}

	@Override
	public Form getSecondaryForm() {
		return null;
	}
	
	//HOWTO 1 - procedimento a ser disparado antes de salvar
	@Override
	protected void validateBeforeSave(ActionEvent e) {
		
		// Exceptions in the custom-frequency step are swallowed, so the quantity check below still
		// runs.
		try{
			if(customFrequencyPending){
				DataField idFreqField = getFieldComponent("IDFREQUENCY").getDataField();
				Record gRecord = getRecordFor(idFreqField);
				int medicamentType = (Integer)gRecord.getColumn("MEDICAMENTTYPE").getValue();
				Long idFreq = (Long)idFreqField.getValue();
				if(idFreq != null){
					Integer levelImport = getFrequencyLevel(idFreq);
					String freqName = CacheManager.getFrequencyName(session, formConfig.getUnitId(), idFreq);
					if(levelImport != null && levelImport < 0){
						 openCustomFrequency(levelImport, medicamentType,gRecord.getColumn("CUSTOMFREQUENCY").getDisplayText(),
								freqName,(Double)gRecord.getColumn("QUANTITY").getValue(),gRecord.getColumn("MU").getDisplayText());
					}
				}	
			}
		}catch (Exception e2) {
		
		}
		for(Record rec : itemRecords.records){
			
			Double quant = (Double)rec.getColumn("QUANTITY").getValue();
			
			// A missing quantity is taken from the text between the first two '|' in the importer
			// description. For example, "ABC|2.5|mg" gives index 4 and indf 7, so the quantity is
			// 2.5. With no '|', indf is -1, substring throws, and quant stays null.
			if(quant == null || quant == 0){
				
				String importerDescr = getImporterDescription(rec);
				if(importerDescr != null){
					
					int index = importerDescr.indexOf("|") + 1;
					int indf = importerDescr.indexOf("|",index);
					try{
						String quantChar = importerDescr.substring(index,indf);
						quant = Double.parseDouble(quantChar);
					}catch (Exception e2) {
					}
				}
				
				// Stops at the first item still lacking a quantity. Earlier items may already have
				// had their QUANTITY filled, and the base validation is skipped.
				if(quant == null || quant == 0){
					MessageBox.showMessageCode(MessageType.ATTENTION,DialogOptions.OK,6359,"0");
					return;
				}
				rec.getColumn("QUANTITY").setValue(quant);
			}
		}
		
		// Reached only when every item has a nonzero quantity.
		super.validateBeforeSave(e);
	}
}
