/*
 * Modal dialog that lists materials or medicines for a form key and search text, one row per
 * record, and lets the user confirm and pick one. The constructor loads the shared labels and
 * calls populate, which builds the rows and buttons. Only after that does it create the
 * restriction checker and set the restriction button's text, because toggleRestriction uses both
 * buttons. Tapping a row runs toggleItem, which asks for confirmation, stores selectedRow and may
 * mark the item as blocked through showCategories. The select button runs selectItem, which sends
 * a blocked item through an authorization prompt and otherwise validates the record before
 * closing. getSelectedRow gives the caller the chosen record, or null after cancel.
 */
package app.prescription2;

import api.DataField;
import api.Record;
import api.RecordSet;
import api.ServiceException;
import api.Session2;
import app.admission.BaseScreen;
import app.model.CacheManager;
import app.model.ComponentFactory;
import app.model.ComponentFactory2;
import app.model.DialogOptions;
import app.model.Form;
import app.model.MessageBox;
import app.model.MessageType;
import com.iw.mobile.ColorPalette;
import com.iw.mobile.IwMobileApp;
import graphics.Colors;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import ui.Action;
import ui.Button;
import ui.Button2;
import ui.ButtonGroup;
import ui.Component;
import ui.TextArea;
import ui.Font;
import ui.Panel;
import ui.RadioButton;
import events.ActionEvent;
import events.ActionListener;
import layouts.BorderLayout;
import layouts.FlowLayout;
import layouts.GridLayout;
import layouts.BoxLayout;
import styles.Border;
import widgets.SelectableRow;

public class MaterialSelectionDialog extends BaseScreen {
	
	/**
	 * Static, so the caption form is loaded once, on the first construction, and every later
	 * dialog reuses it.
	 */
	private static Form labels = null;
	private ComponentFactory2 buttonFactory = new ComponentFactory2();
	
	private Session2 session = null; 
	private FormConfig criteria = null;
	private Integer formKey = null;
	// 114 selects the medicine listing, any other value the material listing
	private int mode = 116;
	private String searchText = null;
	private Button restrictionButton = null;
	/**
	 * Looked up by toggleItem to find the record behind the row's radio button; populate adds one
	 * entry per row.
	 */
	private HashMap<RadioButton, Record> rowMap = new HashMap<RadioButton, Record>(); 
	private RestrictionChecker restrictionFlag = null;
		
	/**
	 * Set by populate from a first category of the form "IDCONTRACT=<n>". For example
	 * "IDCONTRACT=42" gives 42. A number that fails to parse gives null.
	 */
	private Long contractId = null; 
	private ArrayList<String> categories = null;
	private String synonymTag = null;
	private String categoryDescription = "";
	private Panel contractPanel = new Panel();
	private Button selectButton = null;
	/**
	 * Written only by showCategories; true when the confirmed item is of the synonym type and
	 * matches none of the contract categories.
	 */
	private boolean blockedFlag = false;
	private ButtonGroup resultGroup = null;		
	
	/**
	 * Set by toggleItem when a row is confirmed and cleared by the cancel button, so the caller
	 * gets null when nothing was chosen.
	 */
	private Record selectedRow = null;
	
	public MaterialSelectionDialog(Session2 session, String title, FormConfig criteria, Integer formKey, String searchText, int mode) {
		super (title);
		super.setModal(true);
		
		this.session = session;
		this.criteria = criteria;
		this.formKey = formKey;
		this.searchText = searchText;
		this.mode = mode;
		
		if (labels == null) labels = Form.createById(session, 126L);
		populate(null, null);
		
		restrictionFlag = new RestrictionChecker(session);
		toggleRestriction(null);
	}
	
	/**
	 * A null event only refreshes the button without flipping the flag; this is how the
	 * constructor shows the initial state. When the restriction is inactive the button takes the
	 * select button's background.
	 */
	private void toggleRestriction(ActionEvent evt) {
		if (evt != null) restrictionFlag.setActive(!restrictionFlag.isActive());
		String text = restrictionFlag.isActive() ? "RESTRICÃO ATIVA" : "RESTRICTION INATIVA";

		restrictionButton.setText(text);
		restrictionButton.getStyle().setBackground(restrictionFlag.isActive() ? ColorPalette.colorRed : selectButton.getStyle().getBackground());
	}

	/**
	 * A blocked item with CAP_PRESC_BLOCK_UNAUTH_MEDIC set to "1" or "2" gets a three-choice
	 * prompt. Choice 0 searches again by the item's synonym and closes. Choice 1 just closes.
	 * Choice 2, allowed only with "2", a contract id and a synonym-type item, registers the item
	 * under the contract. If that produces no records, or the item is not blocked, the record must
	 * still pass restrictionFlag before the dialog closes.
	 */
	private void selectItem(ActionEvent evt) {
		boolean ok = false;
		// The label lets "break authorization" leave this whole block and go on to the restriction
		// validation below.
		authorization:
		if (blockedFlag) {
			String authParam = CacheManager.getSystemParameter(session, "CAP_PRESC_BLOCK_UNAUTH_MEDIC", "0");
			Action[] buttons = { new Action("[ 1 ]"), new Action("[ 2 ]"), new Action("[ 3 ]") };
			try {
				if (authParam.equals("1") || authParam.equals("2")) {
					Long idCode = (Long) selectedRow.getField("ID").getValue();
					String synonym = lookupSynonym(idCode);
					String typeName = synonymTag;
					if (ComponentFactory.hasField(selectedRow, "TYPENAME"))
						typeName = selectedRow.getField("TYPENAME").getString();
					if (synonym == null) synonym = "";
					int result = -1;
					// Repeats the prompt until the returned action matches one of the three
					// buttons, so result ends as 0, 1 or 2.
					while (result == -1) {
						String msg = MessageBox.formatMessage(6115, synonym);
						Action button = MessageBox.showConfirmation(MessageType.CONFIRMATION, msg, buttons);
						for (int i = 0; i < buttons.length; i++) {
							if (buttons[i].equals(button)) { result = i; break; }
						}						
					}
					if (result == 0) {
						searchText = synonym;
						populate(null, null);
						closeWindow();
						return;
					} else if (result == 1) {
						closeWindow();
						return;
					}
					// A choice of 2 that fails any of these conditions falls through to the
					// restriction validation.
					if ((result == 2) &&
						(authParam.equals("2") && (contractId != null) && (synonymTag != null) &&				
						 (synonymTag.equals(typeName)))) 
					{
						Integer keyIndex;
						try {
							// A missing or non-numeric key index raises an exception here, which
							// abandons the contract registration rather than reporting an error.
							keyIndex = Integer.parseInt(CacheManager.getSystemParameter(session, "CAP_PRESC_BLOCK_UNAUTH_MEDIC_2", null));
						} catch (Exception e) { break authorization; }
						// run the sql command
						RecordSet fields = new RecordSet();
						DataField field = new DataField("NAME", "String", "SQLCOMMAND");
						Record record = new Record();
						record.add(field);
						fields.add(record);
						RecordSet keyFields = new RecordSet();
						field = new DataField("FORMID", "Long", new Long(172));
						DataField keyField = new DataField("KEYINDEX", "Integer", keyIndex);
						record = new Record();
						record.add(field);
						record.add(keyField);
						keyFields.add(record);
						// The first query fetches the SQL command stored for this key index; the
						// update below is attempted only when one exists.
						RecordSet command = ComponentFactory.runQuery(session, "IFRSQLCOMMAND", fields, keyFields, null);
						// instance the record
						if ((command != null) && (command.records.size() > 0)) {
							RecordSet records = new RecordSet();
							field = new DataField("IDCONTRACT", "Long", contractId);
							DataField field2 = new DataField("SCCCODE", "Long", idCode);
							record = new Record();
							record.add(field);
							record.add(field2);
							records.add(record);
							// Writes the contract id and item code as a record; the returned rows
							// have their type fields merged in and then replace the dialog's list.
							records = ComponentFactory.updateRecords(session, new Long(172), keyIndex, records);
							if ((records != null) && (records.records.size() > 0)) {
								mergeMaterialTypes(records);
								populate(null, records);
								MessageBox.showMessageId(MessageType.ATTENTION, DialogOptions.OK, 6398);
								closeWindow();
								return;							
							}
						}
					}
				}
			} catch (ServiceException e) {
				e.printStackTrace();
				MessageBox.show(MessageType.ERROR, DialogOptions.OK, ComponentFactory.translateError(e.getErrorKey()));				
				closeWindow();
				return;		
			} catch (Exception e2) {
				e2.printStackTrace();
				MessageBox.show(MessageType.ERROR, DialogOptions.OK, e2.getMessage());								
				closeWindow();
				return;
			}
		}
		// A record that fails validation leaves the dialog open, so the user can pick another row.
		ok = restrictionFlag.validateRecord(selectedRow);
		if (ok) closeDialog();
	}

	/**
	 * Each entry starts disabled; rows are chosen through ItemPanel.select, which calls toggleItem
	 * with this button.
	 */
	private RadioButton createItemEntry() {
		RadioButton entry = new RadioButton();
		entry.setEnabled(false);
		entry.addActionListener(ActionForwarder.create(this));   
		return entry;
	}
	
	/**
	 * A null text falls back to the name of the form key's synonym; materials are looked up as
	 * alternates.
	 */
	private RecordSet fetchMaterials(Integer formKey, String searchText, String text) {
		MaterialQueries.Synonym synonym = MaterialQueries.getSynonym(session, formKey); 
		return MaterialQueries.findAlternates(session, text == null ? synonym.getName() : text, searchText, criteria);
	}
	
	/**
	 * Same fallback as fetchMaterials, but medicines are looked up by code.
	 */
	private RecordSet fetchMedicines(Integer formKey, String searchText, String text) {
		MaterialQueries.Synonym synonym = MaterialQueries.getSynonym(session, formKey); 
		return MaterialQueries.findByCode(session, text == null ? synonym.getName() : text, searchText, criteria);
	}
	
	/**
	 * Collects every record ID as an SCMATERIAL key and runs one query for all of them. It then
	 * appends every field except ID from each matching type row onto the material record. Any
	 * exception is swallowed, so records can be left partly merged.
	 */
	private void mergeMaterialTypes(RecordSet fetchedRecords) {
		try {
			RecordSet keyFields = new RecordSet();
			Iterator iterator = fetchedRecords.records.iterator();
			while (iterator.hasNext()) {
				Record record = (Record) iterator.next();
				Long ida = (Long) record.getField("ID").getValue();
				Record record2 = new Record();
				record2.add(new DataField("SCMATERIAL", "Long", ida));
				keyFields.add(record2);
			}
			
			RecordSet fields = new RecordSet();
			RecordSet records = ComponentFactory.runQuery(session, "MATMATERIALTYPE", fields, keyFields, null);
			if (records.records.size() > 0) {
				iterator = fetchedRecords.records.iterator();
				while (iterator.hasNext()) {
					Record mrecord = (Record) iterator.next();
					Long ida = (Long) mrecord.getField("ID").getValue();
					Iterator iterator2 = records.records.iterator();
					while (iterator2.hasNext()) {
						Record mtrecord = (Record) iterator2.next();
						if (ida.equals((Long) mtrecord.getField("SCMATERIAL").getValue())) {
							Iterator iterator3 = mtrecord.fields.iterator();
							while (iterator3.hasNext()) {
								DataField field = (DataField) iterator3.next();
								if ("ID".equals(field.getName())) continue;
								mrecord.add(field);
							}
						}
					}					
				}
			}
		} catch (Exception e) {
			;
		}
	}
	
	/**
	 * Returns null when the attribute name or the medicine category parameter is missing, or when
	 * the category has no "|" after its first character. The table queried is the text before the
	 * first "|"; for example "TAB|X" queries "TAB". The synonym is read from the first returned
	 * row, under the attribute name in upper case.
	 */
	private String lookupSynonym(Long code) throws Exception {
		String synonym = null;
		String tableOrFunction = CacheManager.getSystemParameter(session, "GLB_MATERIAL_SQL_COLUMN", null);
		String attribName = CacheManager.getSystemParameter(session, "SCC_MEDICINE_ATTRIBNAME", null);
		String medicineCategory = CacheManager.getSystemParameter(session, "SCC_MEDICAMENT_CATEGORY", null);		
		if ((medicineCategory == null) || (attribName == null) ||
		    (medicineCategory.indexOf("|") <= 0)) 
			return synonym;		
		tableOrFunction = medicineCategory.substring(0, medicineCategory.indexOf("|"));
		
		RecordSet fields = new RecordSet();
		DataField field = new DataField("NAME", "String", attribName);
		Record record = new Record();
		record.add(field);
		fields.add(record);
		RecordSet keyFields = new RecordSet();
		DataField keyField = new DataField("IDCODE", "Long", code);
		record = new Record();
		record.add(keyField);
		keyFields.add(record);
		fields = ComponentFactory.runQuery(session, tableOrFunction, fields, keyFields, null);
		if ((fields == null) || (fields.records.size() <= 0)) return synonym;
		record = (Record) fields.records.get(0);
		synonym = record.getField(attribName.toUpperCase()).getString();
		
		return synonym;
	}
	
	/**
	 * Builds the text for the confirmation prompt. Mode 114 shows the name, and other modes show
	 * the commercial and material names. A record with no ACTIVE field counts as active.
	 */
	private String buildDescription(Record record) {
		String idStr = record.getField("ID").getString();
		String codeName = record.getField("CODENAME").getString();
		String sccodeName = mode == 114 ? record.getField("ID").getString() : record.getField("SCCODENAME").getString();
		String alternateName = record.getField("ALTERNATENAME").getString();
		String active = (!ComponentFactory.hasField(record, "ACTIVE") || "1".equals(record.getField("ACTIVE").getString())) ? "Sim" : "Não";
		String idAlternate = ComponentFactory.hasField(record, "IDALTERNATE") ? record.getField("IDALTERNATE").getString() : null;
		boolean standard = ComponentFactory.hasField(record, "STANDARD") && "1".equals(record.getField("STANDARD").getString());
		String muStr = ComponentFactory.hasField(record, "MU") ? record.getField("MU").getString() : null;
		String muPrescStr = ComponentFactory.hasField(record, "MUPRESCRIPTION") ? record.getField("MUPRESCRIPTION").getString() : null;
		String type = ComponentFactory.hasField(record, "TYPENAME") ? record.getField("TYPENAME").getString() : null;

		StringBuilder builder = new StringBuilder();
		builder.append(labels.getField("ACTIVE").getCaption("Ativo")).append(": ").append(active).append("   ");
		builder.append(labels.getField("ID").getCaption("ID")).append(": ").append(idStr);
		builder.append("\n\n");
		if (mode == 114) {
			builder.append(labels.getField("NAME").getCaption("Nome")).append(": ");
			builder.append(codeName);
			builder.append("\n\n");
		} else {
			builder.append(labels.getField("ALTERNATENAME").getCaption("Nome Comercial")).append(": ");
			builder.append(alternateName);
			builder.append("\n\n");
			builder.append(labels.getField("SCCODENAME").getCaption("Nome do Sal ou Material")).append(": ");
			builder.append(sccodeName);
			builder.append("\n\n");
		}
		builder.append(labels.getField("MUPRESCRIPTION").getCaption("U.M. Prescr")).append(": ").append(muPrescStr != null ? muPrescStr : "");
		
		return builder.toString();
	}
	
	/**
	 * Rebuilds the whole dialog: the category header, one row per record, and fresh select, cancel
	 * and restriction buttons. The button fields then always refer to the latest copies. Records
	 * passed in are shown as given, and a null value triggers a fetch for the current mode.
	 */
	private void populate(String text, RecordSet records) {
		clearContent();
		RadioButton b = null;
		synonymTag = CacheManager.getConstantValue(session, "K_SCC_SYNONYM", 12);
		
		// get the contract id and category list
		categories = criteria.getCategoryList();
  	// Only the first category is checked for the contract id.
  	if (categories.size() > 0) {
  		String item = categories.get(0);
  		if (item.startsWith("IDCONTRACT=")) {
  			try {
  				contractId = Long.parseLong(item.substring(11));
  			} catch (Exception e) { 
  				contractId = null;
  			}
    	}
  	}
  	// build the categories description list
  	categoryDescription = "";
  	Iterator iterator = categories.iterator();
  	while (iterator.hasNext()) {
  		String category = (String) iterator.next();
  		if (category.startsWith("IDCONTRACT=")) continue;
  		if (categoryDescription.length() > 0)
  			categoryDescription += " / " + category;
  		else categoryDescription = category;
  	}  	
		
		Panel listPanel = new Panel();		
		listPanel.setLayout(new BoxLayout(2));
		listPanel.getStyle().setBorder(Border.create(1, Colors.black));
		listPanel.setVisible(true);
		
		RecordSet fetchedRecords = null;
		if (records == null) {
			if (mode == 114) fetchedRecords = fetchMedicines(formKey, searchText, text);
			else fetchedRecords = fetchMaterials(formKey, searchText, text);
		} else fetchedRecords = records;
		
		this.setLayout(new BorderLayout());
		// Resets blockedFlag and shows the header without the warning until an item is confirmed.
		showCategories(false);
		resultGroup = new ButtonGroup();

		if (fetchedRecords.records.size() > 0) {
			iterator = fetchedRecords.records.iterator();
			while (iterator.hasNext()) {
				Record record = (Record) iterator.next();
				String idStr = record.getField("ID").getString();
				String codeName = record.getField("CODENAME").getString();
				String sccodeName = mode == 114 ? record.getField("ID").getString() : record.getField("SCCODENAME").getString();
				String alternateName = record.getField("ALTERNATENAME").getString();
				// Null when the field is absent; the row text then shows "Sim".
				String activeStr = ComponentFactory.hasField(record, "ACTIVE") ? (("1".equals(record.getField("ACTIVE").getString())) ? "Sim" : "Não") : null;
				String idAlternate = ComponentFactory.hasField(record, "IDALTERNATE") ? record.getField("IDALTERNATE").getString() : null;
				String standardStr = ComponentFactory.hasField(record, "STANDARD") ? (("1".equals(record.getField("STANDARD").getString())) ? "Sim" : "Não") : null;
				String muStr = ComponentFactory.hasField(record, "MU") ? record.getField("MU").getString() : null;
				String muPrescStr = ComponentFactory.hasField(record, "MUPRESCRIPTION") ? record.getField("MUPRESCRIPTION").getString() : null;
				String type = ComponentFactory.hasField(record, "TYPENAME") ? record.getField("TYPENAME").getString() : null;
				
				// cria a linha do item
				Panel line = new Panel(new BorderLayout());
				line.getStyle().setBorder(Border.create(1, Colors.white));				
				
				b = createItemEntry();				
				resultGroup.add(b);
				// Registers the button with the group for single selection and with rowMap so
				// toggleItem can find this record.
				rowMap.put(b, record);
				line.add("East", b);
				
				// build the item text lines
				String line1 = labels.getField("ACTIVE").getCaption("Ativo") + ":" + (activeStr != null ? activeStr : "Sim") + "   " +
											 labels.getField("ID").getCaption("ID") + ":" + idStr;
				String line2 = null, line3 = null, line4 = null;
				if (mode == 114) line2 = labels.getField("NAME").getCaption("Nome")  + ":" + codeName;
				else {
					line2 = labels.getField("ALTERNATENAME").getCaption("Nome Comercial") + ":" +  alternateName;
					line3 = labels.getField("SCCODENAME").getCaption("Nome do Sal ou Material") + ":" + sccodeName; 
				}
				line4 = labels.getField("MUPRESCRIPTION").getCaption("U.M. Prescr") + ":" + (muPrescStr != null ? muPrescStr : "");			

				Panel data = new Panel();
				// Four grid rows, but mode 114 adds only three texts because line3 stays null.
				data.setLayout(new GridLayout(4, 1));
				data.addText(line1);
				data.addText(line2);
				if (line3 != null) data.addText(line3);
				data.addText(line4);
				line.add("Center", new ItemPanel(data, b));
				line.getStyle().setBorder(Border.create(1, Colors.white));
				// A row is greyed out only when STANDARD is present and is not "1"; rows without
				// the field look standard.
				if ((standardStr != null) && !standardStr.equals("Sim")) {
					data.getStyle().setForeground(Colors.lightGray);
					data.getStyle().setAlpha(255);
					line.getStyle().setForeground(Colors.lightGray);
					line.getStyle().setAlpha(255);
				}
				listPanel.add(line);
			}
			
			this.add("Center", listPanel);
		} else {
			TextArea empty = new TextArea();
			empty.setMessage("Não foram encontrados materiais que atendam a seleção");
			this.add("Center", empty);
		}
		
		Button cancelButton = buttonFactory.createLabel("Sair");
		cancelButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent evt) {
				selectedRow = null;
				closeDialog();
			} 
		});
		
		selectButton = buttonFactory.createLabel("Selecionar");
		selectButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent evt) {
				selectItem(evt);
			} 
		});
		// Stays disabled until toggleItem confirms a row.
		selectButton.setEnabled(false);

		restrictionButton = buttonFactory.createLabel("Restrição");
		restrictionButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent evt) {
				toggleRestriction(evt);
			} 
		});
	
		Panel answerPanel = new Panel(new FlowLayout(4));
		answerPanel.add(selectButton);		
		answerPanel.add(cancelButton);
		answerPanel.add(restrictionButton);
		
		// add the buttons to the dialog
		add("South", answerPanel);
	}

	/**
	 * Remembers the group's current selection before clearing it, so a declined confirmation can
	 * restore it. A button with no record in rowMap is ignored.
	 */
	final void toggleItem(RadioButton b) {
		int index = resultGroup.getSelectedIndex();
		RadioButton clicked = index >= 0 ? resultGroup.getButton(index) : null;
		// forca a seleção de somente um
		
		//get the data record of the clicked button
		Record record = rowMap.get(b);
		if (record == null) return;
		
		resultGroup.clearSelection();
			
		// confirm selection
		boolean ok = confirmDialog("Confirme a seleção", buildDescription(record));
		// The row stays selected only if the user confirmed it.
		b.setSelected(ok);
		if (!b.isSelected()) {
			// On decline, the previous choice is restored. If nothing is selected, the select
			// button is disabled and the category warning is removed.
			if ((clicked != null) && !b.equals(clicked)) clicked.setSelected(true);			
			selectButton.setEnabled(resultGroup.isAnySelected());
			if (!selectButton.isEnabled()) {
				showCategories(false);
				getScreenContainer().refresh();	
			}
			return;
		}
		
		// verify if item is blocked by unauthorized contract
		String type = synonymTag;
		if (ComponentFactory.hasField(record, "TYPENAME")) {
			type = record.getField("TYPENAME").getString();
		}
		if (type == null) type = "";
		if (type.equals(synonymTag)) {
			boolean blocked = false;
			// With an empty category list nothing is blocked. Otherwise the item is blocked unless
			// some category appears as a substring of one of five name fields. The IDCONTRACT
			// entry is tested in the same way.
			if (categories.size() > 0) {
				blocked = true;
				Iterator iterator = categories.iterator();
				while (iterator.hasNext()) {
					String category = (String) iterator.next();
					if (ComponentFactory.hasField(record, "CATEGORY")) {
						String sepCat = record.getField("CATEGORY").getString();
						if ((sepCat != null) && (sepCat.indexOf(category) >= 0)) {
							blocked = false;
							break;
						}
						
					}
					if (ComponentFactory.hasField(record, "CODENAME")) {
						String sepCat = record.getField("CODENAME").getString();
						if ((sepCat != null) && (sepCat.indexOf(category) >= 0)) {
							blocked = false;
							break;
						}
					}
					if (ComponentFactory.hasField(record, "SCCODENAME")) {
						String sepCat = record.getField("SCCODENAME").getString();
						if ((sepCat != null) && (sepCat.indexOf(category) >= 0)) {
							blocked = false;
							break;
						}
					}
					if (ComponentFactory.hasField(record, "ALTERNATENAME")) {
						String sepCat = record.getField("ALTERNATENAME").getString();
						if ((sepCat != null) && (sepCat.indexOf(category) >= 0)) {
							blocked = false;
							break;
						}
					}	
					if (ComponentFactory.hasField(record, "SCALTERNATENAME")) {
						String sepCat = record.getField("SCALTERNATENAME").getString();
						if ((sepCat != null) && (sepCat.indexOf(category) >= 0)) {
							blocked = false;
							break;
						}
					}			
				}				
			}
			showCategories(blocked);
		}
		
		// unclick the button
		if (clicked != null) {
			if (clicked.isSelected()) {
				clicked.getStyle().setForeground(Colors.green);
				clicked.getStyle().setAlpha(255);
			} else {
				clicked.getStyle().setForeground(Colors.cyan);
				clicked.getStyle().setAlpha(0);
			}
		}
		
		if (b.isSelected()) {
			b.getStyle().setForeground(Colors.green);
			b.getStyle().setAlpha(255);
		} else {
			b.getStyle().setForeground(Colors.lightGray);
			b.getStyle().setAlpha(255);
		}

		selectedRow = record;
		selectButton.setEnabled(true);
		getScreenContainer().refresh();
	}

	/**
	 * Replaces the North panel, so repeated calls never stack headers. It also records the blocked
	 * state that selectItem reads, and adds the "no contract coverage" line when blocked.
	 */
	private void showCategories(boolean blocked) {
		remove(contractPanel);
		this.blockedFlag = blocked;
		contractPanel = new Panel (BoxLayout.create());
		contractPanel.getStyle().setAlpha(255);
		Component item2 = new Button2("Categoria Medicamentos Autorizadas em Contrato");
		item2.getStyle().setBackground(Colors.blue);
		item2.getStyle().setFont(Font.createSystemFont(64, 1, 8));
		Component item3 = new Button2(categoryDescription);
		item3.getStyle().setBackground(Colors.white);
		item3.getStyle().setFont(Font.createSystemFont(64, 1, 8));
		contractPanel.add(item2);
		contractPanel.add(item3);
		if (blocked) {
			item3 = new Button2("Item sem cobertura contratual");
			item3.getStyle().setBackground(Colors.cyan);
			item3.getStyle().setForeground(ColorPalette.colorRed);
			item3.getStyle().setAlpha(255);
			item3.getStyle().setFont(Font.createSystemFont(64, 1, 8));
			contractPanel.add(item3);
		}
		add("North", contractPanel);
	}

	/**
	 * Full screen on iOS devices. Any exception counts as not confirmed.
	 */
	private boolean confirmDialog(String title, String message) { 
		boolean ok = false;
		try {
			PrescriptionDialog dlg = new PrescriptionDialog(session, title, message, 0, false);
			if (IwMobileApp.getInstance().isIosDevice()) dlg.setFullScreen(true);
			dlg.setMargins(10, 10, 10, 10);
			ok = dlg.isConfirmed();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return ok;
	}

	public Record getSelectedRow() {
		return selectedRow;
	}
	
	/**
	 * A list row that wraps the text panel and its radio button; its listener is created from this
	 * row.
	 */
	class ItemPanel extends SelectableRow {
		private Panel content = null;
		RadioButton toggle = null;
		
		public ItemPanel (Panel content, RadioButton toggle) {
			this.content = content;
			this.toggle = toggle;
			add ("Center", content);
			addActionListener(ItemPanelListener.create(this));
		}
		
		@Override
		public String toString() {
			// Joins the four text lines with blank lines between them; missing lines come out
			// empty.
			return getHeader() + "\n\n" + getBody() + "\n\n" + getNotes() + "\n\n" + getFooter();
		}		

		// The row's text lines, in order.
		String getHeader() { return line(0); }

		String getBody() { return line(1); }

		String getNotes() { return line(2); }

		String getFooter() { return line(3); }

		/**
		 * Returns "" past the last component, or when the component's peer is not a Label.
		 */
		private String line(int i) {
			if (i >= content.getComponentCount()) return "";
			com.codename1.ui.Component c = content.getComponentAt(i).getPeer();
			return c instanceof com.codename1.ui.Label ? ((com.codename1.ui.Label) c).getText() : "";
		}

		/** A tap on the row works as a tap on its toggle. */
		void select() {
			toggleItem(toggle);
		}
	}
}
