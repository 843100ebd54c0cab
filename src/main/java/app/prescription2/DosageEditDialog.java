/*
 * Edits one medication group's prescription whose instructions hold a table of dosage ranges. On
 * construction it builds the primary and secondary forms and parses the first record's
 * SYSTEMINSTRUCTIONS text into dosageRows: one row per min/max range, with a quantity and a unit.
 * refreshSchedule turns those rows back into instruction text and redraws one clickable panel row
 * for each. Rows are added through onAdd and edited in a row editor opened from the panel, and the
 * text and panel are rebuilt afterwards. onConfirm requires every quantity to be non-zero, drops
 * the display-only DURATION_X field, writes the final text and hands over to the base form.
 */
package app.prescription2;

import api.DataField;
import api.Record;
import api.RecordSet;
import api.Session2;
import app.model.CacheManager;
import app.model.ComponentFactory;
import app.model.Form;
import app.model.MessageBox;
import com.iw.mobile.ColorPalette;
import com.iw.mobile.IwMobileApp;
import events.ActionEvent;
import events.ActionListener;
import graphics.Colors;
import styles.Border;
import ui.Action;
import ui.Button2;
import ui.Component;
import widgets.SelectableRow;

import java.util.StringTokenizer;

public class DosageEditDialog extends BaseForm {

	/** Medicament and posology form field inputs */
	protected Form primaryFields, secondaryFields;

	/** dosage record set */
	private RecordSet dosageRows = null;
	
	/**
	 * loadPrescription runs before initLayout so that the two forms returned by getPrimaryForm and
	 * getSecondaryForm, and dosageRows, already exist when the layout sections are added.
	 */
	public DosageEditDialog(Session2 session, String description, FormConfig grid, FormConfig.MedicationGroup med_gr) {
		super(session, description, grid, med_gr, 1255L);
		
		this.primaryFields = null;
		this.secondaryFields = null;
			
		setTitle(description);
		
		IwMobileApp.getInstance().showDebugMenu(this, 1);
		
		setScrollableY(false);
		
		loadPrescription();
		
		initLayout();		
		
		afterInit();
	}
	
	/**
	 * Adds the sections in a fixed order, links first and history bar last; addLinks gets true
	 * here, while InstructionEditDialog passes false.
	 */
	private void initLayout() {		
		addLinks(true);
		addFreeText();
		addScheduler();
		addDateFields();
		addPharmaFields();
		addButtons();
		addHistoryBar();
	}
	
	/**
	 * Called last by the constructor; its body is empty.
	 */
	private void afterInit() {
		
	}
	
	private void loadPrescription() {
		// Key levels for Form.createWithKey below: level 2 builds the primary (medicament) form
		// and level 1 the secondary (posology) form.
		this.primaryLevel = 2;
		this.secondaryLevel = 1;
		
		// Row 0 is read several times below, so the group must hold at least one record.
		RecordSet currentRS = this.group.getRecords();
		
		// Converts the decimal hours to h:mm
		Double DURATION = (Double) currentRS.rows.get(0).get("DURATION").getValue();
			
		// Worked example: a DURATION of 1.5 gives the string "1.5", hours "1", fraction "0.5", 0.5
		// × 60 = 30, padded to "0030" and cut to "30", so DURATION_X is "1:30"; 2.05 gives 3
		// minutes and "2:03". A null DURATION leaves DURATION_X null.
		String DURATION_X = null;
		if (DURATION != null)
		{
			String duration10 = DURATION.toString();
			String sHours = duration10.substring(0, duration10.indexOf("."));
			
			String sMins = "0" + duration10.substring(duration10.indexOf("."));
			Double dMins = Double.parseDouble(sMins) * 60.0D;
			// Left-pads with zeros and keeps the last two characters, so minutes under ten still
			// print as two digits.
			sMins = "00" + Long.toString(Math.round(dMins));
			sMins = sMins.substring(sMins.length() - 2);
			
			
			DURATION_X = sHours + ":" + sMins;
		}
			    
		// Every record gets the same DURATION_X, taken from the first row; onConfirm removes this
		// field again before the base form saves.
		for (Record r : currentRS.rows) {
			
			r.add(new DataField("DURATION_X", "String", DURATION_X));
							
			// With default sequencing on, a record whose SEQ is null takes its medicament type's
			// SEQ from CacheManager; a null default leaves it null, and an existing SEQ is never
			// overwritten.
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

		this.primaryFields = Form.createWithKey(this.session, this.formId, this.primaryLevel);

		// PAYER and SUPPLIER are made read-only on both forms whenever the form defines them.
		if (this.primaryFields.getField("PAYER") != null)
			this.primaryFields.getField("PAYER").setEditable(false);                                
				
		if (this.primaryFields.getField("SUPPLIER") != null)
			this.primaryFields.getField("SUPPLIER").setEditable(false);

		this.secondaryFields = Form.createWithKey(this.session, this.formId, this.secondaryLevel);

		if (this.secondaryFields.getField("PAYER") != null)
			this.secondaryFields.getField("PAYER").setEditable(false);                                
				
		if (this.secondaryFields.getField("SUPPLIER") != null)
			this.secondaryFields.getField("SUPPLIER").setEditable(false);
		
		// ENDDATE has no null check, so the primary form must define it; STARTDATE is only touched
		// when the config locks it, and must then exist as well.
		this.primaryFields.getField("ENDDATE").setEditable(false);
		
		if (this.config.isStartDateLocked())
		{
			this.primaryFields.getField("STARTDATE").setEditable(false);            	
		}
		
		// Both the instruction text and the measurement unit come from the first record.
		buildInstructions(currentRS.rows.get(0).get("SYSTEMINSTRUCTIONS").getString(), currentRS.rows.get(0).get("MU").getString());
	}

	/**
	 * Until a line parses, dosageRows holds one placeholder row: limits 0, quantity 0.0 and the
	 * given unit. The first parsed line replaces that set, so text without the insulin header, or
	 * with no parseable line, keeps the placeholder. The first line is taken as the header and
	 * skipped. Each later line reads "min - max <APPLYMEDICAMENT> quantity unit" or "> ou = min
	 * <APPLYMEDICAMENT> quantity unit", the two layouts updateSystemInstructions writes.
	 */
	private void buildInstructions(String instructions, String mu) 
	{		
		this.dosageRows = new RecordSet();
		   
		Record r = new Record();
		this.dosageRows.add(r);
		Integer minLimit = 0;
		Integer maxLimit = 0;
		
		r.add(new DataField("MINLIMIT", "Integer", minLimit));
		r.add(new DataField("MAXLIMIT", "Integer", maxLimit));
		r.add(new DataField("QUANTITY", "Double",  new Double(0.0D)));
		r.add(new DataField("MU", "String", mu));
		
		// The unit also becomes the default of the posology MU field, which onAdd falls back to
		// for new rows.
		if (this.secondaryFields.getField("MU") != null)
			this.secondaryFields.getField("MU").setDefaultValue(mu);
		
		if (instructions == null)
			return;
		
		// The header may be the translated INSULININSTRUCTIONS text, matched case-insensitively,
		// or either placeholder in braces or parentheses; with none of them the placeholder row
		// stays.
		if (instructions.toUpperCase().indexOf(CacheManager.translate(this.session, "INSULININSTRUCTIONS").toUpperCase()) < 0 &&
			instructions.indexOf("{INSULININSTRUCTIONS}") < 0 &&
			instructions.indexOf("(INSULININSTRUCTIONS)") < 0)
			return;
				
		boolean count = true;
		boolean gt = false;
		                                                                                                  
		instructions = instructions.substring(instructions.indexOf("\n") + 1);

		StringTokenizer tk = new StringTokenizer(instructions, "\n");

		while (tk.hasMoreTokens())
		{
			String curr = tk.nextToken();
			gt = false;
			curr = curr.trim();
			int idx = curr.indexOf(" ");
			String first = curr.substring(0,idx);
			// Example: "> ou = 300 {APPLYMEDICAMENT} 6 UI" has ">" as its first token, the text
			// after "=" is "300 {APPLYMEDICAMENT} 6 UI", minLimit becomes 300 and maxLimit -1.
			if (first.equals(">"))
			{
				curr = curr.substring(curr.indexOf("=")+1);
				curr = curr.trim();
				gt = true;
				idx = curr.indexOf(" ");
			}

			minLimit = Integer.parseInt(curr.substring(0,idx));
			// For a range line such as "80 - 150 {APPLYMEDICAMENT} 4 UI", minLimit is 80, the text
			// after "-" is "150 {APPLYMEDICAMENT} 4 UI" and maxLimit is 150.
			if (gt)
				maxLimit = -1;
			else
			{
				curr = curr.substring(curr.indexOf("-")+1);
				curr = curr.trim();
				idx = curr.indexOf(" ");
				maxLimit = Integer.parseInt(curr.substring(0,idx));
			}

			// A line without the APPLYMEDICAMENT text or one of its placeholders ends parsing:
			// rows already added are kept and later lines are ignored.
			idx = curr.toUpperCase().indexOf(CacheManager.translate(this.session, "APPLYMEDICAMENT").toUpperCase());
			if (idx < 0)
			{
				idx = curr.indexOf("{APPLYMEDICAMENT}");
				if (idx < 0)
				{
					idx = curr.indexOf("(APPLYMEDICAMENT)");
					if (idx < 0)
						return;
				}
			}
			  
			// Skips the APPLYMEDICAMENT word itself; the next token is the quantity and the
			// trimmed rest is the unit, e.g. "4" and "UI".
			curr = curr.substring(idx);
			curr = curr.substring(curr.indexOf(" ")+1);
			 
			idx = curr.indexOf(" ");
			Double quant = Double.parseDouble(curr.substring(0,idx));

			curr = curr.substring(idx+1);
			String unit = curr.trim();
 
			unit = unit.substring(0).trim();
			
			// Only the first parsed line swaps out the placeholder set.
			if (count)
			{
				this.dosageRows = new RecordSet();
				count = false;
			}
				
			r = new Record();
			this.dosageRows.add(r);
			
			r.add(new DataField("MINLIMIT", "Integer", new Integer(minLimit)));
			// The -1 marker of an open upper range is stored as a null MAXLIMIT.
			r.add(new DataField("MAXLIMIT", "Integer", (maxLimit == -1) ? null : new Integer(maxLimit)));
			r.add(new DataField("QUANTITY", "Double",  new Double(quant)));
			r.add(new DataField("MU", "String", unit));
		}
	}


	/**
	 * Rebuilds SYSTEMINSTRUCTIONS on the first record from dosageRows: the translated
	 * INSULININSTRUCTIONS header, then one line per row in the layout buildInstructions reads
	 * back. With validate set, a null or zero quantity shows message 6359 and returns before the
	 * field is written.
	 */
	private void  updateSystemInstructions(boolean validate)
	{
		String newInstructions = CacheManager.translate(this.session, "INSULININSTRUCTIONS") + "\n";
		
		for (Record r : this.dosageRows.rows)
		{
			Integer minLimit = (Integer)  r.get("MinLimit").getValue();
			Integer maxLimit = (Integer)  r.get("MaxLimit").getValue();
			Double  quantity = (Double)   r.get("Quantity").getValue();
			String  unit     = (String)   r.get("MU").getString();
			
			if (validate && (quantity == null || quantity.doubleValue() == 0.0D))
			{
				MessageBox.showCode(app.model.MessageType.ATTENTION, app.model.DialogOptions.OK, 6359, "0");
		        return;
			}
			

			String quantStr = null;
			// Whole quantities print without a decimal part: 4.0 gives "4", while 4.5 keeps "4.5".
			Integer quantInt = quantity.intValue();                                                                     
			if (quantInt.intValue() < quantity.doubleValue() )
				quantStr = quantity.toString();
			else
				quantStr = quantInt.toString();
			
			// A null MAXLIMIT writes the open-ended form, e.g. "> ou = 300"; otherwise the range
			// form, e.g. "80 - 150".
			if (maxLimit == null)
				newInstructions += "> ou = " + minLimit.toString();
			else
				newInstructions += minLimit.toString() + " - " + maxLimit.toString();

		    newInstructions += " " + CacheManager.translate(this.session, "APPLYMEDICAMENT") + " " + quantStr + " " + unit + "\n";
		}
		
		this.records.rows.get(0).get("SYSTEMINSTRUCTIONS").setValue(newInstructions);
	}

	/**
	 * @return - medicament fields
	 */
	@Override
	public Form getPrimaryForm(){
		return this.primaryFields;
	}
	
	/**
	 * @return - posology fields
	 */
	@Override
	public Form getSecondaryForm(){
		return this.secondaryFields;
	}

	/**
	 * Rebuilds the instructions and the list of dosage rows
	 */
	@Override
	protected void refreshSchedule() 
	{
		// The instruction text is rewritten first, without validation, so no message is shown
		// while editing.
		updateSystemInstructions(false);
		
		if (this.schedulePanel != null)
		{
			this.schedulePanel.removeAll();  // Empty the contents of the scheduler panel
			// Row backgrounds alternate, starting with white.
			boolean alt = true;
			for (Record r : this.dosageRows.rows)
			{
	    		Integer minLimit = (Integer) r.get("MINLIMIT").getValue();
				Integer maxLimit = (Integer) r.get("MAXLIMIT").getValue();
				Double quantity  = (Double)  r.get("QUANTITY").getValue();
				String mu        = (String)  r.get("MU").getValue();
				
				SelectableRow selBar = new SelectableRow();  // Create a new scheduler item

				Component t = new Button2("Min.: " + minLimit + " - Max.:" + maxLimit);                                         
				t.getAllStyles().setFgColor(ColorPalette.colorLabel);                                                                                                         
				selBar.addAt("North", t);                                
						
				selBar.addAt("Center", new Button2("Qtd: " + quantity + "  U.M.: " + mu));        
					    
				// Opens the row editor on click
				selBar.addActionListener(new ActionListener(){
					@Override
					public void actionPerformed(ActionEvent event)
					{
						// Clicking a row opens a CodeSearchPanel editor on that dosage row; when
						// it closes, the panel and the instruction text are rebuilt and the
						// summary is updated.
						String title = DosageEditDialog.this.getTitle() + " (Item: " + DosageEditDialog.this.group.getItem() + ")";  

						BaseForm.CodeSearchPanel searchForm = new BaseForm.CodeSearchPanel(DosageEditDialog.this.session, title, DosageEditDialog.this.config, DosageEditDialog.this.group, DosageEditDialog.this.dosageRows, r, DosageEditDialog.this.formId, DosageEditDialog.this.secondaryLevel);

						searchForm.showDialog();
						searchForm.refresh();           
						// This rebuild removes the clicked row from the panel and creates fresh
						// rows with new listeners.
						refreshSchedule();                      
						DosageEditDialog.this.updateSummary();
					}
				});
						
				selBar.getAllStyles().setSpacing(Border.empty());     
				selBar.getAllStyles().setOpacity(0xFF);               

				if (alt) {                             
					selBar.getAllStyles().setBgColor(Colors.white);      
				} else{                             
					selBar.getAllStyles().setBgColor(ColorPalette.colorRowAlt);
				}
					    
				alt = !alt;
						    
				// Add the item to the panel                    
				this.schedulePanel.append(selBar);             
			}	
		}
		
		refresh(); 
		repaint();
	}

	
	/** 
	 * Adds a new dosage row and opens its editor
	 * @param e - click event
	 */
	@Override
	protected void onAdd(ActionEvent e)
	{		
		// Set up the final back button action
		String label = localize("TT_Back");
		// The back action handed to the row editor returns through goBack.
		Action p = new Action(label){ 
			@Override
			public void onAction(ActionEvent evt) { DosageEditDialog.this.goBack(); }
		};

		// The new row's unit is the first record's MU, or the posology form's default MU when that
		// is null. Limits and quantity start at zero, so onConfirm rejects the row until a
		// quantity is entered.
		String mu = this.records.rows.get(0).get("MU").getString();
		Integer minLimit = 0;
		Integer maxLimit = 0;
		if (mu == null && this.secondaryFields.getField("MU") != null)
			mu = this.secondaryFields.getField("MU").getDefaultValue();

		Record r = new Record();
		r.add(new DataField("MINLIMIT", "Integer", minLimit));
		r.add(new DataField("MAXLIMIT", "Integer", maxLimit));
		r.add(new DataField("QUANTITY", "Double",  new Double(0.0D)));
		r.add(new DataField("MU", "String", mu));
		
		this.dosageRows.add(r);
		  
		// Open the row editor
		openRowEditor(this.config, this.group, this.dosageRows, r, p, this.formId, this.secondaryLevel);
	}	
	
	
	/**
	 * @param e - click event
	 */
	@Override
	protected void onConfirm(ActionEvent e)
	{
		// Check mandatory fields
		for (Record r : this.records.rows)
		{
			// Every record and every dosage row needs a non-zero quantity; the first failure shows
			// message 6359 and stops the confirmation.
			Double quantity  = (Double)  r.get("QUANTITY").getValue();
			if (quantity == null || quantity.doubleValue() == 0D)
			{
				MessageBox.showCode(app.model.MessageType.ATTENTION, app.model.DialogOptions.OK, 6359, "0");
			    return;
			}
		}
		
		for (Record r : this.dosageRows.rows)
		{
			Double quantity  = (Double)  r.get("QUANTITY").getValue();
			if (quantity == null || quantity.doubleValue() == 0D)
			{
				MessageBox.showCode(app.model.MessageType.ATTENTION, app.model.DialogOptions.OK, 6359, "0");
			    return;
			}
		}
		
		// DURATION_X is display-only and is dropped before the base form saves.
		ComponentFactory.removeField(this.records, "DURATION_X");
		
		// The final instruction text is written after the quantity checks and before
		// super.onConfirm takes over.
		updateSystemInstructions(true);

		super.onConfirm(e);
	}
	
	
	/**
	 * Accepts the form control after updating the rows
	 * @param f - form control
	 */
	@Override
	public void accept(FormControl f)
	{
		// Each record is prepared first; then the first record's MU is copied into every dosage
		// row, and the schedule is redrawn after each row, so nothing is redrawn when there are no
		// dosage rows.
		for (Record r : this.records.rows)
		{
			prepareRecord(r);		            
		}
		
		for (Record r : this.dosageRows.rows)
		{		            
			r.get("MU").setValue(this.records.rows.get(0).get("MU").getString());
			refreshSchedule();
		}
		
		super.accept(f);
	}
}
