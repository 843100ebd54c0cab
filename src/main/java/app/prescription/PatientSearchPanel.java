/*
 * Lets the user filter patients by branch, department and name, run a search, pick one result and
 * open a visitors screen for that admission. The constructor builds a filter panel, a results
 * panel and a four-button bar inside a split pane. The search button and the name field both run
 * searchAction, which builds a one-record filter set and passes it to showSearchResults; that
 * method fetches "rsResult", optionally keeps one admission per patient, and hands the records to
 * buildResultList and buildResultRows. Those fill rowRecords, resultRows and detailPanels in step,
 * and getSelectedRecord and the row handlers read that shared state. A branch list change reloads
 * the department choices through onListChanged.
 */
package app.prescription;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import api.DataField;
import api.Record;
import api.RecordSet;
import api.ServiceException;
import api.Session2;
import api.Session2;
import app.activity.PatientSearchScreen;
import app.admission.StatusPanel;
import config.CommonTransitions;
import app.model.CacheManager;
import app.model.ComponentFactory;
import app.model.DialogFactory;
import app.model.DialogOptions;
import app.model.MessageBox;
import app.model.MessageType;
import app.pdf.ListChangeListener;
import app.pdf.SelectionList;
import app.pdf.SettingsHandler;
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
import widgets.SpanLabel;
import widgets.SelectableRow;
import widgets.SplitPane;

public class PatientSearchPanel extends StatusPanel implements ListChangeListener {
    /**
     * Holds either the placeholder from showEmptyResults (BorderLayout) or one SelectableRow per
     * result (BoxLayout); getSelectedRecord and resetOtherHeights scan its children.
     */
    Panel resultsPanel;
    Session2 connection;

    private Button2 searchButton;
    private Button2 backButton;
    private Button2 selectButton;
    private Icon previousIcon;
    private Icon nextIcon;
    private Button2 settingsButton;

    /**
     * Branch ID to name, in the order loadBranches read them; the LinkedHashMap keeps that order
     * for the picker.
     */
    private LinkedHashMap branchOptions;
    private LinkedHashMap departmentOptions;
    private DialogFactory.ListDialog branchField;
    private DialogFactory.ListDialog departmentField;
    private DialogFactory.InputDialog nameField;
    private DialogFactory formBuilder = new DialogFactory();

    private SettingsHandler settingsHandler;
    private Panel filterPanel;
    /**
     * One panel per result record, indexed in the same order as the record set's rows, so index i
     * of resultRows, detailPanels and the record list all describe the same patient.
     */
    Panel[] resultRows;
    /**
     * Child 1 of each panel in resultRows, which is the body panel because buildResultRows adds
     * the header first and the body second.
     */
    Panel[] detailPanels;
    /**
     * Only the presence of the keys "DistinctIDPatient", "Full" and "PatientPhoto" is checked,
     * never their values; may be null, which every check allows for.
     */
    private HashMap filterParams;

    /**
     * Maps each SelectableRow to the Record it shows; insertion order matters because the
     * single-result case takes the first key as the first row.
     */
    private LinkedHashMap rowRecords = new LinkedHashMap();
    /**
     * Last search result, replaced by the reduced set when distinct-by-patient filtering applies.
     */
    private RecordSet currentResult = null;
    private SplitPane splitPane;

    public final int modeNone = 0;
    public final int modeSearch = 1;

    private int activeMode = modeNone;

    /**
     * Field initializers such as searchAction, collapsedIcon and expandedIcon run before this
     * body, so they can already be passed to the dialogs and buttons created here.
     */
    public PatientSearchPanel(Session2 connection, String title, HashMap filterParams) {
        setTitle(title);
        this.connection = connection;
        this.filterParams = filterParams;

        IwMobileApp.getInstance().showDebugMenu(this, 1);

        previousIcon = createPreviousIcon();
        nextIcon = createNextIcon();

        searchButton = createSearchButton();
        selectButton = createSelectButton();
        backButton = createBackButton();
        settingsButton = createSettingsButton();

        settingsHandler = new SettingsHandler();

        // Branches load first because the department list is read from the branch field's current
        // value; with no value, loadDepartments returns an empty map without querying.
        branchOptions = loadBranches();
        branchField = formBuilder.createListDialogWithFlags("Filial / Serviço", branchOptions, true, true);
        // Passes this panel, which implements ListChangeListener, so onListChanged can react when
        // the branch choice changes.
        branchField.addItem(this);

        departmentOptions = loadDepartments(branchField.getValue());
        departmentField = formBuilder.createListDialogWithFlags("Setor", departmentOptions, true, true);

        // Submitting the name field runs the same searchAction as the search button.
        nameField = formBuilder.createInputDialogWithAction("Nome", true, true, false, searchAction);

        filterPanel = new Panel(BoxLayout.defaultLayout());
        filterPanel.setOpaque(true);

        // The branch picker is shown when the system parameter is "1" (a missing parameter
        // counts as "0"), or when no branch is preselected, because searchAction requires its
        // value.
        if(CacheManager.getSystemParameterOrDefault("SYS_MULTI_ENTERPRISE", "0").equals("1") || branchField.getValue() == null) {
            filterPanel.addComponent(branchField);
        }
        filterPanel.addComponent(departmentField);
        filterPanel.addComponent(nameField);

        Style filterPanelStyle = filterPanel.getStyle();
        filterPanelStyle.setAlignment((byte) 2);
        filterPanelStyle.setGridBounds(0, 0, 3, 3);

        Border spacing = Border.line(1, Colors.lightGray);
        Border noSpacing = Border.none();

        resultsPanel = new Panel(BoxLayout.defaultLayout());
        resultsPanel.setOpaque(true);

        resultsPanel.getStyle().setAlignment((byte) 2);
        resultsPanel.getStyle().setGridBounds(1, 1 , 1, 1);

        // Until the first search, the results side shows only the placeholder icon.
        showEmptyResults();

        // One row with four columns, one for each button added below in order: search, select,
        // back, settings.
        Panel buttonPanel = new Panel(new GridLayout(1, 4));
        Style buttonPanelStyle = buttonPanel.getStyle();
        buttonPanelStyle.setAlignment((byte) 2);
        buttonPanelStyle.setGridBounds(1, 1 , 1, 1);

        buttonPanel.addComponent(searchButton);
        buttonPanel.addComponent(selectButton);
        buttonPanel.addComponent(backButton);
        buttonPanel.addComponent(settingsButton);

        Panel all = new Panel(new BorderLayout());

        spacing = Border.line(1, Colors.lightGray);
        noSpacing = Border.none();
        all.getStyle().setMargin(Border.combine(spacing, noSpacing, noSpacing, noSpacing));
        all.getStyle().setAlignment((byte) 2);
        all.getStyle().setGridBounds(0, 0 , 1, 1);

        all.addComponent("Center", buttonPanel);

        SplitPane.Builder splitPaneBuilder = new SplitPane.Builder(1, "0%", "43%", "43%");
        splitPaneBuilder.setContinuous(true);
        splitPaneBuilder.setPreviousIcon(previousIcon);
        splitPaneBuilder.setNextIcon(nextIcon);
        splitPaneBuilder.setDividerWidth(3.0F);

        // The filters become the first side of the split pane and the results the second.
        splitPane = new SplitPane(
                splitPaneBuilder,
                filterPanel,
                resultsPanel);

        // The split pane fills the center and the button bar sits at the bottom.
        setLayout(new BorderLayout());
        addComponent("Center", splitPane);
        addComponent("South", all);
    }

    /**
     * Builds the "Selecionar" button; its action opens the visitors screen for the selected row's
     * admission.
     */
    private Button2 createSelectButton() {
        Button2 button;
        Icon icon;
        int fontSize = 4;

        {
            Style style = StyleFactory.get().styleFor("Button");
            style.setBackground(ColorPalette.colorForestGreen);
            style.setForeground(ColorPalette.colorForestGreen);
            style.setFontSize(fontSize);
            icon = IconFactory.create('\ue92d', style);
            icon = icon.withSize(100);
        }

        button = new Button2("Selecionar", icon);
        button.setIconPosition(2);
        button.getStyle().setFontSize(fontSize);

        {
            Style style = button.normalStyle();
            style.setBorder(Font.create(64, 0, 8));
            style.setForeground(ColorPalette.colorForestGreen);
            style.setBackground(Colors.white);
        }

        {
            Style style = button.focusStyle();
            style.setBorder(Font.create(64, 0, 8));
            style.setForeground(Colors.lightGray);
            style.setBackground(Colors.lightGray);
        }

        {
            Style style = button.pressedStyle();
            style.setBorder(Font.create(64, 0, 8));
            style.setForeground(Colors.lightGray);
            style.setBackground(Colors.lightGray);
        }

        button.getStyle().setAlignment((byte) 2);
        button.getStyle().setGridBounds(0, 0 , 0, 1);
        button.getStyle().setFontSize(fontSize);

        button.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent event) {
                // With no selected row, or with only the placeholder shown, the user gets a notice
                // and nothing opens.
                if (getSelectedRecord() == null) {
                    MessageBox.show(MessageType.INFORMATION, DialogOptions.OK, "Nenhum paciente selecionado.");
                    return;
                }
                // The record's "ID" field must hold a Long, or the cast fails; getSelectedRecord
                // runs a second scan here, which gives the same row as the check above.
                Long idAdmission = (Long) getSelectedRecord().getField("ID").getValue();

                openVisitors(idAdmission);
            }
        });

        return button;
    }

    /**
     * Builds the "Ajustes" button, which forwards each click to the action of the settings
     * handler.
     */
    private Button2 createSettingsButton() {
        Button2 button;
        Icon icon;
        int fontSize = 4;

        {
            Style style = StyleFactory.get().styleFor("Button");
            style.setBackground(ColorPalette.colorForestGreen);
            style.setForeground(ColorPalette.colorForestGreen);
            style.setFontSize(fontSize);
            icon = IconFactory.create('\ue8b8', style);
            icon = icon.withSize(100);
        }

        button = new Button2("Ajustes", icon);
        button.setIconPosition(2);

        {
            Style style = button.normalStyle();
            style.setBorder(Font.create(64, 0, 8));
            style.setForeground(ColorPalette.colorForestGreen);
            style.setBackground(Colors.lightGray);
        }

        {
            Style style = button.focusStyle();
            style.setBorder(Font.create(64, 0, 8));
            style.setForeground(Colors.lightGray);
            style.setBackground(Colors.lightGray);
        }

        button.getStyle().setFontSize(fontSize);

        button.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent event) {
                // The handler's action is fetched at click time, not stored when the button is
                // built.
                settingsHandler.getAction().actionPerformed(event);
            }
        });

        return button;
    }

    // Keeps only the admission with the highest ID for each patient.
    private RecordSet distinctByPatient(RecordSet rsIn) throws Exception {
        // Walks the input in order and adds at most one row per IDPATIENT, so the output order
        // follows each patient's first appearance. Example: rows (P1, ID 5), (P2, ID 7), (P1, ID
        // 9) give P1 with ID 9, then P2 with ID 7; the third row is skipped because P1 is already
        // present.
        RecordSet distinctRows = new RecordSet();

        for (Record row: rsIn.rows) {
            Long idPatient = (Long)row.getField("IDPATIENT").getValue();

            DataField criteria;

            criteria = row.getField("IDPATIENT");
            // A non-empty match on this row's IDPATIENT in the output means the patient was
            // already handled.
            RecordSet isAdded = ComponentFactory.filterRecords(distinctRows, criteria);

            if (!isAdded.rows.isEmpty()) {
                continue;
            }

            // All admissions of this patient across the whole input, so a later row with a higher
            // ID still counts.
            RecordSet patientAdmissions = ComponentFactory.filterRecords(rsIn, criteria);

            // Starting at 0 means null IDs and IDs that are not positive are never chosen as the
            // maximum; if none is positive, the lookup below depends on a row with ID 0 existing.
            Long max = 0L;

            for (Record rowAdm: patientAdmissions.rows) {
                Long id = (Long)rowAdm.getField("ID").getValue();
                if (id != null && id > max) {
                    max = id;
                }
            }

            criteria = new DataField("ID", "Long", max);
            RecordSet maxAdmissions = ComponentFactory.filterRecords(patientAdmissions, criteria);
            // Takes the first row whose ID equals the maximum, so two admissions with the same
            // highest ID yield the one listed first.
            Record adm = maxAdmissions.rows.get(0);

            distinctRows.addRecord(adm);
        }

        return distinctRows;
    }

    /**
     * Returns department ID to name for one health provider, limited to DepartmentType 1 and to
     * Active 1 rows; a null provider or an empty query result gives an empty map.
     */
    private LinkedHashMap loadDepartments(Long idHealthProvider) {
        LinkedHashMap map = new LinkedHashMap();

        if (idHealthProvider == null) {
            return map;
        }

        try {
            RecordSet data = new RecordSet();
            RecordSet keys = new RecordSet();
            Record key;
            DataField filter;

            key = new Record();
            filter = new DataField("IDHealthProvider", "Long", idHealthProvider);
            key.addField(filter);

            filter = new DataField("DepartmentType", "Integer", 1);
            key.addField(filter);

            keys.addRecord(key);

            // Key fields are combined in one record, so both the provider and the type filter
            // apply to the same query; "Name" is passed as the last argument.
            RecordSet result = ComponentFactory.queryTable(connection, "GlbDepartment", data, keys, "Name");

            if (result == null || result.rows.isEmpty()) {
                return map;
            }

            RecordSet active = ComponentFactory.filterRecords(result, new DataField("Active", "Integer", 1));

            for (Record row: active.rows) {
                map.put((Long) row.getField("ID").getValue(), row.getField("Name").getString());
            }

        } catch (Exception ex) {
            // Errors are shown to the user rather than thrown; because the finally block returns,
            // the caller always gets the map, filled up to the failing row.
            MessageBox.show(MessageType.ERROR, DialogOptions.OK, ex.getMessage());
        } finally {
            return map;
        }
    }

    /**
     * Reads ID and name pairs from the active service's data source schema records; a null record
     * set gives an empty map.
     */
    private LinkedHashMap loadBranches() {
        RecordSet rs = IwMobileApp.getInstance().getActiveService().getDataSource().getSchema().getRecords();
        LinkedHashMap map = new LinkedHashMap();
        if (rs == null) {
            return map;
        }
        try {
            if (rs.rows.size() > 0) {
                for (Record row: rs.rows) {
                    map.put((Long) row.getField("ID").getValue(), row.getField("Name").getString());
                }
            }
        } catch (Exception ex) {
            // As in loadDepartments, a failure is shown in a message box and the rows read so far
            // are still returned.
            MessageBox.show(MessageType.ERROR, DialogOptions.OK, ex.getMessage());
        } finally {
            return map;
        }
    }

    /**
     * Returns the record of the first selected SelectableRow in display order, looked up in
     * rowRecords, or null when no row is selected or none exist.
     */
    public Record getSelectedRecord() {
        for (int i = 0; i < resultsPanel.getComponentCount(); i++) {
            Component cta = resultsPanel.getComponent(i);

            if (!(cta instanceof SelectableRow)) {
                continue;
            }

            SelectableRow cb = (SelectableRow) cta;

            if (cb.isSelected()) {
                return (Record)rowRecords.get(cb);
            }
        }

        return null;
    }

    /**
     * Shrinks every row except the given one back to height 30 by setting the height on each Panel
     * child of that row.
     */
    final void resetOtherHeights(SelectableRow row) {
        for (int i = 0; i < resultsPanel.getComponentCount(); i++) {
            Component comp = resultsPanel.getComponent(i);

            if (!(comp instanceof SelectableRow)) {
                continue;
            }

            if (comp == row) {
                continue;
            }

            SelectableRow current = (SelectableRow) comp;
            for (int r = 0; r < current.getComponentCount(); r++) {
                Component rowComp = current.getComponent(r);
                if (!(rowComp instanceof Panel)) {
                    continue;
                }
                Panel panel = (Panel) rowComp;
                panel.getStyle().setHeight(30);
            }
        }
    }

    /**
     * The request is the one-record filter set from searchAction; its "PatientPhoto" field picks
     * the service call path, and any other key leads to the server query.
     */
    private void showSearchResults(RecordSet request) {
        resultsPanel.removeAll();
        resultsPanel.revalidate();
        // The row-to-record map is cleared together with the panel, so no old row can be resolved
        // to a record once a new search starts.
        rowRecords.clear();

        try {
            Long provider = (Long)branchField.getValue();
            Long department = (Long)departmentField.getValue();

            String name;

            // searchAction always sets "PatientName", so this read does not depend on the user
            // typing a name.
            name = request.rows.get(0).getField("PatientName").getString();

            Map<String, RecordSet> response;

            if (request.rows.get(0).getField("PatientPhoto") != null) {
                // Branch and department IDs are sent as strings, with null kept as null when no
                // choice is made.
                response = IwMobileApp.getInstance().getActiveService().searchPatients(provider == null ? null : provider.toString(), department == null ? null : department.toString(), name, true);
            } else {
                String sqlId = "GetRecordSql";

                Record keyStruct = new Record();

                DataField filter;
                // This path sends the branch and department IDs from the fields as the key record;
                // the name is added only when non-null.
                filter = new DataField("IDHEALTHPROVIDER", "Long", (Long)branchField.getValue());
                keyStruct.addField(filter);

                filter = new DataField("IDDEPARTMENT", "Long", (Long)departmentField.getValue());
                keyStruct.addField(filter);

                if (name != null) {
                    filter = new DataField("PATIENTNAME", "String", name);
                    keyStruct.addField(filter);
                }

                RecordSet rsFilterForm = new RecordSet();
                rsFilterForm.addRecord(keyStruct);

                Map params = new HashMap();

                // The casts make the map hold Long and Integer values, so each parameter keeps a
                // definite boxed type.
                params.put("ID", (long)0);
                params.put("FormID", (long)172);
                params.put("KeyIndex", (int)-1203);
                params.put("rsFilter", rsFilterForm);

                RecordSet rsData = new RecordSet();
                params.put("rsInput", rsData);

                response = connection.execute("BOGetDpcExec", "MtsGetExeDpcTable", sqlId, params);
            }

            // Both paths return a map, and the rows are read from its "rsResult" entry.
            RecordSet result = (RecordSet)response.get("rsResult");

            currentResult = result;

            // No rows: show the placeholder, refresh the screen and try to show a short notice.
            if (result == null || result.rows.isEmpty()) {
                showEmptyResults();
                getScreen().refresh();

                try {
                    Toast.make(IwMobileApp.getInstance().getPayload(), "Nenhum registro retornado", 0).show();
                } catch (Exception e) {
                    // the notice is optional; failures are ignored
                }
                return;
            }

            // Distinct filtering runs only after the empty check, so distinctByPatient always gets
            // at least one row.
            if (filterParams != null && filterParams.containsKey("DistinctIDPatient")) {
                currentResult = distinctByPatient(currentResult);
            }
            buildResultList(currentResult);
        } catch (Exception ex) {
            // Service errors are joined one per line into a dialog, and the results area stays as
            // cleared at the start of this method.
            if (ex instanceof ServiceException) {
                ArrayList<String> messages = IwMobileApp.getInstance().extractErrorMessages((ServiceException)ex);

                StringBuilder strException = new StringBuilder();

                for (String message: messages) {
                    strException.append(message).append("\n");
                }

                Dialogs.showMessage("Erro", strException.toString(), "OK", null);
                return;
            } else {
                // Any other failure puts the placeholder back before the error message appears.
                showEmptyResults();
                getScreen().refresh();

                MessageBox.show(MessageType.ERROR, DialogOptions.OK, ex.getMessage());
            }
        }
    }

    /**
     * Replaces the results with a single icon button with an empty label, and switches the panel
     * to BorderLayout so it sits centered; buildResultList switches the layout back.
     */
    private void showEmptyResults() {
        Style style;
        int fontSize = 4;

        style = StyleFactory.get().styleFor("Button");
        style.setBackground(Colors.lightGray);
        style.setForeground(Colors.lightGray);
        style.setFontSize(fontSize);

        IconFactory factory = IconFactory.create('\uea76', style);

        resultsPanel.removeAll();
        resultsPanel.setLayout(new BorderLayout());

        Button2 button = new Button2("", factory);
        button.getStyle().setFontSize(fontSize);
        resultsPanel.addComponent("Center", button);
        resultsPanel.revalidate();
        resultsPanel.repaint();
    }

    /**
     * Opens the visitors screen for an admission; its back action returns through the screen that
     * was current before it opened.
     */
    private void openVisitors(Long idAdmission) {
        // Captured before the new screen shows, because afterwards the current screen would be the
        // visitors screen itself.
        final Screen sourceScreen = Application.getInstance().getCurrentScreen();

        final PatientSearchScreen screen = new PatientSearchScreen(new Session2(idAdmission, ""), idAdmission, translate("TT_PatientVisitors"));
        screen.setBackAction(new Action("Voltar") {
            @Override
            public void actionPerformed(ActionEvent actionEvent) {
                sourceScreen.navigateTo(CommonTransitions.getHomeScreen());
                sourceScreen.showBack();
            }
        });
        screen.show();
    }

    /**
     * Turns the records into selectable rows with collapsible details, fills rowRecords, and
     * selects and opens the only row when just one record exists.
     */
    private void buildResultList(RecordSet rs) {
        resultsPanel.removeAll();
        // BoxLayout must be restored because showEmptyResults may have left the panel in
        // BorderLayout.
        resultsPanel.setLayout(BoxLayout.defaultLayout());
        resultsPanel.revalidate();

        // All rows share one ButtonGroup, which links their selection state.
        ButtonGroup group = new ButtonGroup();

        if (rs == null || rs.rows.isEmpty()) {
            showEmptyResults();
            return;
        }

        // A first row with an "Error" field is taken as a failed search; the message is shown and
        // the results area stays empty.
        if (rs.rows.get(0).getField("Error") != null) {
            String error = rs.rows.get(0).getField("Error").getString();
            MessageBox.show(MessageType.ERROR, DialogOptions.OK, "Erro na execução da pesquisa.\n[" + error + "]");
            return;
        }

        resultRows = buildResultRows(rs);

        {
            detailPanels = null;
            Panel[] panels = resultRows;
            if (panels != null && panels.length > 0) {
                detailPanels = new Panel[panels.length];
                for (int i = 0; i < panels.length; i++) {
                    // Takes child 1, the body panel, of each row panel, so this depends on
                    // buildResultRows adding the header before the body.
                    Panel panel = (Panel)panels[i].getComponent(1);
                    detailPanels[i] = panel;
                }
            }
        }

        int index = 0;

        for (Record rowIn: rs.rows) {
            Panel panel = resultRows[index];
            int currentIndex = index;

            SelectableRow row = new SelectableRow();

            row.setContent(panel);
            row.setSelectable(true);
            row.setGroup(group);
            row.add("Center", panel);
            row.setStyleName("Label");
            row.getStyle().setHeight(0);

            // Every row starts collapsed at height 30; handleRowPanelAction later switches between
            // 30 and 90.
            panel.getStyle().setHeight(30);

            Panel details = detailPanels == null || detailPanels.length == 0 ? null : detailPanels[currentIndex];
            // A link button is made for every row, but it joins the row only when that row has a
            // details panel.
            Button2 button = ComponentFactory.createLinkButton(true, "Ver detalhes", ColorPalette.colorTeal);

            if (details != null) {
                // Details start closed.
                details.setExpanded(false);
                details.setExpandedWithAnimation(true, false);

                Panel panelButton = createDetailsPanel(button);
                // The button panel goes into the row panel after the header and body, so it does
                // not move the body from index 1.
                panel.add(panelButton);
            }

            // A tap on the details button toggles the details area of the row.
            row.addActionListener(PanelButtonListener.create(this, row, button, details));
            // The selected row grows, all other rows shrink back.
            row.addMouseListener(PanelRowListener.create(this, row, panel));

            resultsPanel.add(row);
            // The row-to-record mapping that getSelectedRecord uses to resolve a selected row.
            rowRecords.put(row, rowIn);

            index += 1;
        }

        // A single result is selected, grown to height 90 and opened at once, so the user can
        // press select without tapping a row.
        if (rs.rows.size() == 1) {
            // The first key in the LinkedHashMap is the only row added in this case.
            SelectableRow row = (SelectableRow)rowRecords.keySet().iterator().next();
            row.setSelected(true);

            resultRows[0].getStyle().setHeight(90);
            {
                Panel[] panels = detailPanels;
                if (panels != null) {
                    Panel details = (Panel) panels[0];
                    details.setExpanded(true);

                    details.setExpandedWithAnimation(!details.isExpanded(), false);
                }
            }
        } else if (rs.rows.size() > 1) {
        }

        resultsPanel.repaint();
    }

    /**
     * Builds one row panel per record: a header with the name and, when there is birth, age or
     * gender data, a line that also carries the attendance number; then a body with status and
     * record number, provider, mother's name and check-in date.
     */
    private Panel[] buildResultRows(RecordSet rs) {
        resultsPanel.removeAll();
        resultsPanel.revalidate();

        Panel[] panels = new Panel[rs.rows.size()];

        int index = 0;
        for (Record record: rs.rows) {
            // The casts need ID and IDPATIENT as Long, BIRTHDAY and CHECKINDATE as Date, STATUS
            // and GENDER as Integer; ID and IDPATIENT must also be non-null, since toString is
            // called on them below.
            Long id = (Long)record.getField("ID").getValue();
            String patientName = record.getField("NAME").getString();
            String careTaker = record.getField("MOTHERNAME").getString();
            String age = record.getField("PATIENTAGE").getString();
            Date birthDay = (Date) record.getField("BIRTHDAY").getValue();
            Long patientId = (Long)record.getField("IDPATIENT").getValue();
            String healthProvider = record.getField("HEALTHPROVIDERNAME").getString();
            Date date = (Date)record.getField("CHECKINDATE").getValue();
            Integer status = (Integer)record.getField("STATUS").getValue();
            Integer gender = (Integer)record.getField("GENDER").getValue();

            String genderText = "";

            // Gender null or not positive gives no text, 1 gives "Masc.", and any other positive
            // value gives "Fem.".
            if (gender == null || gender <= 0) {
                genderText = "";
            } else if (gender == 1) {
                genderText = "Masc.";
            } else {
                genderText = "Fem.";
            }

            String label;
            // Example: a birthday, age "34" and gender 2 give "Nasc: " plus the formatted date,
            // two spaces, then "34 Fem."; with all three missing the label stays empty.
            age = age == null ? "" : age + " ";
            if (birthDay == null) {
                label = "";
            } else {
                label = "Nasc: " + IwMobileApp.getInstance().formatDate((Date) birthDay) + "  ";
            }

            label += age;
            label += genderText;

            Panel headerPanel;
            Panel panel;
            Style style;
            SpanLabel field;
            SpanLabel attendanceField;

            {
                headerPanel = new Panel(BoxLayout.defaultLayout());
                headerPanel.getStyle().setAlignment((byte) 2);
                headerPanel.getStyle().setGridBounds(1, 0, 1, 1);
            }

            {
                Panel innerPanel = new Panel(BoxLayout.defaultLayout());
                panel = innerPanel;
            }

            {
                field = new SpanLabel(patientName);

                field.getStyle().setAlignment((byte) 2);
                field.getStyle().setGridBounds(1, 0, 1, 1);
                field.getTextStyle().setBorder(Font.create(64, 1, 0));
                field.getTextStyle().setForeground(ColorPalette.colorForestGreen);
                field.getTextStyle().setBackground(Colors.white);

                headerPanel.add(field);
            }

            {
                // Built for every record, but shown only inside the label line below, so a record
                // with an empty label shows no attendance number.
                attendanceField = new SpanLabel("Nrº Atend.: " + id.toString());

                attendanceField.getStyle().setAlignment((byte) 2);
                attendanceField.getStyle().setGridBounds(0, 0, 1, 1);
                attendanceField.getTextStyle().setBorder(Font.create(64, 1, 0));
                attendanceField.getTextStyle().setForeground(ColorPalette.colorNavy);
                attendanceField.getTextStyle().setBackground(Colors.white);
            }
            {
                if (label.length() > 0) {
                    field = new SpanLabel(label);

                    field.getStyle().setAlignment((byte) 2);
                    field.getStyle().setGridBounds(0, 0, 1, 1);
                    field.getTextStyle().setBorder(Font.create(64, 1, 8));
                    field.getTextStyle().setForeground(ColorPalette.colorForestGreen);
                    field.getTextStyle().setBackground(Colors.white);

                    headerPanel.add(BorderLayout.row(null, field, attendanceField));
                }
                SpanLabel recordField;
                {
                    recordField = new SpanLabel("Nrº Prontuário: " + patientId.toString());

                    recordField.getStyle().setAlignment((byte) 2);
                    recordField.getStyle().setGridBounds(0, 0, 1, 1);
                    recordField.getTextStyle().setBorder(Font.create(64, 1, 8));
                    recordField.getTextStyle().setForeground(ColorPalette.colorNavy);
                    recordField.getTextStyle().setBackground(Colors.white);
                }
                {
                    SpanLabel statusField = new SpanLabel("");
                    // A null status leaves an empty label, which still takes its place beside the
                    // record number.
                    if (!(status == null)) {
                        // The displayed text comes from the constant set named
                        // "K_CAP_ADMISSION_STATUS" for this status value.
                        String statusText = CacheManager.getConstantValue(connection, "K_CAP_ADMISSION_STATUS", status);

                        statusField = new SpanLabel(statusText);

                        statusField.getStyle().setAlignment((byte) 2);
                        statusField.getStyle().setGridBounds(0, 0, 1, 1);
                        statusField.getTextStyle().setBorder(Font.create(64, 1, 8));
                        int color;

                        // Status 0 and 5 share coral, 1 is navy, 2 is red, and any other value is
                        // black.
                        switch(status) {
                            case 0:
                                color = ColorPalette.colorCoral;
                                break;
                            case 1:
                                color = ColorPalette.colorNavy;
                                break;
                            case 2:
                                color = ColorPalette.colorRed;
                                break;
                            case 5:
                                color = ColorPalette.colorCoral;
                                break;
                            default:
                                color = Colors.black;
                        }

                        statusField.getTextStyle().setForeground(color);
                        statusField.getTextStyle().setBackground(Colors.lightGray);
                    }

                    Panel inPanel = panel;
                    inPanel.add(BorderLayout.row(null, statusField, recordField));
                }
                // Provider name, mother's name and check-in date are added to the body only when
                // present, so rows differ in height by content.
                if (!(healthProvider == null || healthProvider.isEmpty())) {
                    field = new SpanLabel(healthProvider);

                    field.getStyle().setAlignment((byte) 2);
                    field.getStyle().setGridBounds(0, 0, 1, 1);
                    field.getTextStyle().setBorder(Font.create(64, 1, 0));
                    field.getTextStyle().setForeground(ColorPalette.colorForestGreen);
                    field.getTextStyle().setBackground(Colors.white);
                    {
                        Panel p2 = (Panel)panel;
                        p2.add(field);
                    }
                }
                if (!(careTaker == null || careTaker.isEmpty())) {
                    field = new SpanLabel("Nome Mãe: " + careTaker);

                    field.getStyle().setAlignment((byte) 2);
                    field.getStyle().setGridBounds(0, 0, 1, 1);
                    field.getTextStyle().setBorder(Font.create(64, 1, 8));
                    field.getTextStyle().setForeground(ColorPalette.colorForestGreen);
                    field.getTextStyle().setBackground(Colors.white);
                    {
                        Panel p2 = (Panel)panel;
                        p2.add(field);
                    }
                }
                if (!(date == null)) {
                    String text = "Dt. Inicio: " + IwMobileApp.getInstance().formatDateTime(date);

                    field = new SpanLabel(text);

                    field.getStyle().setAlignment((byte) 2);
                    field.getStyle().setGridBounds(0, 0, 1, 1);
                    field.getTextStyle().setBorder(Font.create(64, 1, 8));
                    field.getTextStyle().setForeground(ColorPalette.colorForestGreen);
                    field.getTextStyle().setBackground(Colors.lightGray);
                    {
                        Panel p2 = (Panel)panel;
                        p2.add(field);
                    }
                }
            }

            panel.getStyle().setAlignment((byte) 2);
            panel.getStyle().setGridBounds(0, 1, 1, 1);

            Panel rowPanel = new Panel(BoxLayout.defaultLayout());

            // The array slot follows the record's position, keeping index alignment with the
            // record list.
            panels[index] = rowPanel;

            // The header is added first and the body second; buildResultList reads child 1 as the
            // details panel.
            rowPanel.addComponent(headerPanel);
            rowPanel.addComponent(panel);

            rowPanel.getStyle().setHeight(0);

            style = rowPanel.getStyle();
            Stroke border = new Stroke(2.0F, 2, 0, 1.0F);
            style.setMargin(RoundRectBorder.create().setPadTop(0).setPadBottom(10).setBorder(border));
            style.setAlignment((byte) 2);
            style.setGridBounds(0, 1, 0, 0);

            style.setBackground(ColorPalette.colorSteelBlue);
            style.setForeground(ColorPalette.colorTeal);

            index++;
        }
        return panels;
    }

    /**
     * Gray icon at size 200 passed to the split pane builder as its next icon.
     */
    private Icon createNextIcon() {
        Icon icon;

        Style style;
        int fontSize = 4;

        style = StyleFactory.get().styleFor("Button");
        style.setBackground(Colors.gray);
        style.setForeground(Colors.gray);
        style.setFontSize(fontSize);
        icon = IconFactory.create('\ue5ce', style);
        icon = icon.withSize(200);

        return icon;
    }

    /**
     * Gray icon at size 200 passed to the split pane builder as its previous icon.
     */
    private Icon createPreviousIcon() {
        Icon icon;

        Style style;
        int fontSize = 4;

        style = StyleFactory.get().styleFor("Button");
        style.setBackground(Colors.gray);
        style.setForeground(Colors.gray);
        style.setFontSize(fontSize);
        icon = IconFactory.create('\ue5cf', style);
        icon = icon.withSize(200);

        return icon;
    }

    /**
     * Shared by all rows; handleRowButtonAction swaps between these two as details close and open.
     */
    Icon collapsedIcon = createIcon('\ue315');
    Icon expandedIcon = createIcon('\ue313');


    /**
     * Styles a row's details button with the collapsed icon and wraps it in a BorderLayout row,
     * which the caller adds to the row panel.
     */
    private Panel createDetailsPanel(Button2 button) {
        button.setIcon(collapsedIcon);
        button.setIconPosition(1);
        button.getStyle().setBorder(Font.create(64, 4, 8));
        button.getStyle().setAlignment((byte) 2);
        button.getStyle().setGridBounds(0, 0 , 0, 3);
        button.getStyle().setFontSize(0);

        Panel panel = BorderLayout.row(null, button, null);

        Style style = panel.getStyle();
        style.setAlignment((byte) 2);
        style.setGridBounds(0, 0, 5, 5);

        button.setContent(panel);

        return panel;
    }

    /**
     * Forest green icon for the details toggle, kept at the size the factory gives, unlike the
     * button icons that call withSize.
     */
    private Icon createIcon(char code) {
        Icon icon;

        Style style;
        int fontSize = 4;

        style = StyleFactory.get().styleFor("Button");
        style.setBackground(ColorPalette.colorForestGreen);
        style.setForeground(ColorPalette.colorForestGreen);
        style.setFontSize(fontSize);
        icon = IconFactory.create(code, style);

        return icon;
    }

    /**
     * Builds the "Voltar" button, which clears activeMode and runs the current screen's back
     * action.
     */
    private Button2 createBackButton() {
        Button2 button;
        Icon icon;
        int fontSize = 4;

        {
            Style style = StyleFactory.get().styleFor("Button");
            style.setBackground(ColorPalette.colorForestGreen);
            style.setForeground(ColorPalette.colorForestGreen);
            style.setFontSize(fontSize);
            icon = IconFactory.create('\ue5c4', style);
            icon = icon.withSize(100);
        }

        button = new Button2("Voltar", icon);
        button.setIconPosition(2);
        button.getStyle().setFontSize(fontSize);

        {
            Style style = button.normalStyle();
            style.setBorder(Font.create(64, 0, 8));
            style.setForeground(ColorPalette.colorForestGreen);
            style.setBackground(Colors.white);
        }

        {
            Style style = button.focusStyle();
            style.setBorder(Font.create(64, 0, 8));
            style.setForeground(Colors.lightGray);
            style.setBackground(Colors.lightGray);
        }

        {
            Style style = button.pressedStyle();
            style.setBorder(Font.create(64, 0, 8));
            style.setForeground(Colors.lightGray);
            style.setBackground(Colors.lightGray);
        }

        button.getStyle().setAlignment((byte) 2);
        button.getStyle().setGridBounds(0, 0 , 0, 0);
        button.getStyle().setFontSize(fontSize);

        button.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent event) {
                activeMode = modeNone;
                // Passes null as the event, so the back action it calls must not read its event.
                Application.getInstance().getCurrentScreen().getBackAction().actionPerformed(null);
            }
        });

        return button;
    }

    /** A tap on a result row: a hit on its "Ver detalhes" button toggles the row's details. */
    void handleRowButtonAction(SelectableRow row, Button2 button, Panel details, ActionEvent event) {
        // With no detail panels, only the repaint below runs.
        if (detailPanels != null && detailPanels.length > 0) {
            // The tap position decides whether the details button or another part of the row was
            // hit.
            Component clicked = row.getComponentAt(event.getX(), event.getY());
            // Every tap is first tagged "select"; only a hit on the button replaces it with
            // "details".
            row.setCommand(new Action("select"));
            if (clicked == button) {
                row.setCommand(new Action("details"));
                details.setExpanded(!details.isExpanded());
                details.setExpandedWithAnimation(!details.isExpanded(), false);
                // The icon follows the new expanded state, so it always matches what the details
                // panel shows.
                if (details.isExpanded()) {
                    button.setIcon(expandedIcon);
                } else {
                    button.setIcon(collapsedIcon);
                }
                button.revalidate();
            }
        }
        resultsPanel.repaint();
    }

    /** The selected result row grows, all other rows shrink back. */
    void handleRowPanelAction(SelectableRow row, Panel panel, ActionEvent event) {
        // Shrinking the others first leaves at most one row at the large height after each tap.
        resetOtherHeights(row);
        if (row.isSelected()) {
            // 90 for the selected row and 30 otherwise, the same two heights buildResultList uses.
            panel.getStyle().setHeight(90);
        } else {
            panel.getStyle().setHeight(30);
        }
        resultsPanel.repaint();
    }

    /**
     * Builds the "Pesquisar" button; its click runs searchAction, the same path the name field
     * uses.
     */
    private Button2 createSearchButton() {
        Button2 button;
        Icon icon;
        int fontSize = 4;

        {
            Style style = StyleFactory.get().styleFor("Button");
            style.setBackground(ColorPalette.colorForestGreen);
            style.setForeground(ColorPalette.colorForestGreen);
            style.setFontSize(fontSize);
            icon = IconFactory.create('\ue8b6', style);
            icon = icon.withSize(100);
        }

        button = new Button2("Pesquisar", icon);
        button.setIconPosition(2);
        button.getStyle().setFontSize(fontSize);

        {
            Style style = button.normalStyle();
            style.setBorder(Font.create(64, 0, 8));
            style.setForeground(ColorPalette.colorForestGreen);
            style.setBackground(Colors.white);
        }

        {
            Style style = button.focusStyle();
            style.setBorder(Font.create(64, 0, 8));
            style.setForeground(Colors.lightGray);
            style.setBackground(Colors.lightGray);
        }

        button.getStyle().setFontSize(fontSize);

        button.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent event) {
                searchAction.actionPerformed(event);
            }
        });

        return button;
    }

    /**
     * Checks for a branch, builds a one-record filter from the name and flags in filterParams, and
     * passes it to showSearchResults; errors not handled there are shown with a search failure
     * message.
     */
    Action searchAction = new Action("searchCmd_PatientName") {
        @Override
        public void actionPerformed(ActionEvent event) {
            try {
                // Without a branch no query runs, which is why the constructor always shows the
                // branch picker when none is preselected.
                if (branchField.getValue() == null) {
                    MessageBox.show(MessageType.INFORMATION, DialogOptions.OK, "Selecione a filial para pesquisar.");
                    return;
                }

                String nameFilter = "";

                // Adds a "%" only at an end that lacks one: "ana" becomes "%ana%", "%ana" becomes
                // "%ana%", and an empty text stays empty.
                if (!nameField.getText().isEmpty()) {
                    nameFilter = nameField.getText();
                    if (!nameFilter.startsWith("%")) {
                        nameFilter = "%" + nameFilter;
                    }
                    if (!nameFilter.endsWith("%")) {
                        nameFilter += "%";
                    }
                }

                RecordSet rsFilterForm = new RecordSet();

                Record keyStruct = new Record();

                DataField filter;
                filter = new DataField("PatientName", "String", nameFilter);
                keyStruct.addField(filter);

                filter = new DataField("IDHealthProvider", "Long", (Long)branchField.getValue());
                keyStruct.addField(filter);

                // The "Full" and "PatientPhoto" keys in filterParams each become an Integer 1
                // field; "PatientPhoto" also makes showSearchResults use the service call instead
                // of the server query.
                if (filterParams != null && filterParams.containsKey("Full")) {
                    filter = new DataField("Full", "Integer", 1);
                    keyStruct.addField(filter);
                }

                if (filterParams != null && filterParams.containsKey("PatientPhoto")) {
                    filter = new DataField("PatientPhoto", "Integer", 1);
                    keyStruct.addField(filter);
                }

                rsFilterForm.addRecord(keyStruct);

                showSearchResults(rsFilterForm);
            } catch (Exception ex) {
                MessageBox.show(MessageType.ERROR, DialogOptions.OK, "Falha ao pesquisar pacientes.\n[" + ex.getMessage() + "]");
            }
        }
    };

    /**
     * Reacts only to changes in the branch list: the department choices are reloaded for the new
     * branch, or emptied when no branch is chosen.
     */
    @Override
    public void onListChanged(SelectionList list) {
        if (list == branchField.getList()) {
            departmentOptions = loadDepartments(branchField.getValue());
            departmentField.getList().setEntries(departmentOptions);
        }
    }
}
