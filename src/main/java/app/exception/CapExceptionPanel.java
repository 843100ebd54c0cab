/*
 * Shows one exception occurrence record in a tabbed screen: a main occurrence tab, an optional
 * dynamic-questionnaire tab and an optional family tab, each with its own buttons. The constructor
 * reads security levels and the dynamic-question system parameter first. It then builds the custom
 * tab-button row and the Tabs widget, and finally hides tabs based on the record's Family value.
 * Field panels are read-only unless in edit mode, and the button set depends on edit mode, the
 * write-off date and the security flags. Type, subject and staff field changes cascade through
 * fieldChanged, and static caches shared by all instances hold form settings, family
 * classifications and subjects per type.
 */
package app.exception;

import api.DataField;
import api.Record;
import api.RecordSet;
import api.ServiceException;
import api.Session2;

import app.admission.StatusPanel;

import app.model.CacheManager;
import app.model.ComponentFactory;
import app.model.ComponentFactory2;
import app.model.DialogOptions;
import app.model.Form;
import app.model.FormContainer;
import app.model.FormListener;
import app.model.FormPanel;
import app.model.MessageBox;
import app.model.MessageType;

import com.iw.mobile.ColorPalette;
import com.iw.mobile.IwMobileApp;
import com.iw.mobile.SecurityCache;

import ui.Icon;
import ui.Button2;
import ui.ButtonGroup;
import ui.Action;
import ui.Panel;
import ui.Stroke;
import ui.Tabs;
import ui.Font;
import ui.IconFactory;

import widgets.SpanLabel;

import styles.RoundRectBorder;
import styles.Style;
import styles.StyleFactory;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;

/**
 * Registers itself as FormListener on its own exception-type, subject and staff fields, so edits
 * there reach fieldChanged and drive the cascading option lists and the priority lookup.
 */
public class CapExceptionPanel extends StatusPanel implements FormListener {

	// Cached exception form settings, keyed by form id
	private static HashMap<Integer, Form> formCache = new HashMap<Integer, Form>();
	/**
	 * Keyed by admission type; each value maps classification ID to NAME. It is filled one
	 * admission type at a time by loadFamilyClassifications.
	 */
	private static HashMap<Integer, HashMap> familyClassifCache = new HashMap<Integer, HashMap>();
	/**
	 * Keyed by exception type; each value maps subject id to its constant name.
	 * loadSubjectsForType fills it for all types in one query, made only while the cache is empty.
	 */
	private static HashMap<Integer, HashMap> subjectsByTypeCache = new HashMap<Integer, HashMap>();

	private Button2 evolveButton, downloadButton;
	private Button2 backButton, saveButton;
	private Button2 reopenButton;
	private Panel exceptionPanel;
	private Button2 familySaveButton, familyEvolveButton;
	private Panel familyPanel;
	/**
	 * All staff id to name pairs, loaded by buildExceptionPanel outside analytic mode.
	 * loadStaffForSubject keeps only ids found here, so this must be loaded before any subject
	 * change is handled.
	 */
	private HashMap staffNames;
	
	private Panel questionButtonRow, occurrencePanel, buttonBar;
	/**
	 * Header button above the tab row; onTabSelectionChanged rewrites its caption whenever the
	 * selected tab changes.
	 */
	Button2 tabTitle;
	/**
	 * Each of these wraps exactly one Button2 at child index 0, which the click listener in
	 * buildTab and updateTabButton reach through V7(0).
	 */
	private Panel occurrenceTabButton, dynamicTabButton, familyTabButton;
	private String formTitle;

	//  Components
	private Button2 editButton;
	/**
	 * Replaced by a fresh ComponentFactory2 when the edit button rebuilds the panel.
	 */
	private ComponentFactory2 fieldFactory = new ComponentFactory2();
	
	Session2 session = null;
	private HashMap<String, Object> parameters = null;
	private boolean saved = false;
	private boolean updateBlocked = false;
	/**
	 * Both flags are true only when the matching security level equals 1; they are read in
	 * buildExceptionButtons to choose which buttons appear.
	 */
	private boolean writeOffBlocked = false;
	/**
	 * True when readConfiguration found a questionnaire name; it decides whether tab index 1 is
	 * the questionnaire or the family tab.
	 */
	boolean hasDynamicQuestions = false;
	private String dynamicQuestionName = null;
	/**
	 * Exception type ids that have a questionnaire; showDynamicQuestions checks the record's type
	 * against this list, and save sends it with the record.
	 */
	private ArrayList<Integer> dynamicQuestionIds = new ArrayList<Integer>();
	private ArrayList<OccurrenceRecord> pendingExceptions = new ArrayList<OccurrenceRecord>();
	
	/**
	 * Placeholder until buildLayout replaces it with the Tabs built by buildTabs.
	 */
	Tabs tabs = new Tabs(0);
	private Panel mainPanel = new Panel(new layouts.BorderLayout());
	Panel dynamicQuestionPanel = new Panel(new layouts.BorderLayout());
	private Panel familyContent = new Panel(new layouts.BorderLayout());
	
	private ButtonGroup dialog = null;
    private QuestionnaireForm questionnaireForm = null;
	private FormPanel subjectField = null;
	private FormPanel exceptionTypeField = null;
	private FormPanel staffField = null;
	private FormPanel priorityField = null;
    
	private boolean editing = false;
	/**
	 * Same map object given to the map-based subject field; fieldChanged clears and refills it in
	 * place instead of assigning a new map.
	 */
	private HashMap subjectOptions = new HashMap();
	/**
	 * Replaced with a full copy of staffNames in buildExceptionPanel before being handed to the
	 * staff field, then refilled in place by fieldChanged.
	 */
	private HashMap staffOptions = new HashMap();
	
	private boolean enabled = true;
	private Action closeAction = null;
	
    /**
     * Record being shown. It may be null on entry, in which case the first panel build creates a
     * new, empty one.
     */
    private OccurrenceRecord exception;

    /**
     * Order matters: readConfiguration sets hasDynamicQuestions, which buildLayout uses to decide
     * which tabs and buttons exist. applyFamilyVisibility then indexes those tabs and removes
     * buttons from questionButtonRow.
     */
    public CapExceptionPanel(Session2 session, String title, ComponentFactory2 ff, HashMap<String, Object> p, OccurrenceRecord er)
    {
		// Initialize
		Bb(title);
		this.session = session;
		fieldFactory = ff;
		parameters = p;
        exception = er;

        IwMobileApp app = IwMobileApp.getInstance();
        app.showDebugMenu(this, 1);

        b9(false);

		readConfiguration();
		
        // Add components to the interface
		buildLayout();
        applyFamilyVisibility();
    }

	/**
	 * In edit mode the record is reloaded from the server first, so values typed but not saved are
	 * overwritten by the stored ones. This applies only to records that have an id.
	 */
	private void closeForm() {
		if (editing) {
			loadExceptionDetails();
		}
		U9().g(null);
	}

	/**
	 * Empties the form-settings and subjects-by-type caches so the next getSettings and
	 * loadSubjectsForType calls query again; familyClassifCache is left as it is.
	 */
	public static void clearCaches()
	{
		formCache.clear();
		subjectsByTypeCache.clear();
	}

	/**
	 * Builds the main field list. When the SUBJECT setting has options, its key format is used as
	 * the constant code for a text-based list. Otherwise the subject list comes from
	 * subjectOptions, and this class listens to the type and subject fields to refill it.
	 */
	private Panel buildExceptionPanel(boolean editMode)
	{
		String subjectCode = null;
		Form settings = getSettings(session);
		boolean subjectOptional = false;
		if (settings != null) {
			Form.FormField subjectField = settings.getField("SUBJECT");
			subjectCode = subjectField.hasOptions() ? subjectField.getKeyFormat() : null;
			subjectOptional = subjectField.isRequired();
		}
		// Read later by closeForm and by showDynamicQuestions when it creates or updates the
		// questionnaire.
		editing = editMode;
		Panel p = new Panel(new layouts.BoxLayout(2));
		p.b9(true);
		p.v2().C0(graphics.Colors.a);
		p.v2().I0(150);

		// Creating the record here lets later callers, such as buildTabs, call exception.getId()
		// without a null check.
		if (exception == null)
			exception = new OccurrenceRecord(session, fieldFactory, null, parameters);
		p.i7(fieldFactory.createTextBox(exception.getFieldLabel("PATIENTNAME"), exception.getFieldObject("PATIENTNAME"), false));
		p.i7(fieldFactory.createDatePicker(exception.getFieldLabel("EVENTDATE"), exception.getFieldObject("EVENTDATE")));
		p.i7(fieldFactory.createCheckBox(exception.getFieldLabel("CONTROLLED"), true, exception.getFieldObject("CONTROLLED")));
		p.i7(fieldFactory.createEntryFormWithText(session, exception.getFieldLabel("EMERGENCY"), exception.getFieldObject("EMERGENCY"), "K_GLB_YESNO", true));
		p.i7(exceptionTypeField = fieldFactory.createEntryFormWithText(session, exception.getFieldLabel("EXCEPTIONTYPE"), exception.getFieldObject("EXCEPTIONTYPE"), "K_CAP_EXCEPTION_TYPE", true));
		// In analytic mode the subject and staff fields are never created, so subjectField and
		// staffField stay null and TREATMENT is shown instead.
		if (!exception.isAnalyticMode()) {
			if (subjectCode != null) {
				subjectField = fieldFactory.createEntryFormWithText(session, exception.getFieldLabel("SUBJECT"), exception.getFieldObject("SUBJECT"), subjectCode, subjectOptional);
			}
			else {
				subjectField = fieldFactory.createEntryFormWithMap(session, exception.getFieldLabel("SUBJECT"), exception.getFieldObject("SUBJECT"), subjectOptions, subjectOptional);
				exceptionTypeField.addListener(this);
				subjectField.addListener(this);
			}
			p.i7(subjectField);
			// The staff list starts with every known name; it is narrowed only after a subject is
			// chosen.
			staffNames = OccurrenceListPanel.loadStaffNames(session);
			staffOptions = new HashMap();
			for (Object staffId : staffNames.keySet())
				staffOptions.put(staffId, staffNames.get(staffId));
			staffField = fieldFactory.createEntryFormWithMap(session, exception.getFieldLabel("IDMONITSTAFF"), exception.getFieldObject("IDMONITSTAFF"), staffOptions, true);
			staffField.addListener(this);
			p.i7(staffField);
		}
		p.i7(priorityField = fieldFactory.createEntryFormWithText(session, exception.getFieldLabel("PRIORITY"), exception.getFieldObject("PRIORITY"), "K_CAP_EXCEPTION_PRIORITY", true));
		// DESCRIPTION is left out only when editing a record that already exists.
		if (exception.isNew() || !editMode) {
			p.i7(fieldFactory.createEditField(exception.getFieldLabel("DESCRIPTION"), exception.getFieldObject("DESCRIPTION"), true));
		}
		if (exception.isAnalyticMode())
			p.i7(fieldFactory.createEditField(exception.getFieldLabel("TREATMENT"), exception.getFieldObject("TREATMENT"), true));

		// In read-only mode B5(false) is applied to every child added above, including the subject
		// and staff fields.
		if (!editMode) {
			for (int i = 0; i < p.X7(); i ++)
				p.V7(i).B5(false);
		}

		return p;
	}

	/**
	 * Mirrors buildExceptionPanel for family occurrences, but EVENTDATE shows the current date
	 * rather than the record's value. The classification list appears only when the record has an
	 * IDFAMILYCLASSIF field object.
	 */
	private Panel buildFamilyPanel(boolean editMode) throws Exception {

		// The title text is fetched once per panel instance and reused on later builds.
		if (formTitle == null)
			formTitle = ComponentFactory.getText(session, 6963L);
        SpanLabel title = new SpanLabel(formTitle);
        title.l1().n1((byte) 2);
        title.l1().d1(0, 0, 1, 1);
        title.l9().S0(Font.B(64, 1, 8));
		title.l9().Q0(ColorPalette.colorRed);
		title.l9().C0(graphics.Colors.d);

		editing = editMode;
		Panel p = new Panel(new layouts.BoxLayout(2));
		p.b9(true);
		p.v2().C0(graphics.Colors.a);
		p.v2().I0(150);

		if (exception == null)
			exception = new OccurrenceRecord(session, fieldFactory, null, parameters);
		p.i7(title);
		p.i7(fieldFactory.createTextBox(exception.getFieldLabel("PATIENTNAME"), exception.getFieldObject("PATIENTNAME"), false));
		p.i7(fieldFactory.createDateLabelWithType(exception.getFieldLabel("EVENTDATE"), new Date(), 0));
		p.i7(fieldFactory.createCheckBox(exception.getFieldLabel("CONTROLLED"), true, exception.getFieldObject("CONTROLLED")));
		p.i7(fieldFactory.createEntryFormWithText(session, exception.getFieldLabel("EMERGENCY"), exception.getFieldObject("EMERGENCY"), "K_GLB_YESNO", true));
		p.i7(fieldFactory.createEntryFormWithText(session, exception.getFieldLabel("PRIORITY"), exception.getFieldObject("PRIORITY"), "K_CAP_EXCEPTION_PRIORITY", true));
		if (exception.getFieldObject("IDFAMILYCLASSIF") != null)
			p.i7(fieldFactory.createEntryFormWithMap(session, "Classificação (Family)", exception.getFieldObject("IDFAMILYCLASSIF"), loadFamilyClassifications(), true));
		p.i7(fieldFactory.createEditField(exception.getFieldLabel("DESCRIPTION"), exception.getFieldObject("DESCRIPTION"), true));

		if (!editMode) {
			for (int i = 0; i < p.X7(); i ++)
				p.V7(i).B5(false);
		}

		return p;
	}

	/**
	 * Voltar is always first. Editing adds Salvar. An open record (no WRITEOFFDATE) gets Editar
	 * when updateBlocked, then Evoluir, then Baixar when writeOffBlocked. A written-off record
	 * gets Reabrir when writeOffBlocked. For example, an open record with only updateBlocked set
	 * gives Voltar, Editar, Evoluir.
	 */
	private Panel buildExceptionButtons(boolean editing) {

		// Create buttons
		editButton = createEditButton();
		evolveButton = createEvolveButton();
		downloadButton = createDownloadButton();
		reopenButton = createReopenButton();
		saveButton = createSaveButton();
		backButton = createBackButton();
		
		ArrayList buttonList = new ArrayList();
		buttonList.add(backButton);
		if (editing)
			buttonList.add(saveButton);
		else {
			if (exception.getValue("WRITEOFFDATE") == null) {
				if (updateBlocked)
					buttonList.add(editButton);
				buttonList.add(evolveButton);
				if (writeOffBlocked)
					buttonList.add(downloadButton);
			} else {
				if (writeOffBlocked)
					buttonList.add(reopenButton);
			}
		}

		// One row with one column per chosen button, so the grid width tracks the list size.
		Panel buttonPanel = new Panel(new layouts.GridLayout(1, buttonList.size()));
		buttonPanel.l1().d1(10, 10, 10, 10);
		for (Object obj : buttonList)
			buttonPanel.d7((Button2) obj);

		return buttonPanel;
	}

	/**
	 * Saving is offered only in edit mode, and evolving only while the record has no write-off
	 * date.
	 */
	private Panel buildFamilyButtons(boolean editing) {

		// Create buttons
		familyEvolveButton = createFamilyEvolveButton();
		familySaveButton = createFamilySaveButton();
		
		ArrayList buttonList = new ArrayList();
		if (editing)
			buttonList.add(familySaveButton);
		else {
			if (exception.getValue("WRITEOFFDATE") == null)
				buttonList.add(familyEvolveButton);
		}

		// The empty-caption buttons on both ends frame the real buttons in the flow row.
		Panel buttonPanel = new Panel(new layouts.FlowLayout(4));
		buttonPanel.d7(new Button2(""));
		for (Object obj : buttonList)
			buttonPanel.d7((Button2) obj);
		buttonPanel.d7(new Button2(""));

		return buttonPanel;
	}

	private Button2 createTabButton(String caption) {
		Button2 b = new Button2(caption);
		Style s = b.l1();
		s.l0(4);
		s.K0(styles.Border.p());
		s.G1((byte) 2);
		s.w1(1, 1, 0, 0);
		s.S0(Font.B(64, 1, 0));
		s.Q0(ColorPalette.colorForestGreen);
		return b;
	}

	/**
	 * Builds the main and family tab contents and adds the tabs in order: main, then questionnaire
	 * if configured, then family if the app flag is set. The main panel is editable only when no
	 * record was passed in. The button bars go to edit mode while the record has no id.
	 */
	private Tabs buildTabs() throws Exception {
		Tabs tabs = new Tabs();
        tabs.ia().l1().G1((byte) 2);
        tabs.ia().l1().w1(1, 1, 0, 0);
        tabs.ia().a9(false);
        tabs.xa(0);
		tabs.ta(false);

		// Alter settings
		Style s = StyleFactory.j().g("Button");
		s.C0(ColorPalette.colorForestGreen);
		s.Q0(ColorPalette.colorForestGreen);
		s.l0(4);
		Style s2 = StyleFactory.j().g("Button");
		s2.C0(ColorPalette.colorNavy);
		s2.Q0(ColorPalette.colorNavy);
		s2.l0(4);
		Stroke b2 = new Stroke(2.0f, 2, 0, 1.0f);
		s2.K0(RoundRectBorder.J0().W0(0).X0(10).V0(b2));
		s2.I0(70);

		Style g = tabs.A2();
		g.I0(0);
		g.n1((byte) 2);
		g.d1(1, 1, 1, 1);
		g.S0(Font.B(64, 1, 0));
		g.C0(ColorPalette.colorSteelBlue);
		g.Q0(ColorPalette.colorTeal);

		IconFactory.m0('\uE001', s);
		IconFactory selectedIcon = IconFactory.m0('\uE001', s2);
		// This call creates the record when it is null, which is why the getId() calls on the next
		// lines cannot hit a null record.
		exceptionPanel = buildExceptionPanel(exception == null);
		mainPanel.e7("Center", exceptionPanel);
		mainPanel.e7("South", buildExceptionButtons(exception.getId() == null));
		IconFactory.m0('\uE8AF', StyleFactory.j().g("Tab"));
		familyPanel = buildFamilyPanel(exception == null || exception.getId() == null);
		familyContent.e7("Center", familyPanel);
		familyContent.e7("South", buildFamilyButtons(exception.getId() == null));

		// Apply settings
		mainPanel.B6(g);
		dynamicQuestionPanel.B6(g);
		familyContent.B6(g);

		// The listener reads the field tabs, which equals this local Tabs once buildLayout assigns
		// the return value.
		tabs.R9((oldIndex, newIndex) -> onTabSelectionChanged(tabs, oldIndex, newIndex));
		tabs.S9("", mainPanel);
		if (hasDynamicQuestions)
            tabs.S9("", dynamicQuestionPanel);
		if (IwMobileApp.getInstance().isExceptionFamilyBlocked()) {
			tabs.S9("", familyContent);
		}

		tabs.ia().I5(true);
        tabs.ia().a9(false);
		tabs.ya(0, selectedIcon);
		// Highlights the first custom tab button to match the initially selected tab 0.
		updateTabButton(0, true);

		return tabs;
	}

	// Highlights the newly selected tab button and updates the title
	private void onTabSelectionChanged(Tabs tabBar, int oldIndex, int newIndex) {
		switch (oldIndex) {
			case 0:
				updateTabButton(0, false);
				break;
			case 1:
				updateTabButton(1, false);
				break;
			case 2:
				updateTabButton(2, false);
				break;
		}
		switch (newIndex) {
			case 0:
				updateTabButton(0, true);
				tabTitle.J7("Ocorrência");
				break;
			case 1:
				updateTabButton(1, true);
				if (hasDynamicQuestions) {
					tabTitle.J7(CacheManager.translate(session, "DYNAMIC QUESTIONS"));
					// Loads questions only when the panel at this index really is the
					// questionnaire panel.
					if (tabs.aa().V7(newIndex).equals(dynamicQuestionPanel))
						showDynamicQuestions();
				} else
					tabTitle.J7("Ocorrência (Família)");
				break;
			case 2:
				updateTabButton(2, true);
				tabTitle.J7("Ocorrência (Família)");
				break;
		}
		// Clears the tab icons at both indexes after the custom buttons have been restyled.
		tabBar.ya(oldIndex, null);
		tabBar.ya(newIndex, null);
		tabTitle.o();
	}
	
	/**
	 * Builds one custom tab button inside a rounded panel. Index 1 is labelled as the
	 * questionnaire or the family tab depending on hasDynamicQuestions, matching the tab order in
	 * buildTabs.
	 */
	private Panel buildTab(int tabIndex) {

        Button2 b = null;

		Style s = StyleFactory.j().g("Button");
		s.C0(ColorPalette.colorForestGreen);
		s.Q0(ColorPalette.colorForestGreen);
		s.l0(4);

		switch (tabIndex) {
			case 0:
				Icon mainIcon = IconFactory.m0('\uE001', s).c0(100);
				b = new Button2("Ocorrência", mainIcon);
				break;
				
			case 1:
				if (hasDynamicQuestions) {
					Icon icon = IconFactory.m0('\uE8AF', s).c0(100);
					b = new Button2(CacheManager.translate(session, "DYNAMIC QUESTIONS"), icon);
				} else {
					Icon icon = IconFactory.m0('\uE001', s).c0(100);
					b = new Button2("Ocorrência (Família)", icon);
				}
				break;

			case 2:
				Icon icon2 = IconFactory.m0('\uE001', s).c0(100);
				b = new Button2("Ocorrência (Família)", icon2);
				break;

			default:
				break;
		}
		b.K7(2);
		Style s2 = b.A2();
		s2.S0(Font.B(64, 0, 8));
		s2.Q0(ColorPalette.colorForestGreen);
		s2.C0(graphics.Colors.a);
		Style s3 = b.f2();
		s3.S0(Font.B(64, 0, 8));
		s3.Q0(graphics.Colors.a);
		s3.C0(graphics.Colors.a);
		b.l1().n1((byte) 2);
		b.l1().d1(0, 0, 0, 0);
		b.l1().l0(4);
		b.i0(
			new events.ActionListener() {
				@Override
				public void actionPerformed(events.ActionEvent ev) {
					// Picks the tab by identity against the button inside each wrapper. This works
					// because all three wrappers are built in buildLayout before any click can
					// happen.
					if (ev.d() == (Button2) occurrenceTabButton.V7(0))
						tabs.ua(0);
					else if (ev.d() == (Button2) dynamicTabButton.V7(0))
						tabs.ua(1);
					else if (ev.d() == (Button2) familyTabButton.V7(0))
						tabs.ua(2);
				}
			}
		);

		Panel p = new Panel(new layouts.FlowLayout(4));
		p.i7(b);

		Style g = p.l1();
		Stroke b1 = new Stroke(2.0f, 2, 0, 1.0f);
		g.K0(RoundRectBorder.J0().W0(0).X0(10).V0(b1));
		g.G1((byte) 2);
		g.w1(0, 0, 0, 0);
		g.n1((byte) 2);
		g.d1(0, 0, 0, 0);
		if (tabIndex == 0)
			g.i1(1);
		else if (tabIndex == 2)
			g.k1(1);
		g.C0(ColorPalette.colorSteelBlue);
		g.Q0(ColorPalette.colorTeal);
		g.I0(30);

		return p;
	}

	/**
	 * Clicking rebuilds the main tab in edit mode with a fresh field factory. It replaces the
	 * Center and South of mainPanel, so the button bar becomes Voltar and Salvar, then renames the
	 * screen.
	 */
	private Button2 createEditButton() {
		
		Style s = StyleFactory.j().g("Button");
		s.C0(ColorPalette.colorForestGreen);
		s.Q0(ColorPalette.colorForestGreen);
		s.l0(4);
		Icon icon = IconFactory.m0('\uE3C9', s).c0(100);

        Button2 b = new Button2("Editar", icon);
        b.K7(2);
		Style s2 = b.A2();
        s2.S0(Font.B(64, 0, 8));
		s2.Q0(ColorPalette.colorForestGreen);
		s2.C0(graphics.Colors.a);
		Style s3 = b.f2();
		s3.S0(Font.B(64, 0, 8));
		s3.Q0(graphics.Colors.a);
		s3.C0(graphics.Colors.a);
        b.i0(
            new events.ActionListener() {
                @Override
                public void actionPerformed(events.ActionEvent ev) {
                    fieldFactory = new ComponentFactory2();
                    exceptionPanel = buildExceptionPanel(true);
                    mainPanel.e7("Center", exceptionPanel);
		            mainPanel.e7("South", buildExceptionButtons(true));
                	Bb("Editar Ocorrência");
		            Q7();
                }
            }
        );

        return b;
	}

	/**
	 * U9().g(null) runs only when addEvolution reports success, so a failed evolution keeps the
	 * screen open.
	 */
	private Button2 createEvolveButton() {
		
		Style s = StyleFactory.j().g("Button");
		s.C0(ColorPalette.colorForestGreen);
		s.Q0(ColorPalette.colorForestGreen);
		s.l0(4);
		Icon icon = IconFactory.m0('\uE745', s).c0(100);

        Button2 b = new Button2("Evoluir", icon);
        b.K7(2);
		Style s2 = b.A2();
        s2.S0(Font.B(64, 0, 8));
		s2.Q0(ColorPalette.colorForestGreen);
		s2.C0(graphics.Colors.a);
		Style s3 = b.f2();
		s3.S0(Font.B(64, 0, 8));
		s3.Q0(graphics.Colors.a);
		s3.C0(graphics.Colors.a);
        b.i0(
            new events.ActionListener() {
                @Override
                public void actionPerformed(events.ActionEvent ev){
					if (exception.addEvolution())
						U9().g(null);
                }
            }
        );

        return b;
	}

	/**
	 * Same behavior as createEvolveButton, used on the family tab.
	 */
	private Button2 createFamilyEvolveButton() {
		
		Style s = StyleFactory.j().g("Button");
		s.C0(ColorPalette.colorForestGreen);
		s.Q0(ColorPalette.colorForestGreen);
		s.l0(4);
		Icon icon = IconFactory.m0('\uE745', s).c0(100);

        Button2 b = new Button2("Evoluir", icon);
        b.K7(2);
		Style s2 = b.A2();
        s2.S0(Font.B(64, 0, 8));
		s2.Q0(ColorPalette.colorForestGreen);
		s2.C0(graphics.Colors.a);
		Style s3 = b.f2();
		s3.S0(Font.B(64, 0, 8));
		s3.Q0(graphics.Colors.a);
		s3.C0(graphics.Colors.a);
        b.i0(
            new events.ActionListener() {
                @Override
                public void actionPerformed(events.ActionEvent ev){
					if (exception.addEvolution())
						U9().g(null);
                }
            }
        );

        return b;
	}

	/**
	 * Shown only for written-off records; the screen stays open unless undoWriteOff returns true.
	 */
	private Button2 createReopenButton() {
		
		Style s = StyleFactory.j().g("Button");
		s.C0(ColorPalette.colorForestGreen);
		s.Q0(ColorPalette.colorForestGreen);
		s.l0(4);
		Icon icon = IconFactory.m0('\uF1CE', s).c0(100);

        Button2 b = new Button2("Reabrir", icon);
        b.K7(2);
		Style s2 = b.A2();
        s2.S0(Font.B(64, 0, 8));
		s2.Q0(ColorPalette.colorForestGreen);
		s2.C0(graphics.Colors.a);
		Style s3 = b.f2();
		s3.S0(Font.B(64, 0, 8));
		s3.Q0(graphics.Colors.a);
		s3.C0(graphics.Colors.a);
        b.i0(
            new events.ActionListener() {
                @Override
                public void actionPerformed(events.ActionEvent ev){
					if (exception.undoWriteOff())
						U9().g(null);
                }
            }
        );

        return b;
	}

	private Button2 createBackButton() {
		
		Style s = StyleFactory.j().g("Button");
		s.C0(ColorPalette.colorForestGreen);
		s.Q0(ColorPalette.colorForestGreen);
		s.l0(4);
		Icon icon = IconFactory.m0('\uE5C4', s).c0(100);

        Button2 b = new Button2("Voltar", icon);
        b.K7(2);
		Style s2 = b.A2();
        s2.S0(Font.B(64, 0, 8));
		s2.Q0(ColorPalette.colorForestGreen);
		s2.C0(graphics.Colors.a);
		Style s3 = b.f2();
		s3.S0(Font.B(64, 0, 8));
		s3.Q0(graphics.Colors.a);
		s3.C0(graphics.Colors.a);
        b.i0(
            new events.ActionListener() {
                @Override
                public void actionPerformed(events.ActionEvent ev) {
					closeForm();
                }
            }
        );

        return b;
	}

	/**
	 * On success the record's view is appended to the main panel, isSaved starts returning true,
	 * and closeForm runs. On failure nothing changes and the form stays in edit mode.
	 */
	private Button2 createSaveButton() {
		
		Style s = StyleFactory.j().g("Button");
		s.C0(ColorPalette.colorForestGreen);
		s.Q0(ColorPalette.colorForestGreen);
		s.l0(4);
		Icon icon = IconFactory.m0('\uE163', s).c0(100);

        Button2 b = new Button2("Salvar", icon);
        b.K7(2);
		Style s2 = b.A2();
        s2.S0(Font.B(64, 0, 8));
		s2.Q0(ColorPalette.colorForestGreen);
		s2.C0(graphics.Colors.a);
		Style s3 = b.f2();
		s3.S0(Font.B(64, 0, 8));
		s3.Q0(graphics.Colors.a);
		s3.C0(graphics.Colors.a);
        b.i0(
            new events.ActionListener() {
                @Override
                public void actionPerformed(events.ActionEvent ev) {
					// Passes the questionnaire name and type ids so the record can send its
					// dynamic answers with the save.
					if (exception.sendRecord(dynamicQuestionName, dynamicQuestionIds)) {
						saved = true;
						exceptionPanel.i7(exception.createView());
						closeForm();
					}
                }
            }
        );

        return b;
	}

	/**
	 * Before sending, the fixed values below are written into FAMILY, FAMILYSOURCE, EXCEPTIONTYPE
	 * and SUBJECT. No questionnaire name or ids are passed.
	 */
	private Button2 createFamilySaveButton() {
		
		Style s = StyleFactory.j().g("Button");
		s.C0(ColorPalette.colorForestGreen);
		s.Q0(ColorPalette.colorForestGreen);
		s.l0(4);
		Icon icon = IconFactory.m0('\uE163', s).c0(100);

        Button2 b = new Button2("Salvar", icon);
        b.K7(2);
		Style s2 = b.A2();
        s2.S0(Font.B(64, 0, 8));
		s2.Q0(ColorPalette.colorForestGreen);
		s2.C0(graphics.Colors.a);
		Style s3 = b.f2();
		s3.S0(Font.B(64, 0, 8));
		s3.Q0(graphics.Colors.a);
		s3.C0(graphics.Colors.a);
        b.i0(
            new events.ActionListener() {
                @Override
                public void actionPerformed(events.ActionEvent ev) {
					exception.getFieldObject("FAMILY").setValue(1);
					exception.getFieldObject("FAMILYSOURCE").setValue(2);
					exception.getFieldObject("EXCEPTIONTYPE").setValue(Integer.valueOf(-1));
					exception.getFieldObject("SUBJECT").setValue(Integer.valueOf(-1));
					if (exception.sendRecord(null, null)) {
						saved = true;
						closeForm();
					}
				}
            }
        );

        return b;
	}

	/**
	 * Shown only for open records when writeOffBlocked is set; the screen stays open unless
	 * writeOff returns true.
	 */
	private Button2 createDownloadButton() {
		
		Style s = StyleFactory.j().g("Button");
		s.C0(ColorPalette.colorForestGreen);
		s.Q0(ColorPalette.colorForestGreen);
		s.l0(4);
		Icon icon = IconFactory.m0('\uE876', s).c0(100);

        Button2 b = new Button2("Baixar", icon);
        b.K7(2);
		Style s2 = b.A2();
        s2.S0(Font.B(64, 0, 8));
		s2.Q0(ColorPalette.colorForestGreen);
		s2.C0(graphics.Colors.a);
		Style s3 = b.f2();
		s3.S0(Font.B(64, 0, 8));
		s3.Q0(graphics.Colors.a);
		s3.C0(graphics.Colors.a);
        b.i0(
            new events.ActionListener() {
                @Override
                public void actionPerformed(events.ActionEvent ev){
					if (exception.writeOff())
						U9().g(null);
                }
            }
        );

        return b;
	}

    /**
     * Uses a single cache key, 1. The first call builds the form, and later calls return that same
     * Form whatever session is passed, until clearCaches runs.
     */
    public static Form getSettings(Session2 session) {

        Integer formId = 1;
        if (!formCache.containsKey(formId)) {
            Form form = Form.createWithKey(session, 1720L, formId);
			formCache.put(formId, form);
		}

        // Return result
        return formCache.get(formId);
    }

	/**
	 * Returns null when the parameters hold no usable AdmissionType, for example if the value is
	 * not an Integer, because the cast throws and the catch returns. A cache hit returns the
	 * stored map directly.
	 */
	private HashMap loadFamilyClassifications() {
		HashMap map = null;
		Integer admissionType;
		try {
			admissionType = (Integer) parameters.get("AdmissionType");
			if (admissionType == null)
				return map;
			map = familyClassifCache.get(admissionType);
		} catch (Exception ex) {
			return map;
		}

		if (map == null) {
			RecordSet rs;
			try {
				DataField af = new DataField("ADMISSIONTYPE", "Integer", admissionType);
				Record filterRecord = new Record();
				filterRecord.add(af);
				RecordSet rsFilter = new RecordSet();
				rsFilter.add(filterRecord);
				// Fetches ID and NAME of the classifications for this admission type, ordered by
				// NAME.
				rs = ComponentFactory.query(session, "GLBFAMILYCLASSIF", ComponentFactory.createFieldList("ID", "NAME"), rsFilter, "NAME");
				map = new HashMap();
			} catch (Exception ex) {
				ex.printStackTrace();
				return map;
			}
			try {
				for (Record r : rs.records)
					map.put(r.getField("ID").getValue(), r.getField("NAME").getString());
				// The map is cached only after every row is read. If a row fails, the error is
				// printed and null is returned, with nothing cached. An empty result is cached as
				// an empty map.
				familyClassifCache.put(admissionType, map);
			} catch (Exception ex) {
				ex.printStackTrace();
				map = null;
			}
		}

		return map;
	}

	/**
	 * Not cached: each subject change queries the staff linked to this type and subject. Names are
	 * taken from staffNames, and ids missing there are dropped. On an error the message is printed
	 * and whatever was collected so far is returned.
	 */
	private HashMap loadStaffForSubject(Integer typeId, Integer subjectId) {
		HashMap map = new HashMap();
		try {
			DataField f1 = new DataField("EXCEPTIONTYPE", "Integer", typeId);
			DataField f2 = new DataField("SUBJECT", "Integer", subjectId);
			Record filterRecord = new Record();
			filterRecord.add(f1);
			filterRecord.add(f2);
			RecordSet rsFilter = new RecordSet();
			rsFilter.add(filterRecord);
			RecordSet rs = ComponentFactory.query(session, "CAPEXCEPTIONSTAFF", new RecordSet(), rsFilter, "EXCEPTIONTYPE");
			for (Record r : rs.records) {
				Long staffId = (Long)r.getField("IDMONITSTAFF").getValue();
				if (staffNames.containsKey(staffId))
					map.put(staffId, (String)staffNames.get(staffId));
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return map;
	}
	
	/**
	 * The first call with an empty cache runs one unfiltered query and groups every row by
	 * exception type. For example, rows (type 3, subject 7) and (type 3, subject 9) give {3: {7,
	 * 9}}, and a later call for type 5 returns a new empty map. Rows whose subject has no constant
	 * name are skipped. If nothing gets cached, the query repeats on later calls.
	 */
	private HashMap loadSubjectsForType(Integer typeId) {
		HashMap map = new HashMap();

		if (subjectsByTypeCache.isEmpty()) {
			try {
				RecordSet rs = ComponentFactory.query(session, "CAPEXCEPTIONSTAFF", new RecordSet(), new RecordSet(), "EXCEPTIONTYPE");
				for (Record r : rs.records) {
					Integer exceptionType = (Integer)r.getField("EXCEPTIONTYPE").getValue();
					Integer subjectId = (Integer)r.getField("SUBJECT").getValue();
					String subjectName = CacheManager.getConstantValue(session, "K_CAP_EXCEPTION_SUBJECT", subjectId);
					if (subjectName == null) continue;
					HashMap subjectMap = subjectsByTypeCache.get(exceptionType);
					if (subjectMap == null)
						subjectMap = new HashMap();
					subjectMap.put(subjectId, subjectName);
					subjectsByTypeCache.put(exceptionType, subjectMap);
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}

		// Returns the cached map itself, so callers copy from it instead of changing it, as
		// fieldChanged does.
		return subjectsByTypeCache.containsKey(typeId) ? subjectsByTypeCache.get(typeId) : map;
	}

    /**
     * Stacks the header title and the custom tab-button row in the north and puts the Tabs in the
     * center. If buildTabs throws, an error box is shown and neither part is added.
     */
    private void buildLayout() {

        // Update layout
        Panel nfp = Y9();
        nfp.V8(new layouts.BorderLayout());
        occurrencePanel = new Panel(new layouts.BorderLayout());
        Style s = occurrencePanel.l1();
        s.n1((byte) 2);
        s.d1(0, 0, 0, 0);
        s.C0(ColorPalette.colorSteelBlue);
        s.Q0(ColorPalette.colorTeal);
		s.I0(90);
		styles.Border lineBorder = styles.Border.E(1, graphics.Colors.a);
		styles.Border emptyBorder = styles.Border.p();
		s.K0(styles.Border.i(lineBorder, lineBorder, emptyBorder, emptyBorder));
		tabTitle = createTabButton("Ocorrência");
		occurrencePanel.j7("Center", tabTitle);
		questionButtonRow = new Panel(new layouts.GridLayout(1, 3));
		s = questionButtonRow.l1();
		s.n1((byte) 2);
		s.d1(1, 1, 0, 0);
		// All three wrappers are built even when not shown, because the click listener and
		// updateTabButton refer to all of them.
		occurrenceTabButton = buildTab(0);
		dynamicTabButton = buildTab(1);
		familyTabButton = buildTab(2);
		questionButtonRow.i7(occurrenceTabButton);
		if (hasDynamicQuestions) {
			questionButtonRow.i7(dynamicTabButton);
			if (IwMobileApp.getInstance().isExceptionFamilyBlocked()) {
				questionButtonRow.i7(familyTabButton);
			}
		} else if (IwMobileApp.getInstance().isExceptionFamilyBlocked()) {
			questionButtonRow.i7(dynamicTabButton);
		}
		buttonBar = new Panel(layouts.BoxLayout.v());
		buttonBar.d7(occurrencePanel);
		buttonBar.d7(questionButtonRow);

		try {
			tabs = this.buildTabs();
			nfp.j7("North", buttonBar);
			nfp.j7("Center", this.tabs);
        }
        catch (Exception e) {
            MessageBox.show(MessageType.ERROR, DialogOptions.OK, "Design Error: " + e.getMessage());
		}
	}

	/**
	 * Runs only when the family flag is set and the record has an ID. A record with Family equal
	 * to 1 keeps only the family tab: the other buttons are removed and the family tab is
	 * selected, at index 2 or 1. Any other record loses the family tab and its button.
	 */
	private void applyFamilyVisibility() {

		if (!IwMobileApp.getInstance().isExceptionFamilyBlocked()) return;
		if (exception == null || exception.getValue("ID") == null)
			return;
		// Family occurrences only keep the family tab
		if (exception.getValue("Family") != null && ((Integer)exception.getValue("Family")) == 1) {
			tabs.ia().V7(0).C6(false);
			questionButtonRow.C8(occurrenceTabButton);
			if (hasDynamicQuestions) {
				tabs.ia().V7(1).C6(false);
				questionButtonRow.C8(dynamicTabButton);
				tabs.ua(2);
			} else
				tabs.ua(1);
			familyTabButton.l1().n1((byte) 2);
			familyTabButton.l1().i1(1);
			tabs.wa(false);
		}
		else if (hasDynamicQuestions) {
			tabs.ra(2);
			questionButtonRow.C8(familyTabButton);
		}
		else {
			// Without a questionnaire, the family tab is index 1 and its button is
			// dynamicTabButton.
			tabs.ra(1);
			questionButtonRow.C8(dynamicTabButton);
		}
	}
	
	/**
	 * Errors while reloading the client context are ignored. Then the two security levels are
	 * read, and the dynamic-question parameter is parsed.
	 */
	private void readConfiguration() {

		try {
			IwMobileApp.getInstance().getActiveService().getClient().getContext().load();
		} catch (Exception ex) {
		}
		updateBlocked = SecurityCache.getSecLevelOrReload("IWMobile_Block_Exception_Update", true) == 1;
		writeOffBlocked = SecurityCache.getSecLevelOrReload("IWMobile_Block_Exception_WriteOff", true) == 1;

		// Load the questionnaire name followed by the exception type IDs that use it
		String dynQuestions = CacheManager.getSystemParameter(session, "CAP_EXCEPT_DYNAMIC_QUESTION", ".");
		if (!".".equals(dynQuestions)) {
			StringTokenizer token = new StringTokenizer(dynQuestions, "|");
			int i = 0;
			while (token.hasMoreTokens()) {
				String s = token.nextToken();
				if (i == 0) {
					dynamicQuestionName = s;
					i ++;
				}
				else
					try {
						dynamicQuestionIds.add(Integer.parseInt(s));
					} catch (Exception ex2) {}
			}
		}
        hasDynamicQuestions = dynamicQuestionName == null ? false : true;
    }

	/**
	 * Selected buttons get navy color and size 70, and others get forest green and 30. The icon is
	 * rebuilt in that color. An index outside 0 to 2 changes no button, but h() still runs.
	 */
	final void updateTabButton(int selectedIndex, boolean selected) {

		// Buttons...
        int colorTab = 0;
        int sizeTab = 0;
		if (selected) {
			colorTab = ColorPalette.colorNavy;
			sizeTab = 70;
		}
		else {
			colorTab = ColorPalette.colorForestGreen;
			sizeTab = 30;
		}
		Style s = StyleFactory.j().g("Button");
		s.C0(colorTab);
		s.Q0(colorTab);
		s.l0(4);
		switch (selectedIndex) {
			case 0:
				Icon mainIcon = IconFactory.m0('\uE001', s).c0(100);
                ((Button2) occurrenceTabButton.V7(0)).i(mainIcon);
                ((Button2) occurrenceTabButton.V7(0)).l1().Q0(colorTab);
                occurrenceTabButton.l1().I0(sizeTab);
                break;
                
            case 1:
                Icon icon = null;
				if (hasDynamicQuestions) {
					icon = IconFactory.m0('\uE8AF', s).c0(100);
				} else {
					icon = IconFactory.m0('\uE001', s).c0(100);
				}
                ((Button2) dynamicTabButton.V7(0)).i(icon);
                ((Button2) dynamicTabButton.V7(0)).l1().Q0(colorTab);
                dynamicTabButton.l1().I0(sizeTab);
                break;

			case 2:
				Icon icon2 = IconFactory.m0('\uE001', s).c0(100);
                ((Button2) familyTabButton.V7(0)).i(icon2);
                ((Button2) familyTabButton.V7(0)).l1().Q0(colorTab);
                familyTabButton.l1().I0(sizeTab);
				break;
		}

        // Refresh
        h();
    }

	/**
	 * Clears the priority unless type, subject and staff are all set and a CAPEXCEPTIONSTAFF row
	 * exists for that combination with a non-null PRIORITY. In that case the first row's priority
	 * becomes the field value, and its constant name becomes the text. Errors are printed, and the
	 * field is left as it was.
	 */
	private void updatePriority(Integer typeId, Integer subjectId, Long staffId) {
		try {
			if (staffId != null && typeId != null && subjectId != null) {
				DataField df1 = new DataField("EXCEPTIONTYPE", "Integer", typeId);
				DataField df2 = new DataField("SUBJECT", "Integer", subjectId);
				DataField df3 = new DataField("IDMONITSTAFF", "Long", staffId);
				Record filterRecord = new Record();
				filterRecord.add(df1);
				filterRecord.add(df2);
				filterRecord.add(df3);
				RecordSet recordFilter = new RecordSet();
				recordFilter.add(filterRecord);
				RecordSet rs = ComponentFactory.query(session, "CAPEXCEPTIONSTAFF", new RecordSet(), recordFilter, "EXCEPTIONTYPE");
				if (rs != null && !rs.records.isEmpty()) {
					Integer priorityId = (Integer)rs.records.get(0).getField("PRIORITY").getValue();
					if (priorityId != null) {
						priorityField.getAttribute().setValue(priorityId);
						priorityField.setText(CacheManager.getConstantValue(session, "K_CAP_EXCEPTION_PRIORITY", priorityId));
					}
					else
						priorityField.clear();
				}
				else
					priorityField.clear();
			}
			else
				priorityField.clear();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
    /**
     * Only types listed in dynamicQuestionIds get a questionnaire. The questions are reloaded into
     * the record on every call. The form is created once and later refreshed with the current
     * factory and edit mode. Returns false only when no questionnaire applies; load errors are
     * shown in a box but still return true.
     */
    final boolean showDynamicQuestions()
    {
        boolean result = true;
		Integer eventKey = (Integer) exception.getValue("EXCEPTIONTYPE");
		if (eventKey != null && dynamicQuestionIds.contains(eventKey))
        {
        	try {

				// Load dynamic questions
                exception.loadDynamicQuestions(dynamicQuestionName);
                if(questionnaireForm == null)
                {
                    // Create form that contains all dynamic questions
                    questionnaireForm = new QuestionnaireForm(session, fieldFactory, parameters, exception, editing);
					String backCaption = translate("TT_Back");
					// Going back from the questionnaire selects tab 0 and re-highlights its
					// button.
					Action backListener = new Action(backCaption) {
                    	@Override
                    	public void g(events.ActionEvent event) {
                        	tabs.ua(0);
	                        updateTabButton(0, true);
                    	}
                    };
                    questionnaireForm.setChangeListener(backListener);
                    questionnaireForm.setBackListener(U9());
					// Empties the panel first, which removes any earlier not-found label before
					// the form is added.
					dynamicQuestionPanel.B8();
					dynamicQuestionPanel.e7("Center", questionnaireForm);
                }
                else
                    questionnaireForm.updateForm(fieldFactory, editing);
            }
            catch(ServiceException ex)
            {
                MessageBox.show(MessageType.ERROR, DialogOptions.OK, "Questionário/Ocorrência: " + ComponentFactory.formatError(ex.getError()));
            }
            catch(Exception ex)
            {
                MessageBox.show(MessageType.ERROR, DialogOptions.OK, "Questionário/Ocorrência: " + ex.getMessage());
            }
        }
        else
        {
            // Shown in place of the questionnaire when the record's type has none configured or no
            // type is set.
            SpanLabel notFound = new SpanLabel("Não há questionário configurado para esse tipo de ocorrência ...");
            notFound.l1().n1((byte) 2);
            notFound.l1().d1(0, 0, 1, 1);
            notFound.l9().S0(Font.B(64, 1, 0));
            notFound.l9().Q0(graphics.Colors.i);
            notFound.n9("West");
			Style s = StyleFactory.j().g("Button");
			s.C0(graphics.Colors.i);
			s.Q0(graphics.Colors.i);
			s.l0(4);
            Icon icon = IconFactory.m0('\uE8B2', s).c0(100);
            notFound.i(icon);

			dynamicQuestionPanel.e7("Center", notFound);

            result = false;
        }

        return result;
    }

	/**
	 * Does nothing for a record without an id. Otherwise it calls the GetException service with an
	 * ID filter and an empty input set, and copies the returned fields into the record.
	 */
	public void loadExceptionDetails()
	{
		try {
			if (exception.getId() == null)
				return;
			RecordSet rsFilter = new RecordSet();
			Record r = new Record();
			rsFilter.add(r);
			DataField f1 = new DataField("ID", "Long", exception.getId());
			r.add(f1);
			Map<String, Object> inputs = new HashMap<String, Object>();
			inputs.put("rsInput", new RecordSet());
			inputs.put("rsFilter", rsFilter);
			Map results = session.invoke("BOGetCapExec", "NetGetExeCareProgram", "GetException", inputs);
			RecordSet rs = (RecordSet)results.get("rsResult");
			// Fields are copied only when exactly one row comes back. Cached questions are cleared
			// in every case, and errors are shown in a message box.
			if (rs.records.size() == 1) {
				for (DataField f : rs.records.get(0).fields)
					exception.setValue(f.getName(), f.getValue());
			}
			exception.clearCachedQuestions();
		} catch (Exception ex) {
			MessageBox.show(MessageType.ERROR, DialogOptions.OK, "Ocorrência: " + ex.getMessage());
		}
	}

	public OccurrenceRecord getException() {
		return exception;
	}

	public boolean isSaved() {
		return saved;
	}

	public void setCloseAction(Action closeAction) {
		this.closeAction = closeAction;
	}
    
    //==========================================================================
    //  EVENTS
    //==========================================================================

	@Override
	public void fieldChanged(FormContainer src) {
		// Cascades selections. A type change refills subjectOptions and clears the subject if the
		// record's subject is no longer offered. A subject change refills staffOptions for that
		// type and subject and clears staff the same way. For example, picking type 3 with
		// subjects {7, 9} while the record holds subject 8 clears the subject.
		DataField attr = src.getAttribute();
		if (attr.getName().equalsIgnoreCase("EXCEPTIONTYPE")) {
			subjectOptions.clear();
			if (attr.getValue() == null)
				subjectField.clear();
			else {
				HashMap optionMap = loadSubjectsForType((Integer) attr.getValue());
				for (Object key : optionMap.keySet())
					subjectOptions.put(key, optionMap.get(key));
				if (!subjectOptions.containsKey(exception.getValue("SUBJECT")))
					subjectField.clear();
			}
		}
		else if (attr.getName().equalsIgnoreCase("SUBJECT")) {
			staffOptions.clear();
			if (attr.getValue() == null)
				staffField.clear();
			else {
				// The field values arrive as strings, so they are parsed back to Integer ids
				// before the staff lookup.
				HashMap optionMap = loadStaffForSubject(Integer.parseInt((String)exceptionTypeField.getValue()), Integer.parseInt((String)subjectField.getValue()));
				for (Object key : optionMap.keySet())
					staffOptions.put(key, optionMap.get(key));
				if (!staffOptions.containsKey(exception.getValue("IDMONITSTAFF")))
					staffField.clear();
			}
		}
		else if (attr.getName().equalsIgnoreCase("IDMONITSTAFF")) {
		}

		// Priority is recomputed after every change, including staff changes, from the three
		// fields' current values; any null value makes updatePriority clear it.
		updatePriority(exceptionTypeField.getValue() == null ? null : Integer.parseInt((String)exceptionTypeField.getValue()),
					   subjectField.getValue() == null ? null : Integer.parseInt((String)subjectField.getValue()),
					   staffField.getValue() != null ? Long.parseLong((String)staffField.getValue()) : null);	
	}
}
