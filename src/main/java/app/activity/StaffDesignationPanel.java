/*
 * Shows a list of admissions fetched from the server and lets the user pick several of them and
 * assign one team shift item to all at once. The constructor builds the buttons, then the layout
 * that holds them, then the data, and loadRecords needs listPanel to exist before it runs.
 * loadRecords runs three queries with the same filter; buildTeamOptions turns their results into
 * the teamOptions lookup and marks each admission with its current designation; buildRows and
 * fillRows then turn each record into a selectable row stored in rowsByComponent. assignTeam reads
 * the selection, asks for a team in a dialog, deletes each admission's previous designation,
 * inserts the new ones and reloads the list.
 */
package app.activity;

import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import app.admission.SingleSelectPanel;
import app.admission.StatusPanel;
import com.iw.mobile.ColorPalette;
import com.iw.mobile.IwMobileApp;
import app.model.ComponentFactory;
import app.model.DialogOptions;
import app.model.MessageBox;
import app.model.MessageType;
import config.CommonTransitions;
import api.DataField;
import api.IwRestClient;
import api.Record;
import api.RecordSet;
import api.Session2;
import events.ActionEvent;
import events.ActionListener;
import graphics.Colors;
import layouts.BorderLayout;
import layouts.GridLayout;
import layouts.BoxLayout;
import styles.Border;
import styles.Style;
import styles.RoundRectBorder;
import styles.StyleFactory;
import ui.Action;
import ui.Stroke;
import ui.Font;
import ui.Button2;
import ui.Component;
import ui.IconFactory;
import ui.Panel;
import ui.Screen;
import widgets.SpanLabel;
import widgets.SelectableRow;

/**
 * Screen whose list shows one toggleable row per admission, with a bottom bar holding the
 * designate, select-all and clear buttons.
 */
public class StaffDesignationPanel  extends StatusPanel {

    
    /**
     * Maps each SelectableRow to the Record it displays; insertion order matches the order rows
     * were added to listPanel, and the map is cleared on every reload.
     */
    private LinkedHashMap rowsByComponent = new LinkedHashMap();
    /**
     * Maps a teamKey string to a LinkedHashMap from IDSHIFTITEM (Long) to its display label;
     * buildTeamOptions replaces it with a new map on each load.
     */
    private LinkedHashMap teamOptions = new LinkedHashMap();
    /**
     * Last non-empty admission set shown; a load that returns nothing leaves the previous value in
     * place.
     */
    private RecordSet loadedRecords = null;

    private Button2 designButton;
    private Button2 selectAllButton;
    private Button2 clearButton;

    Panel listPanel;
    /**
     * Row panels built by buildRows, one per record, in the same order as the records passed to
     * fillRows.
     */
    Panel rowPanels[];

    Session2 context;

    /**
     * Sent as rsFilter to every query; its first record also supplies IDHEALTHPROVIDER,
     * DEPARTMENTTYPE and GOALDATE when assignTeam builds delete rows, so it must hold at least one
     * record with those fields.
     */
    private RecordSet filter;

    /**
     * The order of the three init calls matters: buildLayout adds the buttons, so they must exist
     * first, and initData fills listPanel, which buildLayout creates.
     */
    public StaffDesignationPanel(Session2 context, String title, RecordSet filter) {

        super();
        this.setTitle(title);
        this.context = context;
        this.filter = filter;
        IwMobileApp.getInstance().showDebugMenu(this, 1);
        // Only listPanel scrolls (see buildLayout), so the button bar stays fixed at the bottom.
        this.setScrollableY(false);

        this.initButtons();
        this.buildLayout();
        this.initData();
    }

    /**
     * Checks the selection, shows a single-choice dialog with the team labels of the first
     * selected admission, and on confirmation replaces the designation of every selected admission
     * with the chosen shift item.
     */
    private void assignTeam()
    {

        // getSelectedRecords never returns null, so the empty check is the case that fires when no
        // row is ticked.
        RecordSet rsSelected = getSelectedRecords();
        if (rsSelected == null || rsSelected.records.isEmpty()) {
            MessageBox.show(MessageType.INFORMATION, DialogOptions.OK, "Selecione um ou mais pacientes para designação de equipe.");
            return;
        }

        // The first selected admission decides both the team type and which option list is
        // offered; later admissions reuse that same list.
        Record record = null;
        record = rsSelected.records.get(0);
        long idAdmission = (Long) record.getField("IDADMISSION").getValue();
        int professionalActivityType = (Integer) record.getField("PROFACTIVITYTYPE").getValue();

        // For example, selected types 1, 1, 2 stop at the third record and the method returns
        // before any dialog opens.
        boolean differentProfessionalActivityType = false;
        for (Record adm : rsSelected.records) {
            if (professionalActivityType != (Integer) adm.getField("PROFACTIVITYTYPE").getValue()) {
                differentProfessionalActivityType = true;
                break;
            }
        }

        if (differentProfessionalActivityType) {
            MessageBox.show(MessageType.INFORMATION, DialogOptions.OK, "Selecione itens de mesmo tipo de equipe.");
            return;
        }

        // buildTeamOptions stores a key for every admission with a team type, even when no shift
        // item matches, so this check only fails for keys never built; an admission with no
        // options passes with an empty map.
        String teamKey = teamKey(idAdmission, professionalActivityType);
        if (!teamOptions.containsKey(teamKey)) {
            MessageBox.show(MessageType.INFORMATION, DialogOptions.OK, "Nenhuma equipe encontrada.");
            return;
        }

        LinkedHashMap optionsMap = (LinkedHashMap) teamOptions.get(teamKey);
        // The dialog rows carry only the label text; the chosen IDSHIFTITEM is found again later
        // by matching that label against optionsMap.
        RecordSet rsOptions = new RecordSet();

        for (Long option : (Set<Long>) optionsMap.keySet()) {
            String label = (String) optionsMap.get(option);

            DataField dfFmtDesignation = new DataField("FMTDESIGNATION", "String", label);
            Record rOption = new Record();
            rOption.add(dfFmtDesignation);
            rsOptions.add(rOption);
        }

        // Captured before the dialog is shown so the back action can return to the screen that was
        // current at that moment.
        final Screen screenFinal = ui.Application.getInstance().getCurrentScreen();

        LinkedHashMap columnMap = new LinkedHashMap();
        columnMap.put("FMTDESIGNATION", "Equipe");
        LinkedHashMap properties = new LinkedHashMap();

        // The empty LinkedHashMap and the properties map are passed unfilled.
        final SingleSelectPanel dialog = new SingleSelectPanel(context,
            "Designação de Equipe", rsOptions, columnMap,
            new LinkedHashMap(), properties);

        dialog.show();
        // The back action is the only path that acts on the dialog's choice; it is attached after
        // show().
        dialog.setBackAction(
            new Action(com.iw.mobile.IwMobileApp.getInstance()
                .translate("TT_Back"))
            {
                @Override
                public void actionPerformed(ActionEvent ae)
                {
                    // A result of 1 takes the confirm branch; any other value just returns to the
                    // previous screen with no changes.
                    int iClose = dialog.getResult();

                    if (iClose == 1) {

                        try {
                            Record rSelected = dialog.getSelectedRecord();
                            if (rSelected == null) {
                                MessageBox.show(MessageType.INFORMATION, DialogOptions.OK, "Nenhuma equipe selecionada.");
                                screenFinal.setTransitionOut(CommonTransitions.getBackTransition());
                                screenFinal.showBack();
                                return;
                            }
                            // The chosen label is matched against the first selected admission's
                            // options for every selected admission.
                            String designation = rSelected.getField("FMTDESIGNATION").getString();

                            RecordSet rsDelete = new RecordSet();
                            RecordSet rsInsert = new RecordSet();
                            // For each selected admission, at most one insert row and at most one
                            // delete row are built; an admission gets no rows when no option label
                            // equals the chosen one.
                            for (Record adm: rsSelected.records) {

                                // Only the first option whose label matches the chosen team is used
                                for (Long option : (Set<Long>) optionsMap.keySet()) {

                                    String label = (String) optionsMap.get(option);
                                    if (!designation.equals(label)) {
                                        continue;
                                    }

                                    // A null key in optionsMap ends the search for this admission
                                    // without building any rows.
                                    Long idShiftItem = option;
                                    if (idShiftItem == null) {
                                        break;
                                    }

                                    DataField dfIdShiftItem = new DataField("IDSHIFTITEM", "Long", idShiftItem);
                                    DataField dfIdAdmission = new DataField("IDADMISSION", "Long", (Long) adm.getField("IDADMISSION").getValue());
                                    DataField dfNonPropagate = new DataField("NONPROPAGATE", "Integer", new Integer(1));
                                    // All three values come from the first filter record, so every
                                    // delete row shares the same provider, department type and
                                    // goal date.
                                    DataField dfIdHealthProvider = new DataField("IDHEALTHPROVIDER", "Long", (Long) filter.records.get(0).getField("IDHEALTHPROVIDER").getValue());
                                    DataField dfDepartmentType = new DataField("DEPARTMENTTYPE", "Integer", (Integer) filter.records.get(0).getField("DEPARTMENTTYPE").getValue());
                                    DataField dfGoalDate = new DataField("GOALDATE", "Date", (Date) filter.records.get(0).getField("GOALDATE").getValue());

                                    // Only admissions that already hold a shift item get a delete
                                    // row; a value set by buildTeamOptions on this field is what
                                    // this reads.
                                    Long previousIdShiftItem = (Long) adm.getField("IDSHIFTITEM").getValue();
                                    if (previousIdShiftItem != null) {
                                        // Filter for the designation currently held by this admission, to be removed
                                        String filterIdShiftItemXAdm = "(A.IDSHIFTITEM = " + previousIdShiftItem.longValue() + " AND A.IDADMISSION = " + ((Long) adm.getField("IDADMISSION").getValue()).longValue() + ")";

                                        DataField dfIdShiftItemXAdm = new DataField("IDSHIFTITEMXIDADM", "String", filterIdShiftItemXAdm);

                                        // Carries the new IDSHIFTITEM together with a SQL
                                        // condition on the previous one; for example, previous 40
                                        // on admission 7 gives "(A.IDSHIFTITEM = 40 AND
                                        // A.IDADMISSION = 7)".
                                        Record recordWithNextShiftItemIdsFilter = new Record();
                                        recordWithNextShiftItemIdsFilter.add(dfIdAdmission);
                                        recordWithNextShiftItemIdsFilter.add(dfIdShiftItem);
                                        recordWithNextShiftItemIdsFilter.add(dfIdHealthProvider);
                                        recordWithNextShiftItemIdsFilter.add(dfDepartmentType);
                                        recordWithNextShiftItemIdsFilter.add(dfGoalDate);
                                        recordWithNextShiftItemIdsFilter.add(dfIdShiftItemXAdm);
                                        rsDelete.add(recordWithNextShiftItemIdsFilter);
                                    }

                                    // Flags the record as a new row whose key column is ID, which
                                    // is sent with no value, plus the admission, the chosen shift
                                    // item and NONPROPAGATE set to 1.
                                    DataField dfNewRow = new DataField("_NEWROW", "Integer", new Integer(1));
                                    DataField dfKeyName = new DataField("_KEYNAME", "String", "ID");
                                    DataField dfID = new DataField("ID", "Long", null);

                                    Record insertedRecord = new Record();
                                    insertedRecord.add(dfNewRow);
                                    insertedRecord.add(dfKeyName);
                                    insertedRecord.add(dfID);

                                    insertedRecord.add(dfIdAdmission);
                                    insertedRecord.add(dfIdShiftItem);
                                    insertedRecord.add(dfNonPropagate);
                                    rsInsert.add(insertedRecord);
                                    break;
                                }

                            }

                            // When no delete is sent, this empty RecordSet, not null, is what
                            // hasError checks next.
                            RecordSet rsResultDelete = new RecordSet();
                            // Deletes are posted before any insert; the FormID and KeyIndex values
                            // are passed to the service as given.
                            if (!rsDelete.records.isEmpty()) {
                                Map delete = new HashMap();
                                delete.put("rsInput", rsDelete);
                                delete.put("rsFilter", new RecordSet());
                                delete.put("ID", Long.valueOf(0L));
                                delete.put("FormID", Long.valueOf(172L));
                                delete.put("KeyIndex", new Integer(-1115));

                                rsResultDelete = (RecordSet) IwMobileApp.getInstance().getActiveService().postRequest("BOSetDpcExec", "NetSetExeDpcTable", "UpdRecordSql", delete).get("rsResult");
                            }

                            // An error in the delete result throws before the insert, so no new
                            // designation is saved on top of an old one that was not removed.
                            if (hasError(rsResultDelete)) {
                                throw new Exception("Erro ao executar a operação. Tente novamente.\n[erro dl]");
                            }

                            // The success message and the reload happen only when there was
                            // something to insert; otherwise the flow goes straight back.
                            if (!rsInsert.records.isEmpty()) {

                                RecordSet rsResultInsert = ComponentFactory.saveRecords(context, "CAPSHIFTITEMADM", rsInsert);
                                if (hasError(rsResultInsert)) {
                                    throw new Exception("Erro ao executar a operação. Tente novamente.\n[erro ad]");
                                }

                                MessageBox.show(MessageType.INFORMATION, DialogOptions.OK, "Designação de equipe concluida.");
                                // Rebuilds the list, so the rows, rowsByComponent and the
                                // selection made before the save are all replaced.
                                loadRecords();//updates records and loadedRecords

                            }

                            // Both the success and the nothing-to-insert paths end by going back
                            // to the captured screen.
                            screenFinal.setTransitionOut(CommonTransitions.getBackTransition());
                            screenFinal.showBack();

                        } catch (Exception e) {
                            // Any failure in the confirm branch, including the thrown delete or
                            // insert errors, shows its message and still goes back to the captured
                            // screen.
                            MessageBox.show(MessageType.ERROR, DialogOptions.OK, e.getMessage());
                            screenFinal.setTransitionOut(CommonTransitions.getBackTransition());
                            screenFinal.showBack();
                        }

                    } else {
                        // Cancel or any non-confirm result goes back without touching the server.
                        screenFinal.setTransitionOut(CommonTransitions.getBackTransition());
                        screenFinal.showBack();
                    }

                }
            });

    }

    /**
     * loadRecords reports its own query errors; this catch covers what escapes it, such as a
     * failure before its try block.
     */
    private void initData() {
        try
        {
            rowsByComponent = new LinkedHashMap();
            loadRecords();

        } catch (Exception e) {
            MessageBox.show(MessageType.ERROR, DialogOptions.OK, e.getMessage());
        }
    }

    private void initButtons() {
        designButton = createDesignButton();
        selectAllButton = createSelectAllButton();
        clearButton = createClearButton();
    }

    /**
     * Clears the list, runs the admission and designation queries, merges them through
     * buildTeamOptions and refills the rows; it also runs after every successful save.
     */
    private void loadRecords() {

        // The list and the row map are emptied before querying, so a failed or empty query leaves
        // an empty list instead of stale rows.
        listPanel.removeAll();
        listPanel.revalidate();

        rowsByComponent.clear();

        RecordSet rsMtsAdmission = null;

        try {

                // First query, KeyIndex 101: its result is the admission list.
                Map paramsGet = new HashMap();
                paramsGet.put("ID", Long.valueOf(0L));
                paramsGet.put("FormID", Long.valueOf(2024L));
                paramsGet.put("KeyIndex", new Integer(101));
                paramsGet.put("rsFilter", filter);
                RecordSet input = new RecordSet();
                paramsGet.put("rsInput", input);

                IwRestClient restClient = IwMobileApp.getInstance().getOnlineService();
                Map result = restClient.postRequest("BOGetDpcExec", "MtsGetExeDpcTable", "GetRecordSql", paramsGet);

                RecordSet rsAdmission = (RecordSet) result.get("rsResult");

                // Second query, same form and filter with KeyIndex 106: its result supplies the
                // shift items that become the team options.
                paramsGet = new HashMap();
                paramsGet.put("ID", Long.valueOf(0L));
                paramsGet.put("FormID", Long.valueOf(2024L));
                paramsGet.put("KeyIndex", new Integer(106));
                paramsGet.put("rsFilter", filter);
                input = new RecordSet();
                paramsGet.put("rsInput", input);

                result = restClient.postRequest("BOGetDpcExec", "MtsGetExeDpcTable", "GetRecordSql", paramsGet);

                RecordSet rsDesignation = (RecordSet) result.get("rsResult");

                // buildTeamOptions can issue a third query and throw; its exception falls into the
                // catch below like the others.
                rsMtsAdmission = buildTeamOptions(rsAdmission, rsDesignation, filter);

                // Only a non-empty result replaces loadedRecords and builds rows; an empty one
                // just shows the message.
                if (rsMtsAdmission != null && !rsMtsAdmission.records.isEmpty()) {
                    loadedRecords = rsMtsAdmission;
                    fillRows(rsMtsAdmission);
                } else {
                    MessageBox.show(MessageType.INFORMATION, DialogOptions.OK, "Nenhum registro encontrado.");
                }

            } catch (Exception e) {
                MessageBox.show(MessageType.ERROR, DialogOptions.OK, "Erro na execução da pesquisa.\n[" + e.getMessage() + "]");
            }

    }

    /**
     * Wraps each panel from buildRows in a toggleable SelectableRow and records the row-to-record
     * link used by getSelectedRecords and the select buttons.
     */
    private void fillRows(RecordSet rsMtsAdmission) {

        // buildRows returns one panel per record in the same order, so index i pairs each record
        // with its panel.
        rowPanels = buildRows(rsMtsAdmission);
        int i = 0;
        for (Record rec : rsMtsAdmission.records) {

            Panel p = rowPanels[i];

            // With toggle on, each tap flips the row's selected state; the inner panel is the lead
            // component, which the select-all and clear handlers read back.
            SelectableRow row = new SelectableRow();
            row.setLeadComponent(p);
            row.setToggle(true);
            row.addComponent("Center", p);
            row.setUIID("Label");

            // Unselected rows use background transparency 30 and selected rows 90; the select-all
            // and clear handlers set the same two values.
            row.getAllStyles().setBgTransparency(0);
            p.getAllStyles().setBgTransparency(30);

            // Highlights the row while it is selected
            row.addSelectListener(evt -> {
                if (row.isSelected()) {
                    p.getAllStyles().setBgTransparency(90);
                } else {
                    p.getAllStyles().setBgTransparency(30);
                }
                listPanel.repaint();
            });

            listPanel.addComponent(row);
            // The row object is the key, so getSelectedRecords can go from a displayed row
            // straight back to its record.
            rowsByComponent.put(row, rec);

            i++;

        }

        listPanel.repaint();

    }

    /**
     * Builds the visual card for each admission; it only creates panels, and fillRows adds them to
     * the list.
     */
    private Panel[] buildRows(RecordSet rsAdmission)
    {

        // Clears listPanel again, so a call here alone also drops any rows already shown.
        listPanel.removeAll();
        listPanel.revalidate();

        Panel[] panels = new Panel[rsAdmission.records.size()];

        int i = 0;
        for (Record record : rsAdmission.records)
        {

            Long pIdAdmission = (Long)record.getField("IDADMISSION").getValue();
            String pPatientName = record.getField("PATIENTNAME").getString();
            String attendancePlaceName = record.getField("ATTENDANCEPLACENAME").getString();
            String pDepartmentName = record.getField("DEPARTMENTNAME").getString();
            String pProfActivityTypeName = record.getField("PROFACTIVITYTYPENAME").getString();

            // Read here but not used in the card text.
            Long pIdShiftItem = (Long) record.getField("IDSHIFTITEM").getValue();
            String pDesignation = "";
            if (record.getField("FMTDESIGNATION") != null) {
                pDesignation = record.getField("FMTDESIGNATION").getString();
            }

            // HEALTHROVIDERNAME is checked first and HEALTHPROVIDERNAME only when the first is
            // absent; either one becomes a prefix ending in " - ", otherwise there is no prefix.
            String healthProvider = "";
            if (record.getField("HEALTHROVIDERNAME") != null) {
                healthProvider = record.getField("HEALTHROVIDERNAME").getString() + " - ";
            } else {
                if(record.getField("HEALTHPROVIDERNAME") != null) {
                    healthProvider = record.getField("HEALTHPROVIDERNAME").getString() + " - ";
                }
            }

            Panel row = new Panel(BoxLayout.createVertical());
            row.getAllStyles().setPaddingUnit((byte)2);
            row.getAllStyles().setPadding((byte)1, (byte)0, (byte)1, (byte)1);

            // Shows the patient name followed by the admission id in brackets, e.g. "Name[7]" for
            // admission 7.
            SpanLabel lblPatietName = new SpanLabel(pPatientName + "[" + pIdAdmission.longValue() + "]");
            lblPatietName.getAllStyles().setPaddingUnit((byte)2);
            lblPatietName.getAllStyles().setPadding((byte)1, (byte)0, (byte)1, (byte)1);
            lblPatietName.getUnselectedStyle().setFont(Font.create(64, 1, 16));
            lblPatietName.getUnselectedStyle().setFgColor(ColorPalette.colorForestGreen);
            lblPatietName.getUnselectedStyle().setBgColor(Colors.white);
            row.addComponent(lblPatietName);

            SpanLabel lblAttendancePlaceName = new SpanLabel(attendancePlaceName);
            lblAttendancePlaceName.getAllStyles().setPaddingUnit((byte) 2);
            lblAttendancePlaceName.getAllStyles().setPadding((byte) 1, (byte) 1, (byte) 1, (byte) 1);
            lblAttendancePlaceName.getUnselectedStyle().setFont(Font.create(64, 1, 0));
            lblAttendancePlaceName.getUnselectedStyle().setFgColor(ColorPalette.colorForestGreen);
            lblAttendancePlaceName.getUnselectedStyle().setBgColor(Colors.lightGray);
            row.addComponent(lblAttendancePlaceName);

            // An empty or missing FMTDESIGNATION shows the red "no team" text, and the border
            // below turns red as well.
            boolean hasDesignation = false;

            if (pDesignation != null && pDesignation.length() > 0) {
                hasDesignation = true;
                SpanLabel lblDesignation = new SpanLabel(pDesignation);
                lblDesignation.getAllStyles().setPaddingUnit((byte) 2);
                lblDesignation.getAllStyles().setPadding((byte) 0, (byte) 1, (byte) 1, (byte) 1);
                lblDesignation.getUnselectedStyle().setFont(Font.create(64, 1, 0));
                lblDesignation.getUnselectedStyle().setFgColor(ColorPalette.colorNavy);
                lblDesignation.getUnselectedStyle().setBgColor(Colors.lightGray);
                row.addComponent(lblDesignation);
            } else {
                SpanLabel lblNoDesignation = new SpanLabel("Sem Equipe Designada");
                lblNoDesignation.getAllStyles().setPaddingUnit((byte) 2);
                lblNoDesignation.getAllStyles().setPadding((byte) 0, (byte) 1, (byte) 1, (byte) 1);
                lblNoDesignation.getUnselectedStyle().setFont(Font.create(64, 1, 0));
                lblNoDesignation.getUnselectedStyle().setFgColor(ColorPalette.colorRed);
                lblNoDesignation.getUnselectedStyle().setBgColor(Colors.lightGray);
                row.addComponent(lblNoDesignation);
            }

            SpanLabel lblProfActivityTypeName = new SpanLabel("Tipo Equipe: " + pProfActivityTypeName);
            lblProfActivityTypeName.getAllStyles().setPaddingUnit((byte) 2);
            lblProfActivityTypeName.getAllStyles().setPadding((byte) 0, (byte) 0, (byte) 1, (byte) 1);
            lblProfActivityTypeName.getUnselectedStyle().setFont(Font.create(64, 1, 0));
            lblProfActivityTypeName.getUnselectedStyle().setFgColor(ColorPalette.colorForestGreen);
            lblProfActivityTypeName.getUnselectedStyle().setBgColor(Colors.white);
            row.addComponent(lblProfActivityTypeName);

            SpanLabel lblDepartmentName = new SpanLabel(healthProvider + pDepartmentName);
            lblDepartmentName.getAllStyles().setPaddingUnit((byte) 2);
            lblDepartmentName.getAllStyles().setPadding((byte) 0, (byte) 0, (byte) 1, (byte) 1);
            lblDepartmentName.getUnselectedStyle().setFont(Font.create(64, 1, 8));
            lblDepartmentName.getUnselectedStyle().setFgColor(ColorPalette.colorForestGreen);
            lblDepartmentName.getUnselectedStyle().setBgColor(Colors.white);
            row.addComponent(lblDepartmentName);

            // Outer panel that carries the rounded border; it is what fillRows places inside each
            // SelectableRow.
            Panel p = new Panel(BoxLayout.createVertical());
            p.add(row);

            p.getAllStyles().setBgTransparency(0);
            // Steel blue border for admissions that already have a designation, red for those
            // without.
            int colorBorder = hasDesignation ? ColorPalette.colorSteelBlue : ColorPalette.colorRed;
            p.getAllStyles().setBorder(RoundRectBorder.create().color(colorBorder).opacity(30).stroke(new Stroke(3.0F, 2, 0, 1.0F)));
            p.getAllStyles().setPaddingUnit((byte)2);
            p.getAllStyles().setPadding((byte)0, (byte)1, (byte)0, (byte)0);
            p.getAllStyles().setBgColor(ColorPalette.colorSteelBlue);
            p.getAllStyles().setFgColor(ColorPalette.colorTeal);

            panels[i++] = p;
        }

        return panels;
    }

    /**
     * Builds the designate button; pressing it runs assignTeam.
     */
    private Button2 createDesignButton()
    {
        Button2 button = null;

        Style styleDesignate = (Style) StyleFactory.getInstance().getComponentStyle("Button");
        styleDesignate.setBgColor(ColorPalette.colorForestGreen);
        styleDesignate.setFgColor(ColorPalette.colorForestGreen);
        styleDesignate.setAlignment(4);
        ui.Icon iconDesignate = IconFactory.createMaterial('\uf233', styleDesignate);
        iconDesignate = iconDesignate.scaled(100);
        button = new Button2("Design. Equipe", iconDesignate);
        button.setTextPosition(2);
        button.getAllStyles().setAlignment(4);

        Style buttonStyleA = button.getPressedStyle();
        buttonStyleA.setFont(Font.create(64, 0, 8));
        buttonStyleA.setFgColor(ColorPalette.colorForestGreen);
        buttonStyleA.setBgColor(Colors.white);

        Style buttonStyleB = button.getSelectedStyle();
        buttonStyleB.setFont(Font.create(64, 0, 8));
        buttonStyleB.setFgColor(Colors.lightGray);
        buttonStyleB.setBgColor(Colors.lightGray);

        Style buttonStyleC = button.getDisabledStyle();
        buttonStyleC.setFont(Font.create(64, 0, 8));
        buttonStyleC.setFgColor(Colors.lightGray);
        buttonStyleC.setBgColor(Colors.lightGray);

        button.getAllStyles().setPaddingUnit((byte)2);
        button.getAllStyles().setPadding((byte)0, (byte)0, (byte)0, (byte)0);
        button.getAllStyles().setAlignment(4);
        // Every press starts a fresh assignTeam with the current selection.
        button.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent event)
            {
                assignTeam();
            }
        });

        return button;
    }

    /**
     * Builds the button that selects every row currently listed.
     */
    private Button2 createSelectAllButton()
    {
        Button2 button = null;

        Style styleSelectAll = (Style) StyleFactory.getInstance().getComponentStyle("Button");
        styleSelectAll.setBgColor(ColorPalette.colorForestGreen);
        styleSelectAll.setFgColor(ColorPalette.colorForestGreen);
        styleSelectAll.setAlignment(4);
        ui.Icon iconSelectAll = IconFactory.createMaterial('\ue834', styleSelectAll);
        iconSelectAll = iconSelectAll.scaled(100);
        button = new Button2("Marcar Todos", iconSelectAll);
        button.getAllStyles().setAlignment(4);
        button.setTextPosition(2);


        Style buttonStyleA = button.getPressedStyle();
        buttonStyleA.setFont(Font.create(64, 0, 8));
        buttonStyleA.setFgColor(ColorPalette.colorForestGreen);
        buttonStyleA.setBgColor(Colors.white);

        Style buttonStyleB = button.getSelectedStyle();
        buttonStyleB.setFont(Font.create(64, 0, 8));
        buttonStyleB.setFgColor(Colors.lightGray);
        buttonStyleB.setBgColor(Colors.lightGray);

        button.getAllStyles().setPaddingUnit((byte)2);
        button.getAllStyles().setPadding((byte)0, (byte)0, (byte)1, (byte)1);
        button.getAllStyles().setAlignment(4);
        button.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent event)
            {

                // Goes through rowsByComponent, so only rows from the latest load are affected.
                if (rowsByComponent != null && !rowsByComponent.isEmpty()) {

                    for (SelectableRow compo : (Set<SelectableRow>) rowsByComponent.keySet()) {

                        // The highlight is set directly here to the same 90 used by the row's
                        // select listener.
                        compo.setSelected(true);
                        Panel p = (Panel)compo.getLeadComponent();
                        p.getAllStyles().setBgTransparency(90);
                        listPanel.repaint();
                    }

                }

            }
        });

        return button;
    }

    /**
     * Builds the button that clears every row's selection and resets the highlight to 30.
     */
    private Button2 createClearButton() {
        Button2 button = null;

        Style styleClear = (Style) StyleFactory.getInstance().getComponentStyle("Button");
        styleClear.setBgColor(ColorPalette.colorForestGreen);
        styleClear.setFgColor(ColorPalette.colorForestGreen);
        styleClear.setAlignment(4);
        ui.Icon iconClear = IconFactory.createMaterial('\ue835', styleClear);
        iconClear = iconClear.scaled(100);
        button = new Button2("Limpar Sel", iconClear);
        button.getAllStyles().setAlignment(4);
        button.setTextPosition(2);


        Style buttonStyleA = button.getPressedStyle();
        buttonStyleA.setFont(Font.create(64, 0, 8));
        buttonStyleA.setFgColor(ColorPalette.colorForestGreen);
        buttonStyleA.setBgColor(Colors.white);

        Style buttonStyleB = button.getSelectedStyle();
        buttonStyleB.setFont(Font.create(64, 0, 8));
        buttonStyleB.setFgColor(Colors.lightGray);
        buttonStyleB.setBgColor(Colors.lightGray);

        button.getAllStyles().setPaddingUnit((byte)2);
        button.getAllStyles().setPadding((byte)0, (byte)0, (byte)1, (byte)1);
        button.getAllStyles().setAlignment(4);
        button.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent event)
            {

                // Same loop as select all, but unselecting and restoring the normal transparency.
                if (rowsByComponent != null && !rowsByComponent.isEmpty()) {

                    for (SelectableRow compo : (Set<SelectableRow>) rowsByComponent.keySet()) {

                        compo.setSelected(false);
                        Panel p = (Panel)compo.getLeadComponent();
                        p.getAllStyles().setBgTransparency(30);
                        listPanel.repaint();
                    }

                }

            }
        });

        return button;
    }

    /**
     * Keeps only records with a team type, builds teamOptions per admission and team type, then
     * runs a third query to attach each admission's current shift item and label; returns the kept
     * admission records.
     */
    private RecordSet buildTeamOptions(RecordSet rsAdmission, RecordSet rsDesignation, RecordSet filter) throws Exception {
        // Replaced, not cleared, so keys from an earlier load never survive into a new one.
        teamOptions = new LinkedHashMap();
        RecordSet admissionRecords = new RecordSet();
        RecordSet designationRecords = new RecordSet();

        // Admissions and shift items with a null PROFACTIVITYTYPE are dropped here, so assignTeam
        // can unbox that field without a null check.
        for (Record adm : rsAdmission.records) {
            if (adm.getField("PROFACTIVITYTYPE").getValue() != null) {
                admissionRecords.add(adm);
            }
        }

        for (Record item : rsDesignation.records) {
            if (item.getField("PROFACTIVITYTYPE").getValue() != null) {
                designationRecords.add(item);
            }
        }

        // Each admission with a team type gets exactly one teamOptions entry, even if its option
        // map stays empty.
        for (Record adm : admissionRecords.records) {

            String label = "";
            LinkedHashMap optionsMap = new LinkedHashMap();

            // Keeps only shift items whose IDADMISSION and PROFACTIVITYTYPE equal this admission's
            // values.
            for (Record item : ComponentFactory.filterRecords(designationRecords,
                new DataField("IDADMISSION", "Long", (Long) adm.getField("IDADMISSION").getValue()),
                new DataField("PROFACTIVITYTYPE", "Integer", (Integer) adm.getField("PROFACTIVITYTYPE").getValue())).records) {
                // Label format is shift name, then start-end times, then professional short name
                // or "-" when it is null, separated by "|"; e.g. with times formatted as 07:00 and
                // 13:00 and no professional: "Name|07:00-13:00|-".
                label = item.getField("SHIFTNAME").getString() + "|"
                    + IwMobileApp.getInstance().formatTimeShort((java.util.Date) item.getField("PROGRAMMEDSTART").getValue()) + "-"
                    + IwMobileApp.getInstance().formatTimeShort((java.util.Date) item.getField("PROGRAMMEDEND").getValue()) + "|"
                    + ((item.getField("PROFESSIONALSHORTNAME").getString() == null) ? "-" : item.getField("PROFESSIONALSHORTNAME").getString());

                // A repeated IDSHIFTITEM overwrites the earlier label but keeps its original place
                // in the map's order.
                optionsMap.put((Long) item.getField("IDSHIFTITEM").getValue(), label);
            }

            // Same key format that assignTeam rebuilds from the first selected record.
            String teamKey = teamKey((Long) adm.getField("IDADMISSION").getValue(), (Integer) adm.getField("PROFACTIVITYTYPE").getValue());
            teamOptions.put(teamKey, optionsMap);

        }

        // Third query, KeyIndex 102, same filter: each result row links an admission and team type
        // to the shift item it currently holds.
        Map paramsGet = new HashMap();
        paramsGet.put("ID", Long.valueOf(0L));
        paramsGet.put("FormID", Long.valueOf(2024L));
        paramsGet.put("KeyIndex", new Integer(102));
        paramsGet.put("rsFilter", filter);
        RecordSet input = new RecordSet();
        paramsGet.put("rsInput", input);

        IwRestClient restClient = IwMobileApp.getInstance().getOnlineService();
        Map result = restClient.postRequest("BOGetDpcExec", "MtsGetExeDpcTable", "GetRecordSql", paramsGet);

        RecordSet rsDesignacao = (RecordSet) result.get("rsResult");

        // Rows with no IDSHIFTITEM are skipped, so admissions without one keep no FMTDESIGNATION
        // field and show as undesignated.
        for (Record item : rsDesignacao.records) {
            if (item.getField("IDSHIFTITEM").getValue() != null) {

                Long idAdm = (Long) item.getField("IDADMISSION").getValue();
                Integer profActivityType = (Integer) item.getField("PROFACTIVITYTYPE").getValue();

                for (Record adm : admissionRecords.records) {

                    Long idAdmission = (Long) adm.getField("IDADMISSION").getValue();
                    Integer profActivity = (Integer) adm.getField("PROFACTIVITYTYPE").getValue();
                    // Any null id or type on either side skips that pair instead of failing on
                    // unboxing.
                    if (idAdm == null || idAdmission == null || profActivityType == null || profActivity == null) {
                        continue;
                    }

                    if (idAdm.longValue() == idAdmission.longValue() && profActivityType.intValue() == profActivity.intValue()) {

                        Long pIDShiftItem = (Long) item.getField("IDSHIFTITEM").getValue();
                        // Records the current shift item on the admission itself, which is the
                        // value assignTeam later reads as the previous designation to delete.
                        adm.getField("IDShiftItem").setValue(pIDShiftItem);

                        String teamKey = teamKey((Long) item.getField("IDADMISSION").getValue(), (Integer) item.getField("PROFACTIVITYTYPE").getValue());

                        // Stays null when the held shift item is not among this admission's
                        // options, and buildRows then shows the admission as undesignated.
                        String fmtDesignation = null;
                        if (teamOptions.containsKey(teamKey)) {
                            LinkedHashMap optionsMap = (LinkedHashMap) teamOptions.get(teamKey);
                            if (optionsMap.containsKey(pIDShiftItem)) {
                                fmtDesignation = (String) optionsMap.get(pIDShiftItem);
                            }
                        }

                        // Added to the same Record object that the first list holds, so buildRows
                        // sees it without any copying step.
                        DataField dfFmtDesignation = new DataField("FMTDESIGNATION", "String", fmtDesignation);
                        adm.add(dfFmtDesignation);

                    }

                }

            }


        }

        // Only the admissions that have a team type are returned, so they alone become rows.
        return admissionRecords;

    }

    /**
     * Joins both values into one map key, e.g. admission 5 and type 2 give
     * "IDADMISSION_5_PROFACTIVITYTYPE_2".
     */
    private String teamKey(long idAdmission, int professionalActivityType) {
        return "IDADMISSION_" + idAdmission + "_PROFACTIVITYTYPE_" + professionalActivityType;
    }

    

    /**
     * Places the scrolling list in the center and the three-button bar at the bottom; the buttons
     * must already be created when this runs.
     */
    private void buildLayout() {

        listPanel = new Panel(BoxLayout.createVertical());
        // Vertical scrolling happens here, because the screen itself has vertical scrolling turned
        // off.
        listPanel.setScrollableY(true);
        listPanel.setScrollableX(false);
        listPanel.setScrollVisible(true);

        Border spacingButton = Border.createLine(2, Colors.lightGray);
        Border spacingZero = Border.createEmpty();

        Panel southPanel = new Panel(new BorderLayout());
        southPanel.getAllStyles().setBorder(Border.createCompound(spacingButton, spacingZero, spacingZero, spacingZero));
        southPanel.getAllStyles().setPaddingUnit((byte)2);
        southPanel.getAllStyles().setPadding((byte)1, (byte)0, (byte)0, (byte)0);

        // One row of three equal cells, filled in the order designate, select all, clear.
        Panel buttonPanel = new Panel(new GridLayout(1, 3));
        buttonPanel.getAllStyles().setPaddingUnit((byte)2);
        buttonPanel.getAllStyles().setPadding((byte)1, (byte)1, (byte)0, (byte)0);

        // Adiciona os botões
        buttonPanel.add(designButton);
        buttonPanel.add(selectAllButton);
        buttonPanel.add(clearButton);

        southPanel.add("Center", buttonPanel);
        // The layout is replaced before adding, so the "Center" and "South" constraints apply to a
        // BorderLayout.
        this.setLayout(new BorderLayout());
        this.add("Center", listPanel);
        this.add("South", southPanel);

    }

    /**
     * Walks listPanel in display order and returns the records of the selected rows; with nothing
     * selected it returns an empty RecordSet, never null.
     */
    public RecordSet getSelectedRecords() {
        RecordSet selectedRecords = new RecordSet();

        // Children that are not SelectableRow are ignored, so only rows added by fillRows can be
        // returned.
        for (int i = 0; i < listPanel.getComponentCount(); i++) {
            Component component = listPanel.getComponentAt(i);

            if (component instanceof SelectableRow) {
                SelectableRow row = (SelectableRow) component;
                if (row.isSelected()) { // Se a linha estiver selecionada
                    selectedRecords.add((Record) rowsByComponent.get(row));
                }
            }
        }

        return selectedRecords;
    }

    /**
     * Returns true only for a non-null result that has an ERROR, ERROR_ or _ERROR column; null
     * counts as no error.
     */
    public boolean hasError(RecordSet result)
    {
        return (result != null) && ((ComponentFactory.hasColumn(result, "ERROR")) || (ComponentFactory.hasColumn(result, "ERROR_")) || (ComponentFactory.hasColumn(result, "_ERROR")));
    }
}
