/*
 * Shows and edits one patient's allergy data for the session's admission: a classification choice,
 * free-text notes and a delimited list of medicaments. The constructor builds the form and then
 * calls loadConfig, which reads settings and leads through loadAllergies and applyRecord to
 * setMedicamentText; that method keeps the raw text, the parsed medicamentList and the selectable
 * row widgets in step. The fields savedClassification and savedNotes hold the last loaded or saved
 * values, and the save button, saveChanges and the back button compare the live fields against
 * them. Medicament removal writes to the server at once, while Save sends classification, notes
 * and list together. buildReport fills template 7065 from either the saved or the live values,
 * depending on the saveDone flag.
 */
package app.allergy;

import app.admission.StatusPanel;
import app.admission.TextEditPanel;
import app.model.CacheManager;
import app.model.ComponentFactory;
import app.model.DialogFactory;
import app.model.DialogOptions;
import app.model.MessageBox;
import app.model.MessageType;
import app.pdf.ItemSelector;
import app.pdf.ItemSelectorListener;

import api.DataField;
import api.Record;
import api.RecordSet;
import api.Session2;

import com.iw.mobile.ColorPalette;
import com.iw.mobile.IwMobileApp;

import ui.Icon;
import ui.Button2;
import ui.Font;
import ui.IconFactory;
import ui.Screen;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.StringTokenizer;

/**
 * The panel passes itself to the classification dialog through addItem, and its onChanged callback
 * re-evaluates the save button.
 */
public class AllergyPanel extends StatusPanel implements ItemSelectorListener {

    /**
     * Loaded as template 7065 in loadConfig; while it is null, buildReport returns a "not
     * configured" message instead of a report.
     */
    private String messageTemplate;
    public final int STATUS_OFF = 0;
    public final int STATUS_ON = 1;
    /**
     * Set to STATUS_ON after a successful save or medicament removal, and reset to STATUS_OFF when
     * leaving through the back button; while ON, buildReport uses the live field text instead of
     * the saved values.
     */
    private int saveDone = STATUS_OFF;
    private DialogFactory formBuilder = new DialogFactory();
    /**
     * Holds only the part of the configured value before its first "|", e.g. "TCMEDICAMENTOS|X"
     * becomes "TCMEDICAMENTOS"; it is passed to the medication picker.
     */
    private String medicamentCategory = "";
    /**
     * Name of the field that holds each medicament's name in every record that parseMedicaments
     * builds, and the field read back by joinMedicaments, buildReport and refreshMedicamentRows.
     */
    private String medicineAttribute = "FARMACO";
    /**
     * Delimiter of the stored medicament list; loadConfig, joinMedicaments and parseMedicaments
     * each replace a configured "." with "|" before using it.
     */
    private String separator = "|";
    /**
     * Parsed form of medicamentText, rebuilt by setMedicamentText; buildReport emits one table row
     * per record in it.
     */
    private RecordSet medicamentList = null;
    /**
     * Taken from the ID column of the first loaded record; saveChanges and
     * removeSelectedMedicaments throw instead of writing while it is null.
     */
    private Long patientId = null;
    /**
     * Baseline notes and classification text as last loaded or saved; comparing the live fields
     * with them decides whether there are unsaved changes.
     */
    private String savedNotes = "";
    private String savedClassification = "";
    /**
     * Raw delimited medicament string as last set; it seeds the picker so its current entries can
     * be preselected.
     */
    private String medicamentText = "";
    private Session2 session;
    private String patientLabel;
    private Button2 saveButton;
    private Button2 backButton;
    private Button2 includeButton;
    private Button2 deleteButton;
    private DialogFactory.MapSelectDialog classificationField;
    private DialogFactory.EditDialog notesField;
    private DialogFactory.EditDialog medicamentField;
    private ui.Panel mainPanel;
    private ui.Panel medicamentListPanel = null;
    private widgets.SpanLabel emptyLabel = null;
    /**
     * Maps each row widget shown in the medicament list to the Record it displays. Its keys are
     * iterated in HashMap order, which may differ from the order shown on screen.
     */
    private HashMap medicamentRows = new HashMap();


    /**
     * All widgets are created and laid out first, and loadConfig runs last, because applyRecord
     * writes into the classification, notes and medicament fields and the list panel.
     */
    public AllergyPanel(Session2 session, String label, String patientLabel) {
        this.Bb(label);
        this.session = session;
        this.patientLabel = patientLabel;
        saveButton = createSaveButton();
        backButton = createBackButton();
        includeButton = createIncludeButton();
        deleteButton = createDeleteButton();
        classificationField = formBuilder.createDialog(session, "Possui Alergias ?",
                "K_CAP_PATIENT_ALLERGY_CLASSIF", true);
        classificationField.addItem(this);
        // Notes accept up to 4000 characters.
        notesField = formBuilder.createEditDialogWithSize("Outras Alergias (Descrição)", true, 4000, true);
        // Re-evaluate the save button whenever the notes text changes
        notesField.getEditor().b7((type, index) -> updateSaveButton());
        medicamentField = formBuilder.createEditDialogWithOptions("Alergias (Medicamentos)", false, 4000, 2, 1, false);
        medicamentField.getEditor().l6(false);
        // Activating the medicament editor opens a TextEditPanel filled with the current list
        // text; the screen that was current at click time is captured so that the popup's back
        // action can call Kb on it.
        medicamentField.getEditor().j0(new events.ActionListener() {
            @Override
            public void actionPerformed(final events.ActionEvent arg0) {
                final Screen current = ui.Application.f0().Q();
                final TextEditPanel popup = new TextEditPanel(null, "Alergias (Medicamentos)", false, false, 4000);
                popup.setText(AllergyPanel.this.medicamentField.getText());
                popup.Ib();
                final String back = IwMobileApp.getInstance().translate("TT_Back");
                popup.kb(new ui.Action(back) {
                    @Override
                    public void g(final events.ActionEvent arg0) {
                        current.Kb();
                    }
                });
            }
        });
        (this.mainPanel = new ui.Panel(layouts.BoxLayout.u())).b9(true);
        this.mainPanel.l1().n1((byte) 2);
        this.mainPanel.l1().d1(0, 0, 1, 1);
        this.mainPanel.i7(this.classificationField);
        this.mainPanel.i7(this.notesField);
        this.mainPanel.i7(this.medicamentField);
        final ui.Panel medicamentHeader = new ui.Panel(layouts.BoxLayout.s());
        medicamentHeader.b9(true);
        medicamentHeader.l1().n1((byte) 2);
        medicamentHeader.l1().d1(1, 1, 0, 0);
        final ui.Component header = new Button2("Lista de Medicamentos");
        header.l1().S0(Font.B(64, 1, 0));
        header.l1().Q0(ColorPalette.colorForestGreen);
        medicamentHeader.d7(header);
        this.mainPanel.i7(medicamentHeader);
        // The empty label is created once and reused by refreshMedicamentRows each time the list
        // has no entries.
        this.emptyLabel = this.createEmptyLabel();
        this.mainPanel.i7(this.medicamentListPanel = this.createMedicamentPanel());
        // One row of four equal cells holding, left to right, save, include, delete and back.
        final ui.Panel buttonLayout = new ui.Panel(new layouts.GridLayout(1, 4));
        final styles.Style style = buttonLayout.l1();
        style.n1((byte) 2);
        style.d1(1, 1, 1, 1);
        buttonLayout.i7(this.saveButton);
        buttonLayout.i7(this.includeButton);
        buttonLayout.i7(this.deleteButton);
        buttonLayout.i7(this.backButton);
        final ui.Panel main = new ui.Panel(new layouts.BorderLayout());
        final styles.Border marginlines = styles.Border.E(1, graphics.Colors.a);
        final styles.Border marginnolines = styles.Border.p();
        main.l1().K0(styles.Border.i(marginlines, marginnolines, marginnolines, marginnolines));
        main.l1().n1((byte) 2);
        main.l1().d1(0, 0, 3, 3);
        main.j7("Center", buttonLayout);
        // The panel itself uses a BorderLayout with the form in Center and the button bar in
        // South.
        this.V8(new layouts.BorderLayout());
        this.j7("Center", this.mainPanel);
        this.j7("South", main);
        this.loadConfig();
    }

    /**
     * Builds the delete button with the same styling as the save and include buttons; its action
     * runs removeSelectedMedicaments.
     */
    private Button2 createDeleteButton() {
        final styles.Style pdfIconStyle = styles.StyleFactory.j().g("Button");
        pdfIconStyle.C0(ColorPalette.colorForestGreen);
        pdfIconStyle.Q0(ColorPalette.colorForestGreen);
        pdfIconStyle.l0(4);
        final Icon deleteIconFromFont = IconFactory.m0('\ue92b', pdfIconStyle).c0(100);
        Button2 deleteButton = new Button2("Excluir Med", deleteIconFromFont);
        deleteButton.K7(2);
        deleteButton.l1().l0(4);

        final styles.Style normal = deleteButton.A2();
        normal.S0(Font.B(64, 0, 8));
        normal.Q0(ColorPalette.colorForestGreen);
        normal.C0(graphics.Colors.d);
        final styles.Style hover = deleteButton.f2();
        hover.S0(Font.B(64, 0, 8));
        hover.Q0(graphics.Colors.a);
        hover.C0(graphics.Colors.a);
        final styles.Style focus = deleteButton.v1();
        focus.S0(Font.B(64, 0, 8));
        focus.Q0(graphics.Colors.a);
        focus.C0(graphics.Colors.a);

        deleteButton.l1().n1((byte) 2);
        deleteButton.l1().d1(0, 0, 0, 1);
        deleteButton.l1().l0(4);

        deleteButton.i0(new events.ActionListener() {
            @Override
            public void actionPerformed(final events.ActionEvent arg0) {
                removeSelectedMedicaments();
            }
        });

        return deleteButton;
    }

    /**
     * Builds the include button; its action opens the medication picker through openIncludeDialog.
     */
    private Button2 createIncludeButton() {
        final styles.Style pdfIconStyle = styles.StyleFactory.j().g("Button");
        pdfIconStyle.C0(ColorPalette.colorForestGreen);
        pdfIconStyle.Q0(ColorPalette.colorForestGreen);
        pdfIconStyle.l0(4);
        final Icon saveIconFromFont = IconFactory.m0('\ue89c', pdfIconStyle).c0(100);
        Button2 includeButton = new Button2("Incluir Med", saveIconFromFont);
        includeButton.K7(2);
        includeButton.l1().l0(4);

        final styles.Style normal = includeButton.A2();
        normal.S0(Font.B(64, 0, 8));
        normal.Q0(ColorPalette.colorForestGreen);
        normal.C0(graphics.Colors.d);
        final styles.Style hover = includeButton.f2();
        hover.S0(Font.B(64, 0, 8));
        hover.Q0(graphics.Colors.a);
        hover.C0(graphics.Colors.a);
        final styles.Style focus = includeButton.v1();
        focus.S0(Font.B(64, 0, 8));
        focus.Q0(graphics.Colors.a);
        focus.C0(graphics.Colors.a);

        includeButton.l1().n1((byte) 2);
        includeButton.l1().d1(0, 0, 0, 1);
        includeButton.l1().l0(4);

        includeButton.i0(new events.ActionListener() {
            @Override
            public void actionPerformed(final events.ActionEvent arg0) {
                openIncludeDialog();
            }
        });
        return includeButton;
    }

    /**
     * Starts with the icon variant from createSaveIcon(false); updateSaveButton swaps it when
     * changes appear or disappear.
     */
    private Button2 createSaveButton() {
        Button2 saveButton = new Button2("Salvar", createSaveIcon(false));
        saveButton.K7(2);
        saveButton.l1().l0(4);

        final styles.Style normal = saveButton.A2();
        normal.S0(Font.B(64, 0, 8));
        normal.Q0(ColorPalette.colorForestGreen);
        normal.C0(graphics.Colors.d);
        final styles.Style hover = saveButton.f2();
        hover.S0(Font.B(64, 0, 8));
        hover.Q0(graphics.Colors.a);
        hover.C0(graphics.Colors.a);
        final styles.Style focus = saveButton.v1();
        focus.S0(Font.B(64, 0, 8));
        focus.Q0(graphics.Colors.a);
        focus.C0(graphics.Colors.a);

        saveButton.l1().n1((byte) 2);
        saveButton.l1().d1(0, 0, 0, 1);
        saveButton.l1().l0(4);

        saveButton.i0(new events.ActionListener() {
            @Override
            public void actionPerformed(final events.ActionEvent arg0) {
                saveChanges();
            }
        });
        return saveButton;
    }

    /**
     * Writes only ALLERGYMEDICLIST to the server, at once and apart from the Save button, keeping
     * the records of rows whose u9() returns false. For example, with rows A, B and C where only
     * B's u9() is true, the stored list becomes A and C joined by the separator. The notes and
     * classification baseline is not touched.
     */
    private void removeSelectedMedicaments() {
        final int selectedCount = countSelected();
        if (selectedCount == 0) {
            MessageBox.show(MessageType.INFORMATION, DialogOptions.OK, "Selecione um medicamento da lista para remover.");
            return;
        }
        // Singular or plural confirmation text, chosen by the count from countSelected.
        final String confirmMessage = (selectedCount > 1) ? "Confirmar exclusão dos itens selecionados ? (s/n)"
                : "Confirmar exclusão do item selecionado? (s/n)";
        if (!MessageBox.show(MessageType.CONFIRMATION, DialogOptions.YES_NO, confirmMessage)) {
            return;
        }
        try {
            final RecordSet remainingRs = this.collectUnselected();
            final String newMediclist = this.joinMedicaments(remainingRs);
            // A missing patient id is raised as an exception, so the catch below shows it as a
            // removal error and nothing is written.
            if (this.patientId == null) {
                throw new Exception("IDPatient null!");
            }
            final RecordSet rsInput = new RecordSet();
            final Record record = new Record();
            record.add(new DataField("ID", "Long", this.patientId));
            record.add(new DataField("ALLERGYMEDICLIST", "String", (newMediclist != null) ? newMediclist : ""));
            // Same control fields that saveChanges sends with its UpdRecord call on GlbPatient.
            record.add(new DataField("_SETNULL", "String", ""));
            record.add(new DataField("_NEWROW", "Integer", 0));
            record.add(new DataField("_KEYNAME", "String", "ID"));
            rsInput.add(record);
            final Map<String, Object> serviceParams = new HashMap<String, Object>();
            serviceParams.put("rsInput", rsInput);
            serviceParams.put("TableName", "GlbPatient");
            IwMobileApp.getInstance().getActiveService().execute("BOSetDpcExec", "MtsSetExeDpcTable", "UpdRecord",
                    serviceParams);
            // Runs only after execute returns, so if the service call throws, the field and the
            // rows keep showing the old list.
            this.setMedicamentText(newMediclist);
            MessageBox.show(MessageType.INFORMATION, DialogOptions.OK, "Medicamentos excluídos !");
            this.saveDone = STATUS_ON;
        } catch (Exception e) {
            MessageBox.show(MessageType.ERROR, DialogOptions.OK,
                    "Erro na remoção de medicamentos.\n\n" + e.getMessage());
        }
    }

    /**
     * Appends each record's medicineAttribute value followed by the separator, then drops the last
     * character. For A and B with "|", "A|B|" becomes "A|B". Trimming a single character matches a
     * one-character separator. A null or empty set gives "".
     */
    private String joinMedicaments(final RecordSet rs) {
        String result = "";
        if (rs == null || rs.records.isEmpty()) {
            return result;
        }
        if (this.separator.equals(".")) {
            this.separator = "|";
        }
        for (final Record rec : rs.records) {
            result += rec.getField(this.medicineAttribute).getString();
            result += this.separator;
        }
        if (!result.isEmpty()) {
            result = result.substring(0, result.length() - 1);
        }
        return result;
    }

    /**
     * StringTokenizer treats every character of the separator as a delimiter and skips empty
     * tokens, so "A||B|" yields two records, A and B. A null or empty string yields an empty set.
     * Each record holds one String field named by medicineAttribute.
     */
    private RecordSet parseMedicaments(final String mediclist) {
        final RecordSet rs = new RecordSet();
        if (mediclist == null) {
            return rs;
        }
        if (this.separator.equals(".")) {
            this.separator = "|";
        }
        final StringTokenizer tokenizer = new StringTokenizer(mediclist, this.separator);
        while (tokenizer.hasMoreTokens()) {
            final String token = tokenizer.nextToken();
            final DataField data = new DataField(this.medicineAttribute, "String", token);
            final Record rec = new Record();
            rec.add(data);
            rs.add(rec);
        }
        return rs;
    }

    /**
     * Counts the row widgets whose u9() returns true; removeSelectedMedicaments uses the count to
     * refuse an empty removal and to pick its message wording.
     */
    private int countSelected() {
        int count = 0;
        final Iterator it = this.medicamentRows.keySet().iterator();
        while (it.hasNext()) {
            final widgets.SelectableRow row = (widgets.SelectableRow) it.next();
            if (row.u9()) {
                ++count;
            }
        }
        return count;
    }

    /**
     * Collects the mapped Record of every row whose u9() returns false, in HashMap key order.
     */
    private RecordSet collectUnselected() {
        final RecordSet result = new RecordSet();
        final Iterator it = this.medicamentRows.keySet().iterator();
        while (it.hasNext()) {
            final widgets.SelectableRow row = (widgets.SelectableRow) it.next();
            if (!row.u9()) {
                result.add((Record) this.medicamentRows.get(row));
            }
        }
        return result;
    }

    /**
     * Same glyph in both states; enabled colors it forest green, otherwise it uses Colors.a.
     */
    private Icon createSaveIcon(final boolean enabled) {
        final styles.Style pdfIconStyle = styles.StyleFactory.j().g("Button");
        if (enabled) {
            pdfIconStyle.C0(ColorPalette.colorForestGreen);
            pdfIconStyle.Q0(ColorPalette.colorForestGreen);
        } else {
            pdfIconStyle.C0(graphics.Colors.a);
            pdfIconStyle.Q0(graphics.Colors.a);
        }
        pdfIconStyle.l0(4);
        final Icon saveIconFromFont = IconFactory.m0('\ue161', pdfIconStyle).c0(100);
        return saveIconFromFont;
    }

    /**
     * Created on the first include and reused afterwards, so the patient id, category and
     * separator passed at creation stay fixed for later opens.
     */
    private MedicationPicker medicamentDialog = null;

    private void openIncludeDialog() {
        final Screen current = ui.Application.f0().Q();
        if (this.medicamentDialog == null) {
            this.medicamentDialog = new MedicationPicker(this.session, "Incluir Medicamentos", this.patientId,
                    this.medicineAttribute, this.medicamentCategory, this.separator, this.medicamentText);
        } else {
            // On later opens only the current list text is reapplied, through applySelection.
            this.medicamentDialog.applySelection(this.medicamentText);
        }
        this.medicamentDialog.Ib();
        final String back = IwMobileApp.getInstance().translate("TT_Back");
        // Result code 1 copies the picker's selected text into the panel through
        // setMedicamentText; every code then returns to the captured screen with the same
        // transition. The new list reaches the server only through a later Save.
        final ui.Action onClose = new ui.Action(back) {
            @Override
            public void g(final events.ActionEvent arg0) {
                final int code = AllergyPanel.this.medicamentDialog.getResultCode();
                final MedicationPicker dialog = AllergyPanel.this.medicamentDialog;
                if (code == 1) {
                    AllergyPanel.this.setMedicamentText(AllergyPanel.this.medicamentDialog.getSelectedText());
                    current.Fb(config.CommonTransitions.n());
                    current.Kb();
                } else {
                    current.Fb(config.CommonTransitions.n());
                    current.Kb();
                }
            }
        };
        this.medicamentDialog.kb(onClose);
    }

    @Override
    public void onChanged(final ItemSelector arg0) {
        this.updateSaveButton();
    }

    /**
     * Public entry point for the filled allergy report; it delegates to buildReport.
     */
    public String getReport() {
        return this.buildReport();
    }

    /**
     * Splits the cleaned template at its last "<tr" and last "</tr>" into a head, one row template
     * and a trailer. Example:
     * "<table><tr>$P{ALLERGYCLASSIF}</tr><tr>$P{MEDICAMENTNAME}</tr></table>" with medicaments A
     * and B gives the filled head, then "<tr>A</tr><tr>B</tr>", then "</table>". Any exception
     * produces the fixed error text instead.
     */
    private String buildReport() {
        String text = "";
        final String defaultnotes = "";
        String notes = "";
        try {
            if (this.messageTemplate == null) {
                return "Mensagem 7065 não configurada";
            }
            // Cuts everything up to the first "-->". The result is kept in a local copy, so every
            // call starts from the stored template.
            String fullTemplate = this.messageTemplate;
            if (fullTemplate.contains("<!--") && fullTemplate.contains("-->")) {
                fullTemplate = fullTemplate.substring(
                        fullTemplate.indexOf("-->") + 3, fullTemplate.length());
            }
            // Carriage returns and line feeds are stripped so that the output is a single line.
            fullTemplate = util.StringUtils.a(fullTemplate, "\r", "");
            fullTemplate = util.StringUtils.a(fullTemplate, "\n", "");
            // The saved classification is used unless a save or removal happened in this visit; a
            // classification index of -1 blanks it in either case.
            String classif = this.savedClassification;
            if (this.saveDone == this.STATUS_ON) {
                classif = this.classificationField.getText();
            }
            if (this.classificationField.getIndex() == -1) {
                classif = "";
            }
            // Notes follow the same saved-versus-live rule, and null becomes the empty default.
            notes = this.savedNotes;
            if (this.saveDone == this.STATUS_ON) {
                notes = this.notesField.getText();
            }
            if (notes == null) {
                notes = defaultnotes;
            }
            // The last table row of the template is repeated once per medicament
            final int startIndex = fullTemplate.lastIndexOf("<tr");
            final int endIndex = fullTemplate.lastIndexOf("</tr>");
            final String head = fullTemplate.substring(0, startIndex);
            final String trailer = fullTemplate.substring(endIndex + "</tr>".length(),
                    fullTemplate.length());
            final String template = fullTemplate.substring(startIndex,
                    endIndex + "</tr>".length());
            // The classification and notes placeholders are replaced only in the head; the
            // medicament placeholder is replaced only in the row template.
            final String reportText = new StringBuilder(
                    util.StringUtils.a(util.StringUtils.a(head, "$P{ALLERGYCLASSIF}", classif),
                            "$P{ALLERGYNOTES}", notes)).toString();
            final StringBuilder rows = new StringBuilder();
            final Iterator it = this.medicamentList.records.iterator();
            while (it.hasNext()) {
                final Record record = (Record) it.next();
                final String row = util.StringUtils.a(template, "$P{MEDICAMENTNAME}",
                        record.getField(this.medicineAttribute).getString());
                rows.append(row);
            }
            return new StringBuilder(reportText).append(rows.toString()).append(trailer).toString();
        } catch (Exception exception) {
            text = "Error performing tags Allergies";
        }
        return text;
    }

    /**
     * Rebuilds the list from medicamentList and refills medicamentRows. An empty or null list
     * shows the shared empty label in a FlowLayout with I0(0); otherwise a vertical box with
     * I0(10) gets one row per record. The map is cleared together with the panel, so that it never
     * refers to rows that are no longer shown.
     */
    private void refreshMedicamentRows() {
        this.medicamentListPanel.B8();
        this.medicamentRows.clear();
        if (this.medicamentList == null || this.medicamentList.records.isEmpty()) {
            this.medicamentListPanel.l1().I0(0);
            this.medicamentListPanel.V8(new layouts.FlowLayout(4));
            this.medicamentListPanel.d7(this.emptyLabel);
        } else {
            this.medicamentListPanel.V8(layouts.BoxLayout.u());
            this.medicamentListPanel.l1().I0(10);
            final String scanAttr = this.medicineAttribute;
            final Iterator iterator = this.medicamentList.records.iterator();
            while (iterator.hasNext()) {
                final Record rec = (Record) iterator.next();
                // The same medicament name is used as the row's text, in K9 and in its label.
                final String name = rec.getField(scanAttr).getString();
                final widgets.SelectableRow row = new widgets.SelectableRow(name);
                row.Q9("");
                row.K9(name);
                row.w9(true);
                final widgets.SpanLabel label = new widgets.SpanLabel(name);
                label.l1().n1((byte) 2);
                label.l1().d1(1, 0, 1, 1);
                label.l9().S0(Font.B(64, 0, 0));
                label.l9().Q0(ColorPalette.colorForestGreen);
                row.e7("Center", label);
                // Checked rows show their text in bold
                row.t(evt -> {
                    for (ui.Component child : row) {
                        if (child instanceof widgets.SpanLabel) {
                            if (row.u9()) {
                                ((widgets.SpanLabel) child).l9().S0(Font.B(64, 1, 0));
                                continue;
                            }
                            ((widgets.SpanLabel) child).l9().S0(Font.B(64, 0, 0));
                        }
                    }
                    row.h();
                });
                final styles.Style style = row.l1();
                style.n1((byte) 2);
                style.d1(0, 1, 0, 0);
                // Recording the row-to-record pair lets countSelected and collectUnselected map
                // rows back to the data.
                this.medicamentRows.put(row, rec);
                this.medicamentListPanel.d7(row);
            }
        }
        // Called once after the rebuild, whichever branch was taken.
        this.medicamentListPanel.h();
    }

    /**
     * The attribute and separator must be set before loadAllergies, because applyRecord parses the
     * stored list with them. Errors raised here are shown in a message box; loadAllergies has its
     * own catch.
     */
    private void loadConfig() {
        try {
            this.messageTemplate = ComponentFactory.loadTemplate(this.session, 7065L);
            // The category parameter falls back to "TCMEDICAMENTOS" when it is not set.
            if ((this.medicamentCategory = CacheManager.getSystemParameterOrDefault("SCC_MEDICAMENT_CATEGORY",
                    "TCMEDICAMENTOS")).contains("|")) {
                this.medicamentCategory = this.medicamentCategory.substring(0,
                        this.medicamentCategory.indexOf("|"));
            }
            this.medicineAttribute = CacheManager.getSystemParameterOrDefault("SCC_MEDICINE_ATTRIBNAME", "FARMACO");
            this.separator = CacheManager.getSystemParameterOrDefault("SCC_MEDICAMENT_SEPARATOR", "|");
            if (this.separator.equals(".")) {
                this.separator = "|";
            }
            this.loadAllergies();
        } catch (Exception e) {
            MessageBox.show(MessageType.ERROR, DialogOptions.OK, e.getMessage());
        }
    }

    /**
     * The one place that updates medicamentText, the medicament field, medicamentList and the row
     * widgets together; removal, the picker and applyRecord all go through it.
     */
    private void setMedicamentText(final String mediclist) {
        this.medicamentText = mediclist;
        this.medicamentField.setText(mediclist);
        this.medicamentField.h();
        this.medicamentList = this.parseMedicaments(mediclist);
        this.refreshMedicamentRows();
    }

    /**
     * Enables the button and recolors its icon with the same flag: true when the classification
     * text differs from savedClassification, or when the editor text from B7() differs from
     * savedNotes.
     */
    final void updateSaveButton() {
        final boolean clsChanged = (this.classificationField.getText() != this.savedClassification) ? true : false;
        final String value = this.notesField.getEditor().B7();
        final boolean notesChanged = (value != null && this.savedNotes == null)
                || (value == null && this.savedNotes != null)
                || !value.equals(this.savedNotes);
        this.saveButton.B5(clsChanged || notesChanged);
        this.saveButton.i(this.createSaveIcon(clsChanged || notesChanged));
        this.saveButton.o();
    }

    /**
     * Keeps the last load response; only its "rsResult" set is read.
     */
    private Map<String, RecordSet> resultMap;

    /**
     * Reads patient columns A.* from GlbPatient joined to CapAdmission on A.ID = B.IDPatient. The
     * filter is B.ID equal to the session's admission id.
     */
    private void loadAllergies() {
        try {
            final RecordSet rsInput = new RecordSet();
            final DataField newField = new DataField("NAME", "String", "A.*");
            final Record inputRec = new Record();
            inputRec.add(newField);
            rsInput.add(inputRec);
            final Record filterRec = new Record();
            // The filter uses the session's admission id, so the join returns the patient of that
            // admission.
            final DataField filterField = new DataField("B.ID", "Long", Long.valueOf(this.session.getAdmissionId()));
            filterRec.add(filterField);
            final RecordSet rsFilter = new RecordSet();
            rsFilter.add(filterRec);
            final Map<String, Object> params = new HashMap<String, Object>();
            params.put("rsInput", rsInput);
            params.put("rsFilter", rsFilter);
            params.put("TableName", "GlbPatient");
            params.put("JoinTableName", "CapAdmission");
            params.put("Join", "A.ID = B.IDPatient");
            params.put("OrderBy", "");
            params.put("Security", 0);
            // A null response or an empty "rsResult" raises an exception whose message is shown;
            // applyRecord then never runs and patientId stays null, which blocks later saves.
            this.resultMap = this.session.callService("BOGetDpcExec", "MtsGetExeDpcTable", "GetRecordJoin", params);
            if (this.resultMap == null || this.resultMap.get("rsResult") == null
                    || this.resultMap.get("rsResult").records.isEmpty()) {
                throw new Exception("Erro ao obter alergias do paciente.");
            }
            this.applyRecord(this.resultMap.get("rsResult"));
        } catch (Exception e) {
            MessageBox.show(MessageType.ERROR, DialogOptions.OK, e.getMessage());
        }
    }

    /**
     * Reads only the first result record. A null ALLERGYCLASSIF leaves the selection and
     * savedClassification as they were, while notes and the medicament list are always applied.
     */
    private void applyRecord(final RecordSet rsResult) {
        this.patientId = (Long) rsResult.records.get(0).getField("ID").getValue();
        final String notes = rsResult.records.get(0).getField("ALLERGYNOTES").getString();
        final Integer classif = (Integer) rsResult.records.get(0).getField("ALLERGYCLASSIF").getValue();
        final String mediclist = rsResult.records.get(0).getField("ALLERGYMEDICLIST").getString();
        if (classif != null) {
            // The stored value is the classification index, matching the index that saveChanges
            // writes.
            this.classificationField.setIndexOrClear(classif);
            this.savedClassification = this.classificationField.getText();
        }
        this.savedNotes = notes;
        this.notesField.setText(notes);
        this.medicamentText = mediclist;
        this.setMedicamentText(mediclist);
    }

    /**
     * Compares only classification and notes against the baseline: each counts as unchanged when
     * both sides are unset or both hold equal text. The medicament text is sent with the record
     * but does not count as a change on its own. After a successful write the baseline is
     * refreshed, the button is re-evaluated and saveDone becomes STATUS_ON.
     */
    private void saveChanges() {
        try {
            final boolean clsNull = (this.savedClassification == null
                    && this.classificationField.getIndex() == -1);
            final boolean clsSame = clsNull || (this.savedClassification != null
                    && this.classificationField.getIndex() != -1
                    && this.savedClassification.equals(this.classificationField.getText()));
            final boolean notesNull = (this.savedNotes == null && this.notesField.getText() == "");
            final boolean notesSame = notesNull || (this.savedNotes != null
                    && this.notesField.getText() != null && this.savedNotes.equals(this.notesField.getText()));
            if (clsSame && notesSame) {
                MessageBox.show(MessageType.INFORMATION, DialogOptions.OK, "Não houve alterações.");
                return;
            }
            if (this.patientId == null) {
                throw new Exception("IDPatient null!");
            }
            final RecordSet rsInput = new RecordSet();
            final Record record = new Record();
            record.add(new DataField("ID", "Long", this.patientId));
            // The selected index, not its text, is stored.
            record.add(new DataField("ALLERGYCLASSIF", "Integer", this.classificationField.getIndex()));
            String notesText = this.notesField.getText();
            if (notesText != null && notesText.length() == 0) {
                notesText = "";
            }
            record.add(new DataField("ALLERGYNOTES", "String", notesText));
            String medicText = this.medicamentField.getText();
            if (medicText != null && medicText.length() == 0) {
                medicText = "";
            }
            record.add(new DataField("ALLERGYMEDICLIST", "String", medicText));
            record.add(new DataField("_SETNULL", "String", ""));
            record.add(new DataField("_NEWROW", "Integer", 0));
            record.add(new DataField("_KEYNAME", "String", "ID"));
            rsInput.add(record);
            final Map<String, Object> serviceParams = new HashMap<String, Object>();
            serviceParams.put("rsInput", rsInput);
            serviceParams.put("TableName", "GlbPatient");
            IwMobileApp.getInstance().getActiveService().execute("BOSetDpcExec", "MtsSetExeDpcTable", "UpdRecord",
                    serviceParams);
            // The baseline is updated only after execute returns, so a failed call leaves the
            // pending changes visible.
            this.savedNotes = this.notesField.getText();
            this.savedClassification = this.classificationField.getText();
            this.updateSaveButton();
            this.saveDone = STATUS_ON;
            MessageBox.show(MessageType.INFORMATION, DialogOptions.OK, "Atributos salvos !");
        } catch (Exception e) {
            MessageBox.show(MessageType.ERROR, DialogOptions.OK, "Erro ao salvar alterações.\n\n" + e.getMessage());
        }
    }

    /**
     * Starts as a vertical box with I0(10); refreshMedicamentRows later switches the layout and I0
     * to suit an empty or filled list.
     */
    private ui.Panel createMedicamentPanel() {
        final ui.Panel panel = new ui.Panel(layouts.BoxLayout.u());
        final styles.Style style = panel.l1();
        style.C0(ColorPalette.colorSteelBlue);
        style.Q0(ColorPalette.colorTeal);
        style.I0(10);
        return panel;
    }

    /**
     * Shown in place of rows when the list is empty, styled like the row labels.
     */
    private widgets.SpanLabel createEmptyLabel() {
        final widgets.SpanLabel label = new widgets.SpanLabel("( vazia )");
        label.l1().n1((byte) 2);
        label.l1().d1(1, 0, 1, 1);
        label.l9().S0(Font.B(64, 0, 0));
        label.l9().Q0(ColorPalette.colorForestGreen);
        return label;
    }

    /**
     * Its action leaves without asking when classification (code) and notes (code2) both match the
     * baseline under the same rules as saveChanges; otherwise it asks for confirmation first.
     * Either way of leaving resets saveDone, so a later report uses the saved values again.
     */
    private Button2 createBackButton() {
        final styles.Style backIconStyle = styles.StyleFactory.j().g("Button");
        backIconStyle.C0(ColorPalette.colorForestGreen);
        backIconStyle.Q0(ColorPalette.colorForestGreen);
        backIconStyle.l0(4);
        final Icon backIcon = IconFactory.m0('\ue5c4', backIconStyle).c0(100);
        final Button2 backButton = new Button2("Voltar", backIcon);
        backButton.l1().l0(4);
        backButton.K7(2);
        final styles.Style normal = backButton.A2();
        normal.S0(Font.B(64, 0, 8));
        normal.Q0(ColorPalette.colorForestGreen);
        normal.C0(graphics.Colors.d);
        final styles.Style hover = backButton.f2();
        hover.S0(Font.B(64, 0, 8));
        hover.Q0(graphics.Colors.a);
        hover.C0(graphics.Colors.a);
        backButton.l1().l0(4);
        backButton.i0(new events.ActionListener() {
            @Override
            public void actionPerformed(final events.ActionEvent arg0) {
                final int code = (AllergyPanel.this.savedClassification == null
                        && AllergyPanel.this.classificationField.getIndex() == -1)
                                || (AllergyPanel.this.savedClassification != null
                                        && AllergyPanel.this.classificationField.getIndex() != -1
                                        && AllergyPanel.this.savedClassification.equals(AllergyPanel.this.classificationField.getText()))
                                                ? 1
                                                : 0;
                final int code2 = ((AllergyPanel.this.savedNotes == null
                        && AllergyPanel.this.notesField.getText() == "")
                                || (AllergyPanel.this.savedNotes != null && AllergyPanel.this.notesField.getText() != null
                                        && AllergyPanel.this.savedNotes.equals(AllergyPanel.this.notesField.getText()))) ? 1
                                                : 0;
                if (code != 0 && code2 != 0) {
                    AllergyPanel.this.saveDone = AllergyPanel.this.STATUS_OFF;
                    // Leaves by calling U9().g(null) on the current screen.
                    ui.Application.f0().Q().U9().g(null);
                    return;
                }
                if (!MessageBox.show(MessageType.CONFIRMATION, DialogOptions.YES_NO,
                        "Deseja sair sem salvar as alterações feitas ? (s/n)")) {
                    return;
                }
                AllergyPanel.this.saveDone = AllergyPanel.this.STATUS_OFF;
                ui.Application.f0().Q().U9().g(null);
            }
        });
        return backButton;
    }

}
