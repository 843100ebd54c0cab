/*
 * Shows a selectable list of exams and reports what the user chose. The constructor builds the
 * search bar, the row area and the button bar. loadExams then fills the exams list from LocalCache
 * or, on a miss, from two service queries merged by ID, and reloadExams turns that list into rows.
 * createRows filters exams into bordered panels recorded in panelExams, and populateRows wraps
 * each in a SelectableRow recorded in rowExams. Save checks the selection and, when enabled, the
 * responsibility choice before setting resultCode to 1; callers then read getResultCode,
 * buildSelectedRecords and getResponsibilityIndex.
 */
package app.attachment;

import api.DataField;
import api.Record;
import api.RecordSet;
import api.ServiceException;
import api.Session2;

import app.admission.StatusPanel;
import app.model.CacheManager;
import app.model.ComponentFactory;
import app.model.DialogFactory;
import app.model.DialogOptions;
import app.model.MessageBox;
import app.model.MessageType;

import com.iw.mobile.ColorPalette;
import com.iw.mobile.IwMobileApp;

import graphics.Colors;

import ui.Icon;
import ui.Button2;
import ui.Stroke;
import ui.Font;
import ui.IconFactory;

import storage.LocalCache;

import java.util.ArrayList;
import java.util.HashMap;

public class ExamPanel extends StatusPanel {
    public final int defaultIndex = -1;
    /**
     * Stays -1 until Save succeeds and sets it to 1; Back sets it back to -1.
     */
    private int resultCode = -1;
    private boolean loaded = false;
    private DialogFactory builder = new DialogFactory();
    /**
     * Filled by loadExams; later reloads only re-filter this list in memory.
     */
    private ArrayList<Exam> exams;
    /**
     * Maps each SelectableRow to its Exam; it is replaced on every reloadExams before new rows are
     * built.
     */
    private HashMap rowExams = null;
    /**
     * Maps each outer row panel built by createRows to its Exam, so populateRows can link each row
     * to an exam.
     */
    private HashMap panelExams = null;
    /**
     * Used for every service call and as part of the cache key.
     */
    Session2 connection;
    ui.Panel examsContainer;
    /**
     * Only the value "1" creates responsibilityCombo, which otherwise stays null, so every use of
     * the combo is guarded by this check.
     */
    private String responsibilityEnabled;
    private Button2 saveButton;
    private DialogFactory.InputDialog filterField;
    private DialogFactory.ToggleDialog standardOnlyCheck;
    private DialogFactory.MapSelectDialog responsibilityCombo;


    /**
     * Looks up the codes for synonym 10. When findSynonymName returns a name, the filter uses
     * TYPENAME; otherwise it falls back to IDSYNONYM 10. Any failure, including one thrown by
     * findSynonymName, is shown in a dialog (a ServiceException as an alert with its description)
     * and null is returned, which loadExams treats as no codes.
     */
    private RecordSet queryCodes() {
        try {
            HashMap<String, Object> payload = null;
            final String typeName = this.findSynonymName(10L);
            final RecordSet rsFilter = new RecordSet();
            final Record filter = new Record();
            if (typeName == null) {
                final DataField synonym = new DataField("IDSYNONYM", "Long", new Long(10L));
                filter.addField(synonym);
            } else {
                final DataField typeFilter = new DataField("TYPENAME", "String", typeName);
                filter.addField(typeFilter);
            }
            rsFilter.addRecord(filter);
            payload = new HashMap<String, Object>();
            payload.put("rsFilter", rsFilter);
            return (RecordSet) this.connection.execute("BOGetSccExec", "MtsGetExeStructureCode", "GetCodesFromType", payload).get("rsResult");
        } catch (ServiceException aex) {
            ui.Dialogs.Kc("Alerta", aex.getError().getDescription(), "OK", null);
        } catch (Exception error) {
            ui.Dialogs.Kc("Erro", error.getMessage(), "OK", null);
        }
        return null;
    }

    /**
     * Returns the NAME of the first GetSynonym result row, or null when the result is null or
     * empty; exceptions propagate to queryCodes.
     */
    private String findSynonymName(final long synonymCode) throws Exception {
        String foundName = null;
        final RecordSet rsFilter = new RecordSet();
        final DataField id = new DataField("IDSYNONYM", "Integer", synonymCode);
        final Record filter = new Record();
        filter.addField(id);
        rsFilter.addRecord(filter);
        final HashMap<String, Object> names = new HashMap<String, Object>();
        names.put("rsFilter", rsFilter);
        names.put("rsInput", new RecordSet());
        final RecordSet rs = (RecordSet) this.connection.execute("BOGetSccExec", "MtsGetExeStructureCode", "GetSynonym", names).get("rsResult");
        if (rs != null && !rs.records.isEmpty()) {
            foundName = rs.records.get(0).getField("NAME").getString();
        }
        return foundName;
    }

    /**
     * Joins SCCCODE (A) with GLBTESTSTANDARD (B) on B.SCTEST = A.ID and keeps rows whose
     * B.STANDARD is 1. It returns ID, CODENAME, ALTERNATENAME and STANDARD ordered by code name,
     * or null after showing an error dialog.
     */
    private RecordSet queryStandards() {
        try {
            HashMap<String, Object> payload = null;
            final RecordSet rsFilter = new RecordSet();
            final DataField f4 = new DataField("B.STANDARD", "Integer", 1);
            final Record r2 = new Record();
            r2.addField(f4);
            // A code name condition is added only when the filter text is non-blank, but the
            // untrimmed text is what gets sent.
            if (this.filterField.getText() != null && this.filterField.getText().trim().length() > 0) {
                final DataField f5 = new DataField("A.CODENAME", "String", this.filterField.getText());
                r2.addField(f5);
            }
            rsFilter.addRecord(r2);
            // Each requested column is its own record holding a single NAME field.
            final RecordSet rsInput = new RecordSet();
            final DataField f6 = new DataField("NAME", "String", "A.ID");
            final DataField f7 = new DataField("NAME", "String", "A.CODENAME");
            final DataField f8 = new DataField("NAME", "String", "A.ALTERNATENAME");
            final DataField f9 = new DataField("NAME", "String", "B.STANDARD");
            final Record r3 = new Record();
            final Record r4 = new Record();
            final Record r5 = new Record();
            final Record r6 = new Record();
            r3.addField(f6);
            r4.addField(f7);
            r5.addField(f8);
            r6.addField(f9);
            rsInput.addRecord(r3);
            rsInput.addRecord(r4);
            rsInput.addRecord(r5);
            rsInput.addRecord(r6);
            payload = new HashMap<String, Object>();
            payload.put("rsFilter", rsFilter);
            payload.put("rsInput", rsInput);
            payload.put("TableName", "SCCCODE");
            payload.put("JoinTableName", "GLBTESTSTANDARD");
            payload.put("Join", "B.SCTEST = A.ID");
            payload.put("OrderBy", "A.CODENAME");
            payload.put("Security", 0);
            return (RecordSet) this.connection.execute("BOGetDpcExec", "MtsGetExeDpcTable", "GetRecordJoin", payload).get("rsResult");
        } catch (ServiceException aex) {
            ui.Dialogs.Kc("Alerta", aex.getError().getDescription(), "OK", null);
        } catch (Exception error) {
            ui.Dialogs.Kc("Erro", error.getMessage(), "OK", null);
        }
        return null;
    }

    /**
     * Rebuilds the rows from the in-memory exams list using the current filter text and the toggle
     * (1 for standard only, 0 for all); it does not query the service again. rowExams is reset
     * first so rows from the previous build are no longer mapped.
     */
    final void reloadExams() {
        this.examsContainer.B8();
        rowExams = new HashMap();
        if (this.exams != null && this.exams.size() > 0) {
            this.populateRows(this.exams, this.filterField.getText(), this.standardOnlyCheck.isChecked() ? 1 : 0);
        } else {
            try {
                // With no exams loaded, a toast reports that no record was returned; any exception
                // from showing it is ignored.
                toast.Toast.b(IwMobileApp.getInstance().getPayload(), "Nenhum registro retornado", 0).c();
            } catch (Exception ex) {}
        }
        this.Y9().Q7();
    }

    /**
     * Fills exams from the cache or, on a miss, from queryCodes and queryStandards, then stores
     * the result under the same key. Failures show an error dialog, and exams may then be null or
     * only partly filled; reloadExams reports a null or empty list as no records.
     */
    private void loadExams() {
        try {
            // The exam list is cached per database and user
            this.exams = (ArrayList) LocalCache.h().k("exam_keyclass_" + this.connection.getDatabase() + "_" + IwMobileApp.getInstance().getActiveService().getUser().getId());
            if (this.exams == null) {
                // Both queries run before anything is merged; a null codes result yields an empty
                // list, which is still written to the cache below.
                final RecordSet codes = this.queryCodes();
                final RecordSet standards = this.queryStandards();
                this.exams = new ArrayList<Exam>();
                if (codes != null) {
                    for (final Record rec : codes.records) {
                        String alternateName = "";
                        // ID must be a Long; the value is unboxed here and read again when the
                        // Exam is created.
                        final long id = (Long) rec.getField("ID").getValue();
                        // A missing CodeName field is added from Name, and a missing AlternateName
                        // is added as null, so the later getField calls always find both fields. A
                        // null alternate name ends up as an empty string.
                        if (rec.getField("CodeName") == null) {
                            rec.addField(new DataField("CodeName", "String", rec.getField("Name").getString()));
                        }
                        if (rec.getField("AlternateName") == null) {
                            rec.addField(new DataField("AlternateName", "String", null));
                        }
                        if (rec.getField("AlternateName").getString() != null) {
                            alternateName = rec.getField("AlternateName").getString();
                        }
                        // Stays 0 when no standards row has this ID.
                        int standard = 0;
                        // Take the standard flag from the first joined row with the same ID
                        if (standards != null) {
                            // Example: for code ID 42 and standards rows (7, 1), (42, null), (42,
                            // 1), the scan stops at (42, null) and standard stays 0, because both
                            // branches break on the first row with a matching ID.
                            for (final Record standard_rec : standards.records) {
                                if (id == (long) standard_rec.getField("ID").getValue()) {
                                    if (standard_rec.getField("Standard").getValue() != null) {
                                        standard = (int) standard_rec.getField("Standard").getValue();
                                        break;
                                    }
                                    break;
                                }
                            }
                        }
                        this.exams.add(new Exam((Long) rec.getField("ID").getValue(), rec.getField("CodeName").getString(), alternateName, standard));
                    }
                }
                // Written under the same key read above, so later loads for this database and user
                // can find the list there.
                LocalCache.h().l("exam_keyclass_" + this.connection.getDatabase() + "_" + IwMobileApp.getInstance().getActiveService().getUser().getId(), this.exams);
            }
        } catch (Exception e) {
            ui.Dialogs.Kc("Erro", e.getMessage(), "OK", null);
        }
    }

    ui.Panel[] examPanels;

    /**
     * Builds the screen, then loads data in a fixed order. filterField and standardOnlyCheck must
     * exist before loadExams and reloadExams because both paths read them, and examsContainer must
     * exist before reloadExams adds rows.
     */
    public ExamPanel(final Session2 connection, final String title) {
        this.connection = connection;
        this.Bb(title);
        this.responsibilityEnabled = CacheManager.getSystemParameter(connection, "CAP_TEST_PROCES_RESPONSIBILITY", "0");
        this.saveButton = this.createSaveButton();
        Button2 refreshButton = this.createRefreshButton();
        Button2 backButton = this.createBackButton();
        Button2 helpButton = this.createHelpButton();
        this.filterField = this.builder.createInputDialogWithAction("Filtrar por", true, true, false, null);
        this.standardOnlyCheck = this.builder.createToggleDialog("Somente padronizados", true, true);
        // Toggling standard-only rebuilds the rows at once. The text filter takes effect whenever
        // reloadExams next runs, such as on Refresh or this toggle.
        this.standardOnlyCheck.getToggle().t(event -> this.reloadExams());
        final styles.Border selectionSpacing = styles.Border.E(1, Colors.lineColor);
        final styles.Border bottomSpacing = styles.Border.p();
        final ui.Panel searchPanel = new ui.Panel(layouts.BoxLayout.u());
        searchPanel.l1().K0(styles.Border.i(bottomSpacing, selectionSpacing, bottomSpacing, bottomSpacing));
        searchPanel.l1().n1((byte) 2);
        searchPanel.l1().d1(0, 2, 1, 1);
        searchPanel.i7(this.filterField);
        searchPanel.i7(this.standardOnlyCheck);
        // Only the value "1" adds the responsibility selector here and turns on its check in Save.
        if (this.responsibilityEnabled.equals("1")) {
            final HashMap responsibilities = this.buildResponsibilityOptions();
            this.responsibilityCombo = this.builder.createIndexedDialog("Responsabilidade", responsibilities, true);
            searchPanel.i7(this.responsibilityCombo);
        }
        (this.examsContainer = new ui.Panel(layouts.BoxLayout.u())).b9(true);
        this.saveButton.B5(true);
        // One row of four cells holding Refresh, Save, Back and Help in that order.
        final ui.Panel actionRow = new ui.Panel(new layouts.GridLayout(1, 4));
        final styles.Style actionRowStyle = actionRow.l1();
        actionRowStyle.n1((byte) 2);
        actionRowStyle.d1(0, 1, 1, 0);
        final ui.Panel actionBar = new ui.Panel(new layouts.BorderLayout());
        actionBar.l1().K0(styles.Border.i(selectionSpacing, bottomSpacing, bottomSpacing, bottomSpacing));
        actionBar.l1().n1((byte) 2);
        actionBar.l1().d1(1, 0, 0, 0);
        actionRow.i7(refreshButton);
        actionRow.i7(this.saveButton);
        actionRow.i7(backButton);
        actionRow.i7(helpButton);
        actionBar.j7("Center", actionRow);
        this.V8(new layouts.BorderLayout());
        this.j7("North", searchPanel);
        this.j7("Center", this.examsContainer);
        this.j7("South", actionBar);
        // Data is loaded only after the layout is in place, since reloadExams adds rows to
        // examsContainer.
        this.loadExams();
        this.reloadExams();
    }

    /**
     * Shows the fixed text that explains the two responsibility choices; any exception is shown as
     * an error message.
     */
    private void showHelp() {
        try {
            MessageBox.show(MessageType.INFORMATION, DialogOptions.OK, "Processo com responsabilidade da 'Nossa empresa': Nesse caso quem cuidará da obtenção da autorização junto ao convênio, do agendamento da coleta, obtenção e publicação do resultado será a 'Nossa Empresa' e, processo com responsabilidade da 'Família': Nesse caso quem vai cuidar da obtenção da autorização, agendamento da coleta, obtenção e publicação dos resultados dos exames será a família do paciente.");
        } catch (Exception ex) {
            MessageBox.show(MessageType.ERROR, DialogOptions.OK, ex.getMessage());
        }
    }

    /**
     * Keys 1 and 2 are Integers and label the two choices offered when responsibility is enabled.
     */
    private HashMap buildResponsibilityOptions() {
        final HashMap options = new HashMap();
        options.put(1, "Nossa empresa");
        options.put(2, "Família");
        return options;
    }

    /**
     * Wraps each panel from createRows in a SelectableRow, adds it to examsContainer and maps the
     * row to that panel's Exam through panelExams, so createRows must run first in the same call.
     * only_standard is 1 to keep only standard exams or 0 to keep all of them.
     */
    private void populateRows(final ArrayList<Exam> exams, final String search, final int only_standard) {
        this.examPanels = this.createRows(exams, search, only_standard);
        for (int i = 0; i < this.examPanels.length; ++i) {
            final ui.Panel panel = this.examPanels[i];
            final widgets.SelectableRow row = new widgets.SelectableRow();
            row.X5(panel);
            row.w9(true);
            row.e7("Center", panel);
            row.z6("Label");
            row.l1().I0(0);
            // Starts at the same value the listener sets for an unselected row, so a fresh row
            // matches the unselected state.
            panel.l1().I0(30);
            // Highlight the row while it is selected
            row.t(event -> {
                if (row.u9()) {
                    panel.l1().I0(90);
                } else {
                    panel.l1().I0(30);
                }
                this.examsContainer.h();
            });
            this.examsContainer.d7(row);
            // getSelectedExams reads this map; a row missing from it would add a null entry to the
            // selection.
            this.rowExams.put(row, this.panelExams.get(panel));
        }
        this.examsContainer.h();
    }

    /**
     * Returns one bordered panel per exam that passes the filter, in list order. The same test
     * runs twice, once to size the array and once to fill it, so the two conditions must stay
     * identical or the array ends up too short or with null slots. A code name matches when it
     * contains search ignoring case, and an empty search matches all. Example: search "hem"
     * matches "Hemograma", since "HEMOGRAMA".indexOf("HEM") is 0; with only_standard 1, an exam
     * whose standard is 0 is left out.
     */
    private ui.Panel[] createRows(final ArrayList<Exam> exams, final String search, final int only_standard) {
        this.examsContainer.B8();
        this.examsContainer.o();
        this.panelExams = new HashMap();
        // Count the matching exams first to size the array
        int total_standards = 0;
        for (int i = 0; i < exams.size(); ++i) {
            final Exam rec = exams.get(i);
            // getStandard is unboxed and search is dereferenced, so each Exam needs a non-null
            // standard (loadExams always sets one) and search must be non-null.
            final int standard = rec.getStandard();
            final String codename = rec.getCodeName();
            if ((search.length() == 0 || codename.toUpperCase().indexOf(search.toUpperCase()) > -1) && (only_standard == 0 || only_standard == standard)) {
                ++total_standards;
            }
        }
        final ui.Panel[] panels = new ui.Panel[total_standards];
        int position = 0;
        for (int j = 0; j < exams.size(); ++j) {
            final Exam rec2 = exams.get(j);
            final int standard2 = rec2.getStandard();
            final String id = rec2.getId().toString();
            final String codename2 = rec2.getCodeName();
            String alternatename = rec2.getAlternateName();
            // A null alternate name is shown as empty code text rather than "null".
            if (alternatename == null) {
                alternatename = "";
            }
            if ((search.length() == 0 || codename2.toUpperCase().indexOf(search.toUpperCase()) > -1) && (only_standard == 0 || only_standard == standard2)) {
                final styles.Border none = styles.Border.p();
                final ui.Panel p1 = new ui.Panel(layouts.BoxLayout.u());
                final ui.Component lbName = ComponentFactory.createTitleLabel(true, codename2, ColorPalette.colorForestGreen, false);
                lbName.l1().K0(styles.Border.i(none, none, none, none));
                lbName.l1().n1((byte) 2);
                lbName.l1().d1(0, 0, 1, 1);
                p1.d7(lbName);
                final ui.Component lbID = ComponentFactory.createLabel(true, "ID " + id, ColorPalette.colorForestGreen);
                lbID.l1().n1((byte) 2);
                lbID.l1().d1(0, 0, 1, 1);
                lbID.l1().l0(0);
                p1.d7(lbID);
                final ui.Component lbCode = ComponentFactory.createLabel(true, "Cod. " + alternatename, ColorPalette.colorForestGreen);
                lbCode.l1().n1((byte) 2);
                lbCode.l1().d1(0, 0, 1, 1);
                lbCode.l1().l0(0);
                p1.d7(lbCode);
                final ui.Panel p2 = new ui.Panel(layouts.BoxLayout.u());
                // The outer panel, not p1, is what callers receive and what panelExams maps, so
                // populateRows must look exams up by this object.
                panels[position] = p2;
                p2.i7(p1);
                p2.l1().I0(0);
                final styles.Style msgStyle = p2.l1();
                msgStyle.K0(styles.RoundRectBorder.J0().W0(0).X0(10).V0(new Stroke(2.0F, 2, 0, 1.0F)));
                msgStyle.n1((byte) 2);
                msgStyle.d1(0, 1, 0, 0);
                msgStyle.C0(ColorPalette.colorSteelBlue);
                msgStyle.Q0(ColorPalette.colorTeal);
                this.panelExams.put(p2, rec2);
                ++position;
            }
        }
        return panels;
    }

    /**
     * Back leaves resultCode at -1 so callers can tell the screen was not confirmed, then runs the
     * same ui.Application call chain as a successful Save.
     */
    private Button2 createBackButton() {
        final styles.Style backStyle = styles.StyleFactory.j().g("Button");
        backStyle.C0(ColorPalette.colorForestGreen);
        backStyle.Q0(ColorPalette.colorForestGreen);
        backStyle.l0(4);
        final Icon backIcon = IconFactory.m0('\ue5c4', backStyle).c0(100);
        final Button2 button = new Button2("Voltar", backIcon);
        button.l1().l0(4);
        button.K7(2);
        final styles.Style s1 = button.A2();
        s1.S0(Font.B(64, 0, 8));
        s1.Q0(ColorPalette.colorForestGreen);
        s1.C0(Colors.onPrimary);
        final styles.Style s2 = button.f2();
        s2.S0(Font.B(64, 0, 8));
        s2.Q0(Colors.lineColor);
        s2.C0(Colors.lineColor);
        button.l1().n1((byte) 2);
        button.l1().d1(0, 0, 0, 1);
        button.l1().l0(4);
        button.i0(new events.ActionListener() {
            @Override
            public void actionPerformed(final events.ActionEvent event) {
                ExamPanel.this.resultCode = -1;
                ui.Application.f0().Q().U9().g(null);
            }
        });
        return button;
    }

    /**
     * Styled like Back; its only action opens the help message.
     */
    private Button2 createHelpButton() {
        final styles.Style backStyle = styles.StyleFactory.j().g("Button");
        backStyle.C0(ColorPalette.colorForestGreen);
        backStyle.Q0(ColorPalette.colorForestGreen);
        backStyle.l0(4);
        final Icon backIcon = IconFactory.m0('\ue8fd', backStyle).c0(100);
        final Button2 button = new Button2("Ajuda", backIcon);
        button.l1().l0(4);
        button.K7(2);
        final styles.Style s1 = button.A2();
        s1.S0(Font.B(64, 0, 8));
        s1.Q0(ColorPalette.colorForestGreen);
        s1.C0(Colors.onPrimary);
        final styles.Style s2 = button.f2();
        s2.S0(Font.B(64, 0, 8));
        s2.Q0(Colors.lineColor);
        s2.C0(Colors.lineColor);
        button.i0(new events.ActionListener() {
            @Override
            public void actionPerformed(final events.ActionEvent event) {
                ExamPanel.this.showHelp();
            }
        });
        return button;
    }

    /**
     * Refresh re-filters the already loaded list through reloadExams; it does not clear the cache
     * or query the service.
     */
    private Button2 createRefreshButton() {
        final styles.Style backStyle = styles.StyleFactory.j().g("Button");
        backStyle.C0(ColorPalette.colorForestGreen);
        backStyle.Q0(ColorPalette.colorForestGreen);
        backStyle.l0(4);
        final Icon backIcon = IconFactory.m0('\ue5d5', backStyle).c0(100);
        final Button2 button = new Button2("Atualizar", backIcon);
        button.K7(2);
        final styles.Style s1 = button.A2();
        s1.S0(Font.B(64, 0, 8));
        s1.Q0(ColorPalette.colorForestGreen);
        s1.C0(Colors.lineColor);
        final styles.Style s2 = button.f2();
        s2.S0(Font.B(64, 0, 8));
        s2.Q0(Colors.lineColor);
        s2.C0(Colors.lineColor);
        button.l1().n1((byte) 2);
        button.l1().d1(0, 0, 3, 3);
        button.l1().l0(4);
        button.i0(new events.ActionListener() {
            @Override
            public void actionPerformed(final events.ActionEvent event) {
                ExamPanel.this.reloadExams();
            }
        });
        return button;
    }

    /**
     * Validates before confirming. At least one row must be selected and, when responsibility is
     * enabled, the chosen index must not be -1. Only when both hold is resultCode set to 1 before
     * the ui.Application call chain runs; otherwise an information message names what is missing.
     */
    private Button2 createSaveButton() {
        final styles.Style backStyle = styles.StyleFactory.j().g("Button");
        backStyle.C0(ColorPalette.colorForestGreen);
        backStyle.Q0(ColorPalette.colorForestGreen);
        backStyle.l0(4);
        final Icon backIcon = IconFactory.m0('\ue161', backStyle).c0(100);
        final Button2 button = new Button2("Salvar", backIcon);
        button.K7(2);
        button.l1().l0(4);
        final styles.Style s1 = button.A2();
        s1.S0(Font.B(64, 0, 8));
        s1.Q0(ColorPalette.colorForestGreen);
        s1.C0(Colors.onPrimary);
        final styles.Style s2 = button.f2();
        s2.S0(Font.B(64, 0, 8));
        s2.Q0(Colors.lineColor);
        s2.C0(Colors.lineColor);
        final styles.Style s3 = button.v1();
        s3.S0(Font.B(64, 0, 8));
        s3.Q0(Colors.lineColor);
        s3.C0(Colors.lineColor);
        button.l1().n1((byte) 2);
        button.l1().d1(0, 0, 0, 1);
        button.l1().l0(4);
        button.i0(new events.ActionListener() {
            @Override
            public void actionPerformed(final events.ActionEvent event) {
                boolean validate = !ExamPanel.this.getSelectedExams().isEmpty();
                if (!validate) {
                    MessageBox.show(MessageType.INFORMATION, DialogOptions.OK, "Selecione pelo menos um exame.");
                } else if (ExamPanel.this.responsibilityEnabled.equals("1") && ExamPanel.this.responsibilityCombo.getIndex() == -1) {
                    validate = false;
                    MessageBox.show(MessageType.INFORMATION, DialogOptions.OK, "Selecione a responsabilidade.");
                }
                if (validate) {
                    ExamPanel.this.resultCode = 1;
                    ui.Application.f0().Q().U9().g(null);
                }
            }
        });
        return button;
    }

    /**
     * Walks the container children in display order. Only selected widgets.SelectableRow rows count, and each
     * adds the Exam stored for it in rowExams.
     */
    private ArrayList<Exam> getSelectedExams() {
        final ArrayList<Exam> selected = new ArrayList<Exam>();
        for (int i = 0; i < this.examsContainer.X7(); ++i) {
            final ui.Component comp = this.examsContainer.V7(i);
            if (comp instanceof widgets.SelectableRow) {
                final widgets.SelectableRow row = (widgets.SelectableRow) comp;
                if (row.u9()) {
                    selected.add((Exam) this.rowExams.get(row));
                }
            }
        }
        return selected;
    }

    /**
     * Builds one record per selected exam, in container order, with SCTest as the Long id and
     * SCTestName as the code name; with no selection, the RecordSet is empty.
     */
    public RecordSet buildSelectedRecords() {
        final RecordSet results = new RecordSet();
        final ArrayList<Exam> selectedExams = this.getSelectedExams();
        for (int i = 0; i < selectedExams.size(); ++i) {
            final Exam er = selectedExams.get(i);
            final DataField df1 = new DataField("SCTest", "Long", er.getId());
            final DataField df2 = new DataField("SCTestName", "String", er.getCodeName());
            final Record rec = new Record();
            rec.addField(df1);
            rec.addField(df2);
            results.addRecord(rec);
        }
        return results;
    }

    /**
     * Returns 1 after a successful Save, and -1 before that or after Back.
     */
    public int getResultCode() {
        return this.resultCode;
    }

    /**
     * Returns -1 when responsibility is disabled, and otherwise the selector's current index;
     * after a successful Save, that index is not -1.
     */
    public int getResponsibilityIndex() {
        if (this.responsibilityEnabled.equals("1")) {
            return this.responsibilityCombo.getIndex();
        }
        return -1;
    }
}
