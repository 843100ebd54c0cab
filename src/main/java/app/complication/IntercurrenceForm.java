/*
 * Shows one intercurrence of a patient as a tabbed screen: an info panel with a row of action
 * buttons, plus a dynamic questionnaire tab when one is configured. The constructor runs
 * loadConfig, which reads security levels and the questionnaire parameter, then buildLayout, which
 * creates a blank Intercurrence when none was passed and builds the panels from its first record.
 * Edits to the type and configuration dropdowns return through onFieldChanged, which refills the
 * option maps those dropdowns were built with and recomputes the deadline. Most actions end by
 * invoking the close action, and dialogs that return rebuild the info panel first.
 */
package app.complication;

import api.DataField;
import api.Record;
import api.ServiceException;
import api.Session2;

import app.admission.StatusPanel;
import app.model.CacheManager;
import app.model.ComponentFactory;
import app.model.ComponentFactory2;
import app.model.DialogOptions;
import app.model.FormContainer;
import app.model.FormListener;
import app.model.FormPanel;
import app.model.MessageBox;
import app.model.MessageType;

import app.pdf.DateTimeInput;

import com.iw.mobile.ColorPalette;
import com.iw.mobile.IwMobileApp;
import com.iw.mobile.SecurityCache;

import graphics.Colors;

import ui.Action;
import ui.Font;
import ui.Button2;
import ui.ButtonGroup;
import ui.Component;
import ui.Tabs;
import ui.RadioButton;
import ui.Icon;
import ui.IconFactory;
import ui.Panel;

import events.ActionEvent;
import events.ActionListener;

import layouts.BorderLayout;
import layouts.GridLayout;
import layouts.BoxLayout;

import styles.Style;
import styles.StyleFactory;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.StringTokenizer;

public class IntercurrenceForm extends StatusPanel implements FormListener {

	private static HashMap<Integer, HashMap> formCache = new HashMap<Integer, HashMap>();

	private Button2 additionalTextButton;

	private Button2 backButton;

	private Button2 saveButton;

	private Button2 reopenButton;

	private Panel centerPanel;

	private Button2 specificQuestButton;

	private Button2 callCenterQuestButton;

	private Button2 closeButton;

	private ComponentFactory2 formContext = new ComponentFactory2();

	private Session2 session = null;

	private HashMap<String, Object> patientData = null;

	private boolean saved = false;

	private boolean reopenAllowed = false;

	private boolean closeAllowed = false;

	private boolean dynamicQuestionsEnabled = false;

	private String questionnaireId = null;

	/**
	 * Classification ids parsed from the questionnaire parameter; only intercurrences whose
	 * IDINTERCLASSIF is in this list can open the questionnaire.
	 */
	private ArrayList<Long> dynamicQuestionIds = new ArrayList<Long>();

	private ArrayList<Intercurrence> intercurrenceList = new ArrayList<Intercurrence>();

	/**
	 * Set by buildLayout when no intercurrence was passed in; it decides whether the info fields
	 * stay editable, whether Save is offered and whether questionnaires open in edit mode.
	 */
	private boolean newIntercurrence = false;

	Tabs tabs = new Tabs(0);

	private Panel mainPanel = new Panel(new BorderLayout());

	Panel dynamicPanel = new Panel(new BorderLayout());

	Panel secondaryPanel = new Panel(new BorderLayout());

	private ButtonGroup footerAction = null;

	/**
	 * Options for the classification dropdown, keyed by classification id; onFieldChanged clears
	 * and refills this same map when the type changes.
	 */
	HashMap classifOptions = new HashMap();

	HashMap intercurrentOptions = new HashMap();

	private FormPanel intercurrentCfgField = null;

	private FormPanel classifField = null;

	private DateTimeInput startDateField = null;

	private DateTimeInput endDateField = null;

	private DateTimeInput deadlineField = null;

	private QuestionnaireScreen dynamicQuestionPanelRef = null;

	private Action backAction = null;

	private Intercurrence intercurrence;

	/**
	 * The order of the three calls matters: loadConfig must fill reopenAllowed, closeAllowed,
	 * questionnaireId and dynamicQuestionsEnabled before buildLayout reads them to choose buttons
	 * and tabs.
	 */
	public IntercurrenceForm(Session2 session, String title, ComponentFactory2 formContext,
			HashMap<String, Object> patientData, Intercurrence _intercurrence) {
		super();
		this.setTitle(title);

		this.session = session;

		this.formContext = formContext;
		this.patientData = patientData;

		this.intercurrence = _intercurrence;

		IwMobileApp.getInstance().showDebugMenu(this, 1);

		setNorthSeparator(false);

		loadConfig();

		buildLayout();

		afterInit();

	}

	/**
	 * Always returns false, so callers can put it in a condition and treat the requested tab as
	 * not shown.
	 */
	final boolean warnUnderConstruction() {
		MessageBox.show(MessageType.INFORMATION, DialogOptions.OK, "Em construção");

		return false;
	}

	/**
	 * Rebuilds the whole info panel from the intercurrence's first record after reloading it,
	 * binding each editor to that record's fields; refreshInfoPanel calls it again to pick up
	 * changes made in dialogs.
	 */
	private Panel buildInfoPanel() {

		intercurrence.reload();

		Panel mainPanel = new Panel(new BoxLayout(2));
		mainPanel.setScrollableY(true);
		mainPanel.getStyle().setBgColor(Colors.lightGray);
		mainPanel.getStyle().setBgTransparency(150);

		Record r = intercurrence.getRecord().records.get(0);

		if (intercurrence.getId() != null) {
			app.model.SettingsPanel f = formContext.createTextBoxPlain(intercurrence.getLabel("ID"), "" + intercurrence.getId(),
					false);
			mainPanel.add(f);
		}

		app.model.SettingsPanel f = formContext.createTextBoxPlain(intercurrence.getLabel("PATIENTNAME"),
				(String) patientData.get("PatientName"), false);

		mainPanel.add(f);

		FormPanel f2 = formContext.createEntryFormWithText(session, intercurrence.getLabel("INTERCURRENTTYPE"),
				r.getField("INTERCURRENTTYPE"), "K_CAP_INTERCURRENT_TYPE", true);

		mainPanel.add(f2);

		f2.addListener(this);

		// The type may be null for a new intercurrence; the option maps then stay as they are
		// until onFieldChanged fills them once a type is chosen.
		Integer interType = (Integer) r.getField("INTERCURRENTTYPE").getValue();

		if (interType != null) {
			intercurrentOptions = intercurrence.getClassificationsByType(interType);
		}

		intercurrentCfgField = formContext.createEntryFormWithMap(session,
				intercurrence.getLabel("IDINTERCURRENTCFG"), r.getField("IDINTERCURRENTCFG"), intercurrentOptions, true);

		intercurrentCfgField.addListener(this);

		mainPanel.add(intercurrentCfgField);

		if (interType != null)
			classifOptions = intercurrence.getClassifMap(interType);

		classifField = formContext.createEntryFormWithMap(session,
				intercurrence.getLabel("IDINTERCLASSIF"), r.getField("IDINTERCLASSIF"), classifOptions, true);

		mainPanel.add(classifField);

		f = formContext.createTextBoxPlain(intercurrence.getLabel("STATUS"), intercurrence.getStatusName(), false);

		mainPanel.add(f);

		// The three date pickers stay disabled; STARTDATE and DEADLINE are set from code in
		// onFieldChanged rather than typed by the user.
		startDateField = formContext.createDatePickerWithType(null, r.getField("STARTDATE"), 0);
		startDateField.setEnabled(false);
		endDateField = formContext.createDatePickerWithType(null, r.getField("ENDDATE"), 0);
		endDateField.setEnabled(false);
		deadlineField = formContext.createDatePickerWithType(null, r.getField("DEADLINE"), 0);
		deadlineField.setEnabled(false);

		mainPanel.add(formContext.wrapWithTitle(intercurrence.getLabel("STARTDATE"), startDateField));

		// The end date row is only shown once the intercurrence has an ENDDATE.
		if (intercurrence.getValue("ENDDATE") != null)
			mainPanel.add(formContext.wrapWithTitle(intercurrence.getLabel("ENDDATE"), endDateField));

		mainPanel.add(formContext.wrapWithTitle(intercurrence.getLabel("DEADLINE"), deadlineField));

		app.model.SettingsPanel textField = formContext.createEditField(intercurrence.getLabel("TEXT"), r.getField("TEXT"), true);

		mainPanel.add(textField);

		// When the CAP_INTERCURRENT_ACTIONS parameter is "1" the TEXTTREAT editor is left out; any
		// other value, including the default "0", shows it.
		String mon = CacheManager.getSystemParameter(session, "CAP_INTERCURRENT_ACTIONS", "0");

		if (!"1".equals(mon)) {
			app.model.SettingsPanel actionField = formContext.createEditField(intercurrence.getLabel("TEXTTREAT"),
					r.getField("TEXTTREAT"), true);

			mainPanel.add(actionField);
		}

		// An existing intercurrence is shown read-only by disabling every direct child of the
		// panel, including the dropdowns and text editors added above.
		if (!newIntercurrence)
			for (int i = 0; i < mainPanel.getComponentCount(); i++)
				mainPanel.getComponentAt(i).setEnabled(false);

		return mainPanel;
	}

	/**
	 * Creates fresh buttons on every call, so refreshButtons gets a new set. Back is always first;
	 * a new record adds Save; an open one (no ENDDATE) adds the text button and, if closeAllowed,
	 * Close; an ended one adds Reopen only if reopenAllowed. For an open record with Close allowed
	 * that gives a one-row grid of three columns.
	 */
	private Panel buildButtonPanel() {

		boolean monitoring = CacheManager.getSystemParameter(session, "SYS_MONITORING", "0").equals("1");

		String formalQuestText = CacheManager.translate(session, "FormalQuestions");

		this.specificQuestButton = createSpecificQuestButton();

		this.callCenterQuestButton = createCallCenterButton();

		this.closeButton = createCloseButton();

		this.additionalTextButton = createAdditionalTextButton();

		this.reopenButton = createReopenButton();

		this.saveButton = createSaveButton();

		this.backButton = createBackButton();

		ArrayList<Button2> buttons = new ArrayList<Button2>();

		buttons.add(backButton);

		if (newIntercurrence) {
			buttons.add(saveButton);
		} else {

			if (intercurrence.getValue("ENDDATE") == null) {

				buttons.add(additionalTextButton);

				if (closeAllowed)
					buttons.add(closeButton);

			} else {
				if (reopenAllowed)
					buttons.add(reopenButton);
			}

		}

		Panel buttonPanel = new Panel(new GridLayout(1, buttons.size()));

		buttonPanel.getAllStyles().setMargins(10, 10, 10, 10);

		for (Button2 bb : buttons) {
			buttonPanel.addComponent(bb);
		}

		return buttonPanel;

	}

	private Button2 createAdditionalTextButton() {

		Style bStyle = StyleFactory.getInstance().getComponentStyle("Button");
		bStyle.setBgColor(ColorPalette.colorForestGreen);
		bStyle.setFgColor(ColorPalette.colorForestGreen);
		bStyle.setPadding(4);

		Icon bicon = IconFactory.createIcon('\ue89c', bStyle).scale(100);

		final Button2 b2 = new Button2("Adic. Texto", bicon);
		b2.setTextPosition(2);

		Style s = b2.getUnselectedStyle();
		s.setBorder(Font.create(64, 0, 8));
		s.setFgColor(ColorPalette.colorForestGreen);
		s.setBgColor(Colors.lightGray);

		s = b2.getPressedStyle();
		s.setBorder(Font.create(64, 0, 8));
		s.setFgColor(Colors.lightGray);
		s.setBgColor(Colors.lightGray);

		// The form closes only when updateText reports success; exceptions are printed and the
		// form stays open.
		b2.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {

				try {

					if (intercurrence.updateText())
						getCloseAction().actionPerformed(null);

				} catch (Exception e1) {
					e1.printStackTrace();
				}

			}
		});
		return b2;
	}

	private Button2 createCloseButton() {

		Style bStyle = StyleFactory.getInstance().getComponentStyle("Button");
		bStyle.setBgColor(ColorPalette.colorForestGreen);
		bStyle.setFgColor(ColorPalette.colorForestGreen);
		bStyle.setPadding(4);

		Icon bicon = IconFactory.createIcon('\ue876', bStyle).scale(100);

		final Button2 b2 = new Button2("Fechar", bicon);
		b2.setTextPosition(2);

		Style s = b2.getUnselectedStyle();
		s.setBorder(Font.create(64, 0, 8));
		s.setFgColor(ColorPalette.colorForestGreen);
		s.setBgColor(Colors.lightGray);

		s = b2.getPressedStyle();
		s.setBorder(Font.create(64, 0, 8));
		s.setFgColor(Colors.lightGray);
		s.setBgColor(Colors.lightGray);

		// Opens the closing dialog; its back command rebuilds both the info panel and the buttons,
		// because a closed record gets an ENDDATE, which changes which buttons buildButtonPanel
		// offers. The dialog's callback closes this form.
		b2.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {

				try {
					final MobileUnitEventDialog mufd = new MobileUnitEventDialog(session, "Encerramento Intercorrência",
							formContext, patientData, intercurrence, true);

					String backText = translate("TT_Back");

					mufd.setBackCommand(new Action(backText) {

						@Override
						public void actionPerformed(ActionEvent e) {
							showBack();
							refreshInfoPanel();
							refreshButtons();

						}
					});

					mufd.setCallback(getCloseAction());
					mufd.show();
				} catch (Exception e1) {
					e1.printStackTrace();
				}

			}
		});

		return b2;
	}

	private Button2 createSpecificQuestButton() {

		Style bStyle = StyleFactory.getInstance().getComponentStyle("Button");
		bStyle.setBgColor(ColorPalette.colorForestGreen);
		bStyle.setFgColor(ColorPalette.colorForestGreen);
		bStyle.setPadding(4);

		Icon bicon = IconFactory.createIcon('\ue2bc', bStyle).scale(100);

		final Button2 b2 = new Button2("Quest.Espec.", bicon);
		b2.setTextPosition(2);

		Style s = b2.getUnselectedStyle();
		s.setBorder(Font.create(64, 0, 8));
		s.setFgColor(ColorPalette.colorForestGreen);
		s.setBgColor(Colors.lightGray);

		s = b2.getPressedStyle();
		s.setBorder(Font.create(64, 0, 8));
		s.setFgColor(Colors.lightGray);
		s.setBgColor(Colors.lightGray);

		b2.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {

				// Same eligibility rule as openDynamicQuestionnaire, but the questionnaire opens
				// in a separate dialog instead of the tab.
				Long classifId = (Long) intercurrence.getValue("IDINTERCLASSIF");

				if ((classifId != null) && (dynamicQuestionIds.contains(classifId))) {
					try {
						intercurrence.initQuestions(questionnaireId);

						Integer status = (Integer) intercurrence.getValue("STATUS");

						// A null status or any status other than 1 allows editing; for example
						// status 1 on an existing record gives a read-only questionnaire, while a
						// new record is always editable.
						boolean editMode = (status == null) || (status.intValue() != 1);

						final MobileUnitFormDialog mufd = new MobileUnitFormDialog(session, "Questionário", formContext,
								patientData, intercurrence, questionnaireId, dynamicQuestionIds, newIntercurrence
										|| editMode);

						String backText = translate("TT_Back");

						mufd.setBackCommand(new Action(backText) {

							@Override
							public void actionPerformed(ActionEvent e) {

								refreshInfoPanel();

								showBack();
							}
						});

						mufd.setListener(getCloseAction());

						mufd.show();

					} catch (ServiceException ex) {
						// Service failures show the described detail of the exception; other
						// failures show only its message.
						MessageBox.show(MessageType.ERROR, DialogOptions.OK, "Questionário/Intercorrência: "
								+ ComponentFactory.describe(ex.getDetail()));
					} catch (Exception ex) {
						MessageBox.show(MessageType.ERROR, DialogOptions.OK,
								"Questionário/Intercorrência: " + ex.getMessage());
					}
				} else {

					MessageBox.show(MessageType.INFORMATION, DialogOptions.OK,
							"Não há questionário configurado para esse tipo de intercorrência");
				}

			}
		});

		return b2;
	}

	private Button2 createCallCenterButton() {

		Style bStyle = StyleFactory.getInstance().getComponentStyle("Button");
		bStyle.setBgColor(ColorPalette.colorForestGreen);
		bStyle.setFgColor(ColorPalette.colorForestGreen);
		bStyle.setPadding(4);

		Icon bicon = IconFactory.createIcon('\ue2bc', bStyle).scale(100);

		final Button2 b2 = new Button2("Quest.CallCenter", bicon);
		b2.setTextPosition(2);

		Style s = b2.getUnselectedStyle();
		s.setBorder(Font.create(64, 0, 8));
		s.setFgColor(ColorPalette.colorForestGreen);
		s.setBgColor(Colors.lightGray);

		s = b2.getPressedStyle();
		s.setBorder(Font.create(64, 0, 8));
		s.setFgColor(Colors.lightGray);
		s.setBgColor(Colors.lightGray);

		b2.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {

				warnUnderConstruction();

			}
		});

		return b2;
	}

	private Button2 createReopenButton() {

		Style bStyle = StyleFactory.getInstance().getComponentStyle("Button");
		bStyle.setBgColor(ColorPalette.colorForestGreen);
		bStyle.setFgColor(ColorPalette.colorForestGreen);
		bStyle.setPadding(4);

		Icon bicon = IconFactory.createIcon('\uf1ce', bStyle).scale(100);

		final Button2 b2 = new Button2("Reabrir", bicon);
		b2.setTextPosition(2);

		Style s = b2.getUnselectedStyle();
		s.setBorder(Font.create(64, 0, 8));
		s.setFgColor(ColorPalette.colorForestGreen);
		s.setBgColor(Colors.lightGray);

		s = b2.getPressedStyle();
		s.setBorder(Font.create(64, 0, 8));
		s.setFgColor(Colors.lightGray);
		s.setBgColor(Colors.lightGray);

		b2.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {

				// Closes the form only when reopen reports success; otherwise the form stays as it
				// is.
				if (intercurrence.reopen()) {

					getCloseAction().actionPerformed(null);
				}

			}
		});

		return b2;
	}

	private Button2 createBackButton() {

		Style bStyle = StyleFactory.getInstance().getComponentStyle("Button");
		bStyle.setBgColor(ColorPalette.colorForestGreen);
		bStyle.setFgColor(ColorPalette.colorForestGreen);
		bStyle.setPadding(4);

		Icon bicon = IconFactory.createIcon('\ue5c4', bStyle).scale(100);

		final Button2 b2 = new Button2("Voltar", bicon);
		b2.setTextPosition(2);

		Style s = b2.getUnselectedStyle();
		s.setBorder(Font.create(64, 0, 8));
		s.setFgColor(ColorPalette.colorForestGreen);
		s.setBgColor(Colors.lightGray);

		s = b2.getPressedStyle();
		s.setBorder(Font.create(64, 0, 8));
		s.setFgColor(Colors.lightGray);
		s.setBgColor(Colors.lightGray);

		b2.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				goBack();
			}
		});
		return b2;
	}

	private Button2 createSaveButton() {

		Style bStyle = StyleFactory.getInstance().getComponentStyle("Button");
		bStyle.setBgColor(ColorPalette.colorForestGreen);
		bStyle.setFgColor(ColorPalette.colorForestGreen);
		bStyle.setPadding(4);

		Icon bicon = IconFactory.createIcon('\ue163', bStyle).scale(100);

		final Button2 b2 = new Button2("Salvar", bicon);
		b2.setTextPosition(2);

		Style s = b2.getUnselectedStyle();
		s.setBorder(Font.create(64, 0, 8));
		s.setFgColor(ColorPalette.colorForestGreen);
		s.setBgColor(Colors.lightGray);

		s = b2.getPressedStyle();
		s.setBorder(Font.create(64, 0, 8));
		s.setFgColor(Colors.lightGray);
		s.setBgColor(Colors.lightGray);

		b2.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {

				// The saved flag is set only on a successful save, so a caller reading isSaved
				// after the form closes can tell a save from a plain back.
				if (intercurrence.save(questionnaireId, dynamicQuestionIds)) {

					IntercurrenceForm.this.saved = true;
					goBack();
				}

			}
		});

		return b2;
	}

	/**
	 * Creates the new Intercurrence first, since buildInfoPanel dereferences it and reads
	 * newIntercurrence. The first tab is always the info panel; the questionnaire tab is added
	 * only when loadConfig found a questionnaire id.
	 */
	private void buildLayout() {

		boolean monitoring = CacheManager.getSystemParameter(session, "SYS_MONITORING", "0").equals("1");

		if (intercurrence == null) {

			newIntercurrence = true;

			intercurrence = new Intercurrence(session, formContext, null, this.patientData);
		}

		Panel p = getContentPanel();

		p.setLayout(new BorderLayout());

		centerPanel = buildInfoPanel();

		mainPanel.setComponent("Center", centerPanel);

		mainPanel.setComponent("South", buildButtonPanel());

		IconFactory tabIcon = IconFactory.createIcon('\ue8af', StyleFactory.getInstance().getComponentStyle("Tab"));

		tabs.addTab("Intercorrência", tabIcon, mainPanel);

		if (dynamicQuestionsEnabled) {

			String dynamicTitle = CacheManager.translate(session, "DYNAMIC QUESTIONS");

			tabs.addTab(dynamicTitle, tabIcon, dynamicPanel);
		}

		// The first tab's radio button is selected by hand so the tab header matches the content
		// shown at start.
		RadioButton dl = (RadioButton) tabs.getTabsContainer().getComponentAt(0);

		dl.setSelected(true);

		// Checks run only for tabs at index 1 or 2, and revalidate runs after every change.
		tabs.addSelectionListener((oldIndex, newIndex) -> {
			if (newIndex == 1 || newIndex == 2) {
				Component selected = tabs.getTabContents().getComponentAt(newIndex);

				// a tab that cannot be shown sends the user back to the first tab
				if (selected.equals(dynamicPanel) && !openDynamicQuestionnaire()) {
					((RadioButton) tabs.getTabsContainer().getComponentAt(newIndex)).setSelected(false);
					((RadioButton) tabs.getTabsContainer().getComponentAt(0)).setSelected(true);
					// Resetting the radio buttons and the selected index together keeps the header
					// and the content on the same tab after a refused switch.
					tabs.setSelectedIndex(0);
					tabs.getComponentAt(0).setActive(true);
				}

				if (selected.equals(secondaryPanel) && !warnUnderConstruction()) {
					((RadioButton) tabs.getTabsContainer().getComponentAt(newIndex)).setSelected(false);
					((RadioButton) tabs.getTabsContainer().getComponentAt(0)).setSelected(true);
					tabs.setSelectedIndex(0);
					tabs.getComponentAt(0).setActive(true);
				}
			}

			tabs.revalidate();
		});

		p.addWithConstraint("Center", tabs);

	}

	private void afterInit()

	{

	}

	/**
	 * Security level 1 turns each permission on; any other level leaves it off. Reads the
	 * questionnaire parameter, whose default "." means none is configured.
	 */
	private void loadConfig() {

		try {
			IwMobileApp.getInstance().getActiveService().getConnection().getUser().getId();
		} catch (Exception e) {
		}

		reopenAllowed = SecurityCache.getSecLevelOrReload("IWMobile_Block_Intercurrence_Reopen", true) == 1;
		closeAllowed = SecurityCache.getSecLevelOrReload("IWMobile_Block_Intercurrence_Close", true) == 1;

		String questionnaire = CacheManager.getSystemParameter(session, "CAP_INTERC_DYNAMIC_QUESTION", ".");

		if (!".".equals(questionnaire)) {

			// first token is the questionnaire id, the rest are classification ids
			StringTokenizer st = new StringTokenizer(questionnaire, "|");

			int idx = 0;

			// The first token becomes questionnaireId and later tokens are parsed as
			// classification ids, with unparsable ones skipped. For example "Q|5|abc|7" gives
			// questionnaireId "Q" and ids 5 and 7.
			while (st.hasMoreTokens()) {
				String nextToken = st.nextToken();
				if (idx == 0) {
					questionnaireId = nextToken;
					idx++;
				} else
					try {
						dynamicQuestionIds.add(Long.parseLong(nextToken));
					} catch (Exception e) {
					}

			}

		}

		// A value made only of separators, such as "|", yields no tokens, so questionnaireId stays
		// null and the questionnaire tab is not added.
		dynamicQuestionsEnabled = questionnaireId != null;

	}

	/**
	 * Rebuilds the South area with new buttons so they match the intercurrence's current state,
	 * for example after it is closed.
	 */
	private void refreshButtons() {
		mainPanel.setComponent("South", buildButtonPanel());
		revalidate();
	}

	private void refreshInfoPanel() {
		centerPanel = buildInfoPanel();
		mainPanel.setComponent("Center", centerPanel);
		revalidate();
	}

	/**
	 * Returns true whenever the classification is in the configured list, even if opening then
	 * reported an error, so the tab stays selected; false after the information message. The
	 * screen is built on the first visit and kept in dynamicQuestionPanelRef; later visits only
	 * update its edit mode.
	 */
	final boolean openDynamicQuestionnaire() {
		boolean action = false;

		Long classifId = (Long) intercurrence.getValue("IDINTERCLASSIF");

		if ((classifId != null) && (dynamicQuestionIds.contains(classifId))) {
			try {
				intercurrence.initQuestions(questionnaireId);

				Integer status = (Integer) intercurrence.getValue("STATUS");

				boolean editMode = (status == null) || (status.intValue() != 1);

				QuestionnaireScreen qs = dynamicQuestionPanelRef;

				if (qs == null) {

					qs = new QuestionnaireScreen(session, formContext, patientData, intercurrence, questionnaireId,
							dynamicQuestionIds, newIntercurrence || editMode);

					String backText = translate("TT_Back");

					// Back from the questionnaire jumps to the first tab and rebuilds the info
					// panel so answers saved there show up.
					qs.setDialog(new Action(backText) {

						@Override
						public void actionPerformed(ActionEvent e) {

							tabs.setSelectedIndex(0);

							refreshInfoPanel();

						}
					});

					qs.setCallback(getCloseAction());

					dynamicPanel.setComponent("Center", qs);

					dynamicQuestionPanelRef = qs;

				} else {
					qs.setEditMode(formContext, newIntercurrence || editMode);
				}

			} catch (ServiceException ex) {
				MessageBox.show(MessageType.ERROR, DialogOptions.OK,
						"Questionário/Intercorrência: " + ComponentFactory.describe(ex.getDetail()));
			} catch (Exception ex) {
				MessageBox.show(MessageType.ERROR, DialogOptions.OK,
						"Questionário/Intercorrência: " + ex.getMessage());
			}

			action = true;
		} else {

			MessageBox.show(MessageType.INFORMATION, DialogOptions.OK,
					"Não há questionário configurado para esse tipo de intercorrência");
		}

		return action;
	}

	/**
	 * Back, Save, Reopen and the text button all leave the form through this one close action.
	 */
	private void goBack() {
		getCloseAction().actionPerformed(null);
	}

	public Intercurrence getIntercurrence() {
		return this.intercurrence;
	}

	public boolean isSaved() {
		return saved;
	}

	public void setBackAction(Action action) {
		backAction = action;
	}

	/**
	 * Called by the dropdowns this form registered on; the record field's name decides which
	 * branch runs.
	 */
	@Override
	public void onFieldChanged(FormContainer container) {

		DataField dataField = container.getAttribute();

		if (dataField.getName().equalsIgnoreCase("IDINTERCURRENTCFG")) {
			if (dataField.getValue() != null) {

				// The value from getDeadlineDays is added as hours. For example a start at 08:00
				// with value 24 gives 08:00 the next day; if that moment has already passed, the
				// deadline becomes now plus 24 hours.
				int deadline = intercurrence.getDeadlineDays();

				Calendar dt = Calendar.getInstance();

				Date startDate = (Date) intercurrence.getValue("STARTDATE");

				// A missing start date is set to now, in both the record and the picker, so the
				// deadline always has a base.
				if (startDate == null) {
					startDate = new Date();

					intercurrence.setValue("STARTDATE", startDate);

					startDateField.setDate(startDate);
				}

				dt.setTime(startDate);

				Calendar dt2 = Calendar.getInstance();

				dt2.setTime(dt.getTime());

				dt2.add(Calendar.HOUR_OF_DAY, deadline);

				Calendar currentDate = Calendar.getInstance();

				if (dt2.before(currentDate)) {
					currentDate.add(Calendar.HOUR_OF_DAY, deadline);
					dt2 = currentDate;
				}

				intercurrence.setValue("DEADLINE", dt2.getTime());

				deadlineField.setDate(dt2.getTime());

			}
		} else if (dataField.getName().equalsIgnoreCase("INTERCURRENTTYPE")) {

			// The maps are cleared and refilled in place rather than replaced, so these are the
			// same objects that were passed to createEntryFormWithMap in buildInfoPanel. A null
			// type leaves both empty.
			intercurrentOptions.clear();
			classifOptions.clear();

			if (dataField.getValue() != null) {

				Integer type = (Integer) dataField.getValue();

				Long id = (Long) intercurrence.getValue("IDINTERCURRENTCFG");
				Long id2 = (Long) intercurrence.getValue("IDINTERCLASSIF");

				HashMap hm = intercurrence.getClassificationsByType(type);

				if (hm != null) {
					Iterator it = hm.keySet().iterator();

					while (it.hasNext()) {
						Object key = it.next();
						intercurrentOptions.put(key, hm.get(key));
					}
				}

				// A configuration chosen earlier that is not among the new type's options is
				// cleared from its dropdown, so the record cannot keep a value from another type.
				if (id != null) {
					if (intercurrentOptions.containsKey(id) == false)
						intercurrentCfgField.clear();
				}

				hm = intercurrence.getClassifMap(type);

				if (hm != null) {

					Iterator it = hm.keySet().iterator();

					while (it.hasNext()) {
						Object key = it.next();
						classifOptions.put(key, hm.get(key));
					}
				}

				// The same check is made for the classification: an id missing from the refilled
				// map clears the classification dropdown.
				if (id2 != null) {
					if (classifOptions.containsKey(id2) == false)
						classifField.clear();
				}

			}

		}
	}
}
