/*
 * Edits a serum prescription item whose item table stores one record per medicament per serum. It
 * pivots those records into medicamentRows, with one row per SUBITEM and a QTD1..QTDn quantity
 * column per serum. The constructor prepares the detail forms and builds the controls, then
 * loadSerumCount builds the rows; this must follow prepareItemSheets because buildRows configures
 * secondDetail. populateItems lists the rows but first calls syncRowsToTable, which expands them
 * back into item records, so itemTable is rebuilt on every redraw.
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
import com.iw.mobile.ColorPalette;
import com.iw.mobile.IwMobileApp;
import graphics.Colors;
import java.util.ArrayList;
import java.util.HashMap;
import ui.Action;
import ui.Button2;
import ui.Component;
import events.ActionEvent;
import events.ActionListener;
import styles.Border;
import widgets.SelectableRow;

public class SerumItemEditor extends BaseForm {
    /**
     * Header detail form built from formCode and sheet 2 in prepareItemSheets; its ENDDATE field
     * is always disabled.
     */
    protected Form firstDetail = null;
    /**
     * Item detail form built from sheet 1; buildRows decides which of its fields are enabled and
     * required.
     */
    protected Form secondDetail = null;
    /**
     * Pivoted view of itemTable with one row per SUBITEM; it is null until the first buildRows,
     * and populateItems and syncRowsToTable check for that.
     */
    private RecordSet medicamentRows = null;
    /**
     * Number of QTD columns per row; it is written to SERUMCOUNT on the first item record before
     * each rebuild, and loadSerumCount sets it to at least 1.
     */
    private int serumCount = 1;
    /**
     * SCMEDICAMENT values whose item records had SCCCANCELED 1, collected by buildRows so that
     * syncRowsToTable can restore the flag after expanding.
     */
    private ArrayList canceledMedicaments = new ArrayList();
    /**
     * SCMEDICAMENT values whose item records had ACTIVE 0; syncRowsToTable sets ACTIVE to 0 for
     * these and to 1 for every other medicament.
     */
    private ArrayList inactiveMedicaments = new ArrayList();
    /**
     * Maps SCMEDICAMENT to MATCONTROLTYPE. When a medicament appears in several records the last
     * one read wins, and unlike the two lists this map is not reset by buildRows.
     */
    private HashMap medicamentControlTypes = new HashMap();
    /** Creates a new instance of SerumItemEditor */
	public SerumItemEditor(Session2 session, String formTitle, FormConfig adaptorParam, FormConfig.MedicationGroup medicationTypeParam) {
		super(session, formTitle, adaptorParam, medicationTypeParam, 1063L);
		setTitle(formTitle);
		IwMobileApp.getInstance().showDebugMenu(this, 1);
		setScrollable(false);
		// Must run before loadSerumCount, because it creates the detail forms and buildRows reads
		// getSecondDetail().
		prepareItemSheets();
		initControls();
		loadSerumCount();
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
	
	/**
	 * The item table must hold at least one record. A null SERUMCOUNT is stored as 1, and a
	 * negative count is taken as its absolute value. Exceptions from building or refreshing are
	 * printed, and the form still opens.
	 */
	private void loadSerumCount(){
		serumCount = 1;
        // Example: a stored -3 becomes 3 and is written back.
        if( itemTable.records.get(0).getField("SERUMCOUNT").getValue() != null ) {
        	serumCount = Math.abs(((Integer) itemTable.records.get(0).getField("SERUMCOUNT").getValue()).intValue());
        	itemTable.records.get(0).getField("SERUMCOUNT").setValue(serumCount);
        }
        else {
        	itemTable.records.get(0).getField("SERUMCOUNT").setValue(serumCount);
        }
    	try{
			// After Math.abs only 0 can reach this test, so a zero count becomes one serum.
			if( serumCount < 1) {
				serumCount = 1;
				itemTable.records.get(0).getField("SERUMCOUNT").setValue(serumCount);
			}
			// buildRows ends in populateItems, which calls syncRowsToTable, so itemTable is
			// re-expanded here too.
			buildRows(serumCount);
	    	refreshView(false);
    	}
    	catch(Exception ex){
    		ex.printStackTrace();
    	}
	}
	
	/**
	 * Uses sheet 2 as the first and sheet 1 as the second detail, formats the first record's
	 * DURATION for display, fills missing SEQ values and creates both detail forms.
	 */
	private void prepareItemSheets() {
        firstSheet = 2;
        secondSheet = 1;
        String tDuration = null;
        Double duration = null;
        RecordSet tTemp = medicationGroup.getRecords();
        duration = (Double) tTemp.records.get(0).getField("DURATION").getValue();
        if( duration != null ) {
            // decimal hours to h:mm
            String str1 = duration.toString();
            // Example: 1.5 splits into "1" and round(0.5 × 60) = 30, giving "1:30"; 2.9999 rounds
            // to 60 minutes, which carries into the hours to give "3:00".
            tDuration = str1.substring(0, str1.indexOf("."));
            long minutes = Math.round( Double.parseDouble("0" + str1.substring(str1.indexOf("."))) * 60 );
            if( minutes == 60 ) {
                tDuration = Long.toString( Long.parseLong(tDuration) + 1 );
                minutes = 0;
            }
            // Left-pads the minutes to two digits, so 5 becomes "05".
            String str2 = "00" + Long.toString( minutes );
            tDuration += ":" + str2.substring( str2.length() - 2);
        }

        // Every record gets the same DURATION_X text, taken from the first record, or null when
        // DURATION is null; validateAndSave removes this column before saving.
        for( Record tRec : tTemp.records ) {
            tRec.addField( new DataField("DURATION_X", "String", tDuration ) );

            if( prescription.usesMedicamentSequence()){
                // Only when medicament sequencing is on and SEQ is empty is the cached medicament
                // type's SEQ copied in; if the type's SEQ is null, the field stays empty.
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
		// PAYER and SUPPLIER are disabled only where the sheet has them, while ENDDATE is expected
		// on the first sheet and is always disabled.
		if ( firstDetail.getField("PAYER") != null ) {
			firstDetail.getField("PAYER").setEnabled(false);
		}
		if ( firstDetail.getField("SUPPLIER") != null ) {
			firstDetail.getField("SUPPLIER").setEnabled(false);
		}
		secondDetail = Form.createWithKey(session, formCode, secondSheet);
		if ( secondDetail.getField("PAYER") != null ) {
			secondDetail.getField("PAYER").setEnabled(false);
		}
		if ( secondDetail.getField("SUPPLIER") != null ) {
			secondDetail.getField("SUPPLIER").setEnabled(false);
		}
		firstDetail.getField("ENDDATE").setEnabled(false);
		if (prescription.isStartDateLocked())
			firstDetail.getField("STARTDATE").setEnabled(false);
	}
	
	/**
	 * Pivots itemTable into medicamentRows, configures the item detail form and redraws. The row
	 * template holds SCMEDICAMENT, the names, QTD1..QTDn starting at 0.0 and the item-level flag
	 * fields.
	 */
	private void buildRows( int serumCount) throws Exception {
		Record newRow = null;
        Record rowModele = null;
        canceledMedicaments = new ArrayList();
        inactiveMedicaments = new ArrayList();
		medicamentRows = new RecordSet();
		rowModele = new Record();
		//Add fields
		rowModele.addField( new DataField("SCMEDICAMENT",				"Long",		null ));
		rowModele.addField( new DataField("SCMEDICAMENTNAME",			"String",	null ));
		rowModele.addField( new DataField("MEDICAMENT", 				"String",	null ));
		int i = 0;
		String columnName = "";		
		// one quantity column per serum
		while( i < serumCount){
			i++;
			columnName = "QTD" + Integer.toString( i ) ;
            rowModele.addField( new DataField(columnName,		"Double", Double.valueOf( 0)));
		}
		rowModele.addField( new DataField("MU",				"String",	null ));
        rowModele.addField( new DataField("SENDALTERNATE",     "Integer",  Integer.valueOf(0)));
        rowModele.addField( new DataField("ANTIMICROBIAL",     "Integer",  null ));
        rowModele.addField( new DataField("SUPPLIER",          "Integer",  null ));
        rowModele.addField( new DataField("PAYER",             "Integer",  null ));
        rowModele.addField( new DataField("MEDCRITICAL",       "Integer",  null ));
        rowModele.addField( new DataField("IDALTERNATE",		"Long",		null ));
        rowModele.addField( new DataField("STANDARD",          "Integer",  null ));
        rowModele.addField( new DataField("DOSAGESTATUS",      "Integer",  null ));
        rowModele.addField( new DataField("ALLERGYSTATUS",     "Integer",  null ));
		Integer lastSubItem = Integer.valueOf( 0);
		Integer newSubitem = null;
		Integer reference = null;
		String targetColumnName ;
		// itemTable records must be grouped by SUBITEM. A new row starts whenever SUBITEM changes
		// and takes its other values from the first record of that group; lastSubItem starts at 0,
		// so the first record opens a row when its SUBITEM is nonzero.
		for( Record row : itemTable.records ) {
			newSubitem = (Integer) row.getField("SUBITEM").getValue();
			reference = (Integer) row.getField("REFERENCE").getValue();
			if( newSubitem.intValue() != lastSubItem.intValue() ) {
				newRow = ComponentFactory.createFrom(rowModele);
				medicamentRows.add( newRow );
				lastSubItem = Integer.valueOf( newSubitem.intValue() );
				ComponentFactory.copyValues( row, newRow );
                if(newRow.getField("SENDALTERNATE").getValue() == null){
                    newRow.getField("SENDALTERNATE").setValue( new Integer(0));
                }
			}
			// Example with serumCount 2 and records (SUBITEM 1, REFERENCE 1, QUANTITY 5), (1, 2,
			// 7), (2, 1, 3): row 1 gets QTD1 5 and QTD2 7, and row 2 gets QTD1 3 and keeps QTD2 at
			// 0. A REFERENCE above serumCount has no column, so its quantity is dropped.
			targetColumnName = "QTD" + reference.toString();
			if( ComponentFactory.hasField(newRow, targetColumnName) ) newRow.getField(targetColumnName ).setValue( row.getField("QUANTITY").getValue() );

            if (ComponentFactory.hasField(row, "SCCCANCELED")) {
                Integer canceled = (Integer) row
                        .getField("SCCCANCELED").getValue();
                if (canceled != null && canceled.intValue() == 1)
                    canceledMedicaments.add(row
                            .getField("SCMEDICAMENT").getValue());
            }

            if (ComponentFactory.hasField(row, "ACTIVE")) {
                Integer active = (Integer) row
                        .getField("ACTIVE").getValue();
                if (active != null && active.intValue() == 0)
                    inactiveMedicaments.add(row
                            .getField("SCMEDICAMENT").getValue());
            }
				
			medicamentControlTypes.put(row.getField("SCMEDICAMENT").getValue(), row.getField("MATCONTROLTYPE").getValue());
		}
        // On the item detail form every field is editable except the names, unit and derived
        // flags, and every field is required except the identifiers, names, supplier, payer and
        // the flags listed.
        Form form = getSecondDetail();
        form.setAllEnabled(true);
        form.setFieldEnabled("ScMedicamentName", false);
        form.setFieldEnabled("ANTIMICROBIAL", false);
        form.setFieldEnabled("IDALTERNATE", false);
        form.setFieldEnabled("MedCritical", false);
        form.setFieldEnabled("STANDARD", false);
        form.setFieldEnabled("MU", false);
        form.setFieldEnabled("DOSAGESTATUS", false);
        form.setFieldEnabled("ALLERGYSTATUS", false);
        form.setFieldEnabled("SENDALTERNATE", false);
        form.setFieldEnabled("IDAPPLICATIONTYPE", false);
        form.setAllRequired(true);
        form.setFieldRequired("ScMedicament", false);
        form.setFieldRequired("IDALTERNATE", false);
        form.setFieldRequired("Medicament", false);
        form.setFieldRequired("ScMedicamentName", false);
        form.setFieldRequired("ANTIMICROBIAL", false);
        form.setFieldRequired("SUPPLIER", false);
        form.setFieldRequired("PAYER", false);
        form.setFieldRequired("STANDARD", false);
        form.setFieldRequired("MedCritical", false);
        form.setFieldRequired("DOSAGESTATUS", false);
        form.setFieldRequired("ALLERGYSTATUS", false);
        form.setFieldRequired("SENDALTERNATE", false);
        form.setFieldRequired("IDAPPLICATIONTYPE", false);
        // populateItems also syncs the new rows back into itemTable.
        populateItems();
	}

    @Override
    protected void validateSerumCount(DataField field) throws Exception {
        if( field.getValue() != null )	serumCount = Math.abs(((Integer) field.getValue()).intValue());
        if( serumCount < 1) {
            MessageBox.show(MessageType.ATTENTION, DialogOptions.OK, 6204, "Nro de soros");
            field.setValue(null);
            return;
        }
        itemTable.records.get(0).getField("SERUMCOUNT").setValue(serumCount);
        buildRows(serumCount);
    }
    
    @Override
    protected Record findOwningRow(DataField aField) {
        //Search the item table
        for (Record row : itemTable.records) {
            for (DataField field : row.fields) {
                if (aField.equals(field)) {
                    return row;
                }
            }
        }
        //Search the medicament rows
        for (Record row : medicamentRows.records) {
            for (DataField field : row.fields) {
                if (aField.equals(field)) {
                    return row;
                }
            }
        }
        return null;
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
    protected void populateItems() {
    	syncRowsToTable();
        if( itemPanel != null ) {
            itemPanel.removeAll();
            if( medicamentRows != null) {
                int color = 1;
                Long scCode;
                String scName;
                String unit;
                for( final Record medicament : medicamentRows.records ) {
                    scCode = (Long) medicament.getField("SCMEDICAMENT").getValue();
                    scName = (String) medicament.getField("SCMEDICAMENTNAME").getValue();
                    unit   = (String) medicament.getField("MU").getValue();
                    String doseCol0Text = medicament.getField("QTD1").getText();
                    SelectableRow tmpPnlItem = new SelectableRow();
                    Component title = new Button2("Med.: " + scCode + " - " + scName );
                    title.getAllStyles().setFgColor(ColorPalette.colorRed);
                    tmpPnlItem.addComponent( "North" , title);
                    String regionText = "Qtd1: " + doseCol0Text + "  U.M.: " + unit ;
                    Component subtitle = new Button2( regionText);
                    tmpPnlItem.addComponent( "Center", subtitle);
                    // Clicking a row opens a modal panel for that record over the shared
                    // medicamentRows; after showModal the list and the commands are rebuilt, which
                    // also re-syncs itemTable.
                    tmpPnlItem.addActionListener( new ActionListener() {
                        @Override
                        public void actionPerformed(ActionEvent ev) {
                            String tmpString = getTitle() + " (Item: " + medicationGroup.getItemNumber() + ")";
                            CodeSearchPanel tmpCodeSearchPanel = new SerumItemEditor.CodeSearchPanel(session, tmpString, prescription, medicationGroup, medicamentRows, medicament, formCode, secondSheet);
                            tmpCodeSearchPanel.showModal();
                            tmpCodeSearchPanel.revalidate();
                            populateItems();
                            updateCommands();
                        }
                    });
                    tmpPnlItem.getAllStyles().setBorder(Border.createEmpty());
                    tmpPnlItem.getAllStyles().setBgTransparency(255);
                    if( color == 1 ) {
                        tmpPnlItem.getAllStyles().setBgColor(Colors.white);
                    }
                    else {
                        tmpPnlItem.getAllStyles().setBgColor(ColorPalette.colorMediumSeaGreen);
                    }
                    color = (color == 1  ? 0:1);
                    itemPanel.add(tmpPnlItem);
                } //for
            }
        }
        revalidate();
        repaint();
    }

    @Override
    protected void prepareNewRow(ActionEvent event) {
        try {
            String caption = localize("TT_Back");
            Action backAction = new Action(caption) {
                @Override
                public void actionPerformed(ActionEvent event) {
                    goBack();
                }
            };
            Record formData = new Record();
            for (DataField templateField : medicamentRows.records.get(0).fields) {
                DataField newField = new DataField(templateField.getName(), templateField.getType(), null);
                if (newField.getName().startsWith("QTD")) {
                    newField.setValue(0d);
                }
                formData.addField(newField);
                // This check sits inside the loop, so it sets SENDALTERNATE on the pass that adds
                // that field and changes nothing on later passes.
                if (ComponentFactory.hasField(formData, "SENDALTERNATE")) {
                    if (formData
                            .getField("SENDALTERNATE").getValue() == null) {
                        formData
                                .getField("SENDALTERNATE")
                                .setValue(new Integer(0));
                    }
                }
            }
            BaseForm.applyDefaults(formData, getSecondDetail(), prescription.getSettings());
			showItemForm(prescription, medicationGroup, medicamentRows, formData, backAction, formCode, secondSheet);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    protected void validateAndSave(ActionEvent event) {
        // Syncs first so itemTable reflects the current rows before checking.
        syncRowsToTable();
        // DURATION_X is display-only, and the loop removes every column of that name before
        // saving.
        while( ComponentFactory.hasColumn(itemTable, "DURATION_X")) {
            ComponentFactory.removeColumn( itemTable, "DURATION_X");
        }
        boolean ok = true;
        // Each record's quantities are converted before the check. The first record with a null or
        // 0.0 QUANTITY shows message 6359 and stops the save, and since blank QTD cells are
        // expanded as 0.0, any serum left empty blocks saving.
        for( Record tRecord : itemTable.records ) {
            ComponentFactory.convertQuantities(tRecord, true);
            if(tRecord.getField("QUANTITY").getValue() == null || ((Double)tRecord.getField("QUANTITY").getValue()).doubleValue() == 0) {
	            MessageBox.show(MessageType.ATTENTION, DialogOptions.OK, 6359, "0");
	            ok = false;
            	break;
            }
        }
        if( ok ) {
        	super.validateAndSave(event);
        }
    }
    
    /** Expands each medicament row into one item per quantity column. */
    protected void syncRowsToTable() {
    	// The first item record is the template for every new record and supplies the serum count;
    	// without a count or without rows, nothing changes.
    	Record anCaRow = itemTable.records.get( 0 );
        if( anCaRow.getField("SERUMCOUNT").getValue() == null) {
            return;
        }
        if( medicamentRows == null) {
        	return;
        }
        int tItemCount = ((Integer)anCaRow.getField("SERUMCOUNT").getValue()).intValue();
        RecordSet newTable = new RecordSet();
		int lineCount = 0;

        Record newRec = null;
        int t = 0;
        // lineCount is the 1-based row position, so SUBITEM is renumbered 1..rows in display order
        // whatever it was before.
        for( Record izToItem : medicamentRows.records ) {
            lineCount += 1;
            t = 0;
            while( t < tItemCount ){
                t = t + 1;
                // Each QTD column present yields one record. Example: 2 rows with 2 serums give
                // four records with (SUBITEM, REFERENCE) of (1,1), (1,2), (2,1) and (2,2).
                if( ComponentFactory.hasField(izToItem, "QTD" + Integer.toString(t))) {
                    newRec = ComponentFactory.copyRecord(anCaRow, false, true);
                    newTable.add( newRec );
                    ComponentFactory.clearField( newRec, "ID" );
                    ComponentFactory.copyValues( izToItem, newRec );

                    // ACTIVE and SCCCANCELED are rebuilt from the lists captured in buildRows and
                    // marked unmodified, so restoring them does not count as a change.
                    if( ComponentFactory.hasField(newRec, "ACTIVE")) {
                    	if (inactiveMedicaments.contains(izToItem.getField(
                                "SCMEDICAMENT").getValue()))
                            newRec.getField("ACTIVE").setValue(
                                    new Integer(0));                                        
                        else
                        	newRec.getField("ACTIVE").setValue(
                                    new Integer(1));
                        newRec.getField("ACTIVE").setModified(false);
                    }

				    if (ComponentFactory.hasField(newRec, "SCCCANCELED")) {
				        if (canceledMedicaments.contains(izToItem
				                .getField("SCMEDICAMENT").getValue()))
				            newRec.getField("SCCCANCELED").setValue(
				                    new Integer(1));
				        else
				            newRec.getField("SCCCANCELED").setValue(
				                    new Integer(0));
				        newRec.getField("SCCCANCELED")
				                .setModified(false);
				    }
				    // Restores MATCONTROLTYPE when one was captured for this medicament.
				    if (medicamentControlTypes.containsKey(izToItem.getField("SCMEDICAMENT").getValue())) {
				        newRec.getField("MATCONTROLTYPE").setValue(
				                medicamentControlTypes.get(izToItem.getField("SCMEDICAMENT").getValue()));
				    }
                    // ID is cleared before and after copying the row values, so every expanded
                    // record carries no ID, and it is marked unmodified so the clear is not
                    // flagged as an edit.
                    newRec.getField("ID").setValue(null);
                    newRec.getField("ID").setModified(false);
                    // QUANTITY comes from column QTD<t>; a null becomes 0.0, which validateAndSave
                    // then rejects.
                    newRec.getField("QUANTITY").setValue( izToItem.getField("QTD" + Integer.toString( t ) ).getValue() );
                    if( newRec.getField("QUANTITY").getValue() == null ) {
                        newRec.getField("QUANTITY").setValue( new Double(0) );
                    }
                    newRec.getField("SUBITEM").setValue( Integer.valueOf( lineCount ) );
                    newRec.getField("REFERENCE").setValue( Integer.valueOf( t ) );
                    // Only the very first record (row 1, serum 1) keeps INSTRUCTIONS.
                    if( lineCount > 1 || t > 1 ) {
                        newRec.getField("INSTRUCTIONS").setValue( null );
                        newRec.getField("INSTRUCTIONS").setModified(false);
                    }
                    // PAYER and SUPPLIER are cleared on every record and the name and flag fields
                    // are marked unmodified. SCHEDULECOUNT (null becomes 0) and the EDITION fields
                    // are always marked modified.
                    newRec.getField("PAYER").setValue(null);
                    newRec.getField("SUPPLIER").setValue(null);
                    newRec.getField("SCMEDICAMENTNAME").setModified(false);
                    newRec.getField("ALTERNATENAME").setModified(false);
                    newRec.getField("APPLICATIONTYPENAME").setModified(false);
                    newRec.getField("FREQUENCYNAME").setModified(false);
                    newRec.getField("ANTIMICROBIAL").setModified(false);
                    newRec.getField("MEDCRITICAL").setModified(false);
                    if( newRec.getField("SCHEDULECOUNT").getValue() == null) {
                        newRec.getField("SCHEDULECOUNT").setValue( new Integer(0) );
                    }
                    newRec.getField("SCHEDULECOUNT").setModified(true);
                    newRec.getField("EDITIONTYPE").setModified(true);
                    newRec.getField("EDITIONSEQ").setModified(true);
                    newRec.getField("EDITIONDATE").setModified(true);
                    newRec.getField("EDITIONREMARKS").setModified(true);	
                }
            }
        }
        // Replaces the table, then rebinds each control to the field of the same label in the new
        // first record, so no control keeps pointing at a discarded record.
        itemTable = newTable;
        for( FormControl control : controls.values()) {
            String field = control.getLabel();
            control.setItem(itemTable.records.get( 0 ).getField(field));
        }
    }
}
