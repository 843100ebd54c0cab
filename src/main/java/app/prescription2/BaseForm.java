package app.prescription2;

import api.DataField;
import api.Record;
import api.RecordSet;
import api.Session2;
import app.admission.StatusPanel;
import app.model.CacheManager;
import app.model.ComponentFactory;
import app.model.DialogOptions;
import app.model.Form;
import app.model.MessageBox;
import app.model.MessageType;
import com.iw.mobile.ColorPalette;
import events.ActionEvent;
import events.ActionListener;
import graphics.Colors;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import layouts.BorderLayout;
import layouts.GridLayout;
import layouts.BoxLayout;
import styles.Border;
import ui.Action;
import ui.Button;
import ui.Button2;
import ui.Panel;
import widgets.SelectableRow;

/**
 * Base of the item editors of a medication group (one per MEDICAMENTTYPE, the missing super class
 * of PrescriptionFrequencyDialog, SimpleItemEditor ...). It edits the group's records in place:
 * the first form's fields on the first record (shared by the group's records), and, when the
 * editor has a second form, a list of the records whose fields a row editor (CodeSearchPanel)
 * edits. Salvar runs the save hooks and hands the records back to the group; Sair restores them.
 * The subclasses were written against this class under several names for each member: the
 * aliases below lead, one to the next, to the member that does the work, so an override under any
 * name takes part.
 */
public class BaseForm extends StatusPanel implements SelectionView, ResultListener {

	// ---- the session, prescription, group and form id, under the names the subclasses use
	protected Session2 session, context, z3;
	protected FormConfig prescription, config, A3, formConfig, source;
	protected FormConfig.MedicationGroup medicationGroup, entry, group, dataSource;
	protected Long formId, formKey, formCode, C3, pageName;

	// ---- the working records (the group's), under their names; a subclass may replace them
	protected RecordSet items, itemTable, T3, records, workingSet, itemRecords, formRecords;
	private RecordSet current;

	// ---- key index of the first (shared fields) and second (row fields) form
	protected int firstSheet, firstPeriodType, primaryKey, J3, primaryLevel, primaryViewType, pageMode;
	protected int secondSheet, secondPeriodType, secondaryKey, secondaryLevel, secondaryViewType;

	/** A custom frequency was chosen; it is defined before saving. */
	protected boolean y3, customFrequencyPending;

	protected HashMap<String, FormControl> controls = new HashMap<String, FormControl>();
	protected Panel fieldsPanel, fieldContainer, itemPanel, itemsPanel, schedulePanel;
	protected Button confirmButton;
	protected PrescriptionPanel3 parentDialog;
	protected int resultCode = -1;

	private RecordSet snapshot;
	private Panel rowsArea;
	private boolean multiRow = false;
	private boolean built = false;
	private boolean modified = false;
	private Panel buttonPanel;
	private Button addButton;

	public BaseForm(Session2 session, String title, FormConfig prescription, FormConfig.MedicationGroup group, Long formId) {
		super(title);
		this.session = this.context = this.z3 = session;
		this.prescription = this.config = this.A3 = this.formConfig = this.source = prescription;
		this.medicationGroup = this.entry = this.group = this.dataSource = group;
		this.formId = this.formKey = this.formCode = this.C3 = this.pageName = formId;
		current = group == null ? prescription.getRecords() : group.getItems();
		snapshot = ComponentFactory.copyRecordSet(current);
		rows();
	}

	public BaseForm(Session2 session, String title, FormConfig prescription, FormConfig.MedicationGroup group, long formId) {
		this(session, title, prescription, group, Long.valueOf(formId));
	}

	/** The working records, taking the one a subclass assigned under any of its names. */
	protected RecordSet rows() {
		RecordSet[] all = {items, itemTable, T3, records, workingSet, itemRecords, formRecords};
		for (RecordSet rs : all) {
			if (rs != current && rs != null) {
				current = rs;
				break;
			}
		}
		items = itemTable = T3 = records = workingSet = itemRecords = formRecords = current;
		return current;
	}

	public RecordSet getRecordSet() {
		return rows();
	}

	private Record first() {
		return rows().records.isEmpty() ? null : rows().records.get(0);
	}

	private int firstLevel() {
		int[] all = {firstSheet, firstPeriodType, primaryKey, J3, primaryLevel, primaryViewType, pageMode};
		for (int v : all) {
			if (v != 0) {
				return v;
			}
		}
		return 1;
	}

	private int secondLevel() {
		int[] all = {secondSheet, secondPeriodType, secondaryKey, secondaryLevel, secondaryViewType};
		for (int v : all) {
			if (v != 0) {
				return v;
			}
		}
		return 1;
	}

	public void setParentPanel(PrescriptionPanel3 parent) {
		this.parentDialog = parent;
	}

	public void setPrescriptionPanel(PrescriptionPanel3 parent) { setParentPanel(parent); }

	/** The way back to the screen this editor was opened from. */
	public Previous getPreviousForm() {
		return new Previous();
	}

	/** Going back from the editor: its back command (which closes what opened it), or the editor screen. */
	public class Previous {
		public void showBack(Object unused) {
			if (getBackCommand() != null) {
				getBackCommand().actionPerformed(null);
			} else if (parentDialog != null) {
				parentDialog.showBack();
			}
		}
	}

	public void setFormTitle(String title) { setTitle(title); }

	public void setPageName(String title) { setTitle(title); }

	public String getFormTitle() { return getTitle(); }

	// ---- the forms: each subclass overrides one of these names

	public Form getFirstDetail() { return getFirstPeriod(); }

	public Form getFirstPeriod() { return getPrimaryForm(); }

	public Form getPrimaryForm() { return getPrimaryView(); }

	public Form getPrimaryView() { return getForm(); }

	public Form getForm() { return Uc(); }

	public Form Uc() { return null; }

	public Form getSecondDetail() { return getSecondPeriod(); }

	public Form getSecondPeriod() { return getSecondaryForm(); }

	public Form getSecondaryForm() { return getSecondaryView(); }

	public Form getSecondaryView() { return getDetailForm(); }

	public Form getDetailForm() { return Vc(); }

	public Form Vc() { return null; }

	// ---- building the screen: the subclasses call their own names for the steps; the first one
	// builds the whole screen (its flag: the editor lists the group's records under a second form)

	private void build(boolean rowsList) {
		if (built) {
			return;
		}
		built = true;
		multiRow = rowsList;
		setScrollable(false);
		Panel root = getContentPane();
		root.setLayout(new BorderLayout());

		Panel north = new Panel(BoxLayout.vertical());
		Button2 caption = new Button2(group == null ? getTitle() : "Item: " + group.getItemNumber() + " - " + getTitle());
		caption.getAllStyles().setFgColor(ColorPalette.colorRed);
		north.add(caption);

		Panel center = new Panel(BoxLayout.vertical());
		center.setScrollableY(true);
		fieldsPanel = fieldContainer = new Panel(BoxLayout.vertical());
		center.add(fieldsPanel);
		if (multiRow) {
			Button2 rowsCaption = new Button2("ITENS");
			rowsCaption.getAllStyles().setBgColor(Colors.blue);
			rowsCaption.getAllStyles().setFgColor(Colors.white);
			rowsCaption.getAllStyles().setBgTransparency(255);
			center.add(rowsCaption);
			rowsArea = new Panel(BoxLayout.vertical());
			center.add(rowsArea);
			itemPanel = itemsPanel = new Panel(BoxLayout.vertical());
			rowsArea.add(itemPanel);
		}

		buttonPanel = new Panel();
		confirmButton = new Button("Salvar");
		confirmButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent evt) {
				validateAndSave(evt);
			}
		});
		addButton = new Button("Adicionar");
		addButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent evt) {
				onAdd(evt);
			}
		});
		Button exit = new Button("Sair");
		exit.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent evt) {
				onReset(evt);
				cancel();
			}
		});
		boolean editable = prescription.isEditable();
		int n = 1 + (editable ? 1 : 0) + (editable && multiRow ? 1 : 0);
		buttonPanel.setLayout(new GridLayout(1, n));
		if (editable) {
			buttonPanel.add(confirmButton);
			if (multiRow) {
				buttonPanel.add(addButton);
			}
		}
		buttonPanel.add(exit);

		root.add("North", north);
		root.add("Center", center);
		root.add("South", buttonPanel);

		loadData(false);
	}

	private void build() {
		build(multiRow);
	}

	protected void initLayout(boolean rowsList) { build(rowsList); }
	protected void setDoubleList(boolean rowsList) { build(rowsList); }
	protected void enableToolbar(boolean rowsList) { build(rowsList); }
	protected void addLinks(boolean rowsList) { build(rowsList); }
	protected void Mc(boolean rowsList) { build(rowsList); }
	protected void setupToolbar(boolean rowsList) { build(rowsList); }
	protected void initControls(boolean rowsList) { build(rowsList); }
	protected void initToolbar(boolean rowsList) { build(rowsList); }
	protected void configureCommands(boolean rowsList, boolean unused) { build(rowsList); }
	protected void initToolbar() { build(); }
	protected void initItemPanel() { build(); }
	protected void initDetailSheets() { build(); }
	protected void initCommands() { build(); }
	protected void initFieldControls() { build(); }
	protected void initFooter() { build(); }
	protected void clearListPanel() { build(); }
	protected void initScreen() { build(); }
	protected void updateTitle() { build(); }
	protected void initFirstPeriod() { build(); }
	protected void addButtons() { build(); }
	protected void fillList() { build(); }
	protected void createHeader() { build(); }
	protected void createFooter() { build(); }
	protected void createFields() { build(); }
	protected void createPanels() { build(); }
	protected void addRows() { build(); }
	protected void addFreeText() { build(); }
	protected void addDateFields() { build(); }
	protected void addPharmaFields() { build(); }
	protected void addHistoryBar() { build(); }
	protected void Oc() { build(); }
	protected void Lc() { build(); }
	protected void Pc() { build(); }
	protected void cd() { build(); }
	protected void qd() { build(); }
	protected void buildHeader() { build(); }
	protected void buildFields() { build(); }
	protected void buildFooter() { build(); }
	protected void buildDetailGrid() { build(); }
	protected void buildActions() { build(); }
	protected void defineLayouts() { build(); }
	protected void buildMainPanel() { build(); }
	protected void configureAlerts() { build(); }
	protected void wireEvents() { build(); }
	protected void registerValidations() { build(); }
	protected void configureButtons() { build(); }
	protected void buildLayout() { build(); }
	protected void configureDescriptorFields() { build(); }
	protected void configureForm() { build(); }
	protected void initContent() { build(); }

	/** The editor lists a dose schedule (dosage ranges) instead of its records. */
	protected void addScheduler() {
		build();
		if (schedulePanel == null && rowsArea != null) {
			schedulePanel = new Panel(BoxLayout.vertical());
			rowsArea.removeAll();
			rowsArea.add(schedulePanel);
			itemPanel = itemsPanel = null;
			refreshSchedule();
		}
	}

	/** A field shown as its own area (instructions): a text control on the first record. */
	protected void addInstructionsField(DataField field) {
		build();
		if (field == null || controls.containsKey(field.getName().toUpperCase())) {
			return;
		}
		Form.FormField def = getFirstDetail().getField(field.getName());
		def.setEnabled(true);
		fieldsPanel.add(fieldRow(def, field));
	}

	// ---- fields

	/** Rebuilds the field controls and the list of records. */
	public void reloadFields() { buildFields(false); }

	protected void buildFields(boolean reread) { loadData(reread); }

	protected void loadData(boolean reread) {
		if (!built) {
			return;
		}
		fieldsPanel.removeAll();
		controls = new HashMap<String, FormControl>();
		Record r = first();
		Form form = getFirstDetail();
		if (r != null && form != null) {
			addFields(form, firstLevel(), r);
			Form second = getSecondDetail();
			if (!multiRow && schedulePanel == null && second != null) {
				addFields(second, secondLevel(), r);
			}
		}
		populateItems();
		if (schedulePanel != null) {
			refreshSchedule();
		}
		revalidate();
	}

	private void addFields(Form form, int level, Record r) {
		for (Map.Entry<String, Form.FormField> e : form.getFields().entrySet()) {
			Form.FormField def = e.getValue();
			if (!def.isActive2() || def.getKeyIndex() != level) {
				continue;
			}
			DataField field = r.getField(e.getKey());
			if (field == null || controls.containsKey(def.getName().toUpperCase())) {
				continue;
			}
			fieldsPanel.add(fieldRow(def, field));
		}
	}

	/** A labelled control for the field, chosen by the field's kind. */
	private Panel fieldRow(Form.FormField def, DataField field) {
		String name = field.getName();
		FormControl control;
		if (!def.isEnabled() || !prescription.isEditable()) {
			control = new FormFieldPanel(session, this, field, def);
		} else if (name.equals("INSTRUCTIONS") || name.equals("ALLERGYCOMMENTS") || name.equals("DOSAGECOMMENTS")
				|| name.equals("EDITIONREMARKS") || name.equals("MEDCRITICALJUST")) {
			control = new EditableField(session, this, field, def);
		} else if ("Date".equals(field.getType())) {
			control = new DateTimeField(session, this, field, def);
		} else if (def.isCounted() || def.hasOptions()) {
			control = new ValueField(session, this, field, def);
		} else if (def.isHasId()) {
			control = new app.prescription2.CodeSearchPanel(session, this, field, def);
		} else {
			control = new EditableValuePanel(session, this, field, def);
		}
		addListenerTo(control);
		controls.put(def.getName().toUpperCase(), control);
		Panel row = new Panel(new BorderLayout());
		row.getAllStyles().setBorder(Border.createLine(1, Colors.gray));
		Button2 label = new Button2(def.getTranslationOr(name));
		label.getAllStyles().setFgColor(def.isRequired() ? ColorPalette.colorDarkGreenAlt : Colors.blue);
		row.add("North", label);
		row.add("Center", (ui.Component) control);
		return row;
	}

	private void addListenerTo(FormControl c) {
		if (c instanceof app.prescription2.CodeSearchPanel) {
			((app.prescription2.CodeSearchPanel) c).addListener(this);
		} else if (c instanceof DateTimeField) {
			((DateTimeField) c).addListener(this);
		} else if (c instanceof ValueField) {
			((ValueField) c).addResultListener(this);
		} else if (c instanceof EditableField) {
			((EditableField) c).addListener(this);
		} else if (c instanceof FormFieldPanel) {
			((FormFieldPanel) c).addListener(this);
		} else if (c instanceof EditableValuePanel) {
			((EditableValuePanel) c).addListener(this);
		}
	}

	public FormControl lookup(String name) {
		return controls.get(name.toUpperCase());
	}

	public FormControl findControl(String name) { return lookup(name); }

	public FormControl getFieldComponent(String name) { return lookup(name); }

	public FormControl M(String name) { return lookup(name); }

	/** Sets a field of the first record and shows it in its control. */
	public void setFieldValue(String name, Object value) {
		FormControl c = lookup(name);
		if (c != null) {
			c.setValue(value);
		} else if (first() != null && first().getField(name) != null) {
			first().getField(name).setValue(value);
		}
	}

	public void setFieldValue(String name, Date value) { setFieldValue(name, (Object) value); }

	public FormConfig getItemList() {
		return prescription;
	}

	public FormConfig getFormConfig() { return getItemList(); }

	public FormConfig getConfig() { return getItemList(); }

	public FormConfig getContext() { return getItemList(); }

	/** Shows the records' values again in the controls. */
	public void updateFields() {
		for (FormControl c : controls.values()) {
			if (c.getItem() != null) {
				c.setValue(c.getItem().getValue());
			}
		}
	}

	public void refresh() {
		validateFields();
		revalidate();
	}

	@Override
	public void close() {
		revalidate();
	}

	public void repaintAll() {
		revalidate();
		repaint();
	}

	public void refreshView() { refreshView(true); }

	public void refreshView(boolean reread) {
		reloadFields();
	}

	public void updateCommands() {
		validateFields();
	}

	public void updateSummary() {
		revalidate();
	}

	public void checkStatus() { validateFields(); }

	public void notifyChanged() { repaintAll(); }

	public void setModified(boolean modified) {
		this.modified = modified;
	}

	// ---- validation: required fields of the first form on the first record

	protected void validateFields() { validateForm(); }

	protected void validateForm() {
		setConfirmEnabled(missingFields().length() == 0);
	}

	private String missingFields() {
		StringBuilder missing = new StringBuilder();
		Form form = getFirstDetail();
		Record r = first();
		if (form == null || r == null) {
			return "";
		}
		for (Form.FormField def : form.getFields().values()) {
			DataField f = r.getField(def.getName());
			if (def.isActive2() && def.getKeyIndex() == firstLevel() && def.isRequired() && f != null && f.getValue() == null) {
				missing.append("\n").append(def.getTranslationOr(def.getName()));
			}
		}
		return missing.toString();
	}

	protected void setConfirmEnabled(boolean valid) { setReady(valid); }

	protected void setReady(boolean valid) {
		if (confirmButton != null) {
			confirmButton.getAllStyles().setFgColor(valid ? Colors.black : Colors.gray);
		}
	}

	// ---- changes: the controls report here; the hooks of a changed field run for fields the
	// form maps (%M), then the record is prepared

	public void accept(FormControl c) { refresh(c); }

	public void refresh(FormControl c) { open(c); }

	public void open(FormControl c) { onEventChanged(c); }

	public void onEventChanged(FormControl c) {
		DataField field = c.getItem();
		if (field != null) {
			Form.FormField def = definition(field.getName());
			if (def != null && def.isMapped()) {
				try {
					onFieldChanged(field);
				} catch (Exception ex) {
					MessageBox.show(MessageType.ERROR, DialogOptions.OK, ex.getMessage() == null ? ex.toString() : ex.getMessage());
				}
			}
		}
		modified = true;
		validateFields();
	}

	private Form.FormField definition(String name) {
		Form f = getFirstDetail();
		if (f != null && f.getFields().containsKey(name.toUpperCase())) {
			return f.getField(name);
		}
		f = getSecondDetail();
		return f != null && f.getFields().containsKey(name.toUpperCase()) ? f.getField(name) : null;
	}

	/**
	 * A medicament picked (a code search with the material's attributes) brings its attributes to the
	 * record, as PrescriptionItemForm does for its own forms: antimicrobial, critical, standard, unit.
	 */
	protected void onFieldChanged(DataField field) throws Exception {
		FormControl c = lookup(field.getName());
		Record r = findRecord(field);
		if (c instanceof app.prescription2.CodeSearchPanel && ((app.prescription2.CodeSearchPanel) c).hasAttributes()
				&& r != null && r.getField("ANTIMICROBIAL") != null) {
			app.prescription2.CodeSearchPanel picked = (app.prescription2.CodeSearchPanel) c;
			r.getField("ANTIMICROBIAL").setValue(picked.getAttribute("AntiMicrobial"));
			r.getField("MEDCRITICAL").setValue(picked.getAttribute("MedCritical"));
			r.getField("STANDARD").setValue(picked.getAttribute("standard") == null ? Integer.valueOf(0) : picked.getAttribute("standard"));
			r.getField("MU").setValue(picked.getAttribute("MUPrescription"));
			reloadFields();
		}
		validateSerumCount(field);
	}

	protected void validateSerumCount(DataField field) throws Exception { checkFrequencyValid(field); }

	protected void checkFrequencyValid(DataField field) throws Exception { Fc(field); }

	/** A chosen frequency outside the standard list (negative level) is custom. */
	protected void Fc(DataField field) throws Exception {
		if ("IDFREQUENCY".equalsIgnoreCase(field.getName()) && field.getValue() != null) {
			Integer level = Yc((Long) field.getValue());
			if (level != null && level.intValue() < 0) {
				y3 = customFrequencyPending = true;
			}
		}
	}

	/** The record holding the field. */
	protected Record findRecord(DataField field) { return findOwningRow(field); }

	protected Record findOwningRow(DataField field) { return getRecordFor(field); }

	protected Record getRecordFor(DataField field) { return Tc(field); }

	protected Record Tc(DataField field) {
		for (Record r : rows().records) {
			for (DataField f : r.fields) {
				if (f == field) {
					return r;
				}
			}
		}
		return null;
	}

	/**
	 * Prepares a record for saving: the first record's shared fields (first form), the duration
	 * typed as h:mm, and the display names of the frequency and application type.
	 */
	protected void prepareRecord(Record r) {
		Record head = first();
		Form form = getFirstDetail();
		if (head != null && r != head && form != null) {
			for (Form.FormField def : form.getFields().values()) {
				DataField from = head.getField(def.getName());
				DataField to = r.getField(def.getName());
				if (def.isActive2() && def.getKeyIndex() == firstLevel() && from != null && to != null
						&& (to.getValue() == null ? from.getValue() != null : !to.getValue().equals(from.getValue()))) {
					to.setValue(from.getValue());
				}
			}
		}
		DataField durationText = r.getField("DURATION_X");
		if (durationText != null && durationText.getValue() instanceof String && r.getField("DURATION") != null) {
			String t = ((String) durationText.getValue()).trim();
			try {
				int colon = t.indexOf(":");
				double hours = colon < 0 ? Double.parseDouble(t)
						: Integer.parseInt(t.substring(0, colon)) + Integer.parseInt(t.substring(colon + 1)) / 60.0;
				Object old = r.getField("DURATION").getValue();
				if (old == null || ((Double) old).doubleValue() != hours) {
					r.getField("DURATION").setValue(Double.valueOf(hours));
				}
			} catch (RuntimeException ex) {
				// an unreadable duration keeps the stored one
			}
		}
		DataField freq = r.getField("IDFREQUENCY");
		if (freq != null && freq.getValue() != null && r.getField("FREQUENCYNAME") != null) {
			String name = CacheManager.getFrequencyName(session, prescription.getScopeId(), (Long) freq.getValue());
			if (name != null && !name.equals(r.getField("FREQUENCYNAME").getValue())) {
				r.getField("FREQUENCYNAME").setValue(name);
			}
		}
		DataField appType = r.getField("IDAPPLICATIONTYPE");
		if (appType != null && appType.getValue() != null && r.getField("APPLICATIONTYPENAME") != null) {
			String name = CacheManager.getApplicationTypeName(session, ((Number) appType.getValue()).longValue());
			if (name != null && !name.equals(r.getField("APPLICATIONTYPENAME").getValue())) {
				r.getField("APPLICATIONTYPENAME").setValue(name);
			}
		}
	}

	// ---- frequencies

	/** The frequency's level (LEVELIMPORT); a negative level is a custom frequency. */
	protected Integer Yc(Long frequencyId) {
		try {
			Object v = CacheManager.getFrequencyField(session, prescription.getScopeId(), frequencyId, "LEVELIMPORT");
			return v == null ? null : Integer.valueOf(((Number) v).intValue());
		} catch (Exception ex) {
			return null;
		}
	}

	protected Integer getFrequencyLevel(Long frequencyId) { return Yc(frequencyId); }

	/** The frequency's description of the record, whose "|n|" part gives the dose. */
	protected String Wc(Record r) {
		DataField freq = r.getField("IDFREQUENCY");
		if (freq == null || freq.getValue() == null) {
			return null;
		}
		try {
			Object d = CacheManager.getFrequencyField(session, prescription.getScopeId(), (Long) freq.getValue(), "DESCRIPTION");
			return d == null ? null : d.toString();
		} catch (Exception ex) {
			return null;
		}
	}

	protected String getImporterDescription(Record r) { return Wc(r); }

	/**
	 * Defines a custom frequency (a negative level: that many doses a day) before saving: the
	 * fixed hours and doses of a day (ValueListPanel, "08:00|2|14:00|1|"), or, for an item given a
	 * number of times (CONTROLTYPE 2), the dates and doses of each application (ScheduleEditor,
	 * "dd/MM/yyyy HH:mm|dose|"). The result goes to CUSTOMFREQUENCY of the group's records.
	 */
	protected void nd(Integer level, int medicamentType, String schedule, String frequencyName, Double dose, String unit) {
		Record head = first();
		DataField controlType = head == null ? null : head.getField("CONTROLTYPE");
		String times = null;
		int count = 0;
		if (controlType != null && controlType.getValue() != null && ((Number) controlType.getValue()).intValue() == 2) {
			final ScheduleEditor editor = new ScheduleEditor(session, "Aplicações: " + frequencyName, this, prescription);
			editor.load(schedule, frequencyName, dose, unit);
			final boolean[] open = {true};
			editor.setBackAction(new Action(localize("TT_Back")) {
				@Override
				public void actionPerformed(ActionEvent evt) {
					open[0] = false;
					BaseForm.this.showBack();
				}
			});
			editor.show();
			com.codename1.ui.Display.getInstance().invokeAndBlock(new Runnable() {
				public void run() {
					while (open[0]) {
						try {
							Thread.sleep(100);
						} catch (InterruptedException ex) {
							return;
						}
					}
				}
			});
			if (editor.isConfirmed()) {
				try {
					times = editor.serialize();
				} catch (Exception ex) {
					MessageBox.show(MessageType.ERROR, DialogOptions.OK, "Aplicações: " + ex.getMessage());
				}
			}
		} else {
			ValueListPanel hours = new ValueListPanel(session, "Horários: " + frequencyName, prescription, medicamentType);
			// setData shows the hours (modal) once they are filled in
			hours.setData(level == null ? 1 : level.intValue(), schedule, frequencyName, dose, unit);
			if (hours.isValid()) {
				times = hours.serialize();
			}
		}
		if (times != null) {
			for (int i = 0; times.indexOf('|') >= 0 && i < times.length(); i++) {
				count += times.charAt(i) == '|' ? 1 : 0;
			}
			for (Record r : rows().records) {
				if (r.getField("CUSTOMFREQUENCY") != null) {
					r.getField("CUSTOMFREQUENCY").setValue(times);
				}
				if (r.getField("SCHEDULECOUNT") != null) {
					r.getField("SCHEDULECOUNT").setValue(Integer.valueOf(count / 2));
				}
			}
			y3 = customFrequencyPending = false;
		}
	}

	protected void openCustomFrequency(Integer level, int medicamentType, String schedule, String frequencyName, Double dose, String unit) {
		nd(level, medicamentType, schedule, frequencyName, dose, unit);
	}

	// ---- the list of records (editors with a second form)

	/** Lists the records; a tap opens the row editor on the record. */
	protected void populateItems() { rebuildMedicamentButtons(); }

	protected void rebuildMedicamentButtons() {
		if (itemPanel == null) {
			return;
		}
		itemPanel.removeAll();
		for (final Record r : rows().records) {
			SelectableRow row = new SelectableRow();
			String name = text(r, "SCMEDICAMENTNAME");
			if (name == null) {
				name = text(r, "INSTRUCTIONS");
			}
			Button2 title = new Button2("Sub-item " + text(r, "SUBITEM") + ": " + (name == null ? "" : name));
			title.getAllStyles().setFgColor(ColorPalette.colorRed);
			row.add("North", title);
			row.add("Center", new Button2("Qtd: " + text(r, "QUANTITY") + "  U.M.: " + text(r, "MU")));
			row.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent evt) {
					openRowEditor(prescription, group, rows(), r, backHere(), formId, secondLevel());
				}
			});
			itemPanel.add(row);
		}
		revalidate();
	}

	private static String text(Record r, String name) {
		DataField f = r.getField(name);
		return f == null || f.getValue() == null ? null : f.getValue() instanceof Date
				? new SimpleDateFormat("dd/MM/yyyy HH:mm").format((Date) f.getValue()) : f.getValue().toString();
	}

	/** The dose schedule panel is rebuilt by the editors that have one. */
	protected void refreshSchedule() {
	}

	/** An action that shows this editor again. */
	private Action backHere() {
		return new Action(localize("TT_Back")) {
			@Override
			public void actionPerformed(ActionEvent evt) {
				BaseForm.this.showBack();
			}
		};
	}

	/** Adicionar: a new record like the first one, opened in the row editor. */
	protected void onAdd(ActionEvent e) { prepareNewRow(e); }

	protected void prepareNewRow(ActionEvent e) { openAlternateEditor(e); }

	protected void openAlternateEditor(ActionEvent e) {
		Record head = first();
		if (head == null) {
			return;
		}
		Record r = ComponentFactory.copyRecord(head, false, true);
		int sub = 0;
		for (Record x : rows().records) {
			DataField s = x.getField("SUBITEM");
			if (s != null && s.getValue() != null) {
				sub = Math.max(sub, ((Number) s.getValue()).intValue());
			}
		}
		setValue(r, "ID", null);
		setValue(r, "SUBITEM", Integer.valueOf(sub + 1));
		setValue(r, "_NEWROW", Integer.valueOf(1));
		Form second = getSecondDetail();
		if (second != null) {
			for (Form.FormField def : second.getFields().values()) {
				if (def.getKeyIndex() == secondLevel() && r.getField(def.getName()) != null) {
					r.getField(def.getName()).setValue(null);
				}
			}
			applyDefaults(r, second, prescription.getSettings());
		}
		openRowEditor(prescription, group, rows(), r, backHere(), formId, secondLevel());
	}

	private static void setValue(Record r, String name, Object value) {
		if (r.getField(name) != null) {
			r.getField(name).setValue(value);
		}
	}

	/** Fills the empty fields of the record with the form's default values. */
	public static void applyDefaults(Record r, Form form, Object conditions) {
		if (form == null) {
			return;
		}
		for (Form.FormField def : form.getFields().values()) {
			String v = def.getDefaultValue();
			DataField f = r.getField(def.getName());
			if (v == null || f == null || f.getValue() != null) {
				continue;
			}
			try {
				String type = f.getType();
				f.setValue("Long".equals(type) ? (Object) Long.valueOf(v) : "Integer".equals(type) ? (Object) Integer.valueOf(v)
						: "Double".equals(type) ? (Object) Double.valueOf(v) : v);
			} catch (RuntimeException ex) {
				// a default that does not fit the field's type is left out
			}
		}
	}

	/** Opens the row editor on one record of the rows; it adds a new record to them on confirm. */
	protected void openRowEditor(FormConfig prescription, FormConfig.MedicationGroup group, RecordSet rows, Record r,
			Action back, Long formId, int level) {
		CodeSearchPanel editor = new CodeSearchPanel(session, getTitle(), prescription, group, rows, r, formId, level);
		editor.setBackAction(back);
		editor.show();
	}

	protected void showItemForm(FormConfig p, FormConfig.MedicationGroup g, RecordSet rows, Record r, Action back, Long id, int level) {
		openRowEditor(p, g, rows, r, back, id, level);
	}

	protected void openEditor(FormConfig p, FormConfig.MedicationGroup g, RecordSet rows, Record r, Action back, Long id, int level) {
		openRowEditor(p, g, rows, r, back, id, level);
	}

	/**
	 * The row editor (PrescriptionItemForm) of one record of a list, under the second form; on
	 * confirm it tells this editor to reload.
	 */
	public class CodeSearchPanel extends PrescriptionItemForm {

		public CodeSearchPanel(Session2 session, String title, FormConfig prescription, FormConfig.MedicationGroup group,
				RecordSet rows, Record r, Long formId, int level) {
			super(session, title, prescription, group, rows, r, formId, Integer.valueOf(level),
					BaseForm.this.getSecondDetail());
			setParentForm(BaseForm.this);
			setBackAction(BaseForm.this.backHere());
		}

		public void showModal() { show(); }

		public void initComponents() { validateFields(); }
	}

	/** A query run from a button of an editor (QueryButtonAction): the fields are read again. */
	public class QueryPanel {
		public void runQuery() {
			reloadFields();
		}
	}

	// ---- saving: the subclasses override one of the names below and call the base one last

	protected void validateAndSave(ActionEvent e) { prepareSave(e); }

	protected void prepareSave(ActionEvent e) { onConfirm(e); }

	protected void onConfirm(ActionEvent e) { onBeforeSave(e); }

	protected void onBeforeSave(ActionEvent e) { validateBeforeSave(e); }

	protected void validateBeforeSave(ActionEvent e) { onSave(e); }

	protected void onSave(ActionEvent e) { rc(e); }

	/**
	 * Hands the records back to the group: the first form's required fields must be filled; the
	 * group is marked changed and the prescription screen shown again.
	 */
	protected void rc(ActionEvent e) {
		String missing = missingFields();
		if (missing.length() > 0) {
			MessageBox.showMessage(MessageType.ATTENTION, DialogOptions.OK, 6054, missing);
			return;
		}
		for (Record r : rows().records) {
			prepareRecord(r);
		}
		if (group != null) {
			group.setItems(rows());
			group.setChanged(true);
		}
		resultCode = 1;
		snapshot = null;
		if (parentDialog != null) {
			parentDialog.reloadItems();
		}
		getPreviousForm().showBack(null);
	}

	/** Sair: the editor's own reset (the row editor reads its record again). */
	protected void onReset(ActionEvent e) {
	}

	/** The row editor's record copy goes back to the owner (the row editor sets it). */
	protected void copyToOwner(Record r) {
	}

	/** The group gets back the records it had when the editor opened (not for row editors). */
	private void cancel() {
		if (snapshot != null && group != null && !(this instanceof PrescriptionItemForm)) {
			group.setItems(snapshot);
		}
		getPreviousForm().showBack(null);
	}

	public void showDialog() { show(); }
}
