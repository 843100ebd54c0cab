/*
 * A patient search screen lets the user pick a branch, a department and a name, runs the query on
 * the server and shows each match as a selectable card with a collapsible detail section.
 * searchAction builds a one-record filter, and executeSearch fetches the rows and can reduce them
 * to one per patient. showResultRows then wraps the cards from buildPatientCards in SelectableRow
 * components, and rowRecords ties each row back to its record for getSelectedPatient. The select
 * button opens the belongings registration form or the belongings menu, depending on the mode set
 * with setMode. When the user leaves the registration form through its back command,
 * saveRegistration writes the belonging, an optional justification occurrence and an optional main
 * image before the screen returns.
 */
package app.belongings;

import api.DataField;
import api.Record;
import api.RecordSet;
import api.ServiceException;
import api.Session2;

import app.admission.StatusPanel;

import app.pdf.ListChangeListener;
import app.pdf.SelectionList;
import app.pdf.SettingsHandler;

import app.model.CacheManager;
import app.model.ComponentFactory;
import app.model.DialogFactory;
import app.model.DialogOptions;
import app.model.MessageBox;
import app.model.MessageType;

import com.iw.mobile.ColorPalette;
import com.iw.mobile.IwMobileApp;

import graphics.Colors;

import ui.Action;
import ui.Application;
import ui.Stroke;
import ui.Font;
import ui.Button2;
import ui.ButtonGroup;
import ui.Component;
import ui.Dialogs;
import ui.Icon;
import ui.IconFactory;
import ui.Panel;
import ui.Screen;

import widgets.SpanLabel;
import widgets.SelectableRow;
import widgets.SplitPane;

import events.ActionEvent;
import events.ActionListener;

import layouts.BorderLayout;
import layouts.GridLayout;
import layouts.BoxLayout;

import styles.Border;
import styles.Style;
import styles.RoundRectBorder;
import styles.StyleFactory;

import toast.Toast;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Listens to list changes so that picking a branch reloads the department list. The fields below
 * hold the current result and its card components, and every new search replaces them.
 */
public class PatientSearchPanel extends StatusPanel implements ListChangeListener {
    /**
     * Handed to PatientDetailForm as its exit action in openBelongingsMenu. It stays null unless
     * setBackAction is called before a patient is selected.
     */
    private Action backAction;
    /**
     * One card per record of the last shown result, in record order, as built by
     * buildPatientCards; index i matches record i.
     */
    Panel[] resultRows;
    /**
     * The detail section of each card, taken as child 1 of resultRows[i]. These are the parts the
     * "Ver detalhes" button shows and hides.
     */
    Panel[] detailRows;
    /**
     * Chooses what the select button opens: 0 the registration form, 1 the belongings menu. Any
     * other value, including this starting -1, just runs the current screen's back command.
     */
    private int mode = -1;

    /**
     * Used in the constructor to build the branch, department and name fields.
     */
    private DialogFactory formBuilder = new DialogFactory();

    /**
     * Maps each SelectableRow to the Record it shows. Insertion order follows the result, so the
     * first key is the first row, which the single-result auto-selection relies on. It is cleared
     * at the start of every search.
     */
    private LinkedHashMap rowRecords = new LinkedHashMap();

    /**
     * The last result set shown, after the optional per-patient reduction. Null until a search
     * returns.
     */
    private RecordSet currentResult = null;

    /**
     * Values for lastAction: the back button sets CODE_NONE and a select with a chosen patient
     * sets CODE_SELECTED.
     */
    public final int CODE_NONE = 0;
    public final int CODE_SELECTED = 1;

    private int lastAction = CODE_NONE;
    /**
     * Field initialisers run before the constructor body, so these icons exist when the split pane
     * builder receives them as its collapse and expand icons.
     */
    private Icon navLeft = this.createPrevButton();
    private Icon navRight = this.createNextButton();

    /**
     * Runs a search from both the name field's action and the search button. It requires a branch,
     * turns the typed name into a wildcard pattern and adds flag fields taken from the options
     * map, then hands a one-record filter to executeSearch.
     */
    Action searchAction = new Action("searchCmd_PatientName") {
        @Override
        public void actionPerformed(ActionEvent event) {
            try {
                // Obter a filial selecionada
                Long selectedBranch = PatientSearchPanel.this.branchField.getValue();

                // Validar seleção da filial (obrigatória)
                if (selectedBranch == null) {
                    MessageBox.show(MessageType.INFORMATION, DialogOptions.OK, "Selecione a filial para pesquisar.");
                    return;
                }

                // An empty name field leaves the pattern empty rather than "%". A non-empty one
                // gets a leading and a trailing "%" only where missing: "ana" becomes "%ana%",
                // "%ana" also becomes "%ana%", and a name the user already wrapped is kept as
                // typed.
                String namePattern = "";
                if (!PatientSearchPanel.this.nameField.getText().isEmpty()) {
                    namePattern = PatientSearchPanel.this.nameField.getText();
                    if (!namePattern.startsWith("%")) {
                        namePattern = "%" + namePattern;
                    }

                    if (!namePattern.endsWith("%")) {
                        namePattern = namePattern + "%";
                    }
                }

                // The filter holds exactly one record; executeSearch reads its fields from
                // records.get(0).
                RecordSet filter = new RecordSet();

                Record filterRecord = new Record();

                DataField nameField = new DataField("PatientName", "String", namePattern);
                filterRecord.add(nameField);

                // Reads the branch value again instead of reusing selectedBranch. Both reads
                // happen in the same handler, so they agree.
                DataField healthProviderField = new DataField("IDHealthProvider", "Long", PatientSearchPanel.this.branchField.getValue());
                filterRecord.add(healthProviderField);

                // The options map may be null. Only the presence of a key matters, and each key
                // present adds an Integer field with value 1. The "PatientPhoto" field later
                // decides which server path executeSearch takes.
                if (PatientSearchPanel.this.options != null && PatientSearchPanel.this.options.containsKey("Full")) {
                    DataField fullField = new DataField("Full", "Integer", 1);
                    filterRecord.add(fullField);
                }

                if (PatientSearchPanel.this.options != null && PatientSearchPanel.this.options.containsKey("PatientPhoto")) {
                    DataField patientPhotoField = new DataField("PatientPhoto", "Integer", 1);
                    filterRecord.add(patientPhotoField);
                }

                filter.add(filterRecord);

                // executeSearch handles its own query failures, so this catch only sees failures
                // from building the filter or from code outside executeSearch's try.
                PatientSearchPanel.this.executeSearch(filter);
            } catch (Exception e) {
                // Any exception that reaches here is shown with its message in an error box, and
                // no search runs.
                MessageBox.show(MessageType.ERROR, DialogOptions.OK, "Falha ao pesquisar pacientes.\n[" + e.getMessage() + "]");
            }
        }
    };
    /**
     * Expand and collapse icons for each card's detail button. wrapDetailButton starts every
     * button on expandIcon, and the click handler swaps between the two.
     */
    Icon expandIcon = this.createIconButton('\ue315');
    Icon collapseIcon = this.createIconButton('\ue313');
    /**
     * Session used for department loading, the record-SQL search, the status constant lookup and
     * every write in saveRegistration.
     */
    Session2 session;
    /**
     * Options passed by the caller. The keys "Full", "PatientPhoto" and "DistinctIDPatient" are
     * checked for presence only. The map may be null, and every check guards for that.
     */
    private HashMap options;
    private Button2 searchButton;
    private Button2 backButton;
    private Button2 settingsButton;
    private SettingsHandler settings;
    /**
     * Branch IDs mapped to names, built once from the user's business units; the branch list shows
     * these entries.
     */
    private LinkedHashMap branches;
    /**
     * Its value, a Long ID or null, is required by searchAction and sent as the health provider
     * ID. Changes to its list drive onListChanged.
     */
    private DialogFactory.ListDialog branchField;
    private LinkedHashMap departments;
    /**
     * Its value is sent as IDDEPARTMENT, or as the department string argument, and may be null
     * when nothing is chosen. Its entries are replaced whenever the branch changes.
     */
    private DialogFactory.ListDialog departmentField;
    /**
     * Its text is the name to search for. Its action is searchAction, so triggering it searches
     * exactly like the search button.
     */
    private DialogFactory.InputDialog nameField;
    private Panel filterPanel;
    Panel resultsPanel;
    private SplitPane splitPane;
    // Justification already stored as an occurrence, so a later save does not store it again.
    private Object savedJustification;

    /**
     * Builds the whole screen at once. The buttons, branch and department lists and name field
     * come first. Then a scrolling filter panel goes on one side of a collapsible split pane, with
     * the scrolling results panel on the other, above a four-button footer. The results start with
     * the empty placeholder.
     */
    public PatientSearchPanel(Session2 session, String title, HashMap options) {
        this.setTitle(title);

        this.session = session;
        this.options = options;

        IwMobileApp app = IwMobileApp.getInstance();
        app.registerScreen(this, 1);

        // The select button is created here with the others, though its field is declared further
        // down. All four buttons must exist before they go into the footer grid.
        this.searchButton = this.createSearchButton();
        this.selectButton = this.createSelectButton();
        this.backButton = this.createBackButton();
        this.settingsButton = this.createSettingsButton();

        this.settings = new SettingsHandler();

        // Branches must load before the branch field is built from them, and the branch value must
        // be known before departments can be loaded for it.
        this.branches = this.loadBranches();
        this.branchField = this.formBuilder.createListDialogWithFlags("Filial / Serviço", this.branches, true, true);
        // Passes this panel, a ListChangeListener, to the branch field. onListChanged then checks
        // the event source against this field's list before reloading departments.
        this.branchField.addItem(this);

        // Loads departments for whatever branch starts selected. With no starting value,
        // loadDepartments returns an empty map and the list stays empty until a branch is picked.
        this.departments = this.loadDepartments(this.branchField.getValue());
        this.departmentField = this.formBuilder.createListDialogWithFlags("Setor", this.departments, true, true);

        // The name field triggers searchAction, which reads branchField and nameField at run time.
        // Both are assigned by the end of this constructor, before any search can run.
        this.nameField = this.formBuilder.createInputDialogWithAction("Nome", true, true, false, this.searchAction);

        this.filterPanel = new Panel(BoxLayout.vertical());
        this.filterPanel.setScrollableY(true);
        // The branch field is added to the screen when the parameter is exactly "1", or when no
        // branch is preselected, since searchAction requires its value.
        Object parametro = CacheManager.getSystemParameterOrDefault("SYS_MULTI_ENTERPRISE", "0");
        if (parametro.equals("1") || this.branchField.getValue() == null)
            this.filterPanel.add(this.branchField);
        this.filterPanel.add(this.departmentField);
        this.filterPanel.add(this.nameField);

        Style filterPanelStyle = this.filterPanel.getAllStyles();
        filterPanelStyle.setPaddingUnit((byte) 2);
        filterPanelStyle.setPadding(0, 0, 3, 3);
        Border filterPanelBorderSp = Border.createLine(1, Colors.lightGray);
        Border filterPanelPaddingSp = Border.createEmpty();

        // The results panel starts vertical. showEmptyPanel switches it to BorderLayout for the
        // placeholder, and showResultRows switches it back to a vertical box.
        this.resultsPanel = new Panel(BoxLayout.vertical());
        this.resultsPanel.setScrollableY(true);
        Style resultsPanelStyle = this.resultsPanel.getAllStyles();
        resultsPanelStyle.setPaddingUnit((byte) 2);
        resultsPanelStyle.setPadding(1, 1, 1, 1);
        this.showEmptyPanel();

        // One row of four equal cells holding search, select, back and settings, in that order.
        Panel buttonsPanel = new Panel(new GridLayout(1, 4));
        Style buttonsPanelStyle = buttonsPanel.getAllStyles();
        buttonsPanelStyle.setPaddingUnit((byte) 2);
        buttonsPanelStyle.setPadding(1, 1, 1, 1);
        buttonsPanel.add(this.searchButton);
        buttonsPanel.add(this.selectButton);
        buttonsPanel.add(this.backButton);
        buttonsPanel.add(this.settingsButton);

        Panel footerPanel = new Panel(new BorderLayout());
        Border footerBorderSp = Border.createLine(1, Colors.lightGray);
        Border footerPaddingSp = Border.createEmpty();
        footerPanel.getAllStyles().setBorder(Border.createCompound(footerBorderSp, footerPaddingSp, footerPaddingSp, footerPaddingSp));
        footerPanel.getAllStyles().setPaddingUnit((byte) 2);
        footerPanel.getAllStyles().setPadding(0, 0, 1, 1);
        footerPanel.addWithConstraint("Center", buttonsPanel);

        // The filter panel is the first side of the split, and the results panel, inside its own
        // vertical scroller, is the second. The builder gets navLeft for collapse and navRight for
        // expand.
        SplitPane.Builder splitPaneBuilder = new SplitPane.Builder(1, "0%", "43%", "43%");
        splitPaneBuilder.setCollapsible(true);
        splitPaneBuilder.setCollapseIcon(this.navLeft);
        splitPaneBuilder.setExpandIcon(this.navRight);
        splitPaneBuilder.setDividerSize(3.0F);

        Panel centerPanel = new Panel(BoxLayout.vertical());
        centerPanel.setScrollableY(true);

        centerPanel.addComponent(this.resultsPanel);

        this.splitPane = new SplitPane(splitPaneBuilder, this.filterPanel, centerPanel);

        this.setLayout(new BorderLayout());
        this.addWithConstraint("Center", this.splitPane);
        this.addWithConstraint("South", footerPanel);
    }

    /**
     * Builds the "Voltar" button. Its styling matches the other footer buttons: a green icon and
     * text on white, and light gray when selected or pressed.
     */
    private Button2 createBackButton() {
        Style backBtnNormal = StyleFactory.getInstance().getComponentStyle("Button");
        backBtnNormal.setBgColor(ColorPalette.colorForestGreen);
        backBtnNormal.setFgColor(ColorPalette.colorForestGreen);
        backBtnNormal.setAlignment(4);
        Icon backBtnIcon = IconFactory.createMaterial('\ue5c4', backBtnNormal).scaled(100);
        Button2 button2 = new Button2("Voltar", backBtnIcon);
        button2.setTextPosition(2);
        button2.getAllStyles().setAlignment(4);
        Style normal = button2.getUnselectedStyle();
        normal.setFont(Font.createSystemFont(64, 0, 8));
        normal.setFgColor(ColorPalette.colorForestGreen);
        normal.setBgColor(Colors.white);
        Style over = button2.getSelectedStyle();
        over.setFont(Font.createSystemFont(64, 0, 8));
        over.setFgColor(Colors.lightGray);
        over.setBgColor(Colors.lightGray);
        Style pressed = button2.getPressedStyle();
        pressed.setFont(Font.createSystemFont(64, 0, 8));
        pressed.setFgColor(Colors.lightGray);
        pressed.setBgColor(Colors.lightGray);
        button2.getAllStyles().setPaddingUnit((byte) 2);
        button2.getAllStyles().setPadding(0, 0, 0, 0);
        button2.getAllStyles().setAlignment(4);
        button2.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent event) {
                // Marks that no patient was chosen before leaving. The back command is taken from
                // whichever screen is current at click time and is run with a null event.
                PatientSearchPanel.this.lastAction = PatientSearchPanel.this.CODE_NONE;
                Application.getInstance().getCurrentScreen().getBackCommand().actionPerformed(null);
            }
        });
        return button2;
    }

    private Button2 selectButton;

    /**
     * Builds the "Pesquisar" button, which forwards its event to searchAction, so the button and
     * the name field's action search the same way.
     */
    private Button2 createSearchButton() {
        Style searchNormal = StyleFactory.getInstance().getComponentStyle("Button");
        searchNormal.setBgColor(ColorPalette.colorForestGreen);
        searchNormal.setFgColor(ColorPalette.colorForestGreen);
        searchNormal.setAlignment(4);
        Icon searchIcon = IconFactory.createMaterial('\ue8b6', searchNormal).scaled(100);
        Button2 button2 = new Button2("Pesquisar", searchIcon);
        button2.setTextPosition(2);
        button2.getAllStyles().setAlignment(4);
        Style normal = button2.getUnselectedStyle();
        normal.setFont(Font.createSystemFont(64, 0, 8));
        normal.setFgColor(ColorPalette.colorForestGreen);
        normal.setBgColor(Colors.white);
        Style over = button2.getSelectedStyle();
        over.setFont(Font.createSystemFont(64, 0, 8));
        over.setFgColor(Colors.lightGray);
        over.setBgColor(Colors.lightGray);
        button2.getAllStyles().setAlignment(4);
        button2.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent event) {
                PatientSearchPanel.this.searchAction.actionPerformed(event);
            }
        });
        return button2;
    }

    /**
     * Builds the "Selecionar" button. Its handler needs a selected row, then branches on mode.
     */
    private Button2 createSelectButton() {
        Style selectNormal = StyleFactory.getInstance().getComponentStyle("Button");
        selectNormal.setBgColor(ColorPalette.colorForestGreen);
        selectNormal.setFgColor(ColorPalette.colorForestGreen);
        selectNormal.setAlignment(4);
        Icon selectIcon = IconFactory.createMaterial('\ue92d', selectNormal).scaled(100);
        Button2 button2 = new Button2("Selecionar", selectIcon);
        button2.setTextPosition(2);
        button2.getAllStyles().setAlignment(4);
        Style normal = button2.getUnselectedStyle();
        normal.setFont(Font.createSystemFont(64, 0, 8));
        normal.setFgColor(ColorPalette.colorForestGreen);
        normal.setBgColor(Colors.white);
        Style over = button2.getSelectedStyle();
        over.setFont(Font.createSystemFont(64, 0, 8));
        over.setFgColor(Colors.lightGray);
        over.setBgColor(Colors.lightGray);
        Style pressed = button2.getPressedStyle();
        pressed.setFont(Font.createSystemFont(64, 0, 8));
        pressed.setFgColor(Colors.lightGray);
        pressed.setBgColor(Colors.lightGray);
        button2.getAllStyles().setPaddingUnit((byte) 2);
        button2.getAllStyles().setPadding(0, 0, 0, 1);
        button2.getAllStyles().setAlignment(4);
        button2.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent event) {
                // getSelectedPatient looks at the rows on screen. With no search yet, an empty
                // result or no row picked it returns null, and only the message is shown.
                Record selectedPatient = PatientSearchPanel.this.getSelectedPatient();

                if (selectedPatient == null) {
                    MessageBox.show(MessageType.INFORMATION, DialogOptions.OK, "Nenhum paciente selecionado.");
                } else {
                    // lastAction is set before the mode switch, so it is CODE_SELECTED whichever
                    // screen opens.
                    PatientSearchPanel.this.lastAction = PatientSearchPanel.this.CODE_SELECTED;

                    if (PatientSearchPanel.this.mode == 0) {
                        PatientSearchPanel.this.openBelongingsRegistration(selectedPatient);
                    } else if (PatientSearchPanel.this.mode == 1) {
                        PatientSearchPanel.this.openBelongingsMenu(selectedPatient);
                    } else {
                        // Outside modes 0 and 1, selecting just closes this screen through the
                        // current back command. The rows and rowRecords are left as they are, so
                        // getSelectedPatient still returns the chosen record afterwards.
                        Application.getInstance().getCurrentScreen().getBackCommand().actionPerformed(null);
                    }
                }
            }
        });
        return button2;
    }

    /**
     * Builds the "Ajustes" button, which hands its event to the SettingsHandler's settings action.
     * Unlike the other buttons, its normal background is light gray.
     */
    private Button2 createSettingsButton() {
        Style settingsNormal = StyleFactory.getInstance().getComponentStyle("Button");
        settingsNormal.setBgColor(ColorPalette.colorForestGreen);
        settingsNormal.setFgColor(ColorPalette.colorForestGreen);
        settingsNormal.setAlignment(4);
        Icon settingsIcon = IconFactory.createMaterial('\ue8b8', settingsNormal).scaled(100);
        Button2 button2 = new Button2("Ajustes", settingsIcon);
        button2.setTextPosition(2);
        Style normal = button2.getUnselectedStyle();
        normal.setFont(Font.createSystemFont(64, 0, 8));
        normal.setFgColor(ColorPalette.colorForestGreen);
        normal.setBgColor(Colors.lightGray);
        Style over = button2.getSelectedStyle();
        over.setFont(Font.createSystemFont(64, 0, 8));
        over.setFgColor(Colors.lightGray);
        over.setBgColor(Colors.lightGray);
        button2.getAllStyles().setAlignment(4);
        button2.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent event) {
                PatientSearchPanel.this.settings.getSettingsAction().actionPerformed(event);
            }
        });
        return button2;
    }

    // Keeps one record per patient: the one with the highest ID
    private RecordSet filterDistinctPatients(RecordSet recordset) throws Exception {
        // For each record, the result built so far is searched by that record's IDPATIENT. Only a
        // patient not yet in the result gets a record chosen, so each patient is handled once, at
        // its first appearance, and the result order follows first appearance. Example: (ID 5,
        // patient 1), (ID 9, patient 1), (ID 7, patient 2) give [(ID 9, patient 1), (ID 7, patient
        // 2)].
        RecordSet result = new RecordSet();
        Iterator it = recordset.records.iterator();

        while (it.hasNext()) {
            Record record = (Record) it.next();
            Long idPatient = (Long) record.getField("IDPATIENT").getValue();
            DataField field = record.getField("IDPATIENT");
            RecordSet filteredRecordSet = ComponentFactory.filter(result, field);

            if (filteredRecordSet.records.isEmpty()) {
                RecordSet allRecordsWithIdPatient = ComponentFactory.filter(recordset, field);
                // The highest ID starts at 0 and is found over all records of the patient. A
                // second filter on that ID then picks the record to keep, taking the first one
                // when several share it.
                Long maxValue = 0L;

                for (Record patientRecord : allRecordsWithIdPatient.records) {
                    Long recordValue = (Long) patientRecord.getField("ID").getValue();
                    if (recordValue > maxValue) {
                        maxValue = recordValue;
                    }
                }

                filteredRecordSet = allRecordsWithIdPatient;
                field = new DataField("ID", "Long", maxValue);
                allRecordsWithIdPatient = ComponentFactory.filter(filteredRecordSet, field);
                result.add(allRecordsWithIdPatient.records.get(0));
            }
        }

        return result;
    }

    /**
     * Builds an ID-to-name map of the departments of one branch. A null branch gives an empty map
     * without any query.
     */
    private LinkedHashMap loadDepartments(Long idHealthProvider) {
        LinkedHashMap result = new LinkedHashMap();
        if (idHealthProvider != null) {
            try {
                try {
                    // The query filter asks for the given branch and DepartmentType 1; "Name" is
                    // passed as the last argument of loadTable.
                    RecordSet tbFilter = new RecordSet();
                    Record filterRecord = null;
                    DataField healthProviderField = new DataField("IDHealthProvider", "Long", idHealthProvider);
                    DataField departmentTypeField = new DataField("DepartmentType", "Integer", 1);
                    filterRecord = new Record();
                    filterRecord.add(healthProviderField);
                    filterRecord.add(departmentTypeField);
                    tbFilter.add(filterRecord);

                    RecordSet rsDepartments = ComponentFactory.loadTable(this.session, "GlbDepartment", new RecordSet(), tbFilter, "Name");
                    if (rsDepartments != null && !rsDepartments.records.isEmpty()) {
                        // Inactive departments are dropped in memory, keeping only rows whose
                        // Active field is 1. A null or empty query result leaves the map empty.
                        rsDepartments = ComponentFactory.filter(rsDepartments, new DataField("Active", "Integer", 1));

                        for (Record row : rsDepartments.records) {
                            Long key = (Long) row.getField("ID").getValue();
                            DataField nameField = row.getField("Name");
                            String value = nameField.getString();
                            result.put(key, value);
                        }
                    }
                } catch (Exception e) {
                    // An Exception is reported with its message, and the map is returned with
                    // whatever entries were put before the failure. The outer catch drops any
                    // other Throwable the same way, without a message.
                    MessageBox.show(MessageType.ERROR, DialogOptions.OK, e.getMessage());
                }
            } catch (Throwable ignored) {
            }
        }

        return result;
    }

    /**
     * Builds an ID-to-name map from the current user's business units, in the order they come. A
     * null set gives an empty map.
     */
    private LinkedHashMap loadBranches() {
        RecordSet rsBusinessUnits = IwMobileApp.getInstance().getActiveService().getSession().getUserInfo().getBusinessUnits();
        LinkedHashMap result = new LinkedHashMap();
        if (rsBusinessUnits != null) {
            try {
                try {
                    if (rsBusinessUnits.records.size() > 0) {
                        Iterator it = rsBusinessUnits.records.iterator();

                        while (it.hasNext()) {
                            Record row = (Record) it.next();
                            DataField field = row.getField("ID");
                            Long key = (Long) field.getValue();
                            field = row.getField("Name");
                            String value = field.getString();
                            result.put(key, value);
                        }
                    }
                } catch (Exception e) {
                    // Failures are reported and absorbed as in loadDepartments, so the constructor
                    // always gets a map, possibly a partial one.
                    MessageBox.show(MessageType.ERROR, DialogOptions.OK, e.getMessage());
                }
            } catch (Throwable ignored) {
            }
        }

        return result;
    }

    /**
     * Dims every result row except the given one by setting background transparency 30 on the
     * Panel children of each other SelectableRow. The selection listener calls it before styling
     * the chosen row's own card.
     */
    final void resetOtherRows(SelectableRow selectedRow) {
        for (int i = 0; i < this.resultsPanel.getComponentCount(); ++i) {
            Component comp = this.resultsPanel.getComponentAt(i);
            // Only SelectableRow children count, so the placeholder button from showEmptyPanel is
            // skipped.
            if (comp instanceof SelectableRow && comp != selectedRow) {
                SelectableRow row = (SelectableRow) comp;
                for (int j = 0; j < row.getComponentCount(); ++j) {
                    Component child = row.getComponentAt(j);
                    if (child instanceof Panel) {
                        ((Panel) child).getAllStyles().setBgTransparency(30);
                    }
                }
            }
        }
    }

    /**
     * Clears the old rows and mapping, then queries the server with the filter's name and the
     * current branch and department. It stores the result in currentResult and shows it. A
     * non-empty result returns early. A null or empty one shows the placeholder and then a "Nenhum
     * registro retornado" toast. A service error shows its messages in a dialog.
     */
    private void executeSearch(RecordSet filter) {
        // The old cards disappear before the query runs; the panel keeps whatever layout it last
        // had until the result is shown.
        this.resultsPanel.removeAll();
        this.resultsPanel.revalidate();

        // Cleared together with the panel, so getSelectedPatient never returns a record from an
        // earlier search, even when this one fails.
        this.rowRecords.clear();

        try {
            Long paramIDHealthProvider = this.branchField.getValue();
            Long paramIDDepartment = this.departmentField.getValue();
            // Only the first filter record is read, since searchAction always builds exactly one.
            // Branch and department are read from the fields again here, not from the filter.
            String paramPatientName = filter.records.get(0).getField("PatientName").getString();

            RecordSet rsResult;
            // The presence of the PatientPhoto field, set from the options key, picks the path;
            // its value is never read.
            if (filter.records.get(0).getField("PatientPhoto") != null) {
                // Com PatientPhoto nos filtros, pesquisa pelo serviço ativo
                // Converter Long para String ou null
                String strIDHealthProvider = (paramIDHealthProvider == null) ? null : paramIDHealthProvider.toString();
                String strIDDepartment = (paramIDDepartment == null) ? null : paramIDDepartment.toString();

                // searchPatients takes the IDs as strings, so a null ID stays null rather than
                // becoming "null". The last argument is true.
                Map<String, RecordSet> result = IwMobileApp.getInstance().getActiveService().searchPatients(
                    strIDHealthProvider,
                    strIDDepartment,
                    paramPatientName,
                    true
                );
                rsResult = result.get("rsResult");
            } else {
                // Sem PatientPhoto, usa GetRecordSql
                Record tbFilter = new Record();
                // Branch and department are added even when null. The name is added only when the
                // string read from the filter is not null.
                DataField field = new DataField("IDHEALTHPROVIDER", "Long", this.branchField.getValue());
                tbFilter.add(field);
                field = new DataField("IDDEPARTMENT", "Long", this.departmentField.getValue());
                tbFilter.add(field);
                if (paramPatientName != null) {
                    field = new DataField("PATIENTNAME", "String", paramPatientName);
                    tbFilter.add(field);
                }
                RecordSet rsFilter = new RecordSet();
                rsFilter.add(tbFilter);
                // The record-SQL call receives fixed ID, FormID and KeyIndex values together with
                // the filter and an empty input set. Both paths read the rows from the "rsResult"
                // entry of the returned map.
                Map params = new HashMap();
                params.put("ID", 0L);
                params.put("FormID", 172L);
                params.put("KeyIndex", -1203);
                params.put("rsFilter", rsFilter);
                params.put("rsInput", new RecordSet());

                Map<String, RecordSet> result = session.execute("BOGetDpcExec", "MtsGetExeDpcTable", "GetRecordSql", params);
                rsResult = result.get("rsResult");
            }
            this.currentResult = rsResult;

            if (this.currentResult != null && !this.currentResult.records.isEmpty()) {
                // The per-patient reduction runs only when the options map has
                // "DistinctIDPatient", and only on a non-empty result, so filterDistinctPatients
                // never gets an empty set.
                if (this.options != null && this.options.containsKey("DistinctIDPatient")) {
                    this.currentResult = this.filterDistinctPatients(this.currentResult);
                }

                // Returning here skips the "no records" toast at the end, which only the null or
                // empty branch reaches.
                this.showResultRows(this.currentResult);
                return;
            } else {
                this.showEmptyPanel();
                this.getContentPane().refresh();
            }
        } catch (Exception e) {
            // Service failures show every extracted message on its own line in a dialog. The
            // results panel stays as cleared above, without the placeholder, and no toast follows.
            if (e instanceof ServiceException) {
                IwMobileApp app = IwMobileApp.getInstance();
                ServiceException se = (ServiceException) e;
                ArrayList errors = app.extractErrorMessages(se);
                StringBuilder error = new StringBuilder();
                Iterator errorList = errors.iterator();

                while (errorList.hasNext()) {
                    String erro = (String) errorList.next();
                    error.append(erro);
                    error.append("\n");
                }

                Dialogs.show("Erro", error.toString(), "OK", null);
                return;
            }

            // Other exceptions restore the placeholder before showing their message.
            this.showEmptyPanel();
            this.getContentPane().refresh();
            MessageBox.show(MessageType.ERROR, DialogOptions.OK, e.getMessage());
            return;
        }

        try {
            // Shown only after a null or empty result. Any exception from the toast is ignored, so
            // it cannot turn an empty result into an error.
            Toast.makeText(IwMobileApp.getInstance().getPayload(), "Nenhum registro retornado", 0).show();
        } catch (Exception ignored) {
            ;
        }

    }

    /**
     * Replaces the results with a single centred icon button with no text, switching the panel to
     * BorderLayout. This is what the results area shows at start, after an empty result and after
     * a non-service failure.
     */
    private void showEmptyPanel() {
        Style iconStyle = StyleFactory.getInstance().getComponentStyle("Button");
        iconStyle.setBgColor(Colors.lightGray);
        iconStyle.setFgColor(Colors.lightGray);
        iconStyle.setAlignment(4);
        Icon personIcon = IconFactory.createMaterial('\uea76', iconStyle);
        this.resultsPanel.removeAll();
        this.resultsPanel.setLayout(new BorderLayout());
        Component button = new Button2("", personIcon);
        button.getAllStyles().setAlignment(4);
        this.resultsPanel.addWithConstraint("Center", button);
        this.resultsPanel.revalidate();
        this.resultsPanel.repaint();
    }

    /**
     * Opens PatientDetailForm for the chosen record. The screen that is current before show is
     * captured, so the form's back command returns to this search screen.
     */
    private void openBelongingsMenu(Record patient) {
        Screen mainScreen = Application.getInstance().getCurrentScreen();
        PatientDetailForm form = new PatientDetailForm(this.session, "Menu Envio de Pertences", patient);
        // backAction may still be null here when setBackAction was never called.
        form.setExitAction(this.backAction);
        form.show();
        String tt = this.translate("TT_Back");
        // The back command is set after show and uses the translated "TT_Back" text as its label.
        form.setBackCommand(new Action(tt) {
            @Override
            public void actionPerformed(ActionEvent event) {
                mainScreen.showBack();
            }
        });
    }

    /**
     * Opens BelongingsForm for the chosen record and gives it a back command that saves first. The
     * screen that is current before show is captured, so showBack returns to the search.
     */
    private void openBelongingsRegistration(Record patient) {
        Screen mainScreen = Application.getInstance().getCurrentScreen();
        Screen newScreen = new BelongingsForm(this.session, "Cadastro de Pertences", patient, true);
        newScreen.show();
        String tt = this.translate("TT_Back");
        newScreen.setBackCommand(new Action(tt) {
            @Override
            public void actionPerformed(ActionEvent event) {
                // A false result keeps the user on the form with its data, after saveRegistration
                // has shown the error, so the save can be tried again with another back.
                if (!PatientSearchPanel.this.saveRegistration((BelongingsForm) newScreen)) return;
                mainScreen.showBack();
            }
        });
    }

    /**
     * Turns a result set into SelectableRow cards in the results panel, all in one ButtonGroup.
     * When the first record carries an "Error" field, its text is shown as an error message
     * instead and the panel stays empty.
     */
    private void showResultRows(RecordSet rsResult) {
        this.resultsPanel.removeAll();
        this.resultsPanel.setLayout(BoxLayout.vertical());
        this.resultsPanel.revalidate();
        // All rows share this one group, and the selection listener also dims the other rows
        // itself.
        ButtonGroup buttonGroup = new ButtonGroup();

        if (rsResult != null && !rsResult.records.isEmpty()) {
            if (rsResult.records.get(0).getField("Error") != null) {
                MessageBox.show(MessageType.ERROR, DialogOptions.OK,
                        "Erro na execução da pesquisa.\n[" + rsResult.records.get(0).getField("Error").getString() + "]");
            } else {
                this.resultRows = this.buildPatientCards(rsResult);
                // The second child of each result row is its detail panel
                this.detailRows = null;
                // Runs only when cards were built. buildPatientCards returns one card per record,
                // so detailRows has the same length and indexes as resultRows.
                if (this.resultRows != null && this.resultRows.length > 0) {
                    this.detailRows = new Panel[this.resultRows.length];
                    for (int i = 0; i < this.resultRows.length; i++) {
                        this.detailRows[i] = (Panel) this.resultRows[i].getComponentAt(1);
                    }
                }
                // rowIndex walks resultRows and detailRows in step with the records, which is why
                // the card array must keep record order.
                int rowIndex = 0;
                Iterator recordListIterator = rsResult.records.iterator();

                while (recordListIterator.hasNext()) {
                    Record record = (Record) recordListIterator.next();
                    Panel resultRow = this.resultRows[rowIndex];
                    SelectableRow selectableRow = new SelectableRow();
                    selectableRow.setOwner(resultRow);
                    selectableRow.setToggle(true);
                    selectableRow.setGroup(buttonGroup);
                    selectableRow.addComponentWithConstraint("Center", resultRow);
                    selectableRow.setUIID("Label");
                    selectableRow.getAllStyles().setBgTransparency(0);
                    // Rows start unselected at transparency 30; selected rows use 90.
                    resultRow.getAllStyles().setBgTransparency(30);

                    Component detailComponent;
                    // detailComponent is captured per row by the click listener below, so each
                    // button toggles only its own card's details.
                    if (this.detailRows != null && this.detailRows.length != 0) {
                        detailComponent = this.detailRows[rowIndex];
                    } else {
                        detailComponent = null;
                    }

                    Button2 detailButton = ComponentFactory.createLinkButton(true, "Ver detalhes", ColorPalette.colorTeal);
                    if (detailComponent != null) {
                        detailComponent.setVisible(false);
                        detailComponent.setHidden(true, false);
                        // The wrapped button is added after the header and detail panels, as child
                        // 2, so child 1 stays the detail panel taken above.
                        resultRow.addComponent(this.wrapDetailButton(detailButton));
                        // With exactly one record the details are opened further down, so its
                        // button starts on the collapse icon to match.
                        if (rsResult.records.size() == 1) {
                            detailButton.setIcon(this.collapseIcon);
                        }
                    }

                    // Every click first sets the row's command to "select". Only when the
                    // component under the click point is the detail button does it switch to
                    // "details" and flip the detail panel's visibility, hidden state and icon
                    // together.
                    selectableRow.addActionListener(event -> {
                        if (this.detailRows != null && this.detailRows.length > 0) {
                            Component clicked = selectableRow.getComponentAtPoint(event.getX(), event.getY());
                            selectableRow.setCommand(new Action("select"));
                            // Clicking the details button toggles the detail panel
                            if (clicked == detailButton) {
                                selectableRow.setCommand(new Action("details"));
                                // Example: hidden details become visible, setHidden gets false and
                                // the icon becomes collapseIcon. A second click hides them again
                                // and restores expandIcon.
                                detailComponent.setVisible(!detailComponent.isVisible());
                                detailComponent.setHidden(!detailComponent.isVisible(), false);
                                if (detailComponent.isVisible()) {
                                    detailButton.setIcon(this.collapseIcon);
                                } else {
                                    detailButton.setIcon(this.expandIcon);
                                }
                                detailButton.revalidate();
                            }
                        }
                        this.resultsPanel.repaint();
                    });
                    // On any selection change the other rows are dimmed first, then this row's
                    // card gets 90 if selected or 30 if not.
                    selectableRow.addSelectionListener(event -> {
                        this.resetOtherRows(selectableRow);
                        if (selectableRow.isSelected()) {
                            resultRow.getAllStyles().setBgTransparency(90);
                        } else {
                            resultRow.getAllStyles().setBgTransparency(30);
                        }
                        this.resultsPanel.repaint();
                    });
                    this.resultsPanel.addComponent(selectableRow);
                    // This row-to-record mapping is what getSelectedPatient and the auto-selection
                    // below read.
                    this.rowRecords.put(selectableRow, record);
                    ++rowIndex;
                }

                // A single result is selected and expanded at once, so the user can press select
                // without tapping the card. With several results nothing is preselected.
                if (rsResult.records.size() == 1) {
                    SelectableRow firstRow = (SelectableRow) this.rowRecords.keySet().iterator().next();
                    firstRow.setSelected(true);
                    ((Panel) this.resultRows[0]).getAllStyles().setBgTransparency(90);
                    // detailRows is null only when no cards were built, and then there is nothing
                    // to expand.
                    if (this.detailRows != null) {
                        Component detailComponent = this.detailRows[0];
                        detailComponent.setVisible(true);
                        detailComponent.setHidden(!detailComponent.isVisible(), false);
                    }
                } else if (rsResult.records.size() > 1) {
                    ;
                }

                this.resultsPanel.repaint();
            }
        } else {
            this.showEmptyPanel();
        }
    }

    /**
     * Builds one vertical card per record, in record order. Each card has a header with the name,
     * a summary line and the attendance number, then a detail panel with the status and IDPATIENT,
     * the branch name, the mother's name and the check-in date. It clears the results panel first,
     * and showResultRows places the returned cards.
     */
    private Panel[] buildPatientCards(RecordSet rsData) {
        this.resultsPanel.removeAll();
        this.resultsPanel.revalidate();
        int rowCount = 0;
        Panel[] resultRows = new Panel[rsData.records.size()];
        Iterator recordListIterator = rsData.records.iterator();

        while (recordListIterator.hasNext()) {
            Record rowRecord = (Record) recordListIterator.next();
            Long patientRecordId = (Long) rowRecord.getField("ID").getValue();
            String patientName = rowRecord.getField("NAME").getString();
            String patientMotherName = rowRecord.getField("MOTHERNAME").getString();
            String ageText = rowRecord.getField("PATIENTAGE").getString();
            Date birthDate = (Date) rowRecord.getField("BIRTHDAY").getValue();
            Long patientId = (Long) rowRecord.getField("IDPATIENT").getValue();
            String healthProviderName = rowRecord.getField("HEALTHPROVIDERNAME").getString();
            Date checkInDate = (Date) rowRecord.getField("CHECKINDATE").getValue();
            Integer admissionStatus = (Integer) rowRecord.getField("STATUS").getValue();
            Integer sex = (Integer) rowRecord.getField("GENDER").getValue();
            String sexLabel;
            // A GENDER that is null or not above 0 gives no label, 1 gives "Masc." and any other
            // positive value gives "Fem.".
            if (sex == null || sex <= 0) {
                sexLabel = "";
            } else if (sex == 1) {
                sexLabel = "Masc.";
            } else {
                sexLabel = "Fem.";
            }

            // A non-null age gets a trailing space so the gender label that follows is separated
            // from it.
            if (ageText == null) {
                ageText = "";
            } else {
                ageText = ageText + " ";
            }

            String birthDateText = "";
            if (birthDate == null) {
                birthDateText = "";
            } else {
                birthDateText = "Nasc: " + IwMobileApp.getInstance().formatDate(birthDate) + "  ";
            }

            // Parts with no data add nothing, so summary is empty only when birth date, age and
            // gender are all missing. Example: no birth date, age text "34" and GENDER 2 give "34
            // Fem.".
            String summary = birthDateText + ageText + sexLabel;
            Panel headerPanel = new Panel(BoxLayout.vertical());
            headerPanel.getAllStyles().setPaddingUnit((byte) 2);
            headerPanel.getAllStyles().setPadding(1, 0, 1, 1);

            Panel detailPanelContainer = new Panel(BoxLayout.vertical());
            SpanLabel nameLabel = new SpanLabel(patientName);
            nameLabel.getAllStyles().setPaddingUnit((byte) 2);
            nameLabel.getAllStyles().setPadding(1, 0, 1, 1);
            nameLabel.getTextStyle().setFont(Font.createSystemFont(64, 1, 0));
            nameLabel.getTextStyle().setFgColor(ColorPalette.colorForestGreen);
            nameLabel.getTextStyle().setBgColor(Colors.white);
            headerPanel.addComponent(nameLabel);

            // ageText is reused here as the label prefix, since the summary is already built and
            // the age value is no longer needed.
            ageText = "Nrº Atend.: ";
            SpanLabel idsLabelRight = new SpanLabel(ageText + patientRecordId.toString());
            idsLabelRight.getAllStyles().setPaddingUnit((byte) 2);
            idsLabelRight.getAllStyles().setPadding(0, 0, 1, 1);
            idsLabelRight.getTextStyle().setFont(Font.createSystemFont(64, 1, 0));
            idsLabelRight.getTextStyle().setFgColor(ColorPalette.colorNavy);
            idsLabelRight.getTextStyle().setBgColor(Colors.white);
            // The summary is shown beside the attendance number when it has text. With no birth
            // date, age or gender, the number is shown alone.
            if (summary.length() > 0) {
                SpanLabel ageLabel = new SpanLabel(summary);
                ageLabel.getAllStyles().setPaddingUnit((byte) 2);
                ageLabel.getAllStyles().setPadding(0, 0, 1, 1);
                ageLabel.getTextStyle().setFont(Font.createSystemFont(64, 1, 8));
                ageLabel.getTextStyle().setFgColor(ColorPalette.colorForestGreen);
                ageLabel.getTextStyle().setBgColor(Colors.white);
                headerPanel.addComponent(BorderLayout.centerEastWest((Component) null, ageLabel, idsLabelRight));
            } else {
                headerPanel.addComponent(BorderLayout.centerEastWest((Component) null, (Component) null, idsLabelRight));
            }

            // birthDateText is reused the same way, as the prefix of the IDPATIENT label.
            birthDateText = "Nrº Prontuário: ";
            SpanLabel idsLabelLeft = new SpanLabel(birthDateText + patientId.toString());
            idsLabelLeft.getAllStyles().setPaddingUnit((byte) 2);
            idsLabelLeft.getAllStyles().setPadding(0, 0, 1, 1);
            idsLabelLeft.getTextStyle().setFont(Font.createSystemFont(64, 1, 8));
            idsLabelLeft.getTextStyle().setFgColor(ColorPalette.colorNavy);
            idsLabelLeft.getTextStyle().setBgColor(Colors.white);

            // With no STATUS the row still gets an empty label, so the IDPATIENT label keeps its
            // place in the row.
            SpanLabel cardStatusLabel = new SpanLabel("");
            if (admissionStatus != null) {
                // The status text comes from the K_CAP_ADMISSION_STATUS constants by value. The
                // colour comes from the switch: 0 and 5 coral, 1 navy, 2 red, and 3, 4 or any
                // other value black.
                String admissionStatusText = CacheManager.getConstantValue(session, "K_CAP_ADMISSION_STATUS", admissionStatus);
                cardStatusLabel = new SpanLabel(admissionStatusText);
                cardStatusLabel.getAllStyles().setPaddingUnit((byte) 2);
                cardStatusLabel.getAllStyles().setPadding(0, 0, 1, 1);
                cardStatusLabel.getTextStyle().setFont(Font.createSystemFont(64, 1, 8));
                int iAStatusLabelColor;
                switch (admissionStatus) {
                    case 0:
                        iAStatusLabelColor = ColorPalette.colorCoral;
                        break;
                    case 1:
                        iAStatusLabelColor = ColorPalette.colorNavy;
                        break;
                    case 2:
                        iAStatusLabelColor = ColorPalette.colorRed;
                        break;
                    case 3:
                    case 4:
                    default:
                        iAStatusLabelColor = Colors.black;
                        break;
                    case 5:
                        iAStatusLabelColor = ColorPalette.colorCoral;
                }

                Integer iAStatusLabelColor1 = iAStatusLabelColor;
                cardStatusLabel.getTextStyle().setFgColor(iAStatusLabelColor1);
                cardStatusLabel.getTextStyle().setBgColor(Colors.lightGray);
            }

            // This status and ID row is always child 0 of the detail panel; the optional lines
            // below follow only when their values are present.
            detailPanelContainer.addComponent(BorderLayout.centerEastWest((Component) null, cardStatusLabel, idsLabelLeft));

            // Skipped when null or empty; the mother's name below is handled the same way.
            if (healthProviderName != null && !healthProviderName.isEmpty()) {
                SpanLabel healthProviderLabel = new SpanLabel(healthProviderName);
                healthProviderLabel.getAllStyles().setPaddingUnit((byte) 2);
                healthProviderLabel.getAllStyles().setPadding(0, 0, 1, 1);
                healthProviderLabel.getTextStyle().setFont(Font.createSystemFont(64, 1, 0));
                healthProviderLabel.getTextStyle().setFgColor(ColorPalette.colorForestGreen);
                healthProviderLabel.getTextStyle().setBgColor(Colors.white);
                detailPanelContainer.addComponent(healthProviderLabel);
            }

            if (patientMotherName != null && !patientMotherName.isEmpty()) {
                SpanLabel motherNameLabel = new SpanLabel("Nome Mãe: " + patientMotherName);
                motherNameLabel.getAllStyles().setPaddingUnit((byte) 2);
                motherNameLabel.getAllStyles().setPadding(0, 0, 1, 1);
                motherNameLabel.getTextStyle().setFont(Font.createSystemFont(64, 1, 8));
                motherNameLabel.getTextStyle().setFgColor(ColorPalette.colorForestGreen);
                motherNameLabel.getTextStyle().setBgColor(Colors.white);
                detailPanelContainer.addComponent(motherNameLabel);
            }

            String dateText;
            SpanLabel dateLabel;
            // The check-in date is added only when present, formatted with date and time, while
            // the birth date above is formatted as a date only.
            if (checkInDate != null) {
                dateText = "Dt. Inicio: " + IwMobileApp.getInstance().formatDateTime(checkInDate);
                dateLabel = new SpanLabel(dateText);
                dateLabel.getAllStyles().setPaddingUnit((byte) 2);
                dateLabel.getAllStyles().setPadding(0, 0, 1, 1);
                dateLabel.getTextStyle().setFont(Font.createSystemFont(64, 1, 8));
                dateLabel.getTextStyle().setFgColor(ColorPalette.colorForestGreen);
                dateLabel.getTextStyle().setBgColor(Colors.lightGray);
                detailPanelContainer.addComponent(dateLabel);
            }

            detailPanelContainer.getAllStyles().setPaddingUnit((byte) 2);
            detailPanelContainer.getAllStyles().setPadding(0, 1, 1, 1);

            // The header must be child 0 and the detail panel child 1, because showResultRows
            // takes child 1 as the part to hide.
            Panel resultRow = new Panel(BoxLayout.vertical());
            resultRows[rowCount] = resultRow;
            resultRow.add(headerPanel);
            resultRow.add(detailPanelContainer);
            resultRow.getAllStyles().setBgTransparency(0);
            Style resultRowStyle = resultRow.getAllStyles();
            // Every card gets the same bordered, steel-blue background. Its transparency starts at
            // 0 here, and showResultRows sets it to 30.
            Stroke resultRowBorder = new Stroke(2.0F, 2, 0, 1.0F);
            resultRowStyle.setBorder(RoundRectBorder.create().cornerRadius(0).shadowOpacity(10).stroke(resultRowBorder));
            resultRowStyle.setPaddingUnit((byte) 2);
            resultRowStyle.setPadding(0, 1, 0, 0);
            resultRowStyle.setBgColor(ColorPalette.colorSteelBlue);
            resultRowStyle.setFgColor(ColorPalette.colorTeal);
            ++rowCount;
        }

        return resultRows;
    }

    /**
     * Builds the gray icon, scaled by 200, that the split pane uses as its expand icon;
     * createPrevButton builds the collapse icon the same way.
     */
    private Icon createNextButton() {
        Style resultsNormal = StyleFactory.getInstance().getComponentStyle("Button");
        resultsNormal.setBgColor(Colors.gray);
        resultsNormal.setFgColor(Colors.gray);
        resultsNormal.setAlignment(4);
        Icon resultsIcon = IconFactory.createMaterial('\ue5ce', resultsNormal).scaled(200);
        return resultsIcon;
    }

    private Icon createPrevButton() {
        Style resultsNormal = StyleFactory.getInstance().getComponentStyle("Button");
        resultsNormal.setBgColor(Colors.gray);
        resultsNormal.setFgColor(Colors.gray);
        resultsNormal.setAlignment(4);
        Icon resultsIcon = IconFactory.createMaterial('\ue5cf', resultsNormal).scaled(200);
        return resultsIcon;
    }

    /**
     * Gives a detail button the expand icon, its text position, font and padding, then wraps the
     * button alone in a BorderLayout panel and sets that wrapper as its owner.
     */
    private Panel wrapDetailButton(Button2 button) {
        button.setIcon(this.expandIcon);
        button.setTextPosition(1);
        button.getAllStyles().setFont(Font.createSystemFont(64, 4, 8));
        button.getAllStyles().setPaddingUnit((byte) 2);
        button.getAllStyles().setPadding(0, 0, 0, 3);
        button.getAllStyles().setAlignment(0);
        Panel wrapper = BorderLayout.centerEastWest((Component) null, button, (Component) null);
        wrapper.getAllStyles().setPaddingUnit((byte) 2);
        wrapper.getAllStyles().setPadding(0, 0, 5, 5);
        button.setOwner(wrapper);
        return wrapper;
    }

    /**
     * Builds a green material icon from a character; it is used for expandIcon and collapseIcon.
     */
    private Icon createIconButton(char iconChar) {
        Style iconStyle = StyleFactory.getInstance().getComponentStyle("Button");
        iconStyle.setBgColor(ColorPalette.colorForestGreen);
        iconStyle.setFgColor(ColorPalette.colorForestGreen);
        iconStyle.setAlignment(4);
        return IconFactory.createMaterial(iconChar, iconStyle);
    }

    /**
     * Returns the record of the first selected SelectableRow in the results panel. It returns null
     * when no row is selected, when no search has run, or when the placeholder is showing.
     */
    public Record getSelectedPatient() {
        for (int i = 0; i < this.resultsPanel.getComponentCount(); ++i) {
            Component comp = this.resultsPanel.getComponentAt(i);
            if (comp instanceof SelectableRow) {
                SelectableRow row = (SelectableRow) comp;
                if (row.isSelected()) {
                    return (Record) this.rowRecords.get(row);
                }
            }
        }

        return null;
    }

    /**
     * Sets the exit action given to later belongings menus. It takes effect only if called before
     * a patient is selected in mode 1.
     */
    public void setBackAction(Action action) {
        this.backAction = action;
    }

    /**
     * Sets the value the select button reads at click time, so it must be called before the user
     * selects.
     */
    public void setMode(int mode) {
        this.mode = mode;
    }

    @Override
    public void onListChanged(SelectionList component) {
        // Only changes of the branch list matter. The department entries are rebuilt for the new
        // branch value, or emptied when it is null, replacing those shown before.
        if (component == this.branchField.getList()) {
            this.departments = this.loadDepartments(this.branchField.getValue());
            this.departmentField.getList().setEntries(this.departments);
        }
    }

    /**
     * Stores what the registration form confirmed (getResultState 1, getBelongings): the belonging
     * of the admission (a new one is with the resident, LOCATION 0), a status justification as an
     * occurrence of it, and a chosen picture as its main image (REFERENCETYPE 30, as
     * BelongingImagePanel stores its images). False, after telling the user, when a write fails.
     */
    private boolean saveRegistration(BelongingsForm form) {
        // Any state other than 1 saves nothing and returns true, so the back command still leaves
        // the form.
        if (form.getResultState() != 1) {
            return true;
        }
        BelongingsForm.BelongingsData data = form.getBelongings();
        try {
            Record belonging = new Record();
            belonging.add(new DataField("ID", "Long", data.getId()));
            belonging.add(new DataField("IDAdmission", "Long", data.getAdmissionId()));
            belonging.add(new DataField("SCBelongings", "Long", data.getBelongingsId()));
            belonging.add(new DataField("Status", "Integer", data.getStatus()));
            belonging.add(new DataField("Description", "String", data.getDescription()));
            // An existing belonging keeps its stored Location. _NEWROW is 1 only when there is no
            // ID yet.
            if (data.getId() == null) {
                belonging.add(new DataField("Location", "Integer", 0));
            }
            belonging.add(new DataField("_NEWROW", "Integer", data.getId() == null ? 1 : 0));
            belonging.add(new DataField("_KEYNAME", "String", "ID"));
            RecordSet rsBelonging = new RecordSet();
            rsBelonging.add(belonging);
            RecordSet saved = ComponentFactory.saveRecords(this.session, "CapBelongings", rsBelonging);
            // The saved ID is written back into the form data. A second back after a later failure
            // then updates this row instead of inserting another, and the occurrence and image
            // below refer to it.
            data.setId((Long) saved.records.get(0).getField("ID").getValue());

            // The check is by object identity: the same justification object is stored once per
            // panel, while a different object is stored even if its fields are equal.
            if (data.getJustification() != null && data.getJustification() != this.savedJustification) {
                Record exception = new Record();
                exception.add(new DataField("ID", "Long", null));
                exception.add(new DataField("IDBelongings", "Long", data.getId()));
                // The justification's own fields are copied in as they are, after the new ID and
                // the link to the belonging; Pendency 0 and the current time follow.
                for (DataField field : data.getJustification().fields) {
                    exception.add(field);
                }
                exception.add(new DataField("Pendency", "Integer", 0));
                exception.add(new DataField("CreationDate", "Date", new java.util.Date()));
                exception.add(new DataField("_NEWROW", "Integer", 1));
                exception.add(new DataField("_KEYNAME", "String", "ID"));
                RecordSet rsException = new RecordSet();
                rsException.add(exception);
                ComponentFactory.saveRecords(this.session, "CAPBELONGINGSEXCEP", rsException);
                // Recorded only after its save returns, so a failed occurrence save is retried on
                // the next back.
                this.savedJustification = data.getJustification();
            }

            // The upload needs the active account's session key and the belonging's ID, so it must
            // run after the belonging is saved.
            if (data.getImagePath() != null) {
                String sessionKey = IwMobileApp.getInstance().getActiveService().getAccount().getSessionKey();
                Map<String, Long> ids = IwMobileApp.getInstance().getActiveService().uploadDocument(sessionKey, data.getId(), 30L, "", data.getImagePath());
                Long imageId = null;
                // The returned map's last value in iteration order becomes imageId. An empty map
                // leaves it null, and that null is then written as IDIMAGEMAIN.
                for (Long id : ids.values()) {
                    imageId = id;
                }
                // An update-only record sets IDIMAGEMAIN on the belonging; _NEWROW 0 marks the row
                // as existing.
                Record main = new Record();
                main.add(new DataField("ID", "Long", data.getId()));
                main.add(new DataField("IDIMAGEMAIN", "Long", imageId));
                main.add(new DataField("_NEWROW", "Integer", 0));
                main.add(new DataField("_KEYNAME", "String", "ID"));
                RecordSet rsMain = new RecordSet();
                rsMain.add(main);
                ComponentFactory.updateRecords(this.session, "CapBelongings", rsMain);
                data.setImageId(imageId);
                // Clearing the path after the update keeps a later save from uploading the same
                // picture again. A failure before this point leaves the path set, so the next back
                // retries the upload.
                data.setImagePath(null);
            }
            return true;
        } catch (Exception e) {
            // A failure at any step lands here. Writes that already succeeded stay done, and their
            // IDs stay in data for the retry.
            MessageBox.show(MessageType.ERROR, DialogOptions.OK, "Falha ao gravar o pertence.\n[" + e.getMessage() + "]");
            return false;
        }
    }
}
