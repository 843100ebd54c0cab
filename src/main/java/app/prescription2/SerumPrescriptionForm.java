/*
 * Edits a serum prescription, in which each medication is given in several sera with its own
 * quantity per serum. The stored item records hold one record per medication and serum, numbered
 * by SUBITEM and REFERENCE. buildSerumRows folds them into alternateItems, one row per medication
 * with columns QTD1..QTDn. syncSerumRows unfolds those rows back into items before the buttons are
 * redrawn or the form is saved. The header is always the first record of items, and its SERUMCOUNT
 * sets n.
 */
package app.prescription2;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import api.DataField;
import api.RecordSet;
import api.Record;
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
import ui.Action;
import ui.Button2;
import ui.Component;
import widgets.SelectableRow;
import events.ActionEvent;
import events.ActionListener;
import styles.Border;

public class SerumPrescriptionForm extends BaseForm {

	/**
	 * Built in loadHeaderFields with view type 2. PAYER, SUPPLIER and ENDDATE are hidden, and
	 * STARTDATE is also hidden when the config locks the start date.
	 */
	protected Form primaryView = null;
	
	/**
	 * Built with view type 1; buildSerumRows sets which of its fields are listed and editable for
	 * the per-medication rows.
	 */
	protected Form secondaryView = null;

	/**
	 * One row per medication, with one QTDk column for each serum. It is rebuilt by buildSerumRows
	 * and is the source syncSerumRows expands from.
	 */
	private RecordSet alternateItems = null;
	
	private int serumCount = 1;
	
	/**
	 * SCMEDICAMENT values whose records had SCCCANCELED = 1. syncSerumRows uses them to restore
	 * the flag on every expanded record.
	 */
	private ArrayList canceledMedicaments = new ArrayList();
	
	private ArrayList inactiveMedicaments = new ArrayList();

	/**
	 * Maps SCMEDICAMENT to MATCONTROLTYPE. Unlike the two lists above, it is not reset when the
	 * rows are rebuilt, so entries accumulate.
	 */
	private HashMap controlTypes = new HashMap();

	/**
	 * The order matters: loadHeaderFields creates the views that buildSerumRows configures, and
	 * the layout must exist before applySerumCount draws the medication buttons.
	 */
	public SerumPrescriptionForm(Session2 session2, String stPres, FormConfig config, FormConfig.MedicationGroup group) {
		super(session2, stPres, config, group, 1586L);		
		setFormTitle(stPres);	
		
		IwMobileApp.getInstance().showDebugMenu(this, 1);
		setScrollable(false);
		
		loadHeaderFields();
		initializeLayout();
		applySerumCount();
	}

	private void initializeLayout() {
		initControls(true);

		defineLayouts();

		buildMainPanel();

		configureAlerts();

		wireEvents();

		registerValidations();

		configureButtons();
	}

	private void applySerumCount() {
		serumCount = 1;
		// A stored negative count is used as its absolute value, so -3 becomes 3, and the count is
		// written back. A stored null is written back as 1.
		if (((items.records.get(0).get("SERUMCOUNT").getValue() != null)))
			serumCount = Math.abs(((Integer) items.records.get(0).get("SERUMCOUNT").getValue()).intValue());
		items.records.get(0).get("SERUMCOUNT").setValue(serumCount);
		try {
			// Zero falls back to 1 here. So does Integer.MIN_VALUE, because Math.abs leaves it
			// negative.
			if (serumCount < 1) {
				serumCount = 1;
				items.records.get(0).get("SERUMCOUNT").setValue(serumCount);
			}
			buildSerumRows(serumCount);
			// Resets the modified flag so that writing the count and rebuilding the rows at load
			// time does not mark the form as edited.
			setModified(false);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void loadHeaderFields() {
		primaryViewType = 2;
		secondaryViewType = 1;

		RecordSet edit = group.getRecords();
		Double time = (Double) edit.records.get(0).get("DURATION").getValue();
		if (time != null) {
			String val = time.toString();
			val.substring(0, val.indexOf("."));
			val = "00" + Long.toString(Math.round((Double.parseDouble("0" + val.substring(val.indexOf("."))) * 60)));
			String mins = val.substring(val.length() - 2);
		}

		// In a sequenced config, records without a SEQ take the SEQ of their medicament type from
		// the cache. A null type SEQ leaves the record unchanged.
		for (Record r: edit.records) {
			if (((config.isSequenced()) && (r.get("SEQ").getValue() == null))) {
				Integer id = (Integer) r.get("MedicamentType").getValue();
				Record medType = CacheManager.getMedicamentType(session, id);
				Integer seq = (Integer) medType.get("SEQ").getValue();
				if (seq != null) r.get("SEQ").setValue(seq);
			}
		}

		primaryView = Form.createWithKey(session, formKey, primaryViewType);
		if (primaryView.getField("PAYER") != null) primaryView.getField("PAYER").setVisible(false);
		if (primaryView.getField("SUPPLIER") != null) primaryView.getField("SUPPLIER").setVisible(false);
		secondaryView = Form.createWithKey(session, formKey, secondaryViewType);
		if (secondaryView.getField("PAYER") != null) secondaryView.getField("PAYER").setVisible(false);
		if (secondaryView.getField("SUPPLIER") != null) secondaryView.getField("SUPPLIER").setVisible(false);

		primaryView.getField("ENDDATE").setVisible(false);
		if (config.isStartDateLocked()) primaryView.getField("STARTDATE").setVisible(false);

		if (group.isNew()) {
			String freqValue = primaryView.getField("IDFREQUENCY").getDefaultValue();
			// The default frequency may be a marker rather than a value. "$LOWER" asks
			// ComponentFactory for the lowest value in the scope. "$FIRST" takes the ID of the
			// first cached frequency whose SEQ is non-null and at least 0.
			if ("$LOWER".equals(freqValue)) {
				freqValue = ComponentFactory.findLowestValue(session, "IDFREQUENCY", config.getScopeId());
			} else if ("$FIRST".equals(freqValue)) {
				Integer seq;
				RecordSet freqSet = CacheManager.getFrequency(session, config.getScopeId());
				for (Record frec : freqSet.records) {
					seq = (Integer) frec.get("SEQ").getValue();
					if (seq != null) {
						if (seq >= 0) {
							freqValue = frec.get("ID").asString();
							break;
						}
					}
				}
			}
			// Only new groups get the default frequency and control type, written into the header
			// record.
			edit.records.get(0).get("IDFREQUENCY").setValue(freqValue);
			String typeValue = primaryView.getField("CONTROLTYPE").getDefaultValue();
			edit.records.get(0).get("CONTROLTYPE").setValue(typeValue);
		}
	}

	/**
	 * Folds items into alternateItems. A new row starts whenever SUBITEM differs from the previous
	 * record's, so the records of one medication must be adjacent. For example, with serumCount 2,
	 * the records (SUBITEM, REFERENCE, QUANTITY) (1,1,5), (1,2,3), (2,1,4) become two rows:
	 * QTD1=5, QTD2=3 and QTD1=4, QTD2=0.0.
	 */
	private void buildSerumRows(int serumCount) throws Exception {
		canceledMedicaments = new ArrayList();
		inactiveMedicaments = new ArrayList();
		alternateItems = new RecordSet();
		Record prototype = new Record();
		prototype.addField(new DataField("SCMEDICAMENT", "Long", null));
		prototype.addField(new DataField("SCMEDICAMENTNAME", "String", null));
		prototype.addField(new DataField("MEDICAMENT", "String", null));
		// One Double column per serum, starting at 0.0, so serumCount 3 adds QTD1, QTD2 and QTD3.
		for (int i = 0; i < serumCount; i++) {
			String columnName = "QTD" + Integer.toString(i + 1);
			prototype.addField(new DataField(columnName, "Double", Double.valueOf(0.0d)));
		}
		prototype.addField(new DataField("MU", "String", null));
		prototype.addField(new DataField("SENDALTERNATE", "Integer", new Integer(0)));
		prototype.addField(new DataField("ANTIMICROBIAL", "Integer", null));
		prototype.addField(new DataField("SUPPLIER", "Integer", null));
		prototype.addField(new DataField("PAYER", "Integer", null));
		prototype.addField(new DataField("MEDCRITICAL", "Integer", null));
		prototype.addField(new DataField("IDALTERNATE", "Long", null));
		prototype.addField(new DataField("STANDARD", "Integer", null));
		Record item = null;
		Integer lastValue = new Integer(0);
		for (Record r : items.records) {
			Integer subitem = (Integer) r.get("SUBITEM").getValue();
			Integer reference = (Integer) r.get("REFERENCE").getValue();
			if (subitem.intValue() != lastValue) {
				item = ComponentFactory.duplicate(prototype);
				alternateItems.add(item);
				lastValue = new Integer(subitem.intValue());
				ComponentFactory.copyValues(r, item);
				if (item.get("SENDALTERNATE").getValue() == null) item.get("SENDALTERNATE").setValue(new Integer(0));
			}
			String fieldName = "QTD" + reference.toString();
			// A REFERENCE above the current serum count has no matching column, so its quantity is
			// dropped from the row.
			if (ComponentFactory.hasField(item, fieldName)) item.get(fieldName).setValue(r.get("QUANTITY").getValue());
			if (ComponentFactory.hasField(r, "SCCCANCELED")) {
				Integer sccc = (Integer) r.get("SCCCANCELED").getValue();
				if ((sccc != null) && (sccc.intValue() == 1)) {
					canceledMedicaments.add(r.get("SCMEDICAMENT").getValue());
				}
			}
			if (ComponentFactory.hasField(r, "ACTIVE")) {
				Integer active = (Integer) r.get("ACTIVE").getValue();
				if ((active != null) && (active.intValue() == 0)) {
					inactiveMedicaments.add(r.get("SCMEDICAMENT").getValue());
				}
			}
			controlTypes.put(r.get("SCMEDICAMENT").getValue(), r.get("MATCONTROLTYPE").getValue());
		}
		// In the per-row view, medication identity, alternate, supplier, payer and the flag fields
		// are read-only, so the quantities are the editable values.
		Form sv = getSecondaryView();
		sv.setAllListed(true);
		sv.setListed("ScMedicamentName", false);
		sv.setListed("ANTIMICROBIAL", false);
		sv.setListed("IDALTERNATE", false);
		sv.setListed("MedCritical", false);
		sv.setListed("STANDARD", false);
		sv.setListed("MU", false);
		sv.setListed("SENDALTERNATE", false);
		sv.setListed("IDAPPLICATIONTYPE", false);
		sv.setAllEditable(true);
		sv.setEditable("ScMedicament", false);
		sv.setEditable("IDALTERNATE", false);
		sv.setEditable("Medicament", false);
		sv.setEditable("ScMedicamentName", false);
		sv.setEditable("ANTIMICROBIAL", false);
		sv.setEditable("SUPPLIER", false);
		sv.setEditable("PAYER", false);
		sv.setEditable("STANDARD", false);
		sv.setEditable("MedCritical", false);
		sv.setEditable("SENDALTERNATE", false);
		sv.setEditable("IDAPPLICATIONTYPE", false);
		// Redraws the buttons, which first expands the new rows back into items.
		rebuildMedicamentButtons();
	}

	@Override
	protected void validateSerumCount(DataField serumCountField) throws Exception {
		// A null value keeps the previous count. Otherwise the absolute value is taken, so -2 is
		// used as 2.
		if (serumCountField.getValue() != null) serumCount = Math.abs(((Integer) serumCountField.getValue()).intValue());
		if (serumCount < 1) {
			// Zero is rejected: the user is warned and the field is cleared, and neither the
			// header nor the rows are changed.
			MessageBox.showMessage(MessageType.ATTENTION, DialogOptions.OK, 6204, "Nro de soros");	//$NON-NLS-1$
			serumCountField.setValue(null);
			return;
		} else {
			items.records.get(0).get("SERUMCOUNT").setValue(serumCount);
			// Refolds items with the new count. Raising it from 2 to 3 adds QTD3 = 0.0 to each
			// row; lowering it drops the quantities for the higher references.
			buildSerumRows(serumCount);
		}
	}

	@Override
	protected Record findOwningRow(DataField field) {
		// Searches the expanded records first, then the folded rows, and compares fields with
		// equals. It returns null when neither holds the field.
		for (Record r : items.records) {
			for (DataField df : r.fields) {
				if (field.equals(df)) return r;
			}
		}
		for (Record r : alternateItems.records) {
			for (DataField df : r.fields) {
				if (field.equals(df)) return r;
			}
		}
		return null;
	}

	@Override
	public Form getPrimaryView() {
		return primaryView;
	}

	@Override
	public Form getSecondaryView() {
		return secondaryView;
	}

	/**
	 * Rebuild the panel with the medicament buttons
	 */
	@Override
	protected void rebuildMedicamentButtons() {
		Component button;

		// Syncs first so that items matches the rows shown. It also runs when the panel is null;
		// show and revalidate then run without rebuilding anything.
		syncSerumRows();
		if (itemsPanel != null) {
			itemsPanel.removeAll();
			if (alternateItems != null) {
				boolean alternate = true;
				for (final Record row : alternateItems.records) {
					Long id = (Long) row.get("SCMEDICAMENT").getValue();
					final String name = (String) row.get("SCMEDICAMENTNAME").getValue();
					String mu = (String) row.get("MU").getValue();
					// Each button shows only the first serum's quantity.
					String qtd = row.get("QTD1").asString();

					SelectableRow brow = new SelectableRow();
					button = new Button2("Med.: " + id + " - " + name);
					button.getStyle().setFgColor(ColorPalette.colorRed);
					brow.add("North", button);
					brow.add("Center", new Button2("Qtd1: " + qtd + "  U.M.: " + mu));
					brow.addActionListener(new ActionListener() {
						@Override
						public void actionPerformed(ActionEvent event) {
							String title = getFormTitle() + " (" + //$NON-NLS-1$
								"Item: " + group.getItemNumber() + ")"; //$NON-NLS-1$			//$NON-NLS-2$
							CodeSearchPanel searchPanel = new CodeSearchPanel(session, title, config, group,
								alternateItems, row, formKey, secondaryViewType);
							searchPanel.initComponents();
							searchPanel.show();
							// After the search panel for this row is shown, items is resynced, the
							// buttons are redrawn and the view is refreshed, so edits made to the
							// row appear.
							syncSerumRows();
							rebuildMedicamentButtons();
							refreshView();
						}
					});
					brow.getStyle().setSpacing(Border.empty());
					brow.getStyle().setBgTransparency(255);
					// Row backgrounds alternate, starting with white.
					if (alternate) {
						brow.getStyle().setBgColor(Colors.white);
					} else {
						brow.getStyle().setBgColor(ColorPalette.colorMediumSeaGreen);
					}
					alternate = !alternate;
					itemsPanel.addComponent(brow);
				}
			}
		}
		show();
		revalidate();
	}

	@Override
	protected void openAlternateEditor(ActionEvent ae) {
		try {
			String ttBack = localize("TT_Back");
			Action returnAction = new Action(ttBack) {
				@Override
				public void run(ActionEvent evt) {
					goBack();
				}
			};
			Record r = new Record();
			// The new row copies the field names and types of the first existing row, so
			// alternateItems must hold at least one row. Otherwise get(0) throws and the catch
			// below prints it.
			Record prototype = alternateItems.records.get(0);
			for (DataField p: prototype.fields) {
				Object value = null;
				DataField f = new DataField(p.getName(), p.getType(), value);
				// All other values start null, while the quantities start at 0.0. SENDALTERNATE is
				// set to 0 once that field has been added.
				if (f.getName().startsWith("QTD")) f.setValue(0.0d);
				r.addField(f);
				if (ComponentFactory.hasField(r, "SENDALTERNATE")) {
					if (r.get("SENDALTERNATE").getValue() == null) {
						r.get("SENDALTERNATE").setValue(new Integer(0));
					}
				}
			}
			applyDefaults(r, getSecondaryView(), config.getScopeId());
			openEditor(config, group, alternateItems, r, returnAction, formKey, secondaryViewType);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onBeforeSave(ActionEvent ae) {
		syncSerumRows();
		// Removes every DURATION_X field, repeating until none is found.
		while (ComponentFactory.containsField(items, "DURATION_X")) //$NON-NLS-1$
			ComponentFactory.removeField(items, "DURATION_X");
		// Every expanded record is marked modified, since syncSerumRows has just rebuilt all of
		// them.
		for (Record r : items.records) {
			ComponentFactory.markModified(r, true);
		}
		super.onBeforeSave(ae);
	}

	/**
	 * Expands the turned records into the record set
	 */
	protected void syncSerumRows() {
		Record header = items.records.get(0);
		if (header.get("SERUMCOUNT").getValue() == null) return;
		if (alternateItems == null) return;
		// This local count shadows the field and is read from the header, so the header must be
		// the first record of items.
		int serumCount = ((Integer) header.get("SERUMCOUNT").getValue()).intValue();
		RecordSet rs = new RecordSet();
		int subitem = 0;
		// Unfolds each row into one record per serum column it has. SUBITEM counts rows from 1 and
		// REFERENCE gives the serum. For example, 2 rows with 3 serums give 6 records, from (1,1)
		// to (2,3).
		for (Record item : alternateItems.records) {
			subitem++;
			String fieldName;
			for (int serum = 0; serum < serumCount; serum++) {
				fieldName = "QTD" + Integer.toString(serum + 1);
				if (ComponentFactory.hasField(item, fieldName)) {
					// Each record starts as a copy of the header, with ID cleared, and then takes
					// the row's values.
					Record r = ComponentFactory.copy(header, false, true);
					rs.add(r);
					ComponentFactory.resetField(r, "ID");
					ComponentFactory.copyValues(item, r);
					// The ACTIVE and SCCCANCELED flags come from the lists gathered in
					// buildSerumRows and are not persisted.
					if (ComponentFactory.hasField(r, "ACTIVE")) {
						if (inactiveMedicaments.contains(item.get("SCMEDICAMENT").getValue())) {
							r.get("ACTIVE").setValue(new Integer(0));
						} else {
							r.get("ACTIVE").setValue(new Integer(1));
						}
						r.get("ACTIVE").setPersistent(false);
					}
					if (ComponentFactory.hasField(r, "SCCCANCELED")) {
						if (canceledMedicaments.contains(item.get("SCMEDICAMENT").getValue())) {
							r.get("SCCCANCELED").setValue(new Integer(1));
						} else {
							r.get("SCCCANCELED").setValue(new Integer(0));
						}
						r.get("SCCCANCELED").setPersistent(false);
					}
					if (controlTypes.containsKey(item.get("SCMEDICAMENT").getValue())) {
						r.get("MATCONTROLTYPE").setValue(controlTypes.get(item.get("SCMEDICAMENT").getValue()));
					}
					r.get("ID").setValue(null);
					r.get("ID").setPersistent(false);
					r.get("QUANTITY").setValue(item.get("QTD" + Integer.toString(serum + 1)).getValue());
					// A null quantity is stored as 0.
					if (r.get("QUANTITY").getValue() == null) r.get("QUANTITY").setValue(new Double(0));
					r.get("SUBITEM").setValue(new Integer(subitem));
					r.get("REFERENCE").setValue(new Integer(serum + 1));
					// Only the first record, subitem 1 and serum 1, keeps the instructions.
					if ((subitem > 1) || (serum > 0)) {
						// Limpar as instruções
						r.get("INSTRUCTIONS").setValue(null);
						r.get("INSTRUCTIONS").setPersistent(false);
					}
								
					r.get("PAYER").setValue(null);
					r.get("SUPPLIER").setValue(null);
					r.get("SCMEDICAMENTNAME").setPersistent(false);
					r.get("ALTERNATENAME").setPersistent(false);
					r.get("APPLICATIONTYPENAME").setPersistent(false);
					r.get("FREQUENCYNAME").setPersistent(false);
					r.get("ANTIMICROBIAL").setPersistent(false);
					r.get("MEDCRITICAL").setPersistent(false);
					if (r.get("SCHEDULECOUNT").getValue() == null) r.get("SCHEDULECOUNT").setValue(new Integer(0));
					r.get("SCHEDULECOUNT").setPersistent(true);
					r.get("EDITIONTYPE").setPersistent(true);
					r.get("EDITIONSEQ").setPersistent(true);
					r.get("EDITIONDATE").setPersistent(true);
					r.get("EDITIONREMARKS").setPersistent(true);
				}
			}
		}
		// Replaces items, so the header for the next call is the first expanded record.
		items = rs;
		// Each control is rebound by its label to the field of the new first record. Controls
		// otherwise keep pointing at records that are no longer in items.
		for (FormControl control : controls.values()) {
			String fieldName = control.getLabel();
			control.setItem(items.records.get(0).get(fieldName));
		}
	}
}
