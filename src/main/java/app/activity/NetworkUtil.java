/*
 * Builds and runs a tabbed screen for registering a senior-care resident. It has six content tabs
 * whose headers are hidden: identification, admission, functional evaluation, nursing care and
 * prescriptions, commercial terms, and diagnoses. A row of category buttons switches between the
 * tabs. Bottom buttons save, run the 'Gerar PAI' generation, print the budget PDF, start a new
 * entry and open settings. The shared field record holds the loaded patient; while it is null,
 * list edits stay in the selection dialogs and are copied into the record after the first insert.
 * Branch, contract, sector and comfort choices refill the dependent lists through onListChanged
 * and onChanged.
 */
package app.activity;

import api.DataField;
import api.Record;
import api.RecordSet;
import api.ServiceCallback;
import api.ServiceError;
import api.Session2;
import api.Session2;
import app.admission.MultiSelectPanel;
import app.admission.SingleSelectPanel;
import app.admission.StatusPanel;
import app.model.ComponentFactory;
import app.model.DialogFactory;
import app.model.DialogFactory.EditDialog;
import app.model.DialogFactory.InputDialog;
import app.model.DialogFactory.ListDialog;
import app.model.DialogFactory.MapSelectDialog;
import app.model.DialogFactory.SelectionDialog;
import app.model.DialogFactory.TextDialog;
import app.model.DialogOptions;
import app.model.MessageBox;
import app.model.MessageType;
import app.model.CacheManager;
import app.pdf.CalendarField;
import app.pdf.ItemSelector;
import app.pdf.ItemSelectorListener;
import app.pdf.ListChangeListener;
import app.pdf.SelectionList;
import app.pdf.SettingsHandler;
import com.iw.mobile.ColorPalette;
import com.iw.mobile.IwMobileApp;
import events.ActionEvent;
import events.ActionListener;
import event.FieldListener;
import graphics.Colors;
import layouts.BorderLayout;
import layouts.FlowLayout;
import layouts.GridLayout;
import layouts.BoxLayout;
import storage.FileStore;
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
import ui.Tabs;
import ui.Icon;
import ui.IconFactory;
import ui.Panel;
import ui.Screen;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Extends StatusPanel, whose setPendingVisible backs setBusy. Implements ItemSelectorListener for
 * onChanged and ListChangeListener for onListChanged. Every field whose changes those two
 * callbacks test for is handed this view through addItem when its panel is built.
 */
public class NetworkUtil extends StatusPanel implements ItemSelectorListener, ListChangeListener
{
	private Button2 searchCareButton, editCareButton;
	private Button2 searchMedicamentButton, editMedicamentButton, newMedicamentButton, deleteMedicamentButton;
	private Button2 searchServiceButton, editServiceButton, newServiceButton, deleteServiceButton;

	private LinkedHashMap<String, String> careColumns;
	private LinkedHashMap<String, String> medicamentColumns;
	private LinkedHashMap<String, String> serviceColumns;

	/**
	 * Patient loaded by a search or created by the first successful insert. Null means no saved
	 * patient, which routes list edits to the dialogs only and makes generatePai and printBudget
	 * refuse to run. handleSearchResults and saveRecord replace it; the Novo button clears it.
	 */
	private SeniorCareData record;

	/**
	 * The three care-tab lists are keyed differently: careList by ID (Long), medicamentList by
	 * CodeName (String) and serviceList by SCProcedure (Long). These are the same keys deleteItems
	 * collects when it removes checked rows.
	 */
	private DialogFactory.SelectionDialog careList;
	private SelectionDialog medicamentList;
	/**
	 * Maps ID to name for the Filial list and is filled by loadProviders. contractNames,
	 * complexityNames, sectorNames and roomNames below have the same Long-to-String shape. The
	 * last three are rebuilt from scratch each time their parent selection changes.
	 */
	private LinkedHashMap providerNames;
	private DialogFactory.SelectionDialog serviceList;
	private DialogFactory.InputDialog cpfField;
	private LinkedHashMap contractNames;
	private InputDialog nameField;
	private LinkedHashMap complexityNames;
	private InputDialog shortNameField;
	private LinkedHashMap sectorNames;
	private InputDialog motherField;
	private LinkedHashMap roomNames;
	private CalendarField birthdayField;
	private DialogFactory.ListDialog providerField;
	private DialogFactory.MapSelectDialog bloodTypeField;
	private DialogFactory.ListDialog contractField;
	private DialogFactory.MapSelectDialog genderField;
	private DialogFactory.ListDialog complexityField;
	private DialogFactory.MapSelectDialog familySupportField;
	private DialogFactory.MapSelectDialog retirementField;
	private ListDialog sectorField;
	private ListDialog roomField;
	private MapSelectDialog comfortField;
	private MapSelectDialog attendanceField;
	private InputDialog discountField;
	private CalendarField reservationEndField;
	private EditDialog diagnosisField;
	private EditDialog allergyField;
	private EditDialog profileField;

	//Admission Panel
	private InputDialog admissionNumberField;
	private DialogFactory.MapSelectDialog admissionStatusField;
	private CalendarField checkoutDateField;
	private MapSelectDialog checkoutCondField;
	private InputDialog payerCpfField;
	private InputDialog payerNameField;
	private DialogFactory.InputDialog payerPhoneField;
	private DialogFactory.InputDialog payerEmailField;

	//Evaluation Panel
	private MapSelectDialog activitiesField;
	private MapSelectDialog bathingField;
	private MapSelectDialog dressingField;
	private MapSelectDialog toiletField;
	private MapSelectDialog transferField;
	private MapSelectDialog continenceField;
	private MapSelectDialog feedingField;
	private MapSelectDialog classificationField;

	private HashMap activityOptions;
	private Panel identificationPanel;
	private HashMap bathingOptions;
	private Panel admissionPanel;
	private HashMap dressingOptions;
	private Panel evaluationPanel;
	private HashMap toiletOptions;
	private Panel carePanel;
	private HashMap transferOptions;
	private Panel commercialPanel;
	private HashMap continenceOptions;
	private Panel diagnosisPanel;
	private HashMap feedingOptions;
	private HashMap classificationOptions;

	private String medicamentSynonym;
	private String serviceSynonym;
	private String budgetParam;

	/**
	 * Used as dialog ids in the care-tab button builders: 0 selects the nursing-care list, 1 the
	 * medicament list, and modeEdit+1 (2) the service list.
	 */
	public final int modeNew = 0;
	public final int modeEdit = 1;
	private int pageIndex = 0;

	private DialogFactory dialogFactory = new DialogFactory();

	/**
	 * Set to true only by a successful generatePai callback; read through isPaiGenerated.
	 */
	private boolean paiGenerated = false;

	/**
	 * Tab indexes 0 to 2, with stepA+3 to stepA+5 naming tabs 3 to 5. These are final fields with
	 * constant initializers, so they are constant variables, and that is what allows them as case
	 * labels in buildCategoryTab and updateTab.
	 */
	private final int stepA = 0;
	private final int stepB = 1;
	private final int stepC = 2;

	private boolean readOnly = false;

	/**
	 * Searches by CPF. An empty field ends the action without a call. Otherwise the filter carries
	 * IDNumber1 and, when a branch is chosen, IDHealthProvider, so a CPF registered only under
	 * another branch is not found. With zero rows, every tab is cleared except the CPF input and
	 * the branch, so the user can correct the value.
	 */
	Action searchByIdAction = new Action("searchCmd_PatientIDNumber1") {
		@Override
		public void actionPerformed(ActionEvent evt) {
			try {
				if (cpfField.getText() == null || cpfField.getText().length() == 0) return;

				RecordSet rsFilter = new RecordSet();
				DataField fldIDNumber = new DataField("IDNumber1", "String", cpfField.getText());
				Record record = new Record();
				record.add(fldIDNumber);
				if (providerField.getSelectedId() != null) {
					record.add(new DataField("IDHealthProvider", "Long", providerField.getSelectedId()));
				}
				rsFilter.add(record);

				RecordSet rs = fetchPatients(rsFilter, new RecordSet());
				if (rs == null || rs.records.isEmpty()) {
					MessageBox.show(MessageType.INFORMATION, DialogOptions.OK, "A pesquisa não retornou nenhum resultado.");
					clearPanels(cpfField);
					return;
				}
				handleSearchResults(rs);
			} catch (Exception ex) {
				MessageBox.show(MessageType.ERROR, DialogOptions.OK, "Falha ao pesquisar residente.\n[" + ex.getMessage() + "]");
			}
		}
	};

	/**
	 * Same flow as the CPF search, but keyed on PatientName. The text is sent as typed, with no
	 * length check before the call.
	 */
	Action searchByNameAction = new Action("searchCmd_PatientName") {
		@Override
		public void actionPerformed(ActionEvent evt) {
			try {
				RecordSet rsFilter = new RecordSet();
				DataField fldName = new DataField("PatientName", "String",
						nameField.getText());
				Record record = new Record();
				record.add(fldName);
				if (providerField.getSelectedId() != null) {
					record.add(new DataField("IDHealthProvider", "Long", providerField.getSelectedId()));
				}
				rsFilter.add(record);

				RecordSet rs = fetchPatients(rsFilter, new RecordSet());
				if (rs == null || rs.records.isEmpty()) {
					MessageBox.show(MessageType.INFORMATION, DialogOptions.OK, "A pesquisa não retornou nenhum resultado.");
					clearPanels(nameField);
					return;
				}
				handleSearchResults(rs);
			} catch (Exception ex) {
				MessageBox.show(MessageType.ERROR, DialogOptions.OK, "Falha ao pesquisar residente.\n[" + ex.getMessage() + "]");
			}
		}
	};

	/**
	 * Fills Apelido from Nome. A null name, or one of three characters or fewer, leaves Apelido
	 * unchanged.
	 */
	Action shortNameAction = new Action("searchCmd_PatientShortName") {
		@Override
		public void actionPerformed(ActionEvent evt) {
			if (nameField.getText() == null || nameField.getText().length() <= 3) return;
			shortNameField.setText(shortName(nameField.getText()));
		}
	};

	/**
	 * Searches by mother's name. Unlike the CPF and name searches, it adds no branch filter, so
	 * matches from every branch come back.
	 */
	Action motherNameAction = new Action("searchCmd_PatientMotherName") {
		@Override
		public void actionPerformed(ActionEvent evt) {
			try {
				RecordSet rsFilter = new RecordSet();
				DataField fldMotherName = new DataField("MotherName", "String",
						motherField.getText());
				Record record = new Record();
				record.add(fldMotherName);
				rsFilter.add(record);

				RecordSet rs = fetchPatients(rsFilter, new RecordSet());
				if (rs == null || rs.records.isEmpty()) {
					MessageBox.show(MessageType.INFORMATION, DialogOptions.OK, "A pesquisa não retornou nenhum resultado.");
					clearPanels(motherField);
					return;
				}
				handleSearchResults(rs);
			} catch (Exception ex) {
				MessageBox.show(MessageType.ERROR, DialogOptions.OK, "Falha ao pesquisar residente.\n[" + ex.getMessage() + "]");
			}
		}
	};

	/**
	 * Searches by admission number. The text goes through Long.parseLong, so a blank or
	 * non-numeric value throws before any call and lands in the catch, which shows the failure
	 * message.
	 */
	Action admissionAction = new Action("searchCmd_IDAdmission") {
		@Override
		public void actionPerformed(ActionEvent evt) {
			try {
				RecordSet rsFilter = new RecordSet();
				DataField fldIDAdmission = new DataField("IDAdmission", "Long", Long.parseLong(admissionNumberField.getText()));
				Record record = new Record();
				record.add(fldIDAdmission);
				rsFilter.add(record);
				RecordSet rs = fetchPatients(rsFilter, new RecordSet());
				if (rs == null || rs.records.isEmpty()) {
					MessageBox.show(MessageType.INFORMATION, DialogOptions.OK, "A pesquisa não retornou nenhum resultado.");
					clearPanels(admissionNumberField);
					return;
				}
				handleSearchResults(rs);
			} catch (Exception ex) {
				MessageBox.show(MessageType.ERROR, DialogOptions.OK, "Falha ao pesquisar residente.\n[" + ex.getMessage() + "]");
			}
		}
	};

	private Button2 saveButton;
	private Button2 generatePaiButton;
	private Button2 budgetButton;
	private Button2 newButton;
	private Button2 settingsButton;
	private SettingsHandler settingsHandler;
	/* Tabs para PAI */
	private ui.Panel registerTab;
	private ui.Panel admissionTab;
	private ui.Panel evaluationTab;
	private ui.Panel careTab;
	private ui.Panel commercialTab;
	private ui.Panel conditionTab;
	Button2 sectionTitle;
	Session2 session;
	private Panel topPanel;
	private Tabs tabs;
	private Panel centerPanel;

	/**
	 * Read once in the constructor from the CAP_IWMOBILE_PROTOCOL_PERIOD system parameter. Falls
	 * back to 0 whenever the parameter text does not parse as an integer.
	 */
	private int protocolPeriod;


	/**
	 * Construction order matters. The six category buttons are built before createTabBar, because
	 * createTabBar ends with updateTab(0, true), which reads registerTab. The settings handler is
	 * assigned after its button, which works because the button only looks it up at click time.
	 * loadSynonyms also runs here; the prescription editors call it again only if a synonym is
	 * still null.
	 */
	public NetworkUtil(String caption) {
		setCaption(caption);
		session = new Session2(-1L, "");
		saveButton = createSaveButton();
		generatePaiButton = createGenerateButton();
		budgetButton = createBudgetButton();
		newButton = createNewButton();
		settingsButton = createSettingsButton();
		settingsHandler = new SettingsHandler();
		registerTab = buildCategoryTab(stepA);
		admissionTab = buildCategoryTab(stepB);
		evaluationTab = buildCategoryTab(stepC);
		careTab = buildCategoryTab(stepA+3);
		commercialTab = buildCategoryTab(stepA+4);
		conditionTab = buildCategoryTab(stepA+5);
		loadSynonyms();

		Panel topTitlePanel = new Panel(new BorderLayout());
		topTitlePanel.getLayoutStyle().setLayoutType((byte) 2);
		topTitlePanel.getLayoutStyle().setPadding(0, 0, 0, 0);
		topTitlePanel.getLayoutStyle().setForeground(ColorPalette.colorSteelBlue);
		topTitlePanel.getLayoutStyle().setBackground(ColorPalette.colorTeal);
		topTitlePanel.getLayoutStyle().setHeight(90);

		Border spacing = Border.createLine(1, Colors.lightGray);
		Border spacing2 = Border.createEmpty();
		topTitlePanel.getLayoutStyle().setSpacing(Border.createCompound(spacing, spacing, spacing2, spacing2));

		// The title starts as Identificação; onTabChanged replaces it with the section name of
		// each tab the user selects.
		topTitlePanel.addAt("Center", sectionTitle = createSectionTitle("Identificação"));

		final Panel top = new Panel(new GridLayout(1, 6));
		top.getLayoutStyle().setLayoutType((byte) 2);
		top.getLayoutStyle().setPadding(1, 1, 0, 0);
		top.add(registerTab);
		top.add(admissionTab);
		top.add(evaluationTab);
		top.add(careTab);
		top.add(commercialTab);
		top.add(conditionTab);

		topPanel = new Panel(BoxLayout.verticalFlow());
		topPanel.addPanel(topTitlePanel);
		topPanel.addPanel(top);

		// createTabBar builds all six content panels and assigns the field references that every
		// later method reads (providerField, contractField, the three lists and the rest). Nothing
		// that touches those fields may run before this call.
		tabs = createTabBar();

		centerPanel = new Panel(new BorderLayout());
		centerPanel.addComponent("Center", tabs);


		final Panel bottomButtons = new Panel(new GridLayout(1, 5));
		bottomButtons.getLayoutStyle().setLayoutType((byte) 2);
		bottomButtons.getLayoutStyle().setPadding(0, 1, 1, 0);

		final Panel finalPanel = new Panel(new BorderLayout());
		finalPanel.getLayoutStyle().setSpacing(Border.createCompound(spacing, spacing2, spacing2, spacing2));
		finalPanel.getLayoutStyle().setLayoutType((byte) 2);
		finalPanel.getLayoutStyle().setPadding(0, 0, 0, 0);

		bottomButtons.add(saveButton);
		bottomButtons.add(generatePaiButton);
		bottomButtons.add(budgetButton);
		bottomButtons.add(newButton);
		bottomButtons.add(settingsButton);

		finalPanel.addAt("Center", bottomButtons);

		setLayout(new BorderLayout());

		addAt("North", topPanel);
		addAt("Center", centerPanel);
		addAt("South", finalPanel);

		int period = 0;
		String sp = CacheManager.getSystemParameter(session, "CAP_IWMOBILE_PROTOCOL_PERIOD", "0");
		try {
			period = Integer.parseInt(sp);
		} catch(Exception e) {
			period = 0;
		}

		protocolPeriod = period;
	}


	/**
	 * Builds the content tabs with their headers hidden (setTabsVisible(false)), so users can
	 * navigate only through the category buttons from buildCategoryTab. Panels are created in tab
	 * order, and that order is required: createCommercialPanel calls providerField.setOption, so
	 * createIdentificationPanel must already have run.
	 */
	private Tabs createTabBar()
	{
		final Tabs tabs = new Tabs();
		tabs.getContent().getLayoutStyle().setBorderLayout((byte) 2);
		tabs.getContent().getLayoutStyle().setInsets(1, 1, 0, 0);
		tabs.getContent().setFixedHeight(false);
		tabs.setTabPosition(0);
		tabs.setTabsVisible(false);

		Style buttonUnselectedStyle = StyleFactory.instance().get("Button");
		buttonUnselectedStyle.setForeground(ColorPalette.colorForestGreen);
		buttonUnselectedStyle.setBackground(ColorPalette.colorForestGreen);
		buttonUnselectedStyle.setAlignment(4);

		Style buttonSelectedStyle = StyleFactory.instance().get("Button");
		buttonSelectedStyle.setForeground(ColorPalette.colorNavy);
		buttonSelectedStyle.setBackground(ColorPalette.colorNavy);
		buttonSelectedStyle.setAlignment(4);

		Stroke b = new Stroke(2.0f, 2, 0, 1.0f);
		buttonSelectedStyle.setSpacing(RoundRectBorder.create().setOffset(0).setRadius(10).setBorder(b));
		buttonSelectedStyle.setHeight(70);

		Style searchTabStyle = tabs.getStyle();
		searchTabStyle.setHeight(0);
		searchTabStyle.setLayoutType((byte) 2);
		searchTabStyle.setPadding(1, 1, 1, 1);
		searchTabStyle.setBorder(Font.create(64, 1, 0));
		searchTabStyle.setForeground(ColorPalette.colorSteelBlue);
		searchTabStyle.setBackground(ColorPalette.colorTeal);

		Component tab1 = createIdentificationPanel(true);
		tab1.setStyle(searchTabStyle);
		IconFactory.create('\ue3D0', buttonUnselectedStyle);
		Icon icon1 = IconFactory.create('\ue3D0', buttonSelectedStyle);
		Component tab2 = createAdmissionPanel(true);
		tab2.setStyle(searchTabStyle);
		IconFactory.create('\ue3d1', buttonUnselectedStyle);
		IconFactory.create('\ue3d1', buttonSelectedStyle);
		Component tab3 = createEvaluationPanel(true);
		tab3.setStyle(searchTabStyle);
		IconFactory.create('\ue3d2', buttonUnselectedStyle);
		IconFactory.create('\ue3d2', buttonSelectedStyle);
		Component tab4 = createCarePanel();
		tab4.setStyle(searchTabStyle);
		IconFactory.create('\ue3d4', buttonUnselectedStyle);
		IconFactory.create('\ue3d4', buttonSelectedStyle);
		Component tab5 = createCommercialPanel(true);
		tab5.setStyle(searchTabStyle);
		IconFactory.create('\ue3D5', buttonUnselectedStyle);
		IconFactory.create('\ue3D5', buttonSelectedStyle);
		Component tab6 = createDiagnosisPanel(true);
		tab6.setStyle(searchTabStyle);
		IconFactory.create('\ue3D6', buttonUnselectedStyle);
		IconFactory.create('\ue3D6', buttonSelectedStyle);

		tabs.setTabListener(ValueChangeForwarder.create(this, tabs));
		tabs.addTab("", tab1);
		tabs.addTab("", tab2);
		tabs.addTab("", tab3);
		tabs.addTab("", tab4);
		tabs.addTab("", tab5);
		tabs.addTab("", tab6);

		tabs.getContent().setScrollable(true);
		tabs.getContent().setFixedHeight(false);

		// Only tab 0 gets an icon here; onTabChanged later sets the icons of both the old and the
		// new tab to null.
		tabs.setTabIcon(0, icon1);

		// Paints the Cadastro category button as selected at start-up, to match tab 0 being the
		// one shown.
		updateTab(0, true);

		return tabs;
	}


	/**
	 * Unlike the New and Settings buttons, this button has a styled disabled state. generatePai
	 * disables it for the length of its asynchronous call, and saveRecord reads isEnabled as a
	 * busy flag.
	 */
	private Button2 createGenerateButton()
	{
		Style buttonStyle = StyleFactory.instance().get("Button");
		buttonStyle.setForeground(ColorPalette.colorForestGreen);
		buttonStyle.setBackground(ColorPalette.colorForestGreen);
		buttonStyle.setAlignment(4);
		Icon i3 = IconFactory.create('\uF23A', buttonStyle);
		i3 = i3.withSize(100);
		Button2 generatePaiButton = new Button2("Gerar PAI", i3);
		generatePaiButton.setKind(2);
		generatePaiButton.getLayoutStyle().setAlignment(4);
		Style style6 = generatePaiButton.getStyle();
		style6.setBorder(Font.create(64, 0, 8));
		style6.setBackground(ColorPalette.colorForestGreen);
		style6.setForeground(Colors.white);
		Style style62 = generatePaiButton.getFocusStyle();
		style62.setBorder(Font.create(64, 0, 8));
		style62.setBackground(Colors.lightGray);
		style62.setForeground(Colors.lightGray);
		Style style7 = generatePaiButton.getDisabledStyle();
		style7.setBorder(Font.create(64, 0, 8));
		style7.setBackground(Colors.lightGray);
		style7.setForeground(Colors.lightGray);
		generatePaiButton.getLayoutStyle().setLayoutType((byte) 2);
		generatePaiButton.getLayoutStyle().setPadding(0, 0, 0, 1);
		generatePaiButton.getLayoutStyle().setAlignment(4);
		generatePaiButton.addActionListener(new ActionListener(){
			@Override
			public void actionPerformed(ActionEvent evt) {
				generatePai();
			}
		});
		return generatePaiButton;
	}

	private Button2 createNewButton() {
		Style buttonStyle = StyleFactory.instance().get("Button");
		buttonStyle.setForeground(ColorPalette.colorForestGreen);
		buttonStyle.setBackground(ColorPalette.colorForestGreen);
		buttonStyle.setAlignment(4);
		Icon i1 = IconFactory.create('\uE89C', buttonStyle);
		i1 = i1.withSize(100);
		Button2 newButton = new Button2("Novo", i1);
		newButton.getLayoutStyle().setAlignment(4);
		newButton.setKind(2);
		Style style4 = newButton.getStyle();
		style4.setBorder(Font.create(64, 0, 8));
		style4.setBackground(ColorPalette.colorForestGreen);
		style4.setForeground(Colors.white);
		Style style42 = newButton.getFocusStyle();
		style42.setBorder(Font.create(64, 0, 8));
		style42.setBackground(Colors.lightGray);
		style42.setForeground(Colors.lightGray);
		newButton.getLayoutStyle().setLayoutType((byte) 2);
		newButton.getLayoutStyle().setPadding(0, 0, 0, 1);
		newButton.getLayoutStyle().setAlignment(4);
		newButton.addActionListener(new ActionListener(){
			@Override
			public void actionPerformed(ActionEvent evt) {
				// Clearing record first makes the screen behave as an unsaved patient, so later
				// list edits stay in the dialogs until the next save. The branch selection
				// survives, because clearFields skips providerField.
				if (MessageBox.show(MessageType.CONFIRMATION, DialogOptions.YES_NO, "Deseja iniciar um novo cadastro ?\n\nAlterações não salvas serão descartadas. (s/n)")) {

					record = null;
					resetFields();

					tabs.setSelectedTab(0);
					// Repaints the Cadastro category button as selected after the switch back to
					// tab 0.
					updateTab(0, true);
				}
			}
		});

		return newButton;
	}

	private Button2 createBudgetButton() {
		Style buttonStyle = StyleFactory.instance().get("Button");
		buttonStyle.setForeground(ColorPalette.colorForestGreen);
		buttonStyle.setBackground(ColorPalette.colorForestGreen);
		buttonStyle.setAlignment(4);
		Icon i1 = IconFactory.create('\uE415', buttonStyle);
		i1 = i1.withSize(100);
		Button2 budgetButton = new Button2("Orçamento", i1);
		budgetButton.setKind(2);
		budgetButton.getLayoutStyle().setAlignment(4);
		Style style4 = budgetButton.getStyle();
		style4.setBorder(Font.create(64, 0, 8));
		style4.setBackground(ColorPalette.colorForestGreen);
		style4.setForeground(Colors.white);
		Style style42 = budgetButton.getFocusStyle();
		style42.setBorder(Font.create(64, 0, 8));
		style42.setBackground(Colors.lightGray);
		style42.setForeground(Colors.lightGray);
		Style style82 = budgetButton.getDisabledStyle();
		style82.setBorder(Font.create(64, 0, 8));
		style82.setBackground(Colors.lightGray);
		style82.setForeground(Colors.lightGray);
		budgetButton.getLayoutStyle().setLayoutType((byte) 2);
		budgetButton.getLayoutStyle().setPadding(0, 0, 0, 1);
		budgetButton.getLayoutStyle().setAlignment(4);
		budgetButton.addActionListener(new ActionListener(){
			@Override
			public void actionPerformed(ActionEvent evt) {
				printBudget();
			}
		});

		return budgetButton;
	}

	private Button2 createSaveButton() {
		Style buttonStyle = StyleFactory.instance().get("Button");
		buttonStyle.setForeground(ColorPalette.colorForestGreen);
		buttonStyle.setBackground(ColorPalette.colorForestGreen);
		buttonStyle.setAlignment(4);
		Icon i1 = IconFactory.create('\uE161', buttonStyle);
		i1 = i1.withSize(100);
		Button2 saveButton = new Button2("Salvar", i1);
		saveButton.setKind(2);
		saveButton.getLayoutStyle().setAlignment(4);
		Style style4 = saveButton.getStyle();
		style4.setBorder(Font.create(64, 0, 8));
		style4.setBackground(ColorPalette.colorForestGreen);
		style4.setForeground(Colors.white);
		Style style42 = saveButton.getFocusStyle();
		style42.setBorder(Font.create(64, 0, 8));
		style42.setBackground(Colors.lightGray);
		style42.setForeground(Colors.lightGray);
		Style style82 = saveButton.getDisabledStyle();
		style82.setBorder(Font.create(64, 0, 8));
		style82.setBackground(Colors.lightGray);
		style82.setForeground(Colors.lightGray);
		saveButton.getLayoutStyle().setLayoutType((byte) 2);
		saveButton.getLayoutStyle().setPadding(0, 0, 0, 1);
		saveButton.getLayoutStyle().setAlignment(4);
		saveButton.addActionListener(new ActionListener(){
			@Override
			public void actionPerformed(ActionEvent evt) {
				saveRecord();
			}
		});

		return saveButton;
	}

	private Button2 createSettingsButton() {
		Style buttonStyle = StyleFactory.instance().get("Button");
		buttonStyle.setForeground(ColorPalette.colorForestGreen);
		buttonStyle.setBackground(ColorPalette.colorForestGreen);
		buttonStyle.setAlignment(4);

		Icon i1 = IconFactory.create('\uE8B8', buttonStyle);
		i1 = i1.withSize(100);
		Button2 settingsButton = new Button2("Ajustes", i1);
		settingsButton.setKind(2);
		Style style4 = settingsButton.getStyle();
		style4.setBorder(Font.create(64, 0, 8));
		style4.setBackground(ColorPalette.colorForestGreen);
		style4.setForeground(Colors.lightGray);
		Style style42 = settingsButton.getFocusStyle();
		style42.setBorder(Font.create(64, 0, 8));
		style42.setBackground(Colors.lightGray);
		style42.setForeground(Colors.lightGray);
		settingsButton.getLayoutStyle().setLayoutType((byte) 2);
		settingsButton.getLayoutStyle().setPadding(0, 0, 0, 0);
		settingsButton.getLayoutStyle().setAlignment(4);
		settingsButton.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent evt) {
				// Delegates the click to the listener that SettingsHandler supplies. The handler
				// field is assigned in the constructor after this button is built, which works
				// because it is read only when the button is clicked.
				settingsHandler.getListener().actionPerformed(evt);
			}
		});

		return settingsButton;
	}

	/**
	 * Builds one category button wrapped in its own rounded side panel and returns the panel, not
	 * the button. step must be one of the six case values, 0 to 5. The button is always the
	 * panel's only child at index 0, and both the click handler and updateTab reach it through
	 * getComponent(0).
	 */
	private Panel buildCategoryTab(final int step)
	{
		Style buttonStyle = StyleFactory.instance().get("Button");
		buttonStyle.setForeground(ColorPalette.colorForestGreen);
		buttonStyle.setBackground(ColorPalette.colorForestGreen);
		buttonStyle.setAlignment(4);


		Button2 result = null;
		Icon i1;

		switch (step) {
			case stepA:
				i1 = IconFactory.create('\uE7FE', buttonStyle);
				i1 = i1.withSize(100);
				result = new Button2("Cadastro", i1);
				break;
			case stepB:
				i1 = IconFactory.create('\uE7FB', buttonStyle);
				i1 = i1.withSize(100);
				result = new Button2("Admissão", i1);
				break;
			case stepC:
				i1 = IconFactory.create('\ue242', buttonStyle);
				i1 = i1.withSize(100);
				result = new Button2("Avaliação", i1);
				break;
			case stepA+3:
				i1 = IconFactory.create('\uea70', buttonStyle);
				i1 = i1.withSize(100);
				result = new Button2("Cuidados", i1);
				break;
			case stepA+4:
				i1 = IconFactory.create('\uF041', buttonStyle);
				i1 = i1.withSize(100);
				result = new Button2("Comercial", i1);
				break;
			case stepA+5:
				i1 = IconFactory.create('\uE92C', buttonStyle);
				i1 = i1.withSize(100);
				result = new Button2("Condição", i1);
				break;
			}

		result.setKind(2);
		Style style4 = result.getStyle();
		style4.setBorder(Font.create(64, 0, 8));
		style4.setBackground(ColorPalette.colorForestGreen);
		style4.setForeground(Colors.lightGray);
		Style style42 = result.getFocusStyle();
		style42.setBorder(Font.create(64, 0, 8));
		style42.setBackground(Colors.lightGray);
		style42.setForeground(Colors.lightGray);
		result.getLayoutStyle().setLayoutType((byte) 2);
		result.getLayoutStyle().setPadding(0, 0, 0, 0);
		result.getLayoutStyle().setAlignment(4);
		// All six buttons get the same listener. It compares the event source with the first child
		// of each side panel to pick the tab index. registerTab through conditionTab are assigned
		// only after this method returns, which works because they are read at click time.
		result.addActionListener(new ActionListener(){
			@Override
			public void actionPerformed(ActionEvent evt) {

					if (evt.getSource() == (Button2) registerTab.getComponent(0))
						tabs.setSelectedTab(0);
					else if (evt.getSource() == (Button2) admissionTab.getComponent(0))
						tabs.setSelectedTab(1);
					else if (evt.getSource() == (Button2) evaluationTab.getComponent(0))
						tabs.setSelectedTab(2);
					else if (evt.getSource() == (Button2) careTab.getComponent(0))
						tabs.setSelectedTab(3);
					else if (evt.getSource() == (Button2) commercialTab.getComponent(0))
						tabs.setSelectedTab(4);
					else if (evt.getSource() == (Button2) conditionTab.getComponent(0))
						tabs.setSelectedTab(5);


			}
		});

		Panel sideTab = new Panel(new FlowLayout(4));
		sideTab.add(result);

		Stroke border = new Stroke(2.0f, 2, 0, 1.0f);
		sideTab.getLayoutStyle().setSpacing(RoundRectBorder.create().setOffset(0).setRadius(10).setBorder(border));
		sideTab.getLayoutStyle().setBorderLayout((byte) 2);
		sideTab.getLayoutStyle().setInsets(0, 0, 0, 0);
		sideTab.getLayoutStyle().setLayoutType((byte) 2);
		sideTab.getLayoutStyle().setPadding(0, 0, 0, 0);
		if (step==stepA)
			sideTab.getLayoutStyle().setRow(1);
		else if (step==stepA+5)
			sideTab.getLayoutStyle().setColumn(1);

		sideTab.getLayoutStyle().setForeground(ColorPalette.colorSteelBlue);
		sideTab.getLayoutStyle().setBackground(ColorPalette.colorTeal);
		sideTab.getLayoutStyle().setHeight(30);

		return sideTab;
	}

	/**
	 * Removes the checked items from the patient record, when one is loaded, and then from the
	 * dialog. Medicament rows are matched by their CodeName string and service rows by their
	 * SCProcedure Long, the keys the lists were created with in createCarePanel. An exception at
	 * any step is reported in a message box, and the steps after it do not run.
	 */
	private void deleteItems(SelectionDialog selectionDialog, RecordSet rsFilter) {
		try {
			if (record != null) {
				if (selectionDialog == medicamentList)
					record.removeMedicaments(rsFilter);
				else
					record.removeServices(rsFilter);
			}
			if (selectionDialog == medicamentList) {
				String[] params = new String[rsFilter.records.size()];
				int i = 0;
				for (Iterator<Record> it = rsFilter.records.iterator(); it.hasNext();) {
					// This loop variable shadows the record field only inside the loop; the null
					// check after the loop reads the field again.
					Record record = it.next();
					params[i] = record.get("CodeName").asString();
					i++;
				}
				selectionDialog.removeItems(params);

				// Medicaments are renumbered after a removal. With no patient, setMedicamentList
				// rewrites Item as 1..n over what remains; with a patient, the list is redrawn
				// from record.getMedicaments(). Removing services does no renumbering.
				if (record == null)
					setMedicamentList(medicamentList.getLastSelected());
				else
					medicamentList.setItems(record.getMedicaments());
			} else {
				Long[] params = new Long[rsFilter.records.size()];
				int i = 0;
				for (Iterator it = rsFilter.records.iterator(); it.hasNext();) {
					Record record = (Record) it.next();
					params[i] = (Long) record.get("SCProcedure").getValue();
					i++;
				}
				selectionDialog.removeItems(params);
			}
		} catch (Exception ex) {
			MessageBox.show(MessageType.ERROR, DialogOptions.OK, "Erro ao executar a operação.\n" + ex.getMessage());
		}
	}

	/**
	 * Requires a saved patient and the commercial fields that validateRequired checks, then asks
	 * for confirmation. Before the asynchronous EvalSeniorProgram call, the button is disabled and
	 * the busy indicator shown. Both callbacks and the outer catch re-enable the button, because
	 * saveRecord refuses to run while it is disabled.
	 */
	private void generatePai() {
		try {
			if (record != null) {
				if (!validateRequired()) {
					return;
				}
				if (!MessageBox.show(MessageType.CONFIRMATION, DialogOptions.YES_NO, "Deseja gerar PAI para:\n" + nameField.getText() + " ? (s/n)"))
					return;
				generatePaiButton.setEnabled(false);

				setBusy(true);

				RecordSet rsFilter = new RecordSet();
				// record here is still the field. The local Record named record is declared just
				// below and shadows the field from then on, which is why the callback writes
				// NetworkUtil.this.record.
				DataField fldID = new DataField("ID", "Long", record.getPatientId());
				Record record = new Record();
				record.add(fldID);
				rsFilter.add(record);

				Map<String, Object> params = new HashMap<String, Object>();
				params.put("rsInput", rsFilter);
				params.put("rsFilter", new RecordSet());
				ServiceCallback callback = new ServiceCallback<Map<String, RecordSet>>() {
					@Override
					public void onError(ServiceError err) {
						setBusy(false);

						// Server errors are reduced to their distinct translation texts, one per
						// line. For example, two error records with the same text produce a single
						// line.
						ArrayList<String> listErros = extractMessages(err);
						StringBuilder msgErro = new StringBuilder();
						for (String erro : listErros) {
							msgErro.append(erro).append("\n");
						}
						MessageBox.show(MessageType.INFORMATION, DialogOptions.OK, "Erro ao executar a operação.\n\n" + msgErro.toString());
						generatePaiButton.setEnabled(true);
					}

					@Override
					public void onSuccess(Map<String, RecordSet> result) {
						try {
							setBusy(false);

							MessageBox.show(MessageType.INFORMATION, DialogOptions.OK, "Operação realizada com sucesso.");
							IwMobileApp.getInstance().pollNotifications();
							paiGenerated = true;

							// The first result row carries the IDBudget. Storing it on the patient
							// record lets printBudget find the budget without reloading the
							// patient. An empty result leaves the previous budget id in place.
							RecordSet rs = result.get("rsResult");
							if ((rs != null) && (rs.records.size() > 0))
							{
								Long idBudget = (Long) rs.records.get(0).get("IDBudget").getValue();
								NetworkUtil.this.record.setBudgetId(idBudget);
							}

							generatePaiButton.setEnabled(true);
						} catch (Exception ex) {
							generatePaiButton.setEnabled(true);
							MessageBox.show(MessageType.ERROR, DialogOptions.OK, "Erro ao executar a operação.\n" + ex.getMessage());
						}
					}
				};
				session.callAsync("BOSetCapExec", "MtsSetExeCareProgram", "EvalSeniorProgram", params, callback);
			} else {
				MessageBox.show(MessageType.INFORMATION, DialogOptions.OK, "Salve as informações do residente para continuar...");
			}
		} catch (Exception ex) {
			setBusy(false);
			generatePaiButton.setEnabled(true);
			MessageBox.show(MessageType.ERROR, DialogOptions.OK, "Erro ao executar a operação.\n" + ex.getMessage());
		}
	}

	/**
	 * Validation runs in a fixed order and stops at the first failure. The order is: no generation
	 * in progress, a branch chosen, a non-blank name, the patient and payer CPFs (each checked
	 * only when non-empty), then the duplicate-CPF lookup. The row is built by buildPatientRecord,
	 * with the patient's id or null for a new patient, and saved to GlbSenior.
	 */
	private void saveRecord() {
		try {
			if (!generatePaiButton.isEnabled()) {
				MessageBox.show(MessageType.INFORMATION, DialogOptions.OK, "Aguarde o término da operação 'Gerar PAI' para continuar...");
				return;
			}

			if (providerField.getSelectedId() == null) {
				MessageBox.show(MessageType.INFORMATION, DialogOptions.OK, "Preencha o campo Filial para continuar...");
				return;
			}
			if (nameField.getText() == null || nameField.getText().trim().length() == 0) {
				MessageBox.show(MessageType.INFORMATION, DialogOptions.OK, "Preencha o campo Nome para continuar...");
				return;
			}
			if (cpfField.getText().length() > 0 && !isValidCpf(cpfField.getText())) {
				MessageBox.show(MessageType.INFORMATION, DialogOptions.OK, "CPF digitado do paciente é inválido.");
				return;
			}
			if (payerCpfField.getText().length() > 0 && !isValidCpf(payerCpfField.getText())) {
				MessageBox.show(MessageType.INFORMATION, DialogOptions.OK, "CPF digitado do responsável financeiro é inválido.");
				return;
			}

			// The duplicate-CPF check runs only for a new patient; updates to a loaded record skip
			// it. A blank CPF also skips it.
			if (record == null && cpfField.getText().length() > 0 && cpfExists()) {
				MessageBox.show(MessageType.INFORMATION, DialogOptions.OK, "CPF do paciente digitado já foi cadastrado. Faça uma nova pesquisa ou insira outro CPF.");
				return;
			}

			// newRow is decided before the save, from whether a patient was loaded, not from the
			// server response.
			Long id = null;
			boolean newRow = true;
			if (record != null) {
				id = record.getPatientId();
				newRow = false;
			}
			RecordSet input = buildPatientRecord(id);
			RecordSet output = ComponentFactory.save(session, "GlbSenior", input);


			// A new patient is re-read by the ID the save returned, so record holds the server's
			// full row. The nursing care, medicaments and services the user picked before saving
			// are then copied from the dialogs into it. An empty save response shows a generic
			// error and leaves record null, so the next save tries an insert again.
			if ( newRow ) {
				if (output != null && !output.records.isEmpty()) {
					Long patientId = (Long)output.records.get(0).get("ID").getValue();
					RecordSet rsFilter = new RecordSet();
					DataField fldID = new DataField("ID", "Long", patientId);
					Record record = new Record();
					record.add(fldID);
					rsFilter.add(record);

					RecordSet rs = fetchPatients(rsFilter, new RecordSet());

					// Inside this block the local Record named record shadows the field, hence the
					// explicit this.record.
					this.record = new SeniorCareData(rs.records.get(0));

					RecordSet nursingCare = careList.getLastSelected();
					RecordSet medicaments = medicamentList.getLastSelected();
					RecordSet services = serviceList.getLastSelected();

					if (nursingCare != null)
						this.record.setNursingCare(nursingCare);
					if (medicaments != null)
						this.record.addMedicaments(medicaments);
					if (services != null)
						this.record.addServices(services);

					MessageBox.show(MessageType.INFORMATION, DialogOptions.OK, "Paciente inserido com sucesso.");
				} else
					MessageBox.show(MessageType.ERROR, DialogOptions.OK, "Erro ao executar a operação.");
			} else
				MessageBox.show(MessageType.INFORMATION, DialogOptions.OK, "As informações foram atualizadas.");
		} catch (Exception ex) {
			MessageBox.show(MessageType.ERROR, DialogOptions.OK, "Erro ao executar a operação.\n" + ex.getMessage());
		}
	}

	/**
	 * Asks GetAttendancePlace for places in one department with Availability 1, and with the
	 * chosen comfort level when one is given. Returns the rsResult set, or null after showing an
	 * error; callers treat null and an empty set alike.
	 */
	private RecordSet findRooms(Long IDDepartment, Integer ComfortLevel) {
		try {
			RecordSet filter = new RecordSet();
			DataField fldIDDepartment = new DataField("IDDepartment", "Long", IDDepartment);
			DataField fldAvailability = new DataField("Availability", "Integer", 1);
			Record record = new Record();
			record.add(fldIDDepartment);
			record.add(fldAvailability);
			if (ComfortLevel != null)
				record.add(new DataField("ComfortLevel", "Integer", ComfortLevel));
			filter.add(record);

			Map<String, Object> params = new HashMap<String, Object>();
			params.put("rsFilter", filter);
			params.put("rsInput", new RecordSet());

			Map<String, Object> result = session.call("BOGetGlbConfig", "NetGetCfgGlobal", "GetAttendancePlace", params);

			return (RecordSet) result.get("rsResult");
		} catch (Exception ex) {
			MessageBox.show(MessageType.ERROR, DialogOptions.OK, "Erro ao obter quartos.\n" + ex.getMessage());
		}
		return null;
	}

	/**
	 * Runs a fixed stored query with an empty filter. On failure it shows the error and returns
	 * null, which editNursingCare passes to MultiSelectPanel unchanged.
	 */
	private RecordSet loadStandardPrescriptions() {
		try {
			RecordSet rsFilter = new RecordSet();
			return ComponentFactory.query(session, 172L, -115, rsFilter);
		} catch (Exception ex) {
			MessageBox.show(MessageType.ERROR, DialogOptions.OK, "Erro ao obter prescrições de enfermagem padronizadas.\nSQLCommand[-115] - " + ex.getMessage());
		}
		return null;
	}

	/**
	 * Looks up the row named BUDGET in GlbIwMobFamilyCfg and returns its ParamValue text. Every
	 * failure, including an error flag in the result, is caught here, shown, and turned into null.
	 * No rows also gives null, so printBudget sees the same value for a missing parameter and a
	 * failed lookup.
	 */
	private String loadBudgetParam() throws Exception{
		String result = null;
		try {
			RecordSet rsFilter = new RecordSet();
			DataField fldName = new DataField("Name", "String", "BUDGET");
			Record record = new Record();
			record.add(fldName);
			rsFilter.add(record);

			Map<String, Object> params = new HashMap<String, Object>();
			params.put("TableName", "GlbIwMobFamilyCfg");
			params.put("OrderBy", "ID");
			params.put("rsInput", new RecordSet());
			params.put("rsFilter", rsFilter);
			params.put("Security", "0");
			Map<String, Object> resultMap = session.call("BOGetDpcExec", "MtsGetExeDpcTable", "GetRecord", params);
			RecordSet rsResult = (RecordSet) resultMap.get("rsResult");

			if (hasError(rsResult))
				throw new Exception("Erro ao obter parâmetro de pdf orçamento");

			if (rsResult != null && rsResult.records.size() > 0) {
				Record r2 = rsResult.records.get(0);
				return r2.get("ParamValue").asString();
			}
		} catch (Exception ex) {
			MessageBox.show(MessageType.ERROR, DialogOptions.OK, ex.getMessage());
			return null;
		}
		return result;
	}

	/**
	 * Loads the departments of one branch, filtered by DepartmentType 1 and Active 1 and ordered
	 * by Name. Returns null after showing an error.
	 */
	private RecordSet loadSectors(Long IDHealthProvider) {
		try {
			RecordSet rsFilter = new RecordSet();
			DataField fldIDHealthProvider = new DataField("IDHealthProvider", "Long", IDHealthProvider);
			DataField fldDeptType = new DataField("DepartmentType", "Integer", 1);
			DataField fldActive = new DataField("Active", "Integer", 1);
			Record record = new Record();
			record.add(fldIDHealthProvider);
			record.add(fldDeptType);
			record.add(fldActive);
			rsFilter.add(record);

			return ComponentFactory.queryTable(session, "GlbDepartment", new RecordSet(), rsFilter, "Name");
		} catch (Exception ex) {
			MessageBox.show(MessageType.ERROR, DialogOptions.OK, "Erro ao obter setores.\n" + ex.getMessage());
		}
		return null;
	}

	/**
	 * Collects every tab into one GlbSenior row. Most values go through fieldValue, so blank text,
	 * an unselected list or option, or an empty date become null. IDNumber1 and PatientName are
	 * read directly, so an empty CPF is sent as an empty string. ShortName is derived from the
	 * current name, not read from the Apelido field. A non-numeric discount makes
	 * Double.parseDouble throw, and saveRecord reports it.
	 */
	private RecordSet buildPatientRecord(Long id) throws Exception {
		RecordSet rsInput = new RecordSet();
		Record record = new Record();
		record.add(new DataField("ID", "Long", id));
		record.add(new DataField("IDNumber1", "String", cpfField.getText()));
		record.add(new DataField("PatientName", "String", nameField.getText()));
		record.add(new DataField("ShortName", "String", shortName(nameField.getText())));
		record.add(new DataField("MotherName", "String", fieldValue(motherField)));
		record.add(new DataField("Birthday", "Date", fieldValue(birthdayField)));
		record.add(new DataField("BloodType", "Integer", fieldValue(bloodTypeField)));
		record.add(new DataField("Gender", "Integer", fieldValue(genderField)));
		record.add(new DataField("FamilySupport", "Integer", fieldValue(familySupportField)));
		record.add(new DataField("RetirementType", "Integer", fieldValue(retirementField)));

		record.add(new DataField("PayerIDNumber1", "String", fieldValue(payerCpfField)));
		record.add(new DataField("PayerName", "String", fieldValue(payerNameField)));
		record.add(new DataField("PayerTelephone", "String", fieldValue(payerPhoneField)));
		record.add(new DataField("PayerEmail", "String", fieldValue(payerEmailField)));

		record.add(new DataField("KATZ_ATIV", "Integer", fieldValue(activitiesField)));
		record.add(new DataField("KATZ_BANHO", "Integer", fieldValue(bathingField)));
		record.add(new DataField("KATZ_VESTIR", "Integer", fieldValue(dressingField)));
		record.add(new DataField("KATZ_BANHEIRO", "Integer", fieldValue(toiletField)));
		record.add(new DataField("KATZ_TRANSF", "Integer", fieldValue(transferField)));
		record.add(new DataField("KATZ_CONT", "Integer", fieldValue(continenceField)));
		record.add(new DataField("KATZ_ALIMENT", "Integer", fieldValue(feedingField)));
		record.add(new DataField("KATZ_CLASSIF", "Integer", fieldValue(classificationField)));

		record.add(new DataField("IDHealthProvider", "Long", fieldValue(providerField)));
		record.add(new DataField("IDContract", "Long", fieldValue(contractField)));
		record.add(new DataField("SCComplexityLevel", "Long", fieldValue(complexityField)));
		record.add(new DataField("IDDepartment", "Long", fieldValue(sectorField)));
		record.add(new DataField("IDAttendancePlace", "Long", fieldValue(roomField)));
		record.add(new DataField("ComfortLevel", "Integer", fieldValue(comfortField)));

		record.add(new DataField("AttendanceProgram", "Integer", fieldValue(attendanceField)));
		String percent = (String)fieldValue(discountField);
		Double value = null;
		if (percent != null) value = Double.parseDouble(percent);
		record.add(new DataField("Discount", "Double", value));
		record.add(new DataField("ReservationEnd", "Date", fieldValue(reservationEndField)));

		record.add(new DataField("Diagnostic", "String", fieldValue(diagnosisField)));
		record.add(new DataField("AllergyNotes", "String", fieldValue(allergyField)));
		record.add(new DataField("Profile", "String", fieldValue(profileField)));

		record.add(new DataField("_KEYNAME", "String", "ID"));
		// _NEWROW is 1 exactly when no id is given, marking an insert; _KEYNAME names ID as the
		// key column.
		record.add(new DataField("_NEWROW", "Integer", new Integer(id == null ? 1 : 0)));
		// Positions of empty fields that the server must set to null
		int c = 0;
		String setNull = "|";
		// c counts every field, including the skipped ID, _KEYNAME and _NEWROW, so each number is
		// the field's position in record.fields. With ID at 0, an empty MotherName (position 4)
		// and an empty Birthday (position 5) give "|4|5|". When nothing is null the string stays
		// "|" and no _SETNULL field is added.
		for (Iterator it = record.fields.iterator(); it.hasNext();) {
			DataField field = (DataField) it.next();
			if (!field.getName().equalsIgnoreCase("ID") &&
					!field.getName().equalsIgnoreCase("_KEYNAME") &&
					!field.getName().equalsIgnoreCase("_NEWROW") &&
					field.getValue() == null)
				setNull += c + "|";
			c++;
		}
		if (setNull.length() > 1)
			record.add(new DataField("_SETNULL", "String", setNull));
		rsInput.add(record);
		return rsInput;
	}

	/**
	 * Runs GetRecordSql with fixed FormID and KeyIndex arguments and a contract filter. The
	 * returned rows must carry ID and Name, which onListChanged reads. Returns null after showing
	 * an error.
	 */
	private RecordSet loadComplexityLevels(Long IDContract) {
		try {
			RecordSet rsFilter = new RecordSet();
			DataField fldIDContract = new DataField("IDContract", "Long", IDContract);
			Record record = new Record();
			record.add(fldIDContract);
			rsFilter.add(record);
			Map<String, Object> params = new HashMap<String, Object>();
			params.put("ID", new Long(0L));
			params.put("FormID", 1039L);
			params.put("KeyIndex", 180);
			params.put("rsInput", new RecordSet());
			params.put("rsFilter", rsFilter);

			Map<String, Object> result = this.session.call("BOGetDpcExec", "MtsGetExeDpcTable", "GetRecordSql", params);
			return (RecordSet) result.get("rsResult");
		} catch (Exception ex) {
			MessageBox.show(MessageType.ERROR, DialogOptions.OK, "Erro ao obter níveis de complexidade por contrato.\n" + ex.getMessage());
		}
		return null;
	}

	/**
	 * Every patient read goes through GetSenior: each search, the reload after an insert, and the
	 * pick from a result list. Exceptions propagate to the caller, which shows its own message.
	 */
	private RecordSet fetchPatients(RecordSet rsFilter, RecordSet input) throws Exception {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("rsFilter", rsFilter);
		params.put("rsInput", input);

		Map<String, Object> result = this.session.call("BOGetGlbConfig", "NetGetCfgGlobal", "GetSenior", params);
		return (RecordSet) result.get("rsResult");
	}

	/**
	 * Turns a field into the value stored in the row. Text counts only when it has a non-blank
	 * character, and is returned untrimmed. A list gives its selected id. An option gives its
	 * value when above -1, so 0 is kept and -1 means nothing chosen. A calendar gives its date.
	 * Any other component type gives null.
	 */
	private Object fieldValue(Component component) {
		if (component instanceof InputDialog) {
			InputDialog inputDialog = (InputDialog) component;
			if (inputDialog.getText() != null && inputDialog.getText().trim().length() > 0)
				return inputDialog.getText();
			return null;
		} else if (component instanceof EditDialog) {
			EditDialog editDialog = (EditDialog) component;
			if (editDialog.getText() != null && editDialog.getText().trim().length() > 0)
				return editDialog.getText();
			return null;
		} else if (component instanceof ListDialog) {
			ListDialog listDialog = (ListDialog) component;
			if (listDialog.getSelectedId() != null)
				return listDialog.getSelectedId();
			return null;
		} else if (component instanceof MapSelectDialog) {
			MapSelectDialog mapDialog = (MapSelectDialog) component;
			if (mapDialog.getSelectedValue() > -1)
				return mapDialog.getSelectedValue();
			return null;
		} else if (component instanceof CalendarField) {
			return ((CalendarField) component).getDate();
		}
		return null;
	}

	/**
	 * Called only while no patient is loaded. Appends the form's first row to the dialog's current
	 * items and rewrites Item as 1..n before redrawing; for example, a third medicament gets Item
	 * 3.
	 */
	private void addMedicament(RecordSet input) {
		RecordSet medications = medicamentList.getLastSelected();
		medications.add(input.records.get(0));

		RecordSet medicaments = numberItems(medications);
		medicamentList.setItems(medicaments);
	}

	/**
	 * Unsaved-patient counterpart of addMedicament for services. The row is appended without
	 * renumbering.
	 */
	private void addService(RecordSet input) {
		RecordSet r = serviceList.getLastSelected();
		r.add(input.records.get(0));
		serviceList.setItems(r);
	}

	/**
	 * True when the result set carries an ERROR or ERROR_ flag. A null set counts as no error, so
	 * callers still check for null or empty separately.
	 */
	private boolean hasError(RecordSet rsResult) {
		if (rsResult != null && (ComponentFactory.containsFlag(rsResult, "ERROR") || ComponentFactory.containsFlag(rsResult, "ERROR_"))) {
			return true;
		}
		return false;
	}

	// Called when the selected tab changes: restyles the tab buttons and updates the section title.
	static void onTabChanged(NetworkUtil view, Tabs tabs, int oldIndex, int newIndex) {
		// Example: moving from tab 0 to tab 3 shrinks the Cadastro button back to height 30, grows
		// Cuidados to height 70 and sets the title to Enfermagem / Medicação. An index outside 0
		// to 5 matches no case and changes nothing in that switch.
		switch (oldIndex) {
			case 0:
				view.updateTab(0, false);
				break;
			case 1:
				view.updateTab(1, false);
				break;
			case 2:
				view.updateTab(2, false);
				break;
			case 3:
				view.updateTab(3, false);
				break;
			case 4:
				view.updateTab(4, false);
				break;
			case 5:
				view.updateTab(5, false);
				break;
		}
		switch (newIndex) {
			case 0:
				view.updateTab(0, true);
				view.sectionTitle.setText("Identificação - Cadastro");
				break;
			case 1:
				view.updateTab(1, true);
				view.sectionTitle.setText("Identificação - Admissão");
				break;
			case 2:
				view.updateTab(2, true);
				view.sectionTitle.setText("Avaliação da Dependência Funcional");
				break;
			case 3:
				view.updateTab(3, true);
				view.sectionTitle.setText("Enfermagem / Medicação");
				break;
			case 4:
				view.updateTab(4, true);
				view.sectionTitle.setText("Comercial");
				break;
			case 5:
				view.updateTab(5, true);
				view.sectionTitle.setText("Diagnósticos / Alergias");
				break;
		}
		// Both icons are cleared, so after the first tab change no tab keeps the icon createTabBar
		// gave tab 0.
		tabs.setTabIcon(oldIndex, null);
		tabs.setTabIcon(newIndex, null);
		view.sectionTitle.revalidate();
	}

	/**
	 * Edits the highlighted medicament in PrescriptionItemPanel. The screen that is current before
	 * the form opens is captured, and the back action closes it. On a confirmed result, a loaded
	 * patient gets the change through updateMedicament and the list is rebuilt from the record.
	 * Without a patient, the dialog's own items are only renumbered and redrawn.
	 */
	private void editMedicament() {
		Record item = medicamentList.getSelectedRecord();
		if (item == null) {
			MessageBox.show(MessageType.INFORMATION, DialogOptions.OK, "Selecione um item para editar.");
			return;
		}
		final Screen currentScreen = Application.instance().getScreen();

		Long patientId = record != null ? record.getPatientId() : null;
		// Reloads the synonyms if the constructor's load left this one null; loadSynonyms reports
		// its own failure.
		if (medicamentSynonym == null)
			loadSynonyms();

		RecordSet currentList = medicamentList.getLastSelected();
		final PrescriptionItemPanel form = new PrescriptionItemPanel(session, "Editar Medicamento", currentList, item, patientId, medicamentSynonym);
		form.show();
		form.setBackAction(new Action(IwMobileApp.getInstance().translate("TT_Back")) {
			@Override
			public void actionPerformed(ActionEvent evt) {
				if (form.getResult() != null && form.isConfirmed()) {
					if (record != null) {
						try {
							record.updateMedicament(form.getResult());
							RecordSet r = record.getMedicaments();

							medicamentList.clear();
							medicamentList.setItems(r);
						} catch (Exception ex) {
							MessageBox.show(MessageType.ERROR, DialogOptions.OK, "Erro ao executar a operação.\n" + ex.getMessage());
						}
					} else
						setMedicamentList(medicamentList.getLastSelected());
				}

				currentScreen.close();
			}
		});
	}

	/**
	 * Offers the standard nursing prescriptions, with those already in careList pre-checked
	 * (matched on IDPrescNurseStd). A result of 1 accepts the selection, which replaces the whole
	 * care set: on the patient record when one is loaded, otherwise only in careList. Any other
	 * result leaves both unchanged.
	 */
	private void editNursingCare() {
		final Screen currentScreen = Application.instance().getScreen();

		RecordSet items = loadStandardPrescriptions();
		final MultiSelectPanel form = new MultiSelectPanel(session, "Cuidados de Enfermagem", items, careColumns, new LinkedHashMap(), new LinkedHashMap());
		form.selectMatching(careList.getLastSelected(), "IDPrescNurseStd");
		form.show();
		form.setBackAction(new Action(IwMobileApp.getInstance().translate("TT_Back")) {
			@Override
			public void actionPerformed(ActionEvent evt) {
				if (form.getResult() == 1) {
					if (record != null) {
						try {
							record.setNursingCare(form.getSelection());
							RecordSet r = record.getNursingCare();

							careList.clear();
							careList.setItems(r);
						} catch (Exception ex) {
							MessageBox.show(MessageType.ERROR, DialogOptions.OK, "Erro ao executar a operação.\n" + ex.getMessage());
						}
					} else
						assignNursingCare(form.getSelection());
				}

				currentScreen.close();
			}
		});
	}

	/**
	 * Same pattern as editMedicament, for additional services. A confirmed edit goes through
	 * updateService when a patient is loaded; otherwise setServiceList redraws the dialog's items
	 * without renumbering.
	 */
	private void editService() {
		Record item = serviceList.getSelectedRecord();
		if (item == null) {
			MessageBox.show(MessageType.INFORMATION, DialogOptions.OK, "Selecione um item para editar.");
			return;
		}
		if (serviceSynonym == null)
			loadSynonyms();
		final Screen currentScreen = Application.instance().getScreen();

		Long patientId = record != null ? record.getPatientId() : null;
		RecordSet currentList = serviceList.getLastSelected();
		final AdditionalServiceForm form = new AdditionalServiceForm(session, "Editar Serviços Adic.", currentList, item, patientId, serviceSynonym);
		form.show();
		form.setBackAction(new Action(IwMobileApp.getInstance().translate("TT_Back")) {
			@Override
			public void actionPerformed(ActionEvent evt) {
				if (form.getResult() != null && form.isConfirmed()) {
					if (record != null) {
						try {
							record.updateService(form.getResult());
							RecordSet r = record.getServices();

							serviceList.clear();
							serviceList.setItems(r);
						} catch (Exception ex) {
							MessageBox.show(MessageType.ERROR, DialogOptions.OK, "Erro ao executar a operação.\n" + ex.getMessage());
						}
					} else
						setServiceList(serviceList.getLastSelected());
				}

				currentScreen.close();
			}
		});
	}

	/**
	 * Opens an empty PrescriptionItemPanel, given the current list and the patient id when one
	 * exists. A confirmed result goes to the patient through addMedicaments, and the list is
	 * redrawn from the record. Without a patient, addMedicament keeps the item in the dialog, and
	 * saveRecord copies the list into the record after the first insert.
	 */
	private void insertMedicament() {
		final Screen currentScreen = Application.instance().getScreen();

		Long patientId = record != null ? record.getPatientId() : null;
		if (medicamentSynonym == null)
			loadSynonyms();

		RecordSet currentList = medicamentList.getLastSelected();

		final PrescriptionItemPanel form = new PrescriptionItemPanel(session, "Inserir Medicamento", currentList, patientId, medicamentSynonym);
		form.show();
		form.setBackAction(new Action(IwMobileApp.getInstance().translate("TT_Back")) {
			@Override
			public void actionPerformed(ActionEvent evt) {
				if (form.getResult() != null && form.isConfirmed()) {
					if (record != null) {
						try {
							record.addMedicaments(form.getResult());
							RecordSet r = record.getMedicaments();

							medicamentList.clear();
							medicamentList.setItems(r);
						} catch (Exception ex) {
							MessageBox.show(MessageType.ERROR, DialogOptions.OK, "Erro ao executar a operação.\n" + ex.getMessage());
						}
					} else
						addMedicament(form.getResult());
				}

				currentScreen.close();
			}
		});
	}

	/**
	 * Service counterpart of insertMedicament. A confirmed result is added through
	 * record.addServices, or kept in the dialog by addService while no patient exists.
	 */
	private void insertService() {
		final Screen currentScreen = Application.instance().getScreen();

		if (serviceSynonym == null)
			loadSynonyms();
		Long patientId = record != null ? record.getPatientId() : null;
		RecordSet currentList = serviceList.getLastSelected();
		final AdditionalServiceForm form = new AdditionalServiceForm(session, "Inserir Serviço / Taxa", currentList, patientId, serviceSynonym);
		form.show();
		form.setBackAction(new Action(IwMobileApp.getInstance().translate("TT_Back")) {
			@Override
			public void actionPerformed(ActionEvent evt) {
				if (form.getResult() != null && form.isConfirmed()) {
					if (record != null) {
						try {
							record.addServices(form.getResult());
							RecordSet r = record.getServices();

							serviceList.clear();
							serviceList.setItems(r);
						} catch (Exception ex) {
							MessageBox.show(MessageType.ERROR, DialogOptions.OK, "Erro ao executar a operação.\n" + ex.getMessage());
						}
					} else
						addService(form.getResult());
				}

				currentScreen.close();
			}
		});
	}

	/**
	 * Computes the two CPF check digits from the first nine digits, using weights 10..2 and then
	 * 11..2; a remainder mod 11 below 2 maps to 0. The input must be exactly nine digit
	 * characters, because the work array has nine slots. Example for 111444777: the weighted sum
	 * is 162 and 162 % 11 = 8, so the first digit is 3. The second sum is 204 and 204 % 11 = 6, so
	 * the second digit is 5, giving 35.
	 */
	public static int[] computeCpfCheckDigits(String cpf) {
		int[] retorno = new int[2];

		int[] arrayCpf = new int[9];
		for (int i=0; i < cpf.length(); i++) {
			arrayCpf[i] = Integer.parseInt(new Character(cpf.charAt(i)).toString());
		}

		int[] fatores = {10, 9, 8, 7, 6, 5, 4, 3, 2};

		int soma = 0;
		for (int i = 0; i < cpf.length(); i++)
			soma += arrayCpf[i] * fatores[i];

		int resto = soma % 11;
		if (resto == 0 || resto == 1)
			retorno[0] = 0;
		else
			retorno[0] = 11 - resto;

		int[] fatores2 = {11, 10, 9, 8, 7, 6, 5, 4, 3, 2};
		int[] arrayCpf2 = new int[10];
		for (int i=0; i < 9; i++)
			arrayCpf2[i] = arrayCpf[i];
		arrayCpf2[9] = retorno[0];

		soma = 0;
		for (int i = 0; i < 10; i++)
			soma += arrayCpf2[i] * fatores2[i];

		resto = soma % 11;

		if (resto == 0 || resto == 1)
			retorno[1] = 0;
		else
			retorno[1] = 11 - resto;

		return retorno;
	}

	/**
	 * Repaints one category button. Selected gives colorNavy and height 70; unselected gives
	 * colorForestGreen and height 30. The icon is recreated with a style of that colour and set on
	 * the button found as the side panel's first child. An index outside 0 to 5 changes no button
	 * but still calls refresh.
	 */
	final void updateTab(int index, boolean selected) {
		int color = ColorPalette.colorForestGreen;
		int h = 30;
		if (selected) {
			color = ColorPalette.colorNavy;
			h = 70;
		}
		Style buttonUnselectedStyle = StyleFactory.instance().get("Button");
		buttonUnselectedStyle.setForeground(color);
		buttonUnselectedStyle.setBackground(color);
		buttonUnselectedStyle.setAlignment(4);

		switch (index) {
			case stepA:
				Icon i1 = IconFactory.create('\uE7FE', buttonUnselectedStyle);
				i1 = i1.withSize(100);
				((Button2) registerTab.getComponent(0)).setIcon(i1);
				((Button2) registerTab.getComponent(0)).getLayoutStyle().setBackground(color);
				registerTab.getLayoutStyle().setHeight(h);
				break;
			case stepB:
				Icon i2 = IconFactory.create('\uE7FB', buttonUnselectedStyle);
				i2 = i2.withSize(100);
				((Button2) admissionTab.getComponent(0)).setIcon(i2);
				((Button2) admissionTab.getComponent(0)).getLayoutStyle().setBackground(color);
				admissionTab.getLayoutStyle().setHeight(h);
				break;
			case stepC:
				Icon i3 = IconFactory.create('\ue242', buttonUnselectedStyle);
				i3 = i3.withSize(100);
				((Button2) evaluationTab.getComponent(0)).setIcon(i3);
				((Button2) evaluationTab.getComponent(0)).getLayoutStyle().setBackground(color);
				evaluationTab.getLayoutStyle().setHeight(h);
				break;
			case stepA+3:
				Icon i4 = IconFactory.create('\uea70', buttonUnselectedStyle);
				i4 = i4.withSize(100);
				((Button2) careTab.getComponent(0)).setIcon(i4);
				((Button2) careTab.getComponent(0)).getLayoutStyle().setBackground(color);
				careTab.getLayoutStyle().setHeight(h);
				break;
			case stepA+4:
				Icon i5 = IconFactory.create('\uF041', buttonUnselectedStyle);
				i5 = i5.withSize(100);
				((Button2) commercialTab.getComponent(0)).setIcon(i5);
				((Button2) commercialTab.getComponent(0)).getLayoutStyle().setBackground(color);
				commercialTab.getLayoutStyle().setHeight(h);
				break;
			case stepA+5:
				Icon i6 = IconFactory.create('\uE92C', buttonUnselectedStyle);
				i6 = i6.withSize(100);
				((Button2) conditionTab.getComponent(0)).setIcon(i6);
				((Button2) conditionTab.getComponent(0)).getLayoutStyle().setBackground(color);
				conditionTab.getLayoutStyle().setHeight(h);
				break;
		}
		refresh();
	}

	/**
	 * Builds a nickname from the first word followed by the initial of each later word, each
	 * initial preceded by a space. After the first word, an initial is added only while the result
	 * stays within 20 characters. Example: "Maria da Silva Santos" gives "Maria d S S". A name
	 * without spaces is cut to its first 20 characters. A run of several spaces adds only one
	 * initial.
	 */
	private String shortName(String patientName) {
		try {
			int patientNameLength = patientName.length();

			int spaceIndex = 0;

			String shortName = null;
			if (patientName.length() > 20)
				shortName = patientName.substring(0, 20);
			else
				shortName = patientName;

			for (int n = 0; n<patientNameLength; n++) {
				String nomeLoop = patientName.substring(n, n+1);
				if (nomeLoop.equals(" ")) {
					shortName = patientName.substring(0, n);
					spaceIndex = n;
					break;
				}
			}

			// Appends the initial of each following name while the result fits in 20 characters
			int x = spaceIndex;
			// The outer while ends after one pass of the inner for loop, because that loop always
			// leaves x at or past the name length. Setting x to the length is how an initial that
			// would overflow 20 stops both loops.
			while ((shortName.length() < 21) && (x < patientNameLength)) {
				for (x = spaceIndex; x < patientNameLength; x++) {
					String carac = patientName.substring(x, x+1);
					if (carac.equals(" ")) {
						if (x < (patientNameLength-1)) {
							String carac2 = patientName.substring(x+1, x+2);
							if (!carac2.equals(" ")) {
								if ((shortName + " " + patientName.substring(x+1, x+2)).length() > 20) {
									x = patientNameLength;
								} else {
									shortName += " " + patientName.substring(x+1, x+2);
								}
							}
						}
					}
				}
			}
			return shortName;

		} catch (Exception ex) {
			return patientName.substring(0, 20);
		}
	}

	/**
	 * Unsaved-patient path of editNursingCare: replaces careList's items with the chosen set.
	 */
	private void assignNursingCare(RecordSet input) {
		careList.clear();
		careList.setItems(input);
	}

	// Katz index: counts independent activities and maps the count to 10, 20 or 30
	private int computeClassification() {
		// Only the value 1 counts as independent; 2 and the 0 placeholder do not. For the seven
		// activities, 5 to 7 independent give 10, 3 or 4 give 20, and 0 to 2 give 30. These match
		// the Independente, Dependência parcial and Dependência total keys in
		// classificationOptions. Example: 4 independent gives 2 * 10 = 20.
		int value = 0;

		if (activitiesField.getSelectedValue() == 1) {
			value++;
		}
		if (bathingField.getSelectedValue() == 1) {
			value++;
		}
		if (dressingField.getSelectedValue() == 1) {
			value++;
		}
		if (toiletField.getSelectedValue() == 1) {
			value++;
		}
		if (transferField.getSelectedValue() == 1) {
			value++;
		}
		if (continenceField.getSelectedValue() == 1) {
			value++;
		}
		if (feedingField.getSelectedValue() == 1) {
			value++;
		}

		if (value > 2) {
			if (value >= 3 && value <= 4) {
				value = 2;
			} else if (value >= 5 && value <= 7) {
				value = 1;
			} else {
				value = 0;
			}
		} else
			value = 3;

		return value*10;
	}

	/**
	 * Copies the stored identification values into the fields, skipping nulls. The keys from
	 * IDHealthProvider through Gender are read without checking that the field exists, so the
	 * patient row must contain them. FamilySupport and RetirementType are also checked for
	 * presence. It runs after resetFields, so a skipped null leaves the field blank.
	 */
	private void loadPatientFields() {
		Record p = record.getData();
		if (p.get("IDHealthProvider").getValue() != null)
			providerField.setSelectedId((Long) p.get("IDHealthProvider").getValue());
		if (p.get("IDNumber1").getValue() != null)
			cpfField.setText(p.get("IDNumber1").asString());
		if (p.get("PatientName").getValue() != null)
			nameField.setText(p.get("PatientName").asString());
		if (p.get("ShortName").getValue() != null)
			shortNameField.setText(p.get("ShortName").asString());
		if (p.get("MotherName").getValue() != null)
			motherField.setText(p.get("MotherName").asString());
		if (p.get("Birthday").getValue() != null)
			birthdayField.setDate((Date) p.get("Birthday").getValue());
		if (p.get("BloodType").getValue() != null)
			bloodTypeField.selectKey((Integer) p.get("BloodType").getValue());
		if (p.get("Gender").getValue() != null)
			genderField.selectKey((Integer) p.get("Gender").getValue());
		if (p.get("FamilySupport") != null && p.get("FamilySupport").getValue() != null)
			familySupportField.selectKey((Integer) p.get("FamilySupport").getValue());
		if (p.get("RetirementType") != null && p.get("RetirementType").getValue() != null)
			retirementField.selectKey((Integer) p.get("RetirementType").getValue());
	}

	/**
	 * Blanks each direct child of the panel according to its type. The given component and
	 * providerField are skipped, so a failed search keeps both the typed search value and the
	 * branch. A null except clears everything but the branch. Children of other types, such as the
	 * title button, are left alone.
	 */
	private void clearFields(Panel panel, Component except) {
		for (Component component : panel) {
			if (component == except || component == providerField)
				continue;

			if (component instanceof InputDialog)
				((InputDialog) component).setText("");
			if (component instanceof EditDialog)
				((EditDialog) component).setText("");
			else if (component instanceof TextDialog)
				((TextDialog) component).setText("");
			else if (component instanceof CalendarField)
				((CalendarField) component).setDate(null);
			else if (component instanceof ListDialog)
				((ListDialog) component).clear();
			else if (component instanceof MapSelectDialog)
				((MapSelectDialog) component).clear();
			else if (component instanceof SelectionDialog)
				((SelectionDialog) component).clear();
		}
	}

	/**
	 * Besides filling the read-only admission fields, copies IDBudget onto the patient record,
	 * which is where printBudget reads it. The budget id is set even when its value is null, as
	 * long as the field exists. IDAdmission must be present in the row.
	 */
	private void loadAdmissionFields() {
		Record admission = record.getData();
		if (admission.get("IDBudget") != null)
			record.setBudgetId((Long) admission.get("IDBudget").getValue());
		if (admission.get("IDAdmission").getValue() != null)
			admissionNumberField.setText(((Long) admission.get("IDAdmission").getValue()).toString());
		if (admission.get("Status") != null && admission.get("Status").getValue() != null)
			admissionStatusField.selectKey((Integer) admission.get("Status").getValue());
		if (admission.get("CheckoutCond") != null && admission.get("CheckoutCond").getValue() != null)
			checkoutCondField.selectKey((Integer) admission.get("CheckoutCond").getValue());
		if (admission.get("CheckoutDate") != null && admission.get("CheckoutDate").getValue() != null)
			checkoutDateField.setDate((Date) admission.get("CheckoutDate").getValue());
		if (admission.get("PayerIDNumber1") != null && admission.get("PayerIDNumber1").getValue() != null)
			payerCpfField.setText(admission.get("PayerIDNumber1").asString());
		if (admission.get("PayerName") != null && admission.get("PayerName").getValue() != null)
			payerNameField.setText(admission.get("PayerName").asString());
		if (admission.get("PayerTelephone") != null && admission.get("PayerTelephone").getValue() != null)
			payerPhoneField.setText(admission.get("PayerTelephone").asString());
		if (admission.get("PayerEmail") != null && admission.get("PayerEmail").getValue() != null)
			payerEmailField.setText(admission.get("PayerEmail").asString());
	}

	private void resetFields() {
		// Clears all six panels, keeping only the branch selection.
		clearPanels(null);
	}

	/**
	 * All eight KATZ_ keys must exist in the row; a null value leaves that field as resetFields
	 * left it. KATZ_CLASSIF is restored from the row, not recomputed.
	 */
	private void loadKatzFields() {
		Record p = record.getData();
		if (p.get("KATZ_ATIV").getValue() != null)
			activitiesField.setSelectedValue((Integer) p.get("KATZ_ATIV").getValue());
		if (p.get("KATZ_BANHO").getValue() != null)
			bathingField.setSelectedValue((Integer) p.get("KATZ_BANHO").getValue());
		if (p.get("KATZ_VESTIR").getValue() != null)
			dressingField.setSelectedValue((Integer) p.get("KATZ_VESTIR").getValue());
		if (p.get("KATZ_BANHEIRO").getValue() != null)
			toiletField.setSelectedValue((Integer) p.get("KATZ_BANHEIRO").getValue());
		if (p.get("KATZ_TRANSF").getValue() != null)
			transferField.setSelectedValue((Integer) p.get("KATZ_TRANSF").getValue());
		if (p.get("KATZ_CONT").getValue() != null)
			continenceField.setSelectedValue((Integer) p.get("KATZ_CONT").getValue());
		if (p.get("KATZ_ALIMENT").getValue() != null)
			feedingField.setSelectedValue((Integer) p.get("KATZ_ALIMENT").getValue());
		if (p.get("KATZ_CLASSIF").getValue() != null)
			classificationField.setSelectedValue((Integer) p.get("KATZ_CLASSIF").getValue());
	}

	/**
	 * Needs all six panel fields, so it can run only after createTabBar has built them. except is
	 * passed to every panel, and only the panel that contains it keeps its value.
	 */
	private void clearPanels(Component except) {
		clearFields(identificationPanel, except);
		clearFields(admissionPanel, except);
		clearFields(evaluationPanel, except);
		clearFields(carePanel, except);
		clearFields(commercialPanel, except);
		clearFields(diagnosisPanel, except);
	}

	/**
	 * Shows the record's nursing care, medicaments and services. The care-tab Pesquisar buttons
	 * call the record's reload methods before doing the same.
	 */
	private void loadPrescriptionLists() {

		careList.setItems(record.getNursingCare());
		medicamentList.setItems(record.getMedicaments());
		serviceList.setItems(record.getServices());
	}

	/**
	 * Accepts only an unformatted 11-digit string. "11144477735" passes, while "111.444.777-35"
	 * fails the length check before any digit work. The last two digits must equal those
	 * computeCpfCheckDigits derives from the first nine. A null argument throws a
	 * NullPointerException.
	 */
	public static boolean isValidCpf(String cpf) {
		if (cpf.length() != 11)
			return false;

		char[] cpfCharArray = cpf.toCharArray();
		for (int i=0; i<cpfCharArray.length; i++)
		{
			if (!Character.isDigit(cpfCharArray[i]))
				return false;
		}

		int[] cppCheckDigits = {Integer.parseInt(new Character(cpf.charAt(9)).toString()), Integer.parseInt(new Character(cpf.charAt(10)).toString())};
		int[] generatedCheckDigits = computeCpfCheckDigits(cpf.substring(0, cpf.length()-2));

		if (cppCheckDigits[0] == generatedCheckDigits[0] && cppCheckDigits[1] == generatedCheckDigits[1])
			return true;
		return false;
	}

	/**
	 * Restores the commercial fields. Discount is shown through Double.toString, so a stored 5
	 * appears as "5.0", which buildPatientRecord parses back to the same value. The keys through
	 * IDAttendancePlace must exist in the row; ReservationEnd is checked for presence.
	 */
	private void loadContractFields() {
		Record p = record.getData();
		if (p.get("IDContract").getValue() != null)
			contractField.setSelectedId((Long) p.get("IDContract").getValue());
		if (p.get("ComfortLevel").getValue() != null)
			comfortField.setSelectedValue((Integer) p.get("ComfortLevel").getValue());
		if (p.get("AttendanceProgram").getValue() != null)
			attendanceField.setSelectedValue((Integer) p.get("AttendanceProgram").getValue());
		if (p.get("Discount").getValue() != null)
			discountField.setText(((Double) p.get("Discount").getValue()).toString());
		if (p.get("SCComplexityLevel").getValue() != null)
			complexityField.setSelectedId((Long) p.get("SCComplexityLevel").getValue());
		if (p.get("IDDepartment").getValue() != null)
			sectorField.setSelectedId((Long) p.get("IDDepartment").getValue());
		if (p.get("IDAttendancePlace").getValue() != null)
			roomField.setSelectedId((Long) p.get("IDAttendancePlace").getValue());
		if (p.get("ReservationEnd") != null && p.get("ReservationEnd").getValue() != null)
			reservationEndField.setDate((Date) p.get("ReservationEnd").getValue());
	}

	/**
	 * Looks up GlbSenior rows whose IDNumber1 matches the typed CPF; any row means the CPF is
	 * taken. A result flagged as an error throws, and saveRecord shows the message instead of
	 * saving.
	 */
	private boolean cpfExists() throws Exception {
		String cpf = cpfField.getText();
		RecordSet filter = new RecordSet();

		DataField fldIDNumber1 = new DataField("IDNumber1", "Long", cpf);
		Record record = new Record();
		record.add(fldIDNumber1);

		filter.add(record);

		Map<String, Object> params = new HashMap<String, Object>();
		params.put("TableName", "GlbSenior");
		params.put("OrderBy", "ID");
		params.put("rsInput", new RecordSet());
		params.put("rsFilter", filter);
		params.put("Security", "0");

		Map<String, Object> resultMap = this.session.call("BOGetDpcExec", "MtsGetExeDpcTable", "GetRecord", params);
		RecordSet rsResult = (RecordSet) resultMap.get("rsResult");
		if (hasError(rsResult))
			throw new Exception("Erro ao consultar CPF.");

		if (rsResult != null && rsResult.records.size() > 0) {
			return true;
		}
		return false;
	}

	/**
	 * modeEdit targets the medicament list; any other id targets the service list. Deletion works
	 * on the checked rows (getCheckedRecords), not the highlighted one, and asks for confirmation
	 * before calling deleteItems.
	 */
	private Button2 createDeleteButton(final int dialogId) {
		Style buttonStyle = StyleFactory.instance().get("Button");
		buttonStyle.setForeground(ColorPalette.colorForestGreen);
		buttonStyle.setBackground(ColorPalette.colorForestGreen);
		buttonStyle.setAlignment(4);

		Icon i1 = IconFactory.create('\uE872', buttonStyle);
		i1 = i1.withSize(100);
		Button2 button = new Button2("Excluir", i1);
		button.setKind(2);
		Style style6 = button.getStyle();
		style6.setBorder(Font.create(64, 0, 8));
		style6.setBackground(ColorPalette.colorForestGreen);
		style6.setForeground(Colors.lightGray);
		Style style62 = button.getFocusStyle();
		style62.setBorder(Font.create(64, 0, 8));
		style62.setBackground(Colors.lightGray);
		style62.setForeground(Colors.lightGray);
		button.getLayoutStyle().setAlignment(4);
		button.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent evt) {
				if (dialogId == modeEdit) {
					RecordSet rsSelected = medicamentList.getCheckedRecords();
					if (rsSelected == null || rsSelected.records.isEmpty()) {
						MessageBox.show(MessageType.INFORMATION, DialogOptions.OK, "Selecione um item para excluir.");
						return;
					}
					if (MessageBox.show(MessageType.CONFIRMATION, DialogOptions.YES_NO, "Deseja remover o item selecionado ?"))
						deleteItems(medicamentList, rsSelected);
				} else {
					RecordSet rsSelected = serviceList.getCheckedRecords();
					if (rsSelected == null || rsSelected.records.isEmpty()) {
						MessageBox.show(MessageType.INFORMATION, DialogOptions.OK, "Selecione um item para excluir.");
						return;
					}
					if (MessageBox.show(MessageType.CONFIRMATION, DialogOptions.YES_NO, "Deseja remover o item selecionado ?"))
						deleteItems(serviceList, rsSelected);
				}
			}
		});

		return button;
	}

	private void loadClinicalFields() {
		Record p = record.getData();
		if (p.get("Diagnostic") != null && p.get("Diagnostic").getValue() != null)
			diagnosisField.setText(p.get("Diagnostic").asString());
		if (p.get("AllergyNotes") != null && p.get("AllergyNotes").getValue() != null)
			allergyField.setText(p.get("AllergyNotes").asString());
		if (p.get("Profile") != null && p.get("Profile").getValue() != null)
			profileField.setText(p.get("Profile").asString());
	}

	/**
	 * budgetParam is cached once a value is found; a null result is retried on the next click. The
	 * parameter text is parsed as the report id, so a non-numeric value throws and is shown. The
	 * budget id comes from the patient record, set by loadAdmissionFields or a finished
	 * generation. The PDF is written under the file store root and named after the selected branch
	 * text, so a branch called Centro gives Centro.pdf. It is opened only if generateReport
	 * returns true.
	 */
	private void printBudget() {
		try {
			if (this.budgetParam == null)
				this.budgetParam = loadBudgetParam();
			String parametroBudget = this.budgetParam;

			if (parametroBudget == null) {
				MessageBox.show(MessageType.INFORMATION, DialogOptions.OK, "Parâmetro pdf de orçamento não configurado. [BUDGET]");
				return;
			}

			long idReportInvoice = Long.parseLong(parametroBudget);

			if (this.record == null) {
				MessageBox.show(MessageType.INFORMATION, DialogOptions.OK, "Pesquise um paciente válido para continuar...");
				return;
			}
			Long idBudget = this.record.getBudgetId();

			if (idBudget == null) {
				MessageBox.show(MessageType.INFORMATION, DialogOptions.OK, "Não foi encontrado orçamento para este paciente.");
				return;
			}

			String docId = idBudget.toString();

			String fileName = FileStore.getInstance().getRootPath() + providerField.getSelectedText() + ".pdf";
			if (!IwMobileApp.getInstance().getActiveService().generateReport(idReportInvoice, Long.parseLong(docId), fileName)) {
				MessageBox.show(MessageType.ERROR, DialogOptions.OK, "Falha execução relatório (id=" + idReportInvoice + ")");
				return;
			}
			Application.instance().openDocument(fileName);
		} catch (Exception e) {
			MessageBox.show(MessageType.ERROR, DialogOptions.OK, e.getMessage());
		}
	}

	/**
	 * Picks the action by id. modeNew opens the nursing-care picker and gets the Novo / Editar
	 * caption with its own icon. modeEdit edits a medicament, and any other id edits a service.
	 */
	private Button2 createEditButton(final int dialogId) {
		Style buttonStyle = StyleFactory.instance().get("Button");
		buttonStyle.setForeground(ColorPalette.colorForestGreen);
		buttonStyle.setBackground(ColorPalette.colorForestGreen);
		buttonStyle.setAlignment(4);

		Icon i1 = IconFactory.create('\uE745', buttonStyle);
		String caption;
		if (dialogId == modeNew) {
			i1 = IconFactory.create('\uEA20', buttonStyle);
			caption = "Novo / Editar";
		} else {
			caption = "Editar";
		}
		i1 = i1.withSize(100);
		Button2 button = new Button2(caption, i1);
		button.setKind(2);
		Style style6 = button.getStyle();
		style6.setBorder(Font.create(64, 0, 8));
		style6.setBackground(ColorPalette.colorForestGreen);
		style6.setForeground(Colors.lightGray);
		Style style62 = button.getFocusStyle();
		style62.setBorder(Font.create(64, 0, 8));
		style62.setBackground(Colors.lightGray);
		style62.setForeground(Colors.lightGray);
		button.getLayoutStyle().setAlignment(4);
		button.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent evt) {
				if (dialogId == modeNew)
					editNursingCare();
				else if (dialogId == modeEdit)
					editMedicament();
				else
					editService();
			}
		});

		return button;
	}

	/**
	 * Reads the SccTable rows for IDSynonym 5 and 12. A row with 5 sets serviceSynonym and any
	 * other row sets medicamentSynonym, so a name stays null if its row is missing. On failure it
	 * shows the error and runs the current screen's back action with a null event.
	 */
	private void loadSynonyms() {
		try {
			RecordSet rsFilter = new RecordSet();
			DataField fldIDSynonym1 = new DataField("IDSynonym", "Integer", 5);
			DataField fldIDSynonym2 = new DataField("IDSynonym", "Integer", 12);
			Record record1 = new Record();
			record1.add(fldIDSynonym1);
			Record record2 = new Record();
			record2.add(fldIDSynonym2);
			rsFilter.add(record1);
			rsFilter.add(record2);

			RecordSet rs = ComponentFactory.queryTable(session, "SccTable", new RecordSet(), rsFilter, "IDSynonym");
			if (rs != null && !rs.records.isEmpty()) {
				for (Iterator it = rs.records.iterator(); it.hasNext();) {
					Record r = (Record) it.next();
					if (((Integer) r.get("IDSynonym").getValue()).intValue() == 5)
						this.serviceSynonym = r.get("Name").asString();
					else
						this.medicamentSynonym = r.get("Name").asString();
				}
			}
		} catch (Exception e) {
			MessageBox.show(MessageType.ERROR, DialogOptions.OK, "Falha ao obter sinônimos SCC." + e.getMessage());
			Application.instance().getScreen().getBackAction().actionPerformed(null);
		}
	}

	/**
	 * modeEdit opens the medicament insert form; any other id opens the service insert form.
	 */
	private Button2 createNewButtonFor(final int dialogId) {
		Style buttonStyle = StyleFactory.instance().get("Button");
		buttonStyle.setForeground(ColorPalette.colorForestGreen);
		buttonStyle.setBackground(ColorPalette.colorForestGreen);
		buttonStyle.setAlignment(4);

		Icon i1 = IconFactory.create('\uE89C', buttonStyle);
		i1 = i1.withSize(100);
		Button2 button = new Button2("Novo", i1);
		button.setKind(2);
		Style style6 = button.getStyle();
		style6.setBorder(Font.create(64, 0, 8));
		style6.setBackground(ColorPalette.colorForestGreen);
		style6.setForeground(Colors.lightGray);
		Style style62 = button.getFocusStyle();
		style62.setBorder(Font.create(64, 0, 8));
		style62.setBackground(Colors.lightGray);
		style62.setForeground(Colors.lightGray);
		button.getLayoutStyle().setAlignment(4);
		button.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent evt) {
				if (dialogId == modeEdit)
					insertMedicament();
				else
					insertService();
			}
		});

		return button;
	}

	/**
	 * Clears every panel, then refills each tab from record in a fixed order. With no record, the
	 * screen is only cleared.
	 */
	private void refreshRecord() {
		resetFields();

		if (record != null) {
			loadPatientFields();
			loadAdmissionFields();
			loadKatzFields();
			loadPrescriptionLists();
			loadContractFields();
			loadClinicalFields();
		}
	}

	/**
	 * Id 0 reloads nursing care, 1 reloads medicaments, and any other id reloads services, each
	 * through the patient record before the list is redrawn. With no patient loaded the click does
	 * nothing. An empty reload shows a notice, and exceptions from the reload are reported.
	 */
	private Button2 createSearchButton(final int dialogId) {
		Style buttonStyle = StyleFactory.instance().get("Button");
		buttonStyle.setForeground(ColorPalette.colorForestGreen);
		buttonStyle.setBackground(ColorPalette.colorForestGreen);
		buttonStyle.setAlignment(4);

		Icon i1 = IconFactory.create('\uE8B6', buttonStyle);
		i1 = i1.withSize(100);
		Button2 searchButton = new Button2("Pesquisar", i1);
		searchButton.setKind(2);
		searchButton.getLayoutStyle().setAlignment(4);
		Style style6 = searchButton.getStyle();
		style6.setBorder(Font.create(64, 0, 8));
		style6.setBackground(ColorPalette.colorForestGreen);
		style6.setForeground(Colors.white);
		Style style62 = searchButton.getFocusStyle();
		style62.setBorder(Font.create(64, 0, 8));
		style62.setBackground(Colors.lightGray);
		style62.setForeground(Colors.lightGray);
		searchButton.getLayoutStyle().setAlignment(4);
		searchButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent evt) {
				try {
					if (dialogId == 0) {
						if (record != null) {
							record.reloadNursingCare();
							RecordSet r = record.getNursingCare();
							careList.setItems(r);
							if (r == null || r.records.isEmpty())
								MessageBox.show(MessageType.INFORMATION, DialogOptions.OK, "Nenhum registro salvo para este residente");
						}
					} else if (dialogId == 1) {
						if (record != null) {
							record.reloadMedicaments();
							RecordSet r = record.getMedicaments();
							medicamentList.setItems(r);
							if (r == null || r.records.isEmpty())
								MessageBox.show(MessageType.INFORMATION, DialogOptions.OK, "Nenhum registro salvo para este residente");
						}
					} else {
						if (record != null) {
							record.reloadServices();
							RecordSet r = record.getServices();
							serviceList.setItems(r);
							if (r == null || r.records.isEmpty())
								MessageBox.show(MessageType.INFORMATION, DialogOptions.OK, "Nenhum registro salvo para este residente");
						}
					}
				} catch (Exception ex) {
					MessageBox.show(MessageType.ERROR, DialogOptions.OK, "Falha ao executar a pesquisa.\n" + ex.getMessage());
				}
			}
		});

		return searchButton;
	}

	private void setBusy(boolean b) {
		setPendingVisible(b);
	}

	/**
	 * Replaces providerNames with the active branches (Inactive 0) as ID to Name, ordered by Name.
	 * With no rows or an error the map stays empty, and createIdentificationPanel still builds the
	 * branch list from it.
	 */
	private void loadProviders() {
		try {
			this.providerNames = new LinkedHashMap<Long, String>();
			RecordSet rsFilter = new RecordSet();
			DataField fldInactive = new DataField("Inactive", "Integer", 0);
			Record record = new Record();
			record.add(fldInactive);
			rsFilter.add(record);

			RecordSet rs = ComponentFactory.queryTable(session, "GlbHealthProvider", new RecordSet(), rsFilter, "Name");
			if (rs == null || rs.records.isEmpty()) return;

			for (Iterator it = rs.records.iterator(); it.hasNext(); ) {
				Record r = (Record) it.next();
				Long key = (Long) r.get("ID").getValue();
				String value = r.get("Name").asString();
				this.providerNames.put(key.longValue(), value);
			}
		} catch (Exception ex) {
			MessageBox.show(MessageType.ERROR, DialogOptions.OK, "Erro ao obter dados da aba Comercial.\n" + ex.getMessage());
		}
	}

	/**
	 * A single row is loaded straight into record. Several rows open SingleSelectPanel with the
	 * listed columns, showing Gender through K_GLB_GENDER; the chosen row is then re-read by ID so
	 * record holds the full row. Cancelling, or a failed re-read, clears the patient and the form.
	 * A null or empty set does nothing here, because every caller reports that case first.
	 */
	private void handleSearchResults(RecordSet rs) throws Exception {
		if (rs != null && rs.records.size() == 1) {
			this.record = new SeniorCareData(rs.records.get(0));
			resetFields();
			refreshRecord();
		} else if (rs != null && rs.records.size() > 1) {
			final Screen currentScreen = Application.instance().getScreen();
			final LinkedHashMap<String, String> columns = new LinkedHashMap<String, String>();

			columns.put("PatientName", "Nome");
			columns.put("breakline1", null);
			columns.put("ShortName", "Apelido");
			columns.put("IDNumber1", "CPF");
			columns.put("Birthday", "Data Nascimento");
			columns.put("Gender", "Gênero");
			columns.put("IDAdmission", "Nº Atendimento");

			LinkedHashMap<String, String> groups = new LinkedHashMap<String, String>();
			groups.put("Gender", "K_GLB_GENDER");
			LinkedHashMap<String, String> filters = new LinkedHashMap<String, String>();
			filters.put("Birthday", "Birthday");
			final SingleSelectPanel form = new SingleSelectPanel(session, "Seleção de Pacientes", rs, columns, filters, groups);
			form.show();
			form.setBackAction(new Action(IwMobileApp.getInstance().translate("TT_Back")) {
				@Override
				public void actionPerformed(ActionEvent evt) {
					Record selected = form.getSelected();
					if (selected != null) {
						try {
							Long id = (Long) selected.get("ID").getValue();

							RecordSet rsFilter = new RecordSet();
							DataField fldID = new DataField("ID", "Long", id);
							Record record = new Record();
							record.add(fldID);
							rsFilter.add(record);

							RecordSet rs = fetchPatients(rsFilter, new RecordSet());

							NetworkUtil.this.record = new SeniorCareData(rs.records.get(0));
							resetFields();
							refreshRecord();
						} catch (Exception ex) {
							MessageBox.show(MessageType.ERROR, DialogOptions.OK, "Falha ao pesquisar residente.\n[" + ex.getMessage()+ "]");
							NetworkUtil.this.record = null;
							resetFields();
						}
					} else {
						NetworkUtil.this.record = null;
						resetFields();
					}

					currentScreen.close();
				}
			});
		}
	}

	/**
	 * In each answer map, key 0 is a placeholder entry, 1 the independent answer and 2 the
	 * dependent one; computeClassification counts only 1. The classification map uses keys 10, 20
	 * and 30, the values computeClassification returns.
	 */
	private void initOptionMaps() {
		this.activityOptions = new HashMap<Integer, String>();
		this.activityOptions.put(new Integer(0), ".");
		this.activityOptions.put(new Integer(1), "Sem supervisão, orientação ou assistência pessoal");
		this.activityOptions.put(new Integer(2), "Com supervisão, orientação ou assistência pessoal ou cuidador integral");

		this.bathingOptions = new HashMap<Integer, String>();
		this.bathingOptions.put(new Integer(0), ".");
		this.bathingOptions.put(new Integer(1), "Banha-se completamente ou necessita de auxílio somente pra lavar uma parte do corpo, como costas, genitais ou extremidades incapacitadas");
		this.bathingOptions.put(new Integer(2), "Necessita de ajuda para banhar-se em mais deu ma parte do corpo, entrar e sair do chuveiro ou banheira ou requer assistencia total no banho");

		this.dressingOptions = new HashMap<Integer, String>();
		this.dressingOptions.put(new Integer(0), ".");
		this.dressingOptions.put(new Integer(1), "Pega as roupas do armário e veste as roupas íntimas externas e cintos. Pode receber ajuda para amarrar sapatos");
		this.dressingOptions.put(new Integer(2), "Necessita de ajuda para vestir-se ou necessita ser completamente vestido");

		this.toiletOptions = new HashMap<Integer, String>();
		this.toiletOptions.put(new Integer(0), ".");
		this.toiletOptions.put(new Integer(1), "Dirige-se ao banheiro, entra e sai do mesmo, arruma sua propria roupa, limpa a área genital sem ajuda");
		this.toiletOptions.put(new Integer(2), "Necessita de ajuda para ir ao banheiro, limpar-se , usar urinol ou comadre");

		this.transferOptions = new HashMap<Integer, String>();
		this.transferOptions.put(new Integer(0), ".");
		this.transferOptions.put(new Integer(1), "Senta-se,deita-se e levanta da cama ou cadeira sem ajuda, equipamentos mecânicos de ajuda são aceitáveis");
		this.transferOptions.put(new Integer(2), "Necessita de ajuda para sentar-se, deitar-se ou se levantar da cama ou cadeira");

		this.continenceOptions = new HashMap<Integer, String>();
		this.continenceOptions.put(new Integer(0), ".");
		this.continenceOptions.put(new Integer(1), "Tem completo controle com suas eliminações (Urinar e evacuar)");
		this.continenceOptions.put(new Integer(2), "É parcial ou totalmente incontinente do intestino ou bexiga");

		this.feedingOptions = new HashMap<Integer, String>();
		this.feedingOptions.put(new Integer(0), ".");
		this.feedingOptions.put(new Integer(1), "Leva a comida do prato a boca sem ajuda. Preparação da comida pode ser feita por outra pessoa");
		this.feedingOptions.put(new Integer(2), "Necessita de ajuda parcial ou total com alimentação ou requer alimentação parenteral");

		this.classificationOptions = new HashMap<Integer, String>();
		this.classificationOptions.put(new Integer(0), ".");
		this.classificationOptions.put(new Integer(10), "Independente");
		this.classificationOptions.put(new Integer(20), "Dependência parcial");
		this.classificationOptions.put(new Integer(30), "Dependência total");
	}

	/**
	 * Rewrites each record's Item field with its 1-based position, in list order, and returns the
	 * same set. Every record must already have an Item field.
	 */
	private RecordSet numberItems(RecordSet input) {
		int count = 0;

		for (Record record : input.records) {
			count++;
			record.get("Item").setValue(new Integer(count));
		}
		return input;
	}

	/**
	 * Resets all four commercial maps but fills only the contracts. Complexity, sector and room
	 * entries stay empty until onListChanged or onChanged loads them for the chosen contract,
	 * branch or sector.
	 */
	private void loadContracts() {
		try {
			this.contractNames = new LinkedHashMap<Long, String>();
			this.complexityNames = new LinkedHashMap<Long, String>();
			this.sectorNames = new LinkedHashMap<Long, String>();
			this.roomNames = new LinkedHashMap<Long, String>();
			RecordSet rsFilter = new RecordSet();
			DataField fldActive = new DataField("Active", "Integer", 1);
			Record record = new Record();
			record.add(fldActive);
			rsFilter.add(record);

			RecordSet rs = ComponentFactory.queryTable(session, "CtrContract", new RecordSet(), rsFilter, "Name");
			if (rs == null || rs.records.isEmpty()) return;

			for (Iterator it = rs.records.iterator(); it.hasNext(); ) {
				Record r = (Record) it.next();
				Long key = (Long) r.get("ID").getValue();
				String value = r.get("Name").asString();
				this.contractNames.put(key.longValue(), value);
			}
		} catch (Exception ex) {
			MessageBox.show(MessageType.ERROR, DialogOptions.OK, "Erro ao obter dados da aba Comercial.\n" + ex.getMessage());
		}
	}

	private void setMedicamentList(RecordSet results) {
		RecordSet medicaments = numberItems(results);
		medicamentList.setItems(medicaments);
	}

	/**
	 * loadProviders must run before the branch list is created from providerNames. Registering
	 * this view on providerField is what lets onListChanged reload the sectors when the branch
	 * changes.
	 */
	private Panel createIdentificationPanel(boolean editable) {
		this.identificationPanel = new Panel(BoxLayout.vertical());
		this.identificationPanel.setVisible(true);

		loadProviders();
		providerField = dialogFactory.createListField("Filial", this.providerNames, editable, true);
		providerField.addItem(this);
		providerField.setFlag(this.providerNames.size() > 1);

		cpfField = dialogFactory.createSearchField("CPF", editable, true, false, searchByIdAction);
		cpfField.getInput().setConstraint(2);
		cpfField.getInput().addFieldListener(new FieldListener()
		{

			@Override
			public void focusGained(Component p1)
			{
				if (NetworkUtil.this.cpfField.getInput().getText().length() > 0)
				{
					isValidCpf(NetworkUtil.this.cpfField.getInput().getText());
				}
			}

			@Override
			public void focusLost(Component p1)
			{
			}
		});
		nameField = dialogFactory.createSearchField("Nome", editable, true, false, searchByNameAction);
		shortNameField = dialogFactory.createSearchField("Apelido", true, true, false, shortNameAction);
		motherField = dialogFactory.createInputField("Nome da Mãe", editable, false);
		this.birthdayField = new CalendarField("Data de Nascimento", null, 1, editable);
		bloodTypeField = dialogFactory.createComboField(session, "Tipo Sanguíneo", "K_GLB_BLOODTYPE", editable);
		genderField = dialogFactory.createComboField(session, "Gênero", "K_GLB_GENDER", editable);
		familySupportField = dialogFactory.createComboField(session, "Possui suporte familiar ?", "K_GLB_YESNO", editable);
		retirementField = dialogFactory.createComboField(session, "Situação de aposentadoria", "K_CAP_RETIREMENT", editable);

		identificationPanel.add(providerField);
		identificationPanel.add(cpfField);
		identificationPanel.add(nameField);
		identificationPanel.add(shortNameField);
		identificationPanel.add(motherField);
		identificationPanel.add(birthdayField);
		identificationPanel.add(bloodTypeField);
		identificationPanel.add(genderField);
		identificationPanel.add(familySupportField);
		identificationPanel.add(retirementField);

		return identificationPanel;
	}

	private void setServiceList(RecordSet results) {
		serviceList.setItems(results);
	}

	/**
	 * The recent-admission fields are created non-editable whatever editable says; only the payer
	 * fields follow it. The payer CPF input gets the same input constraint as the patient CPF.
	 */
	private Panel createAdmissionPanel(boolean editable) {

		this.admissionPanel = new Panel(BoxLayout.vertical());
		this.admissionPanel.setVisible(true);

		admissionNumberField = dialogFactory.createTextField("Nº Atend. Recente", false);
		admissionStatusField = dialogFactory.createComboField(session, "Status Atend. Recente", "K_CAP_ADMISSION_STATUS", false);
		this.checkoutDateField = new CalendarField("Data da Conclusão", null, 0, false);
		checkoutCondField = dialogFactory.createComboField(session, "Condição da Conclusão", "K_CAP_CHECKOUT_CONDITION", false);
		Button2 title16 = ComponentFactory.createTitleButton(true, "Responsável Financeiro", ColorPalette.colorForestGreen);
		payerCpfField = dialogFactory.createTextField("CPF", editable);
		payerCpfField.getInput().setConstraint(2);
		payerNameField = dialogFactory.createTextField("Nome", editable);
		payerPhoneField = dialogFactory.createTextField("Telefone", editable);
		payerEmailField = dialogFactory.createTextField("Email", editable);

		admissionPanel.add(admissionNumberField);
		admissionPanel.add(admissionStatusField);
		admissionPanel.add(checkoutDateField);
		admissionPanel.add(checkoutCondField);
		admissionPanel.add(title16);
		admissionPanel.add(payerCpfField);
		admissionPanel.add(payerNameField);
		admissionPanel.add(payerPhoneField);
		admissionPanel.add(payerEmailField);

		return admissionPanel;
	}

	/**
	 * Gathers every missing commercial field before reporting: a singular message for one, and a
	 * comma-separated list for several. Example: no contract and no sector give invalidCount 2 and
	 * the text "Contrato, Setor". Option fields count as missing at -1, list fields at a null id.
	 */
	private boolean validateRequired() {
		Long idContract = this.contractField.getSelectedId();
		int invalidCount= 0;
		String missingFields = "";
		String separator = "";
		if (idContract == null) {
			missingFields += "Contrato";
			separator = ", ";
			invalidCount++;
		}
		if (this.attendanceField.getSelectedValue() == -1) {
			missingFields += separator + "Classif. do Atendimento";
			invalidCount++;
			separator = ", ";
		}
		if (this.complexityField.getSelectedId() == null) {
			missingFields += separator + "Nível de Complexidade";
			invalidCount++;
			separator = ", ";
		}
		if (this.sectorField.getSelectedId() == null) {
			missingFields += separator + "Setor";
			invalidCount++;
			separator = ", ";
		}
		if (this.comfortField.getSelectedValue() == -1) {
			missingFields += separator + "Grau de Conforto";
			invalidCount++;
		}

		if (invalidCount == 1) {
			MessageBox.show(MessageType.INFORMATION, DialogOptions.OK, "Operação não permitida. O seguinte campo não foi preenchido: '" + missingFields + "'");
			return false;
		} else if (invalidCount > 1) {
			MessageBox.show(MessageType.INFORMATION, DialogOptions.OK, "Transação não permitida. Os seguintes campos não foram preenchidos: " + missingFields);
			return false;
		}

		return true;
	}

	/**
	 * initOptionMaps must run first, because each answer field is built from its map. The seven
	 * answer fields and the classification are registered with this view. The classification field
	 * is never editable and is filled by onChanged.
	 */
	private Panel createEvaluationPanel(boolean editable) {

		this.evaluationPanel = new Panel(BoxLayout.vertical());
		this.evaluationPanel.setVisible(true);

		initOptionMaps();

		activitiesField = dialogFactory.createOptionField("Atividades", this.activityOptions, editable);
		activitiesField.addItem(this);

		bathingField = dialogFactory.createOptionField("Banhar-se", this.bathingOptions, editable);
		bathingField.addItem(this);

		dressingField = dialogFactory.createOptionField("Vestir-se", this.dressingOptions, editable);
		dressingField.addItem(this);

		toiletField = dialogFactory.createOptionField("Ir ao Banheiro", this.toiletOptions, editable);
		toiletField.addItem(this);

		transferField = dialogFactory.createOptionField("Transferência", this.transferOptions, editable);
		transferField.addItem(this);

		continenceField = dialogFactory.createOptionField("Continência", this.continenceOptions, editable);
		continenceField.addItem(this);

		feedingField = dialogFactory.createOptionField("Alimentação", this.feedingOptions, editable);
		feedingField.addItem(this);

		classificationField = dialogFactory.createOptionField("Classificação", this.classificationOptions, false);
		classificationField.addItem(this);

		evaluationPanel.add(activitiesField);
		evaluationPanel.add(bathingField);
		evaluationPanel.add(dressingField);
		evaluationPanel.add(toiletField);
		evaluationPanel.add(transferField);
		evaluationPanel.add(continenceField);
		evaluationPanel.add(feedingField);
		evaluationPanel.add(classificationField);


		return evaluationPanel;
	}

	/**
	 * Builds the column maps, the buttons and the three lists in that order, because each list
	 * takes its columns and its button row when it is created. The dialog ids are 0 for nursing
	 * care, modeEdit (1) for medicaments and modeEdit+1 (2) for services. If a list's creation
	 * throws, the error is reported and that list field stays null.
	 */
	private Panel createCarePanel() {
		this.carePanel = new Panel(BoxLayout.vertical());
		this.carePanel.setVisible(true);

		LinkedHashMap<String, String> combos = new LinkedHashMap<String, String>();
		combos.put("Supplier", "K_CTR_RESPONSIBILITY");
		combos.put("ApplicTypeGroup", "K_CAP_APPLICATION_TYPE");
		LinkedHashMap<String, String> listFilters = new LinkedHashMap<String, String>();

		careColumns = new LinkedHashMap<String, String>();
		careColumns.put("Item", "Item");
		careColumns.put("Name", "Nome");
		medicamentColumns = new LinkedHashMap<String, String>();
		medicamentColumns.put("Item", "Item");
		medicamentColumns.put("breakline1", null);
		medicamentColumns.put("SCMedicament", "Código");
		medicamentColumns.put("CodeName", "Descrição");
		medicamentColumns.put("breakline2", null);
		medicamentColumns.put("AlternateName", "Nome Comercial");
		medicamentColumns.put("breakline3", null);
		medicamentColumns.put("Medicament", "Medicam. Digit.");
		medicamentColumns.put("Quantity", "Dosagem");
		medicamentColumns.put("MU", "U.M.");
		medicamentColumns.put("FrequencyName", "Frequência");
		medicamentColumns.put("ApplicTypeGroup", "Via Administração");
		medicamentColumns.put("Supplier", "Fornecido por");
		serviceColumns = new LinkedHashMap<String, String>();
		serviceColumns.put("Item", "Item");
		serviceColumns.put("SCProcedure", "Código");
		serviceColumns.put("CodeName", "Nome");
		serviceColumns.put("Quantity", "Qtde por mês");

		searchCareButton = createSearchButton(modeNew);
		editCareButton = createEditButton(modeNew);
		searchMedicamentButton = createSearchButton(modeEdit);
		newMedicamentButton = createNewButtonFor(modeEdit);
		editMedicamentButton = createEditButton(modeEdit);
		deleteMedicamentButton = createDeleteButton(modeEdit);
		searchServiceButton = createSearchButton(modeEdit+1);
		newServiceButton = createNewButtonFor(modeEdit+1);
		editServiceButton = createEditButton(modeEdit+1);
		deleteServiceButton = createDeleteButton(modeEdit+1);

		try {
			careList = dialogFactory.createSelectionList(session, "Cuidados de Enfermagem", new RecordSet(), "ID", "Name", "Long", 0, careColumns, listFilters, combos, -1, new Button2[] { searchCareButton, editCareButton });
		} catch (Exception e) {
			MessageBox.show(MessageType.ERROR, DialogOptions.OK, "Falha ao obter prescrições de enfermagem padronizadas.\n[" + e.getMessage() + "]");
		}

		try {
			medicamentList = dialogFactory.createSelectionList(session, "Medicamentos em Uso", new RecordSet(), "CodeName", "CodeName", "String", 1, medicamentColumns, listFilters, combos, 0, new Button2[] { newMedicamentButton, editMedicamentButton, deleteMedicamentButton });
		} catch (Exception e) {
			MessageBox.show(MessageType.ERROR, DialogOptions.OK, "Falha ao obter medicamentos.\n[" + e.getMessage()+ "]");
		}
		try {
			serviceList = dialogFactory.createSelectionList(session, "Serviços Adicionais", new RecordSet(), "SCProcedure", "CodeName", "Long", 1, serviceColumns, listFilters, combos, -1, new Button2[] { newServiceButton, editServiceButton, deleteServiceButton });
		} catch (Exception e) {
			MessageBox.show(MessageType.ERROR, DialogOptions.OK, "Falha ao obter os serviços adicionais.\n[" + e.getMessage()+ "]");
		}

		this.carePanel.add(careList);
		this.carePanel.add(medicamentList);
		this.carePanel.add(serviceList);

		return carePanel;
	}

	/**
	 * loadContracts must run before the contract list is created, and the complexity, sector and
	 * room lists start from its empty maps. providerField belongs to the identification panel, so
	 * that panel must already exist when this runs.
	 */
	private Panel createCommercialPanel(boolean editable) {
		this.commercialPanel = new Panel(BoxLayout.vertical());
		this.commercialPanel.setVisible(true);

		loadContracts();
		contractField = dialogFactory.createListField("Contrato", this.contractNames, editable, true);
		contractField.addItem(this);
		attendanceField = dialogFactory.createComboSelector(session, "Classif. do Atendimento", "K_CAP_ATTENDANCE_PROGRAM_SEN", editable, true);
		discountField = dialogFactory.createTextField("% Desconto", editable);
		complexityField = dialogFactory.createListField("Nível de Complexidade", this.complexityNames, editable, true);
		sectorField = dialogFactory.createListField("Setor", this.sectorNames, editable, true);
		sectorField.addItem(this);
		comfortField = dialogFactory.createComboSelector(session, "Grau de Conforto", "K_GLB_COMFORTLEVEL", editable, true);
		comfortField.addItem(this);
		roomField = dialogFactory.createListField("Quarto", this.roomNames, editable, true);
		this.reservationEndField = new CalendarField("Reservar Quarto até", null, 0, editable);

		sectorField.setOption(true);
		comfortField.setFlag(true);
		roomField.setOption(true);
		contractField.setOption(true);
		complexityField.setOption(true);
		providerField.setOption(true);

		commercialPanel.add(contractField);
		commercialPanel.add(attendanceField);
		commercialPanel.add(discountField);
		commercialPanel.add(complexityField);
		commercialPanel.add(sectorField);
		commercialPanel.add(comfortField);
		commercialPanel.add(roomField);
		commercialPanel.add(reservationEndField);

		return commercialPanel;
	}

	/**
	 * Three free-text areas on the last tab; fieldValue reads them and loadClinicalFields fills
	 * them.
	 */
	private Panel createDiagnosisPanel(boolean editable) {
		this.diagnosisPanel = new Panel(BoxLayout.vertical());
		this.diagnosisPanel.setVisible(true);

		diagnosisField = dialogFactory.createMemoField("Diagnósticos Médicos", editable, 4000, 3, 1, false);
		allergyField = dialogFactory.createMemoField("Alergias a Medicamentos", editable, 500, 3, 1, false);
		profileField = dialogFactory.createMemoField("Observações Gerais", editable, 300, 3, 1, false);

		diagnosisPanel.add(diagnosisField);
		diagnosisPanel.add(allergyField);
		diagnosisPanel.add(profileField);

		return diagnosisPanel;
	}

	private Button2 createSectionTitle(String caption) {
		Button2 title = new Button2(caption);

		Style layoutStyle = title.getLayoutStyle();
		layoutStyle.setAlignment(4);
		layoutStyle.setSpacing(Border.createEmpty());
		layoutStyle.setBorderLayout((byte) 2);
		layoutStyle.setInsets(1, 1, 0, 0);
		layoutStyle.setBorder(Font.create(64, 1, 0));
		layoutStyle.setBackground(ColorPalette.colorForestGreen);
		return title;
	}

	@Override
	public void onChanged(ItemSelector dialog) {
		if (dialog == this.activitiesField.getSelector() ||
				dialog == this.bathingField.getSelector() ||
				dialog == this.dressingField.getSelector() ||
				dialog == this.toiletField.getSelector() ||
				dialog == this.transferField.getSelector() ||
				dialog == this.continenceField.getSelector() ||
				dialog == this.feedingField.getSelector()) {
			if (this.activitiesField.getSelectedValue() > -1 &&
					this.bathingField.getSelectedValue() > -1 &&
					this.dressingField.getSelectedValue() > -1 &&
					this.toiletField.getSelectedValue() > -1 &&
					this.transferField.getSelectedValue() > -1 &&
					this.continenceField.getSelectedValue() > -1 &&
					this.feedingField.getSelectedValue() > -1) {
				int classification = computeClassification();
				this.classificationField.setSelectedValue(classification);
			} else {
				this.classificationField.clear();
			}
		} else if (dialog == this.comfortField.getSelector()) {
			this.roomNames = new LinkedHashMap<Long, String>();
			if (this.sectorField.getSelectedId() != null) {
				Integer comfortLevel = this.comfortField.getSelectedValue() > -1 ? new Integer(this.comfortField.getSelectedValue()) : null;
				RecordSet rsRooms = findRooms(new Long(this.sectorField.getSelectedId().longValue()), comfortLevel);
				if (rsRooms != null && !rsRooms.records.isEmpty()) {
					// The rooms go through addFilter with Active = 1, and the set is checked for
					// rows again before their ID and Name are copied into roomNames.
					ComponentFactory.addFilter(rsRooms, new DataField("Active", "Integer", 1));
					if (!rsRooms.records.isEmpty()) {
						for (Iterator it = rsRooms.records.iterator(); it.hasNext(); ) {
							Record r = (Record) it.next();
							Long key = (Long) r.get("ID").getValue();
							String value = r.get("Name").asString();
							this.roomNames.put(key.longValue(), value);
						}
					}
				}
			}
			this.roomField.getList().setEntries(this.roomNames);
		}
	}


	/**
	 * Collects the translation text of each error record, dropping repeats and keeping first-seen
	 * order.
	 */
	public ArrayList<String> extractMessages(ServiceError error)
	{
		ArrayList<String> messagesList = new ArrayList<String>();
		for (Record r : error.records) {
			String message = r.get("translation").asString();
			if (!messagesList.contains(message)) {
				messagesList.add(message);
			}
		}
		return messagesList;
	}

	public String getPatientIdNumber()
	{
		// Returns null when no patient is loaded; otherwise the stored CPF text.
		if (record != null)
		{
			return record.getData().get("IDNumber1").asString();
		}
		return null;
	}

	public String getPatientName()
	{
		// Returns null when no patient is loaded; otherwise the stored name.
		if (record != null)
		{
			return record.getData().get("PatientName").asString();
		}
		return null;
	}

	public boolean isPaiGenerated()
	{
		return paiGenerated;
	}


	@Override
	public void onListChanged(SelectionList list) {
		if (list == this.contractField.getList()) {
			this.complexityNames = new LinkedHashMap<Long, String>();
			if (this.contractField.getSelectedId() != null) {
				RecordSet rs = loadComplexityLevels(this.contractField.getSelectedId());
				if (rs != null && !rs.records.isEmpty()) {
					ComponentFactory.addFilter(rs, new DataField("Active", "Integer", 1));
					if (!rs.records.isEmpty()) {
						for (Iterator it = rs.records.iterator(); it.hasNext(); ) {
							Record r = (Record) it.next();
							Long key = (Long) r.get("ID").getValue();
							String value = r.get("Name").asString();
							this.complexityNames.put(key.longValue(), value);
						}
					}
				}
			}
			this.complexityField.getList().setEntries(this.complexityNames);
		} else if (list == this.providerField.getList()) {
			this.sectorNames = new LinkedHashMap<Long, String>();
			if (this.providerField.getSelectedId() != null) {
				RecordSet rs = loadSectors(this.providerField.getSelectedId());
				if (rs != null && !rs.records.isEmpty()) {
					ComponentFactory.addFilter(rs, new DataField("Active", "Integer", 1));
					if (!rs.records.isEmpty()) {
						for (Iterator it = rs.records.iterator(); it.hasNext(); ) {
							Record r = (Record) it.next();
							Long key = (Long) r.get("ID").getValue();
							String value = r.get("Name").asString();
							this.sectorNames.put(key.longValue(), value);
						}
					}
				}
			}
			this.sectorField.getList().setEntries(this.sectorNames);
		} else if (list == this.sectorField.getList()) {
			this.roomNames = new LinkedHashMap<Long, String>();
			if (this.sectorField.getSelectedId() != null) {
				Integer comfortLevel = this.comfortField.getSelectedValue() > -1 ? new Integer(this.comfortField.getSelectedValue()) : null;
				RecordSet rsRooms = findRooms(new Long(this.sectorField.getSelectedId().longValue()), comfortLevel);
				if (rsRooms != null && !rsRooms.records.isEmpty()) {
					ComponentFactory.addFilter(rsRooms, new DataField("Active", "Integer", 1));
					if (!rsRooms.records.isEmpty()) {
						for (Iterator it = rsRooms.records.iterator(); it.hasNext(); ) {
							Record r = (Record) it.next();
							Long key = (Long) r.get("ID").getValue();
							String value = r.get("Name").asString();
							this.roomNames.put(key.longValue(), value);
						}
					}
				}
			}
			this.roomField.getList().setEntries(this.roomNames);
		}
	}
}
