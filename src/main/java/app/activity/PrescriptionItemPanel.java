/*
 * Builds a form screen for adding or editing one prescription item for a senior, and hands the
 * entered item back as a one-record RecordSet. The constructor reads the price type, creates the
 * save and back buttons, and lays out the form, which creates the fields and loads the frequency
 * and measure unit lookups. It then fills the fields when an existing record is given. The
 * medicament field's search action queries material alternates, keeps those matching the price
 * type, sorts them by active ingredient and lets the user pick one, which fills the form. Saving
 * validates the fields, rejects names already in the alternatives list, builds the record, marks
 * the screen saved and navigates back, after which callers read isSaved and getResult.
 */
package app.activity;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeSet;

import api.DataField;
import api.RecordSet;
import api.Record;
import api.Session2;
import app.admission.SingleSelectPanel;
import app.admission.StatusPanel;
import app.model.CacheManager;
import app.model.ComponentFactory;
import app.model.DialogFactory;
import app.model.DialogOptions;
import app.model.MessageBox;
import app.model.MessageType;
import com.iw.mobile.ColorPalette;
import com.iw.mobile.IwMobileApp;
import app.pdf.CalendarField;
import graphics.Colors;
import events.ActionEvent;
import events.ActionListener;
import events.ChangeListener;
import layouts.BorderLayout;
import layouts.GridLayout;
import layouts.BoxLayout;
import styles.Border;
import styles.Style;
import styles.RoundRectBorder;
import styles.StyleFactory;
import ui.Action;
import ui.Application;
import ui.Stroke;
import ui.Font;
import ui.Button2;
import ui.Component;
import ui.TextArea;
import ui.Icon;
import ui.IconFactory;
import ui.Panel;
import ui.Screen;

/**
 * The field components below are created once by createFields and then shared by the search
 * action, the change listeners, populateFields and save.
 */
public class PrescriptionItemPanel extends StatusPanel
{
	private Button2 backButton;
	private Panel formPanel;
	private DialogFactory.InputDialog itemField;
	private DialogFactory.InputDialog medicamentField;
	private DialogFactory.EditDialog activeIngredientField;
	private DialogFactory.EditDialog tradeNameField;
	private DialogFactory.EditDialog typedNameField;
	private DialogFactory.ListDialog measureUnitField;
	private DialogFactory.MapSelectDialog applicationTypeField;
	private DialogFactory.InputDialog dosageField;
	private DialogFactory.ListDialog frequencyField;
	private DialogFactory.MapSelectDialog supplierField;
	/**
	 * Both maps go from a Long id to a display name, in query order. loadLookups fills them before
	 * the list dialogs that take them are created.
	 */
	private LinkedHashMap frequencies;
	private LinkedHashMap measureUnits;
	/**
	 * Null until save runs. save replaces it with a one-record set, and getResult rewrites and
	 * returns it.
	 */
	private RecordSet resultList;
	/**
	 * IDAlternate of the chosen alternate. It is set by a search selection or populateFields,
	 * reset to null whenever the medicament is cleared or a name is typed, and written into the
	 * saved record.
	 */
	private Long alternateId;
	private Button2 saveButton;
	private Record currentRecord;
	/**
	 * Items already in the prescription list, checked by isDuplicate.
	 */
	private RecordSet alternatives;
	private Long seniorId;
	private Session2 session;
	/**
	 * Becomes true only when save builds a record, and is never reset, so leaving through the back
	 * button keeps it false.
	 */
	private boolean saved = false;
	private DialogFactory dialogFactory = new DialogFactory();
	private String typeName = "";
	/**
	 * After the constructor this holds the system parameter, with "2" mapped to "0"; the search
	 * filter only acts on "0" and "1".
	 */
	private String priceType = "";

	/**
	 * Opens the screen for a new item: the current record is null, so the fields start empty and
	 * the medicament search is enabled.
	 */
	public PrescriptionItemPanel(Session2 session, String title, RecordSet alternatives, Long seniorId, String typeName) {
		this(session, title, alternatives, null, seniorId, typeName);
	}

	/**
	 * Builds one display panel per record, in record order, so the array index matches the record
	 * position. Each row holds a header (active ingredient and id) as child 0 and a details panel
	 * as child 1; the search action picks child 1 as the selectable part.
	 */
	private Panel[] createRows(final RecordSet result) {
		Panel[] rowPanels = new Panel[result.records.size()];
		int row = 0;
		Iterator<Record> iterator = result.records.iterator();
		while(iterator.hasNext()) {
			Record record = iterator.next();
			Long id = (Long) record.getField("ID").getValue();
			String codeName = record.getField("SCCodeName").getString();
			String tradeName = record.getField("AlternateName").getString();
			String measureUnit = record.getField("MUPrescription").getString();
			Integer applicationType = (Integer) record.getField("ApplicTypeGroup").getValue();
			// The application type group code is turned into text through the cached constant
			// table. A null code gives an empty string, so the label reads just "Via Admin.:".
			String strApplicationType = applicationType != null ? CacheManager.getConstantValue(this.session, "K_CAP_APPLICATION_TYPE", applicationType.intValue()) : "";

			Border spacing = Border.zero();

			Component cName = ComponentFactory.buildLabel(true, codeName, ColorPalette.colorForestGreen, false);
			cName.getStyle().setMargin(Border.uniform(spacing, spacing, spacing, spacing));
			cName.getStyle().setAlignment((byte) 2);
			cName.getStyle().setSpan(1, 0, 1, 1);

			Component cCode = ComponentFactory.buildValueLabel(true, id.toString(), ColorPalette.colorForestGreen);
			cCode.getStyle().setAlignment((byte) 2);
			cCode.getStyle().setSpan(0, 0, 1, 1);
			cCode.getStyle().setPadding(0);

			Panel headerRow = new Panel(BoxLayout.create());
			headerRow.append(cName).append(cCode);

			// An empty TextArea stands in when there is no trade name, so every details panel
			// still gets three children.
			Component cTName = new TextArea("");
			if (tradeName != null && tradeName.length() > 0) {
				cTName = ComponentFactory.buildLabel(true, tradeName, ColorPalette.colorNavy, false);
				cTName.getStyle().setMargin(Border.uniform(spacing, spacing, spacing, spacing));
				cTName.getStyle().setAlignment((byte) 2);
				cTName.getStyle().setSpan(0, 1, 0, 0);
				cTName.getStyle().setMargin(spacing);
			}

			Button2 cMUnit = ComponentFactory.buildTextButton(true, "Unid. Med.:  " + measureUnit, ColorPalette.colorForestGreen);
			Button2 cAppType = ComponentFactory.buildTextButton(true, "Via Admin.:  " + strApplicationType, ColorPalette.colorForestGreen);
			Panel pDetails = new Panel(BoxLayout.create());
			pDetails.append(cTName).append(cMUnit).append(cAppType);
			pDetails.getStyle().setAlignment((byte) 2);
			pDetails.getStyle().setSpan(1, 1, 1, 1);

			Panel line = new Panel(BoxLayout.create());

			rowPanels[row] = line;
			line.add(headerRow);
			line.add(pDetails);
			line.getStyle().setGap(0);

			Style sb = line.getStyle();

			Stroke b = new Stroke(2.0f, 2, 0, 1.0f);
			sb.setMargin(RoundRectBorder.builder().withInset(0).withGap(10).withBorder(b));
			sb.setAlignment((byte) 2);
			sb.setSpan(0, 1, 0, 0);
			sb.setForeground(ColorPalette.colorSteelBlue);
			sb.setBackground(ColorPalette.colorTeal);
			row++;
		}
		return rowPanels;
	}

	/**
	 * Resets each component the panel's iterator yields, according to its type. The InputDialog
	 * test is a separate if, so the else-if chain below is still checked for that component.
	 */
	private void clearFields(Panel panel) {
		Iterator<Component> iterator = panel.iterator();
		while(iterator.hasNext()) {
			Component component = iterator.next();
			if (component instanceof DialogFactory.InputDialog) {
				((DialogFactory.InputDialog)component).setText("");
			}
			if (component instanceof DialogFactory.EditDialog) {
				((DialogFactory.EditDialog)component).setText("");
			} else if (component instanceof DialogFactory.TextDialog) {
				((DialogFactory.TextDialog)component).setText("");
			} else if (component instanceof CalendarField) {
				((CalendarField)component).setValue(null);
			} else if (component instanceof DialogFactory.ListDialog) {
				((DialogFactory.ListDialog)component).clearSelection();
			} else if (component instanceof DialogFactory.MapSelectDialog) {
				((DialogFactory.MapSelectDialog)component).clearSelection();
			}
		}
	}

	/**
	 * Field initializers run before the constructor body, so this action already exists when
	 * createFields attaches it to the medicament field.
	 */
	Action searchCommand = new Action("searchCmd_SCMedicament") {
		@Override
		public void onAction(ActionEvent e) {
			String errorMessage = "Falha ao pesquisar medicamento.\n";
			try
			{
				// The search needs at least three characters: "ab" shows the attention message and
				// returns without querying.
				if (medicamentField.getText() == null || medicamentField.getText().length() < 3) {
					MessageBox.show(MessageType.ATTENTION, DialogOptions.OK, "Para pesquisa de medicamentos é necessário que o argumento de pesquisa tenha pelo menos 3 caracteres.");
					return;
				}
				// The filter is a single record carrying the type name, the typed text as
				// CODENAME, and F5 and ACTIVE both set to 1. It is passed as rsFilter.
				Map<String, Object> queryParams = new HashMap<String, Object>();
				RecordSet filter = new RecordSet();
				Record record = new Record();
				DataField dfType = new DataField("TYPENAME", "String", typeName);
				DataField dfCode = new DataField("CODENAME", "String", medicamentField.getText());
				DataField dfF5 = new DataField("F5", "Integer", new Integer(1));
				DataField dfActive = new DataField("ACTIVE", "Integer", new Integer(1));
				record.addField(dfType);
				record.addField(dfCode);
				record.addField(dfF5);
				record.addField(dfActive);
				filter.add(record);
				queryParams.put("rsFilter", filter);

				// A failed lookup is reported as a search failure
				RecordSet materials = (RecordSet) session.call("BOGetMatExec", "MtsGetExeMaterial", "GetMaterialAlternate", queryParams).get("rsResult");
				if (materials != null && !materials.records.isEmpty()) {
					RecordSet finalList = new RecordSet();
					Iterator<Record> iterator = materials.records.iterator();
					while(iterator.hasNext()) {
						Record rec = iterator.next();
						String codeName = rec.getField("CodeName").getString();
						// Price type filter: with "0", alternates whose CodeName is "1" or "2" are
						// dropped; with "1", only CodeName "1" is kept. For example, with "0" and
						// codes "1", "2", "X", only "X" survives. Any other price type keeps
						// nothing.
						if (priceType.equals("0") && !"1".equals(codeName) && !"2".equals(codeName)) {
							finalList.add(rec);
						} else if (priceType.equals("1") && "1".equals(codeName)) {
							finalList.add(rec);
						}
					}
					// Sorting by SCCodeName lists the choices by active ingredient; records with
					// the same name keep their query order.
					finalList = sortByKey(finalList, "SCCodeName");

					// When every alternate is filtered out, the user gets the same message as for
					// an empty result, and the form is cleared.
					if (finalList.records.isEmpty()) {
						MessageBox.show(MessageType.ERROR, DialogOptions.OK, "Nenhum medicamento encontrado.");
						clearFields(formPanel);
						return;
					}

					// The screen is captured as final so the close handler can refresh it after
					// the dialog ends.
					final Screen screen = Application.getInstance().getScreen();
					Panel[] rows = createRows(finalList);
					Panel[] selectables = null;
					// The selectable part of each row is its details panel at child index 1.
					if (rows != null && rows.length > 0) {
						selectables =  new Panel[rows.length];
						for (int i = 0; i < rows.length; i++) {
							selectables[i] = (Panel)rows[i].getChild(1);
						}
					}
					final SingleSelectPanel dialog = new SingleSelectPanel(session, "Seleção de Medicamento", finalList, rows, selectables);
					dialog.show();

					String txt = IwMobileApp.getInstance().translate("TT_Back");
					// Runs when the selection dialog closes. Only selected action 1 fills the
					// form; any other close just refreshes the screen.
					Action comunAction = new Action(txt) {
						@Override
						public void onAction(ActionEvent e) 
						{
							if (dialog.getSelectedAction() == 1) {
								Record selected = dialog.getSelectedRecord();
								if (selected != null) {
									try
									{
										// The medicament field receives the numeric ID, which save
										// later parses as a Long into SCMedicament.
										alternateId = (Long) selected.getField("IDAlternate").getValue();
										medicamentField.setText(((Long)selected.getField("ID").getValue()).toString());
										activeIngredientField.setText(selected.getField("SCCodeName").getString());
										tradeNameField.setText(selected.getField("AlternateName").getString());
										measureUnitField.setText(selected.getField("MUPrescription").getString());
										if (selected.getField("ApplicTypeGroup").getValue() != null) {
											// The ApplicTypeGroup value is used directly as the
											// index into the mapped application type dialog.
											applicationTypeField.setSelectedIndex((Integer)(selected.getField("ApplicTypeGroup").getValue()));
										}
										// Focus moves to dosage, the next required field after a
										// medicament is chosen.
										dosageField.getInput().requestFocus();
									}
									catch (Exception ex)
									{
										// If filling fails partway, the form is cleared so no
										// half-filled selection remains.
										MessageBox.show(MessageType.ERROR, DialogOptions.OK, "Falha ao pesquisar medicamento.\n[" + ex.getMessage() + "]");
										clearFields(formPanel);
									}
								} else {
									// The dialog was confirmed with no record selected, so the
									// form is cleared.
									clearFields(formPanel);
								}
							}
							screen.refresh();
						}
					};
					dialog.setOnClose(comunAction);
				} else {
					MessageBox.show(MessageType.ERROR, DialogOptions.OK, "Nenhum medicamento encontrado.");
					clearFields(formPanel);
				}
			}
			catch (Exception ex)
			{
				// Any exception from the query, the sort or building the dialog ends up here, with
				// its message appended.
				MessageBox.show(MessageType.ERROR, DialogOptions.OK, errorMessage + "[" + ex.getMessage() + "]");
			}
		}
	};

	/**
	 * Order matters here. createButtons must run before buildLayout, which adds the buttons, and
	 * buildLayout creates the fields that populate then fills. A null currentRecord means a new
	 * item.
	 */
	public PrescriptionItemPanel(Session2 session, String title, RecordSet alternatives, Record currentRecord, Long seniorId, String typeName) {
		setTitle(title);
		
		this.session = session;
		this.seniorId = seniorId;
		this.alternatives = alternatives;
		this.currentRecord = currentRecord;
		this.typeName = typeName;

		// The parameter defaults to "1" when absent; "2" is treated the same as "0".
		priceType = CacheManager.getSystemParameter(session, "MAT_MAP_PRICE_TYPE", "1");
		if (priceType.equals("2")) {
			priceType = "0";
		}

		IwMobileApp app = IwMobileApp.getInstance();

		app.showDebugMenu(this, 1);
		createButtons();
		buildLayout();
		populate();
	}

	/**
	 * Loads the lookups first because the list dialogs take the maps when they are built. isNew
	 * decides whether the medicament and typed name fields are editable.
	 */
	private void createFields() {
		loadLookups();

		boolean isNew = this.currentRecord == null;
		
		itemField = this.dialogFactory.createInputDialog("Item", true);
		// The search action is attached only for a new item, so an edited item keeps its
		// medicament.
		medicamentField = this.dialogFactory.createInputDialogWithAction("Medicamento", isNew, true, false, isNew ? searchCommand : null);
		activeIngredientField = this.dialogFactory.createEditDialog("Principio Ativo", false);
		tradeNameField = this.dialogFactory.createEditDialog("Nome Comercial", false);
		typedNameField = this.dialogFactory.createEditDialogWithSize("Digitação do Medicamento", isNew, 150, true);
		measureUnitField = this.dialogFactory.createListDialogWithFlags("Unidade de Medida", measureUnits, true, true);
		applicationTypeField = this.dialogFactory.createMappedDialog(this.session, "Via de Administração", "K_CAP_APPLICATION_TYPE", true);
		dosageField = this.dialogFactory.createInputDialogWithOptions("Dosagem (expressa na unid. med. acima)", true, true);
		dosageField.getInput().setColumns(2);
		frequencyField = this.dialogFactory.createListDialogWithFlags("Frequência", this.frequencies, true, true);
		supplierField = this.dialogFactory.createMappedDialog(this.session, "Fornecido por", "K_CTR_RESPONSIBILITY", true);

		// When the medicament input fires an action while selected, the dependent fields and
		// alternateId are cleared so a stale choice is not saved.
		medicamentField.getInput().addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				if(medicamentField.getInput().isSelected()) {
					activeIngredientField.clear();
					tradeNameField.clear();
					measureUnitField.clearSelection();
					alternateId = null;
				}
			}
		});

		// Emptying the medicament text clears the same dependent fields and alternateId.
		medicamentField.getInput().addChangeListener(new ChangeListener() {
			@Override
			public void a(int start, int end) {
				if(medicamentField.getText() == null || medicamentField.getText().length() == 0) {
					activeIngredientField.clear();
					tradeNameField.clear();
					measureUnitField.clearSelection();
					alternateId = null;
				}
			}
		});

		// The measure unit flag is set while there is no ingredient or no medicament text. Once
		// both are present the typed name is cleared, so a searched medicament and a typed name do
		// not coexist.
		activeIngredientField.getEditor().addChangeListener(new ChangeListener() {
			@Override
			public void a(int start, int end) {
				measureUnitField.setFlag(activeIngredientField.getText() == null || medicamentField.getInput().getText().length() == 0);
				if(activeIngredientField.getText() != null && medicamentField.getInput().getText().length() > 0) {
					typedNameField.clear();
				}
			}
		});

		// Typing a name clears the searched medicament, its ingredient, its trade name and
		// alternateId, but leaves the measure unit as chosen.
		typedNameField.getEditor().addChangeListener(new ChangeListener() {
			@Override
			public void a(int start, int end) {
				if(typedNameField.getText() != null && typedNameField.getText().length() > 0) {
					medicamentField.clear();
					activeIngredientField.clear();
					tradeNameField.clear();
					alternateId = null;
				}
			}
		});
	}

	/**
	 * Runs the two lookup queries independently, so one failing does not stop the other. The
	 * errors are joined into a single message box; if both fail, the two texts are separated by a
	 * blank line.
	 */
	private void loadLookups() {
		// New maps are made on each call, so a failed query leaves an empty map rather than null.
		this.frequencies = new LinkedHashMap();
		this.measureUnits = new LinkedHashMap();
		String errMessage = "";
		String enter = "";
		try
		{
			RecordSet filter = new RecordSet();
			// Only frequencies with Canceled 0 and SeniorEnroll 1 are loaded, ordered by Seq; the
			// LinkedHashMap keeps that order for the list.
			DataField canceled = new DataField("Canceled", "Integer", Integer.valueOf(0));
			DataField seniorEnroll = new DataField("SeniorEnroll", "Integer", Integer.valueOf(1));
			Record record = new Record();
			record.addField(canceled);
			record.addField(seniorEnroll);
			filter.add(record);
			RecordSet recordSet = ComponentFactory.queryRecords(this.session, "GlbFrequency", new RecordSet(), filter, "Seq");
			if ((recordSet != null) && (!recordSet.records.isEmpty())) {
				Iterator<Record> iterator = recordSet.records.iterator();
				while(iterator.hasNext()) {
					Record rec = iterator.next();
					Long id = (Long) rec.getField("ID").getValue();
					String value = rec.getField("Name").getString();
					// The id is boxed to a Long key. A repeated id overwrites the name but keeps
					// its first position.
					this.frequencies.put(id.longValue(), value);
				}
			}
			errMessage = "";
			enter = "";
		}
		catch (Exception ex)
		{
			errMessage = "Erro ao obter frequências.\n" + ex.getMessage();
			// The separator is set only when the frequency query failed, so the measure unit error
			// starts after a blank line.
			enter = "\n\n";
		}
		try
		{
			// An empty filter and input are sent, so the call is not narrowed by any criteria.
			Map<String, Object> queryParams = new HashMap();
			queryParams.put("rsFilter", new RecordSet());
			queryParams.put("rsInput", new RecordSet());
			Map<String, Object> result = this.session.call("BOGetGlbConfig", "MtsGetCfgGlobal", "GetMeasurementUnit", queryParams);
			RecordSet measurements = (RecordSet)result.get("rsResult");
			if ((measurements != null) && (!measurements.records.isEmpty())) {
				Iterator<Record> iterator = measurements.records.iterator();
				while(iterator.hasNext()) {
					Record rec = iterator.next();
					Long id = (Long) rec.getField("ID").getValue();
					String value = rec.getField("Name").getString();
					this.measureUnits.put(id.longValue(), value);
				}
			}
		}
		catch (Exception ex)
		{
			errMessage = errMessage + enter + "Erro ao obter unidades de medida.\n" + ex.getMessage();
		}
		if (errMessage.length() > 0) {
			MessageBox.show(MessageType.ERROR, DialogOptions.OK, errMessage);
		}
	}

	/**
	 * The back button runs the screen's back action without saving, so isSaved stays false.
	 */
	private Button2 createBackButton() {
		StyleFactory factory = StyleFactory.getInstance();
		Style stl = factory.getStyle("Button");
		stl.setForeground(ColorPalette.colorForestGreen);
		stl.setBackground(ColorPalette.colorForestGreen);
		stl.setPadding(4);
		Icon icon = IconFactory.buildIcon('\ue5c4', stl).setSize(100);
		Button2 button = new Button2("Voltar", icon);
		button.getStyle().setPadding(4);
		button.setIconPosition(2);

		Style normalStyle = button.getNormalStyle();
		normalStyle.setBorder(Font.createBorder(64, 0, 8));
		normalStyle.setBackground(ColorPalette.colorForestGreen);
		normalStyle.setForeground(Colors.white);

		Style hoverStyle = button.getHoverStyle();
		hoverStyle.setBorder(Font.createBorder(64, 0, 8));
		hoverStyle.setBackground(Colors.lightGray);
		hoverStyle.setForeground(Colors.lightGray);

		button.getStyle().setAlignment((byte) 2);
		button.getStyle().setSpan(0, 0, 0, 1);
		button.getStyle().setPadding(4);

		button.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e)
			{
				Application.getInstance().getScreen().getBackAction().onAction(null);
			}
		});
		return button;
	}

	/**
	 * Styled like the back button, plus a pressed style; its action runs save.
	 */
	private Button2 createSaveButton() {
		StyleFactory factory = StyleFactory.getInstance();
		Style stl = factory.getStyle("Button");
		stl.setForeground(ColorPalette.colorForestGreen);
		stl.setBackground(ColorPalette.colorForestGreen);
		stl.setPadding(4);
		Icon icon = IconFactory.buildIcon('\ue161', stl).setSize(100);
		Button2 button = new Button2("Salvar", icon);
		button.setIconPosition(2);
		button.getStyle().setPadding(4);

		Style normalStyle = button.getNormalStyle();
		normalStyle.setBorder(Font.createBorder(64, 0, 8));
		normalStyle.setBackground(ColorPalette.colorForestGreen);
		normalStyle.setForeground(Colors.white);

		Style hoverStyle = button.getHoverStyle();
		hoverStyle.setBorder(Font.createBorder(64, 0, 8));
		hoverStyle.setBackground(Colors.lightGray);
		hoverStyle.setForeground(Colors.lightGray);

		Style pressStyle = button.getPressedStyle();
		pressStyle.setBorder(Font.createBorder(64, 0, 8));
		pressStyle.setBackground(Colors.lightGray);
		pressStyle.setForeground(Colors.lightGray);
		button.getStyle().setAlignment((byte) 2);
		button.getStyle().setSpan(0, 0, 0, 1);
		button.getStyle().setPadding(4);

		button.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e)
			{
				save();
			}
		});
		return button;
	}

	/**
	 * Turns a form field into a save value, or null. Text fields return their text untrimmed when
	 * it is not blank, so "  " gives null and " 5" gives " 5". A list returns its value, and a map
	 * select returns its index boxed when it is 0 or more. Any other component gives null.
	 */
	private Object getFieldValue(Component panel) {
		Object value = null;

		if ((panel instanceof DialogFactory.InputDialog)) {
			DialogFactory.InputDialog field = (DialogFactory.InputDialog)panel;
			if ((field.getText() != null) && (field.getText().trim().length() > 0)) {
				value = field.getText();
			}
		} else if ((panel instanceof DialogFactory.EditDialog)) {
			DialogFactory.EditDialog field = (DialogFactory.EditDialog)panel;
			if ((field.getText() != null) && (field.getText().trim().length() > 0)) {
				value = field.getText();
			}
		} else if ((panel instanceof DialogFactory.ListDialog)) {
			DialogFactory.ListDialog field = (DialogFactory.ListDialog)panel;
			if (field.getValue() != null) {
				value = field.getValue();
			}
		} else if ((panel instanceof DialogFactory.MapSelectDialog)) {
			DialogFactory.MapSelectDialog field = (DialogFactory.MapSelectDialog)panel;
			if (field.getIndex() > -1) {
				value = Integer.valueOf(field.getIndex());
			}
		}
		return value;
	}

	private void buildLayout()
	{
		// The form panel is built here, and createFields runs before the fields are added in
		// display order. The buttons must already exist.
		this.formPanel = new Panel(BoxLayout.create());
		this.formPanel.setOpaque(true);
		this.formPanel.setFocusable(false);
		this.formPanel.getStyle().setAlignment((byte) 2);
		this.formPanel.getStyle().setSpan(0, 0, 1, 1);
		createFields();
		this.formPanel.add(this.medicamentField);
		this.formPanel.add(this.activeIngredientField);
		this.formPanel.add(this.tradeNameField);
		this.formPanel.add(this.typedNameField);
		this.formPanel.add(this.measureUnitField);
		this.formPanel.add(this.dosageField);
		this.formPanel.add(this.applicationTypeField);
		this.formPanel.add(this.frequencyField);
		this.formPanel.add(this.supplierField);

		// A one-by-four grid with blank buttons in the outer cells puts save and back in the two
		// middle cells.
		Panel buttonPanel = new Panel(new GridLayout(1, 4));
		buttonPanel.add(new Button2(""));
		buttonPanel.add(this.saveButton);
		buttonPanel.add(this.backButton);
		buttonPanel.add(new Button2(""));
		buttonPanel.getStyle().setAlignment((byte) 2);
		buttonPanel.getStyle().setSpan(1, 1, 0, 0);

		setLayout(new BorderLayout());
		addAt("Center", this.formPanel);
		addAt("South", buttonPanel);
	}

	/**
	 * Returns true when any alternative's CodeName equals fieldValue exactly, falling back to its
	 * Medicament when the CodeName string is null. When editing, a value equal to the current
	 * record's own field returns false at once.
	 */
	private boolean isDuplicate(String fieldName, String fieldValue) {
		boolean result = false;

		// The record being edited never counts as a duplicate of itself
		if (this.currentRecord != null && fieldValue.equals(this.currentRecord.getField(fieldName).getString().toString())) {
			return false;
		}

		// With no alternatives, or an empty list, the result stays false.
		if (fieldValue != null && this.alternatives != null && !this.alternatives.records.isEmpty()) {
			Iterator<Record> iterator = alternatives.records.iterator();
			while(iterator.hasNext()) {
				Record rec = iterator.next();
				String s = null;
				s = rec.getField("CodeName").getString();
				if (s == null) {
					s = rec.getField("Medicament").getString();
				}
				if (s.equals(fieldValue)) {
					result = true;
					break;
				}
			}
		}
		return result;
	}

	private void populate() {
		if (this.currentRecord != null) {
			populateFields(this.currentRecord);
		}
	}

	private void createButtons() {
		this.saveButton = createSaveButton();
		this.backButton = createBackButton();
	}

	/**
	 * Copies each non-null field of the record into its form field; a null field leaves the field
	 * as created. The ingredient name is shown only when SCMedicament is present.
	 */
	private void populateFields(Record record) {
		if (record.getField("IDAlternate").getValue() != null) {
			this.alternateId = (Long) record.getField("IDAlternate").getValue();
		}
		if (record.getField("Item").getValue() != null) {
			this.itemField.setText(record.getField("Item").getString());
		}
		if (record.getField("SCMedicament").getValue() != null) {
			this.medicamentField.setText(record.getField("SCMedicament").getString());
			if (record.getField("CodeName").getValue() != null) {
				this.activeIngredientField.setText(record.getField("CodeName").getString());
			}
		}
		if (record.getField("AlternateName").getValue() != null) {
			this.tradeNameField.setText(record.getField("AlternateName").getString());
		}
		if (record.getField("Medicament").getValue() != null) {
			this.typedNameField.setText(record.getField("Medicament").getString());
		}
		if (record.getField("MU").getValue() != null) {
			this.measureUnitField.setText(record.getField("MU").getString());
		}
		if (record.getField("Quantity").getValue() != null) {
			// Quantity is read as a Double and shown with toString, so 2.5 shows as "2.5", which
			// save parses back.
			this.dosageField.setText(((Double)record.getField("Quantity").getValue()).toString());
		}
		if (record.getField("ApplicTypeGroup").getValue() != null) {
			this.applicationTypeField.setIndexOrClear((Integer)record.getField("ApplicTypeGroup").getValue());
		}
		if (record.getField("IDFrequency").getValue() != null) {
			this.frequencyField.setValue((Long)record.getField("IDFrequency").getValue());
		}
		if (record.getField("Supplier").getValue() != null) {
			this.supplierField.setIndexOrClear((Integer)record.getField("Supplier").getValue());
		}
	}

	/**
	 * Returns the input unchanged when it is null or empty. Otherwise it returns a new RecordSet
	 * ordered by key, with records that share a key kept in their input order.
	 */
	private RecordSet sortByKey(RecordSet recordSet, String inKeyName) throws Exception {
		if (recordSet != null && !recordSet.records.isEmpty()) {
			RecordSet sorted = new RecordSet();
			LinkedHashMap recordsMap = new LinkedHashMap();

			Iterator<Record> iterator = recordSet.records.iterator();
			while(iterator.hasNext()) {
				Record record = iterator.next();
				// Records are grouped by their sort field, so records sharing a key stay together.
				// The TreeSet then orders the keys by natural String order. A null
				// key makes the TreeSet constructor throw, and the search action reports that as a
				// search failure.
				String key = record.getField(inKeyName).getString();
				RecordSet group = (RecordSet) recordsMap.get(key);
				if (group == null) {
					group = new RecordSet();
					recordsMap.put(key, group);
				}
				group.add(record);
			}
			// Worked example: keys B, A, B give the groups B:[r1, r3] and A:[r2], and the output
			// is r2, r1, r3.
			TreeSet<String> keySet = new TreeSet(recordsMap.keySet());
			Iterator<String> keyIterator = keySet.iterator();
			while(keyIterator.hasNext()) {
				String key = keyIterator.next();
				Iterator<Record> groupIterator = ((RecordSet) recordsMap.get(key)).records.iterator();
				while(groupIterator.hasNext()) {
					sorted.add(groupIterator.next());
				}
			}
			return sorted;
		}
		return recordSet;
	}

	/**
	 * Checks run in this order: required fields, then duplicates for the ingredient and the typed
	 * name, then numeric parsing. Any failure shows a message and returns before saved is set.
	 */
	private void save() {
		// Either the selected active ingredient or a typed medicament name is required
		if ((this.activeIngredientField.getText().length() == 0 && this.typedNameField.getText().length() == 0) || (this.dosageField.getText().length() == 0) || (this.frequencyField.getValue() == null) || (this.supplierField.getIndex() < 0))
		{
			MessageBox.show(MessageType.INFORMATION, DialogOptions.OK, "Preencha os campos obrigatórios 'Medicamento', 'Dosagem', 'Frequência' e 'Fornecido por' para continuar...");
			return;
		}
		// The duplicate check against CodeName runs only when an active ingredient is filled in.
		if ((this.activeIngredientField.getText().length() > 0) && (isDuplicate("CodeName", (String)getFieldValue(this.activeIngredientField))))
		{
			MessageBox.show(MessageType.INFORMATION, DialogOptions.OK, "Este medicamento já existe na lista.");
			return;
		}
		if ((this.typedNameField.getText().length() > 0) && (isDuplicate("Medicament", (String)getFieldValue(this.typedNameField))))
		{
			MessageBox.show(MessageType.INFORMATION, DialogOptions.OK, "Este medicamento já existe na lista.");
			return;
		}
		// A new item gets a null ID; an edited one keeps the current record's ID.
		Long id = this.currentRecord != null ? (Long)this.currentRecord.getField("ID").getValue() : null;
		DataField fID = new DataField("ID", "Long", id);
		DataField fSeniorID = new DataField("IDSenior", "Long", this.seniorId);
		// A blank item field gives a null Item.
		Integer item = getFieldValue(itemField) != null ? Integer.valueOf(Integer.parseInt((String)getFieldValue(itemField))) : null;
		DataField fItem = new DataField("Item", "Integer", item);
		
		Long medicamentID = null;
		if (getFieldValue(medicamentField) != null) {
			try {
				// Only a code from the search parses here: typed text such as "dipirona" shows the
				// message and aborts the save.
				medicamentID = Long.valueOf(Long.parseLong((String)getFieldValue(medicamentField)));
			} catch (NumberFormatException ex) {
				MessageBox.show(MessageType.INFORMATION, DialogOptions.OK, "O campo 'Medicamento' deve conter o código de um medicamento selecionado na pesquisa.");
				return;
			}
		}
		DataField fSCMedicament = new DataField("SCMedicament", "Long", medicamentID);
		
		DataField fCodeName;
		// With no active ingredient, CodeName takes the typed medicament name instead.
		if((getFieldValue(activeIngredientField) == null) && (getFieldValue(typedNameField) != null)) {
			fCodeName = new DataField("CodeName", "String", getFieldValue(typedNameField));
		} else {
			fCodeName = new DataField("CodeName", "String", getFieldValue(activeIngredientField));
		}

		DataField fAlternateID = new DataField("IDAlternate", "Long",  this.alternateId);
		DataField fTradeName = new DataField("AlternateName", "String", getFieldValue(tradeNameField));
		DataField fMedicament = new DataField("Medicament", "String", getFieldValue(typedNameField));
		DataField fMU = new DataField("MU", "String", this.measureUnitField.getText());
		
		Double quantity = null;
		if (getFieldValue(this.dosageField) != null) {
			try {
				// Dosage must parse as a Java double: "2.5" gives 2.5, while "2,5" shows the
				// message and aborts.
				quantity = Double.valueOf(Double.parseDouble((String)getFieldValue(this.dosageField)));
			} catch (NumberFormatException ex) {
				MessageBox.show(MessageType.INFORMATION, DialogOptions.OK, "O campo 'Dosagem' deve conter um valor numérico, por exemplo 2.5.");
				return;
			}
		}
		DataField fQuantity = new DataField("Quantity", "Double", quantity);

		DataField fApplTypeGroup = new DataField("ApplicTypeGroup", "Integer", getFieldValue(this.applicationTypeField));
		DataField fFrequencyID = new DataField("IDFrequency", "Long", getFieldValue(this.frequencyField));
		DataField fSupplier = new DataField("Supplier", "Integer", getFieldValue(this.supplierField));
		Record record = new Record();
		record.addField(fID);
		record.addField(fSeniorID);
		record.addField(fItem);
		record.addField(fSCMedicament);
		record.addField(fCodeName);
		record.addField(fAlternateID);
		record.addField(fTradeName);
		record.addField(fMedicament);
		record.addField(fMU);
		record.addField(fQuantity);
		record.addField(fApplTypeGroup);
		record.addField(fFrequencyID);
		record.addField(fSupplier);
		this.resultList = new RecordSet();
		this.resultList.add(record);
		// saved is set before navigating back, so the opener sees it once this screen closes.
		this.saved = true;
		if (this.currentRecord != null) {
			// When editing, the new record and the edited record are passed to
			// ComponentFactory.mergeInto.
			ComponentFactory.mergeInto(record, this.currentRecord);
		}
		// Navigates back the same way as the back button.
		Application.getInstance().getScreen().getBackAction().onAction(null);
	}

	/**
	 * Returns null before any save. Otherwise it works on a copy in which each record's CodeName
	 * is replaced by its Medicament when that is non-null, stores a further copy as the result and
	 * returns it. Calling it again gives the same values.
	 */
	public RecordSet getResult() {
		if (this.resultList == null || this.resultList.records.isEmpty()) {
			return this.resultList;
		}

		RecordSet clone = ComponentFactory.cloneRecords(this.resultList);
		Iterator<Record> iterator = clone.records.iterator();
		while(iterator.hasNext()) {
			Record record = iterator.next();
			if (record.getField("Medicament").getString() != null) {
				record.getField("CodeName").setValue(record.getField("Medicament").getString());
			}
		}
		this.resultList = ComponentFactory.cloneRecords(clone);
		return this.resultList;
	}

	public boolean isSaved() {
		return this.saved;
	}

	/**
	 * Same flag as isSaved, under another name.
	 */
	public boolean isConfirmed() { return isSaved(); }
}
