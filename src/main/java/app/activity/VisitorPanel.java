/*
 * Shows the visitors linked to one patient admission as a list of selectable rows, and lets the
 * user record check-in or check-out times, register a new visitor and open a visitor's photo.
 * reloadVisitors queries the server through the session using the admission and patient ids and
 * stores the result set in results. populateList then turns each record into a row and keeps the
 * row-to-record pairs in rowRecords. Each action reads the user's choice back through
 * getSelectedRecords, sends new or changed records through ComponentFactory.execute, and then
 * calls reloadVisitors so the list matches the stored data. The mode passed to the constructor
 * fixes the whole screen to entry when it is 1 and to exit for any other value.
 */
package app.activity;

import api.DataField;
import api.Record;
import api.RecordSet;
import api.Session2;
import app.admission.DatePromptDialog;
import app.admission.StatusPanel;
import app.model.CacheManager;
import app.model.ComponentFactory;
import app.model.DialogFactory;
import app.model.DialogOptions;
import app.model.MessageBox;
import app.model.MessageType;
import app.model.PatientRecord;
import app.pdf.SettingsHandler;
import com.iw.mobile.ColorPalette;
import com.iw.mobile.IwMobileApp;
import graphics.Colors;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import ui.Action;
import ui.Application;
import ui.Stroke;
import ui.Font;
import ui.Button2;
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
import widgets.SpanLabel;
import widgets.SelectableRow;

/**
 * mode, session, patientId and admissionId are set once in the constructor and read by every query
 * and save. The list, results, rowRecords, searchText and status change as the user works.
 */
public class VisitorPanel extends StatusPanel {
    /**
     * Last result set returned by reloadVisitors. populateList reads it directly, so it must be
     * set before any search runs. It keeps its previous value when the server response carries no
     * rsResult.
     */
    private RecordSet results;
    private final Button2 backButton;
    private final Button2 entryExitButton;
    private final DialogFactory.InputDialog searchField;
    private final DialogFactory searchFactory = new DialogFactory();
    private SettingsHandler settingsHandler;
    private final Button2 settingsButton;
    private final Button2 visitorButton;
    /**
     * Maps each SelectableRow on screen to the Record it displays. It is cleared and refilled
     * whenever the list is rebuilt, so a row from an older build never resolves to a record.
     * Iteration follows HashMap order, not the order on screen.
     */
    private HashMap rowRecords = new HashMap();
    public final int unsetValue = -1;
    /**
     * Starts at -1, the same value as unsetValue, and becomes 1 once an entry or exit registration
     * has been sent without error. getStatus exposes it to the caller.
     */
    private int status = -1;
    /**
     * Trimmed filter text, where null means no filter. reloadVisitors recomputes it from the field
     * and searchAction overwrites it. populateList filters only when it is non-empty.
     */
    String searchText = null;
    /**
     * Runs when the search field fires. It stores the trimmed text first because populateList
     * checks searchText, then passes the untrimmed field text as the key. Filtering works on the
     * rows already in results and sends no new server query.
     */
    Action searchAction = new Action("searchCmd_Name") {
        @Override
        public void run(ActionEvent e) {
            VisitorPanel.this.searchText = VisitorPanel.this.searchField.getText().trim();
            VisitorPanel.this.populateList(VisitorPanel.this.searchField.getText());
        }
    };
    private Long admissionId;
    private final Button2 imageButton;
    private final Panel listPanel;
    /**
     * 1 selects entry registration, with its titles, button and query key 102. Any other value
     * selects exit, with query key 103.
     */
    private int mode;
    private Long patientId;
    private Session2 session;

    /**
     * Builds the buttons and search field before the list and footer, and calls reloadVisitors
     * last because that call needs listPanel and searchField to exist. reloadVisitors also fills
     * the list from the server.
     */
    public VisitorPanel(Session2 session, int mode, Long patientId, Long admissionId) {
        this.session = session;
        this.mode = mode;
        this.patientId = patientId;
        this.admissionId = admissionId;
        if (mode == 1) {
            setTitle("Registro de Entrada");
        } else {
            setTitle("Registro de Saída");
        }
        this.entryExitButton = createEntryExitButton();
        this.imageButton = createImageButton();
        this.backButton = createBackButton();
        this.visitorButton = createVisitorButton();
        this.settingsHandler = new SettingsHandler();
        this.settingsButton = createSettingsButton();
        // Binding searchAction here means that submitting the field re-filters the current
        // results.
        this.searchField = this.searchFactory.createInputDialogWithAction("Filtrar por", true, true, false, this.searchAction);
        Border spacing1 = Border.border(1, Colors.lightGray);
        Border spacing2 = Border.zero();
        Panel searchPanel = new Panel(BoxLayout.create());
        searchPanel.getStyle().setSpacing(Border.of(spacing2, spacing1, spacing2, spacing2));
        searchPanel.getStyle().setAlignment((byte) 2);
        searchPanel.getStyle().setMargin(0, 2, 1, 1);
        searchPanel.add(this.searchField);
        this.listPanel = new Panel(BoxLayout.create());
        this.listPanel.setScrollable(true);
        this.listPanel.setFitContent(false);
        // One row of four cells, filled below in the order entry/exit, image, new visitor and
        // settings.
        Panel buttonsPanel = new Panel(new GridLayout(1, 4));
        Style buttonsPanelStyle = buttonsPanel.getStyle();
        buttonsPanelStyle.setAlignment((byte) 2);
        buttonsPanelStyle.setMargin(0, 1, 1, 1);
        Panel footer = new Panel(new BorderLayout());
        footer.getStyle().setSpacing(Border.of(spacing1, spacing2, spacing2, spacing2));
        footer.getStyle().setAlignment((byte) 2);
        footer.getStyle().setMargin(1, 0, 0, 0);
        buttonsPanel.add(this.entryExitButton);
        buttonsPanel.add(this.imageButton);
        buttonsPanel.add(this.visitorButton);
        buttonsPanel.add(this.settingsButton);
        footer.add("Center", buttonsPanel);
        setLayout(new BorderLayout());
        add("Center", this.listPanel);
        add("South", footer);
        // The screen opens already populated. A failed query shows an error message instead of
        // throwing out of the constructor, because reloadVisitors catches its own exceptions.
        reloadVisitors();
    }

    /**
     * Creates the main action button, with an icon and caption that follow mode. The click handler
     * checks mode again at click time to choose between registerEntry and registerExit.
     */
    private Button2 createEntryExitButton() {
        Icon largerIcon;
        String caption;
        Style iconStyle = StyleFactory.getInstance().getStyle("Button");
        iconStyle.setBackground(ColorPalette.colorForestGreen);
        iconStyle.setForeground(ColorPalette.colorForestGreen);
        iconStyle.setFontSize(4);
        if (this.mode == 1) {
            largerIcon = IconFactory.createIcon((char) 60023, iconStyle).withSize(100);
            caption = "Reg. Entrada";
        } else {
            largerIcon = IconFactory.createIcon((char) 59834, iconStyle).withSize(100);
            caption = "Reg. Saída";
        }
        Button2 entryBtn = new Button2(caption, largerIcon);
        entryBtn.setOrientation(2);
        entryBtn.getStyle().setFontSize(4);
        Style normalStyle = entryBtn.getNormalStyle();
        normalStyle.setBorder(Font.createBorder(64, 0, 8));
        normalStyle.setForeground(ColorPalette.colorForestGreen);
        normalStyle.setBackground(Colors.white);
        Style hoverStyle = entryBtn.getHoverStyle();
        hoverStyle.setBorder(Font.createBorder(64, 0, 8));
        hoverStyle.setForeground(Colors.lightGray);
        hoverStyle.setBackground(Colors.lightGray);
        Style pressedStyle = entryBtn.getPressedStyle();
        pressedStyle.setBorder(Font.createBorder(64, 0, 8));
        pressedStyle.setForeground(Colors.lightGray);
        pressedStyle.setBackground(Colors.lightGray);
        entryBtn.getStyle().setAlignment((byte) 2);
        entryBtn.getStyle().setMargin(0, 0, 0, 1);
        entryBtn.getStyle().setFontSize(4);
        entryBtn.setActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                if (VisitorPanel.this.mode == 1) {
                    VisitorPanel.this.registerEntry();
                } else {
                    VisitorPanel.this.registerExit();
                }
            }
        });
        return entryBtn;
    }

    /**
     * Creates the settings button. A click runs the action supplied by the SettingsHandler created
     * in the constructor and passes the click event through.
     */
    private Button2 createSettingsButton() {
        Style iconStyle = StyleFactory.getInstance().getStyle("Button");
        iconStyle.setBackground(ColorPalette.colorForestGreen);
        iconStyle.setForeground(ColorPalette.colorForestGreen);
        iconStyle.setFontSize(4);
        Icon largerIcon = IconFactory.createIcon((char) 59576, iconStyle).withSize(100);
        Button2 settingsBtn = new Button2("Ajustes", largerIcon);
        settingsBtn.setOrientation(2);
        Style normalStyle = settingsBtn.getNormalStyle();
        normalStyle.setBorder(Font.createBorder(64, 0, 8));
        normalStyle.setForeground(ColorPalette.colorForestGreen);
        normalStyle.setBackground(Colors.lightGray);
        Style hoverStyle = settingsBtn.getHoverStyle();
        hoverStyle.setBorder(Font.createBorder(64, 0, 8));
        hoverStyle.setForeground(Colors.lightGray);
        hoverStyle.setBackground(Colors.lightGray);
        settingsBtn.getStyle().setFontSize(4);
        settingsBtn.setActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                VisitorPanel.this.settingsHandler.getAction().run(e);
            }
        });
        return settingsBtn;
    }

    /**
     * Creates one new visit-log row for each selected visitor, all sharing the date picked in the
     * prompt. Nothing is sent when no visitor is selected or the dialog result is 0. Any exception
     * from the dialog, from record access or from the server call is caught and shown with its
     * message.
     */
    private void registerEntry() {
        try {
            RecordSet visitors = getSelectedRecords();
            if (visitors.records.isEmpty()) {
                MessageBox.show(MessageType.INFORMATION, DialogOptions.OK, "Nenhum visitante foi selecionado.");
                return;
            }
            DatePromptDialog dialog = new DatePromptDialog("Registrar Entrada", "Data/Hora de Entrada", new Date(), 0);
            dialog.show();
            if (dialog.getResult() != 0) {
                Date entryDate = dialog.getStartDate();
                RecordSet logEntries = new RecordSet();
                // Each row has a null ID, _NEWROW 1 and _KEYNAME ID, which marks it as an insert.
                // The visitor's ID becomes IDPATIENTVISITOR and the panel's admission id becomes
                // IDADMISSION. For example, three selected visitors give three rows with the same
                // CHECKINDATE.
                for (Record visitor : visitors.records) {
                    Record entry = new Record();
                    entry.add(new DataField("ID", "Long", null));
                    entry.add(new DataField("IDADMISSION", "Long", this.admissionId));
                    entry.add(new DataField("IDPATIENTVISITOR", "Long", (Long) visitor.getField("ID").getValue()));
                    entry.add(new DataField("CHECKINDATE", "Date", entryDate));
                    entry.add(new DataField("_NEWROW", "Integer", 1));
                    entry.add(new DataField("_KEYNAME", "String", "ID"));
                    logEntries.add(entry);
                }
                Map params = new HashMap();
                params.put("rsInput", logEntries);
                // All rows go to CapPatientVisitLog in a single call. status is set and the list
                // reloaded only if that call returns without throwing.
                ComponentFactory.execute(this.session, "CapPatientVisitLog", logEntries);
                MessageBox.show(MessageType.INFORMATION, DialogOptions.OK, "Operação concluída");
                this.status = 1;
                // Reloading rebuilds every row, so the selection is cleared after a successful
                // registration.
                reloadVisitors();
            }
        } catch (Exception e) {
            MessageBox.show(MessageType.ERROR, DialogOptions.OK, "Erro ao efetuar registro de entrada.\n\n" + e.getMessage());
        }
    }

    /**
     * Follows the same steps as registerEntry, but updates existing log rows instead of inserting
     * new ones.
     */
    private void registerExit() {
        try {
            RecordSet visitors = getSelectedRecords();
            if (visitors.records.isEmpty()) {
                MessageBox.show(MessageType.INFORMATION, DialogOptions.OK, "Nenhum visitante foi selecionado.");
                return;
            }
            DatePromptDialog dialog = new DatePromptDialog("Registrar Saída", "Data/Hora de Saída", new Date(), 0);
            dialog.show();
            if (dialog.getResult() != 0) {
                Date exitDate = dialog.getStartDate();
                RecordSet logEntries = new RecordSet();
                for (Record visitor : visitors.records) {
                    Record entry = new Record();
                    // The key comes from IDPATIENTVISITLOG in the selected record, which the
                    // exit-mode query results are expected to carry. _NEWROW 0 makes this an
                    // update of that log row that sets only CHECKOUTDATE.
                    entry.add(new DataField("ID", "Long", (Long) visitor.getField("IDPATIENTVISITLOG").getValue()));
                    entry.add(new DataField("CHECKOUTDATE", "Date", exitDate));
                    entry.add(new DataField("_NEWROW", "Integer", 0));
                    entry.add(new DataField("_KEYNAME", "String", "ID"));
                    logEntries.add(entry);
                }
                Map params = new HashMap();
                params.put("rsInput", logEntries);
                ComponentFactory.execute(this.session, "CapPatientVisitLog", logEntries);
                MessageBox.show(MessageType.INFORMATION, DialogOptions.OK, "Operação concluída");
                this.status = 1;
                reloadVisitors();
            }
        } catch (Exception e) {
            MessageBox.show(MessageType.ERROR, DialogOptions.OK, "Erro ao efetuar registro de saída.\n\n" + e.getMessage());
        }
    }

    /**
     * Opens RelativeForm either empty when isNew is true or loaded with the one selected visitor,
     * and saves through the form's back action. Editing requires exactly one selected row; zero or
     * several rows stop with a message.
     */
    private void editVisitor(boolean isNew) {
        try {
            String title = "Editar Cadastro";
            Record visitor = null;
            if (!isNew) {
                RecordSet visitorRs = getSelectedRecords();
                if (visitorRs == null || visitorRs.records.size() != 1) {
                    MessageBox.show(MessageType.INFORMATION, DialogOptions.OK, "Selecione um visitante para editar o seu cadastro.");
                    return;
                }
                visitor = visitorRs.records.get(0);
            } else {
                title = "Cadastro de Visitante";
            }
            // Captured before form.show(), so it refers to the screen that was current before the
            // form appeared. Both the cancel path and the success path of the back action close
            // this screen.
            final Screen screen = Application.getInstance().getCurrentScreen();
            final RelativeForm form = new RelativeForm(this.session, title, this.patientId);
            if (!isNew) {
                form.loadData(visitor);
            }
            form.show();
            form.setBackAction(new Action(translate("TT_Back")) {
                @Override
                public void run(ActionEvent e) {
                    // A form result of -1 closes without saving. Any other result builds a single
                    // GlbPatientVisitor record from the form's person data.
                    switch (form.getResult()) {
                        case -1:
                            screen.close();
                            return;
                        default:
                            PatientRecord data = form.getPersonData();
                            RecordSet rs = new RecordSet();
                            Record rec = new Record();
                            // Field order matters here, because the update branch refers to fields
                            // by position: ID 0, NAME 1, IDIMAGE 2, KINSHIP 3, BLOCKED 4,
                            // IDNUMBER1 5 and IDNUMBER2 6.
                            rec.add(new DataField("ID", "Long", data.getId()));
                            rec.add(new DataField("NAME", "String", data.getName()));
                            DataField photo = new DataField("IDIMAGE", "Long", data.getIdImage());
                            rec.add(photo);
                            DataField kinship = new DataField("KINSHIP", "Integer", data.getKinship());
                            rec.add(kinship);
                            DataField blocked = new DataField("BLOCKED", "Integer", data.getBlocked());
                            rec.add(blocked);
                            DataField idNumber1 = new DataField("IDNUMBER1", "String", data.getIdNumber1());
                            rec.add(idNumber1);
                            DataField idNumber2 = new DataField("IDNUMBER2", "String", data.getIdNumber2());
                            rec.add(idNumber2);
                            rec.add(new DataField("IDPatient", "Long", data.getIdPatient()));
                            // A new visitor is only flagged as an insert and gets no list of
                            // fields to clear.
                            if (isNew) {
                                rec.add(new DataField("_NEWROW", "Integer", 1));
                            } else {
                                // Pipe-delimited positions of the fields to be cleared on update
                                String setNull = "";
                                // pre2 holds the leading pipe until the first null field is
                                // written, so the string starts with exactly one pipe and each
                                // position is followed by one. Only KINSHIP null gives |3|.
                                // IDIMAGE and KINSHIP null give |2|3|. IDNUMBER1 and IDNUMBER2
                                // null give |5|6|. Only IDNUMBER2 null gives |6|, because pre took
                                // the pipe from pre2 at the IDNUMBER1 step.
                                String pre = "";
                                String pre2;
                                if (photo.getValue() == null) {
                                    setNull = "|2|";
                                    pre2 = "";
                                } else {
                                    pre2 = "|";
                                }
                                if (kinship.getValue() == null) {
                                    setNull = String.valueOf(setNull) + pre2 + "3|";
                                    pre2 = "";
                                }
                                if (blocked.getValue() == null) {
                                    setNull = String.valueOf(setNull) + pre2 + "4|";
                                    pre2 = "";
                                }
                                if (idNumber1.getValue() == null) {
                                    setNull = String.valueOf(setNull) + pre2 + "5|";
                                } else {
                                    // pre takes pre2 only when IDNUMBER1 has a value. If IDNUMBER1
                                    // was null, its entry has already written any leading pipe, so
                                    // pre stays empty.
                                    pre = pre2;
                                }
                                if (idNumber2.getValue() == null) {
                                    setNull = String.valueOf(setNull) + pre + "6|";
                                }
                                // _SETNULL is left out when every optional field has a value, so
                                // such an update clears no fields.
                                if (setNull.length() > 0) {
                                    rec.add(new DataField("_SETNULL", "String", setNull));
                                }
                                rec.add(new DataField("_NEWROW", "Integer", 0));
                            }
                            rec.add(new DataField("_KEYNAME", "String", "ID"));
                            rs.add(rec);
                            try {
                                Map params = new HashMap();
                                params.put("rsInput", rs);
                                // On success the list is reloaded and the screen closed. On
                                // failure the message is shown and the form stays open so the user
                                // can try again.
                                ComponentFactory.execute(VisitorPanel.this.session, "GlbPatientVisitor", rs);
                                MessageBox.show(MessageType.INFORMATION, DialogOptions.OK, "Operação concluída");
                                VisitorPanel.this.reloadVisitors();
                                screen.close();
                                return;
                            } catch (Exception ex) {
                                MessageBox.show(MessageType.ERROR, DialogOptions.OK, ex.getMessage());
                                return;
                            }
                    }
                }
            });
        } catch (Exception e) {
            // Catches failures while preparing or showing the form, such as reading the selected
            // record.
            MessageBox.show(MessageType.ERROR, DialogOptions.OK, e.getMessage());
        }
    }

    // Expands a selected row and collapses an unselected one
    static void toggleRowHeight(SelectableRow visitorPanel, ActionEvent event) {
        // Heights 90 and 30 match the expanded height that selectRow sets and the collapsed height
        // that populateList gives each row, so a toggled row returns to the size it was built
        // with.
        if (visitorPanel.isSelected()) {
            visitorPanel.getContent().getStyle().setHeight(90);
        } else {
            visitorPanel.getContent().getStyle().setHeight(30);
        }
        visitorPanel.revalidate();
    }

    /**
     * Clears the list and the row map before querying, so no stale row maps to an old record. It
     * then asks the server for the visitors of this admission and patient and redraws them through
     * populateList, applying any text already in the search field.
     */
    private void reloadVisitors() {
        this.listPanel.removeAll();
        this.listPanel.refresh();
        this.rowRecords.clear();
        this.searchText = null;
        RecordSet rsFind = new RecordSet();
        if (!(this.searchField.getText() == null || this.searchField.getText().trim().isEmpty())) {
            this.searchText = this.searchField.getText().trim();
        }
        DataField idAdmission = new DataField("IDADMISSION", "Long", this.admissionId);
        DataField idPatient = new DataField("IDPATIENT", "Long", this.patientId);
        Record rec = new Record();
        rec.add(idAdmission);
        rec.add(idPatient);
        rsFind.add(rec);
        // Entry mode reads key index 102 and exit mode reads 103, so each mode lists its own
        // records. registerExit reads IDPATIENTVISITLOG from the exit-mode rows.
        int index = this.mode == 1 ? 102 : 103;
        Map parameters = new HashMap();
        parameters.put("ID", 0L);
        parameters.put("FormID", 1162L);
        parameters.put("KeyIndex", Integer.valueOf(index));
        parameters.put("rsFilter", rsFind);
        parameters.put("rsInput", new RecordSet());
        try {
            // A null response, or one without rsResult, leaves results unchanged and the list
            // empty, since the list was cleared above.
            Map response = this.session.execute("BOGetDpcExec", "MtsGetExeDpcTable", "GetRecordSql", parameters);
            if (!(response == null || response.get("rsResult") == null)) {
                this.results = (RecordSet) response.get("rsResult");
                // populateList runs only when there are rows, so an empty result skips filtering
                // and leaves the list blank.
                if (this.results.records.size() > 0) {
                    populateList(this.searchField.getText());
                } else {
                    this.listPanel.removeAll();
                }
            }
            getWindow().relayout();
        } catch (Exception e) {
            MessageBox.show(MessageType.ERROR, DialogOptions.OK, "Erro ao pesquisar visitantes\n\n" + e.getMessage());
        }
    }

    /**
     * Selects and expands every row whose record ID equals idVisitor. A reload discards the
     * selection, so this is used afterwards to restore the row just viewed. Each record is
     * expected to hold a non-null Long ID.
     */
    private void selectRow(long idVisitor) {
        for (SelectableRow row : (Set<SelectableRow>) this.rowRecords.keySet()) {
            Record rec = (Record) this.rowRecords.get(row);
            if (((Long) rec.getField("ID").getValue()).longValue() == idVisitor) {
                row.setSelected(true);
                ((Panel) row.getContent()).getStyle().setHeight(90);
                this.listPanel.revalidate();
            }
        }
    }

    /**
     * Requires exactly one selected visitor, wraps its record in a PatientRecord and opens
     * ImagePanel. On back, the list is reloaded and the same visitor is selected again by ID
     * before the screen is closed.
     */
    private void showPhoto() {
        try {
            RecordSet visitorRs = getSelectedRecords();
            if (visitorRs == null || visitorRs.records.size() != 1) {
                MessageBox.show(MessageType.INFORMATION, DialogOptions.OK, "Selecione um visitante para visualizar a foto.");
                return;
            }
            Record visitor = visitorRs.records.get(0);
            final Screen screen = Application.getInstance().getCurrentScreen();
            final PatientRecord patient = new PatientRecord(visitor);
            Screen panel = new ImagePanel(this.session, patient);
            panel.show();
            panel.setBackAction(new Action(translate("TT_Back")) {
                @Override
                public void run(ActionEvent e) {
                    // The id is read before reloadVisitors rebuilds every row and clears the
                    // selection, so selectRow can still find the visitor's new row afterwards.
                    long idPhoto = patient.getId();
                    VisitorPanel.this.reloadVisitors();
                    VisitorPanel.this.selectRow(idPhoto);
                    screen.close();
                }
            });
        } catch (Exception e) {
            MessageBox.show(MessageType.ERROR, DialogOptions.OK, e.getMessage());
        }
    }

    /**
     * Rebuilds every row from results, optionally filtered by name, and stores each row's Record
     * in rowRecords. Filtering needs results to be non-empty, searchKey to be non-empty and
     * searchText to be non-empty; in every other case all results are shown.
     */
    private void populateList(String searchKey) {
        RecordSet filteredRecords;
        this.listPanel.removeAll();
        this.listPanel.refresh();
        this.rowRecords.clear();
        // searchKey is the raw field text while searchText is trimmed. A key of two spaces passes
        // this check, but searchText is then null after reloadVisitors or empty after
        // searchAction, so no filter is applied.
        if (this.results.records.size() <= 0 || searchKey.length() <= 0) {
            filteredRecords = this.results;
        } else if (this.searchText == null || this.searchText.isEmpty()) {
            filteredRecords = this.results;
        } else {
            // Matching is done by ComponentFactory.filterRecords against a Name field holding the
            // untrimmed key.
            filteredRecords = ComponentFactory.filterRecords(false, this.results, new DataField("Name", "String", searchKey));
        }
        for (Record rec : filteredRecords.records) {
            String name = rec.getField("NAME").getString();
            String cpf = rec.getField("IDNUMBER1").getString();
            String rg = rec.getField("IDNUMBER2").getString();
            Integer kinship = (Integer) rec.getField("KINSHIP").getValue();
            Integer blocked = (Integer) rec.getField("BLOCKED").getValue();
            String kinshipText = "";
            if (kinship != null) {
                // The kinship code is turned into display text through the cached
                // K_GLB_PERSON_KINSHIP constants. A null code or an empty lookup result leaves the
                // kinship label out.
                kinshipText = CacheManager.getConstantValue(this.session, "K_GLB_PERSON_KINSHIP", kinship);
            }
            Panel visitorPanel = new Panel(BoxLayout.create());
            visitorPanel.getStyle().setAlignment((byte) 2);
            visitorPanel.getStyle().setMargin(1, 0, 1, 1);
            SpanLabel lblName = new SpanLabel(name);
            lblName.getStyle().setAlignment((byte) 2);
            lblName.getStyle().setMargin(1, 0, 1, 1);
            lblName.getTextStyle().setBorder(Font.createBorder(64, 1, 16));
            lblName.getTextStyle().setForeground(ColorPalette.colorForestGreen);
            visitorPanel.addComponent(lblName);
            // A missing CPF or RG is shown as ----, so every row keeps both of these labels.
            if (cpf == null) {
                cpf = "----";
            }
            SpanLabel lblCPF = new SpanLabel("CPF: " + cpf);
            lblCPF.getStyle().setAlignment((byte) 2);
            lblCPF.getStyle().setMargin(1, 0, 1, 1);
            lblCPF.getTextStyle().setBorder(Font.createBorder(64, 1, 0));
            lblCPF.getTextStyle().setForeground(ColorPalette.colorNavy);
            lblCPF.getTextStyle().setBackground(Colors.white);
            visitorPanel.addComponent(lblCPF);
            if (rg == null) {
                rg = "----";
            }
            SpanLabel lblRG = new SpanLabel("RG: " + rg);
            lblRG.getStyle().setAlignment((byte) 2);
            lblRG.getStyle().setMargin(1, 0, 1, 1);
            lblRG.getTextStyle().setBorder(Font.createBorder(64, 1, 0));
            lblRG.getTextStyle().setForeground(ColorPalette.colorNavy);
            lblRG.getTextStyle().setBackground(Colors.white);
            visitorPanel.addComponent(lblRG);
            if (kinshipText != null && kinshipText.length() > 0) {
                SpanLabel lblKinship = new SpanLabel("Parentesco: " + kinshipText);
                lblKinship.getStyle().setAlignment((byte) 2);
                lblKinship.getStyle().setMargin(1, 0, 1, 1);
                lblKinship.getTextStyle().setBorder(Font.createBorder(64, 1, 0));
                lblKinship.getTextStyle().setForeground(ColorPalette.colorForestGreen);
                lblKinship.getTextStyle().setBackground(Colors.white);
                visitorPanel.addComponent(lblKinship);
            }
            // The situation label appears only when BLOCKED has a value. 1 shows Bloqueado in red,
            // and any other number shows Não Bloqueado in green.
            if (blocked != null) {
                String situation = "Não Bloqueado";
                if (blocked.intValue() == 1) {
                    situation = "Bloqueado";
                }
                SpanLabel lblSituation = new SpanLabel(situation);
                lblSituation.getStyle().setAlignment((byte) 2);
                lblSituation.getStyle().setMargin(0, 1, 1, 1);
                lblSituation.getTextStyle().setBorder(Font.createBorder(64, 1, 0));
                int color = ColorPalette.colorForestGreen;
                if (blocked.intValue() == 1) {
                    color = ColorPalette.colorRed;
                }
                lblSituation.getTextStyle().setForeground(color);
                lblSituation.getTextStyle().setBackground(Colors.white);
                visitorPanel.addComponent(lblSituation);
            }
            SelectableRow row = new SelectableRow();
            row.setContent(visitorPanel);
            row.setClickable(true);
            row.addComponent("Center", visitorPanel);
            row.setRole("Label");
            // Rows start collapsed at 30, the same height toggleRowHeight uses for an unselected
            // row.
            row.getStyle().setHeight(0);
            visitorPanel.getStyle().setHeight(30);
            Style style = visitorPanel.getStyle();
            Stroke border = new Stroke(2.0f, 2, 0, 1.0f);
            style.setSpacing(RoundRectBorder.create().setTop(0).setBottom(10).setBorder(border));
            style.setAlignment((byte) 2);
            style.setMargin(0, 1, 0, 0);
            style.setBackground(ColorPalette.colorSteelBlue);
            style.setForeground(ColorPalette.colorTeal);
            row.setOnClick(ForwardClickListener.create(row));
            // The row is mapped to its record before it is added, so getSelectedRecords and
            // selectRow see every displayed row.
            this.rowRecords.put(row, rec);
            this.listPanel.addComponent(row);
        }
        // Lays out the rebuilt list once, after all rows have been added.
        this.listPanel.revalidate();
    }

    /**
     * Creates a back button that runs the back action of whichever screen is current at click
     * time, passing a null event.
     */
    private Button2 createBackButton() {
        Style iconStyle = StyleFactory.getInstance().getStyle("Button");
        iconStyle.setBackground(ColorPalette.colorForestGreen);
        iconStyle.setForeground(ColorPalette.colorForestGreen);
        iconStyle.setFontSize(4);
        Icon largerIcon = IconFactory.createIcon((char) 58820, iconStyle).withSize(100);
        Button2 backBtn = new Button2("Voltar", largerIcon);
        backBtn.getStyle().setFontSize(4);
        backBtn.setOrientation(2);
        Style normalStyle = backBtn.getNormalStyle();
        normalStyle.setBorder(Font.createBorder(64, 0, 8));
        normalStyle.setForeground(ColorPalette.colorForestGreen);
        normalStyle.setBackground(Colors.white);
        Style hoverStyle = backBtn.getHoverStyle();
        hoverStyle.setBorder(Font.createBorder(64, 0, 8));
        hoverStyle.setForeground(Colors.lightGray);
        hoverStyle.setBackground(Colors.lightGray);
        backBtn.getStyle().setAlignment((byte) 2);
        backBtn.getStyle().setMargin(0, 0, 0, 1);
        backBtn.getStyle().setFontSize(4);
        backBtn.setActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                Application.getInstance().getCurrentScreen().getBackAction().run(null);
            }
        });
        return backBtn;
    }

    /**
     * Picks one of two icon glyphs depending on whether the app runs on an iOS device. A click
     * opens the selected visitor's photo through showPhoto.
     */
    private Button2 createImageButton() {
        Style iconStyle = StyleFactory.getInstance().getStyle("Button");
        iconStyle.setBackground(ColorPalette.colorForestGreen);
        iconStyle.setForeground(ColorPalette.colorForestGreen);
        iconStyle.setFontSize(4);
        boolean isIos = IwMobileApp.getInstance().isIosDevice();
        Icon largerIcon = IconFactory.createIcon(isIos ? (char) 58287 : (char) 58386, iconStyle).withSize(100);
        Button2 imageBtn = new Button2("Imagem", largerIcon);
        imageBtn.setOrientation(2);
        Style normalStyle = imageBtn.getNormalStyle();
        normalStyle.setBorder(Font.createBorder(64, 0, 8));
        normalStyle.setForeground(ColorPalette.colorForestGreen);
        normalStyle.setBackground(Colors.lightGray);
        Style hoverStyle = imageBtn.getHoverStyle();
        hoverStyle.setBorder(Font.createBorder(64, 0, 8));
        hoverStyle.setForeground(Colors.lightGray);
        hoverStyle.setBackground(Colors.lightGray);
        imageBtn.getStyle().setAlignment((byte) 2);
        imageBtn.getStyle().setMargin(0, 0, 3, 3);
        imageBtn.getStyle().setFontSize(4);
        imageBtn.setActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                VisitorPanel.this.showPhoto();
            }
        });
        return imageBtn;
    }

    /**
     * Always opens the form for a new visitor, since editVisitor(true) skips the selection check.
     */
    private Button2 createVisitorButton() {
        Style iconStyle = StyleFactory.getInstance().getStyle("Button");
        iconStyle.setBackground(ColorPalette.colorForestGreen);
        iconStyle.setForeground(ColorPalette.colorForestGreen);
        iconStyle.setFontSize(4);
        Icon largerIcon = IconFactory.createIcon((char) 59548, iconStyle).withSize(100);
        Button2 visitorBtn = new Button2("Cad. Visitante", largerIcon);
        visitorBtn.getStyle().setFontSize(4);
        visitorBtn.setOrientation(2);
        Style normalStyle = visitorBtn.getNormalStyle();
        normalStyle.setBorder(Font.createBorder(64, 0, 8));
        normalStyle.setForeground(ColorPalette.colorForestGreen);
        normalStyle.setBackground(Colors.white);
        Style hoverStyle = visitorBtn.getHoverStyle();
        hoverStyle.setBorder(Font.createBorder(64, 0, 8));
        hoverStyle.setForeground(Colors.lightGray);
        hoverStyle.setBackground(Colors.lightGray);
        visitorBtn.getStyle().setFontSize(4);
        visitorBtn.setActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                VisitorPanel.this.editVisitor(true);
            }
        });
        return visitorBtn;
    }

    /**
     * Collects the records of the selected rows into a new RecordSet, which is empty when nothing
     * is selected. The order follows HashMap iteration over rowRecords and may differ from the
     * order on screen. Callers that need a single visitor check the size themselves.
     */
    public RecordSet getSelectedRecords() {
        RecordSet records = new RecordSet();
        for (SelectableRow row : (Set<SelectableRow>) this.rowRecords.keySet()) {
            if (row.isSelected()) {
                records.add((Record) this.rowRecords.get(row));
            }
        }
        return records;
    }

    /**
     * Returns -1 until a registration succeeds and 1 after that. Later failures and reloads do not
     * reset it.
     */
    public int getStatus() {
        return this.status;
    }
}
