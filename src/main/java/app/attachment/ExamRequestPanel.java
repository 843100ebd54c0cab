/*
 * Builds a dialog-style panel that lists the tests requested for one admission within the last
 * 1825 days and lets the user pick some of them, set a request-date range and a pending-signature
 * toggle. The constructor lays out the filter fields, a scrollable results area and a
 * Confirm/Cancel bar, then queries the service and fills the list. queryExamRecords must run
 * before populateResults, which calls createResultRows. That call fills rowRecords (content panel
 * to record), and populateResults then re-keys those records by their SelectableRow wrapper in
 * checkboxRecords. Confirm or Cancel sets selectionResult and runs the current form's back
 * command, after which the caller reads the result, dates, toggle and selected records through the
 * getters.
 */
package app.attachment;

import api.DataField;
import api.Record;
import api.RecordSet;
import api.Session2;

import app.admission.StatusPanel;

import app.model.ComponentFactory;
import app.model.DialogFactory;
import app.model.DialogOptions;
import app.model.MessageBox;
import app.model.MessageType;

import app.pdf.CalendarField;

import com.iw.mobile.ColorPalette;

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

import ui.Application;
import ui.Stroke;
import ui.Font;
import ui.Button2;
import ui.Component;
import ui.Dialogs;
import ui.Icon;
import ui.IconFactory;
import ui.Panel;

import widgets.SelectableRow;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class ExamRequestPanel extends StatusPanel {
    Panel[] rowPanels;
    /**
     * Fixed at -1, the same value selectionResult starts with and that Cancel writes back.
     */
    public final int defaultResult;
    /**
     * Stays -1 until Confirm passes its date check and sets it to 1; Cancel sets it back to -1, so
     * the caller can tell a confirmed exit from any other.
     */
    private int selectionResult;
    private boolean initialized;
    private DialogFactory componentFactory;
    /**
     * Keyed by the SelectableRow wrapper that is added to resultsPanel; getSelectedRecords looks
     * rows up here, so every row added to resultsPanel needs an entry.
     */
    private HashMap checkboxRecords;
    /**
     * Keyed by the inner content panel built in createResultRows; only used to hand each record
     * over to checkboxRecords in populateResults.
     */
    private HashMap rowRecords;
    Session2 serviceClient;
    private long admissionId;
    private Button2 confirmButton;
    private Button2 cancelButton;
    private CalendarField startDateField;
    private CalendarField endDateField;
    private DialogFactory.ToggleDialog pendingOnlyCheckBox;
    Panel resultsPanel;
    /**
     * Null when the service call fails, in which case populateResults leaves the list empty.
     */
    private RecordSet examRecords;

    public ExamRequestPanel(Session2 client, String title, long admissionId) {
        this.defaultResult = -1;
        this.selectionResult = -1;
        this.initialized = false;
        this.componentFactory = new DialogFactory();
        this.checkboxRecords = null;
        this.rowRecords = null;
        this.serviceClient = client;
        this.setTitle(title);
        this.admissionId = admissionId;
        this.confirmButton = this.createConfirmButton();
        this.cancelButton = this.createCancelButton();
        this.startDateField = new CalendarField("Data de solicitação de", null, 1, true);
        this.endDateField = new CalendarField("Data de solicitação até", null, 1, true);
        this.pendingOnlyCheckBox = this.componentFactory.createToggle("Somente com assinatura pendente", true, false);
        Component resultsLabel = ComponentFactory.createTitleLabel(true, "Últimos exames realizados:", ColorPalette.PRIMARY);
        resultsLabel.getAllStyles().setPaddingUnit((byte)2);
        resultsLabel.getAllStyles().setPadding(1, 1, 0, 0);
        Border topBorder = Border.createLine(1, Colors.lightGray);
        Border noSpacing = Border.createEmpty();
        Panel dateRow = new Panel(BoxLayout.vertical());
        dateRow.getAllStyles().setBorder(Border.createCompound(noSpacing, topBorder, noSpacing, noSpacing));
        dateRow.getAllStyles().setPaddingUnit((byte)2);
        dateRow.getAllStyles().setPadding(0, 2, 1, 1);
        dateRow.addComponent(this.startDateField);
        dateRow.addComponent(this.endDateField);
        dateRow.addComponent(this.pendingOnlyCheckBox);
        dateRow.addComponent(resultsLabel);
        this.resultsPanel = new Panel(BoxLayout.vertical());
        this.resultsPanel.setScrollableY(true);
        // Four columns with a blank button at each end, so Confirm and Cancel sit in the two
        // middle cells.
        Panel buttonGrid = new Panel(new GridLayout(1, 4));
        Style buttonGridStyle = buttonGrid.getAllStyles();
        buttonGridStyle.setPaddingUnit((byte)2);
        buttonGridStyle.setPadding(1, 1, 1, 1);
        Panel bottomRow = new Panel(new BorderLayout());
        bottomRow.getAllStyles().setBorder(Border.createCompound(topBorder, noSpacing, noSpacing, noSpacing));
        bottomRow.getAllStyles().setPaddingUnit((byte)2);
        bottomRow.getAllStyles().setPadding(1, 0, 0, 0);
        buttonGrid.addComponent(new Button2(""));
        buttonGrid.addComponent(this.confirmButton);
        buttonGrid.addComponent(this.cancelButton);
        buttonGrid.addComponent(new Button2(""));
        bottomRow.addConstrained("Center", buttonGrid);
        this.setLayout(new BorderLayout());
        this.addConstrained("North", dateRow);
        this.addConstrained("Center", this.resultsPanel);
        this.addConstrained("South", bottomRow);
        // Runs last because populateResults adds rows to resultsPanel, which has to exist by this
        // point.
        this.examRecords = this.queryExamRecords();
        this.populateResults();
    }

    /**
     * Turns each record of examRecords into a three-line panel (test name, "ID", "Cod.") in record
     * order and resets rowRecords to map each panel back to its record.
     */
    private Panel[] createResultRows() {
        this.rowRecords = new HashMap();
        // Sized from the record count; index advances once per record, so every slot is filled.
        Panel[] rows = new Panel[this.examRecords.records.size()];
        int index = 0;
        Iterator iterator = this.examRecords.records.iterator();
        while (iterator.hasNext()) {
            Record record = (Record)iterator.next();
            // The test id arrives as a Long and is shown through toString, e.g. 42L becomes the
            // label "ID 42".
            String testId = ((Long)record.getField("SCTEST").getValue()).toString();
            String testName = record.getField("SCTESTNAME").getText();
            String code = record.getField("ALTERNATENAME").getText();
            // Without this, string concatenation would render a missing alternate name as "Cod.
            // null"; with it the label reads "Cod. ".
            if (code == null) {
                code = "";
            }
            Border noSpacing = Border.createEmpty();
            Panel innerRow = new Panel(BoxLayout.vertical());
            Component nameLabel = ComponentFactory.createTextLabel(true, testName, ColorPalette.PRIMARY, false);
            nameLabel.getAllStyles().setBorder(Border.createCompound(noSpacing, noSpacing, noSpacing, noSpacing));
            nameLabel.getAllStyles().setPaddingUnit((byte)2);
            nameLabel.getAllStyles().setPadding(0, 0, 1, 1);
            innerRow.add(nameLabel);
            Component idLabel = ComponentFactory.createDetailLabel(true, "ID " + testId, ColorPalette.PRIMARY);
            idLabel.getAllStyles().setPaddingUnit((byte)2);
            idLabel.getAllStyles().setPadding(0, 0, 1, 1);
            idLabel.getAllStyles().setAlignment(0);
            innerRow.add(idLabel);
            Component codeLabel = ComponentFactory.createDetailLabel(true, "Cod. " + code, ColorPalette.PRIMARY);
            codeLabel.getAllStyles().setPaddingUnit((byte)2);
            codeLabel.getAllStyles().setPadding(0, 0, 1, 1);
            codeLabel.getAllStyles().setAlignment(0);
            innerRow.add(codeLabel);
            Panel rowPanel = new Panel(BoxLayout.vertical());
            rows[index] = rowPanel;
            rowPanel.addComponent(innerRow);
            rowPanel.getAllStyles().setInset(0);
            Style rowStyle = rowPanel.getAllStyles();
            Stroke bottomBorder = new Stroke(2.0F, 2, 0, 1.0F);
            RoundRectBorder whiteBg = RoundRectBorder.create().opacity(0).radius(10);
            rowStyle.setBorder(whiteBg.stroke(bottomBorder));
            rowStyle.setPaddingUnit((byte)2);
            rowStyle.setPadding(0, 1, 0, 0);
            rowStyle.setBgColor(ColorPalette.ROW_BACKGROUND);
            rowStyle.setFgColor(ColorPalette.ROW_FOREGROUND);
            // Lets populateResults find the record for a content panel after wrapping it in a
            // SelectableRow.
            this.rowRecords.put(rowPanel, record);
            ++index;
        }
        return rows;
    }

    private Button2 createCancelButton() {
        Style baseStyle = StyleFactory.getInstance().getComponentStyle("Button");
        baseStyle.setBgColor(ColorPalette.PRIMARY);
        baseStyle.setFgColor(ColorPalette.PRIMARY);
        baseStyle.setAlignment(4);
        Icon cancelIcon = IconFactory.createMaterial('\ue5c9', baseStyle).withSize(100);
        Button2 button = new Button2("Cancelar", cancelIcon);
        button.getAllStyles().setAlignment(4);
        button.setTextPosition(2);
        Style normalStyle = button.getUnselectedStyle();
        normalStyle.setFont(Font.createFont(64, 0, 8));
        normalStyle.setFgColor(ColorPalette.PRIMARY);
        normalStyle.setBgColor(Colors.white);
        Style focusStyle = button.getPressedStyle();
        focusStyle.setFont(Font.createFont(64, 0, 8));
        focusStyle.setFgColor(Colors.lightGray);
        focusStyle.setBgColor(Colors.lightGray);
        button.getAllStyles().setPaddingUnit((byte)2);
        button.getAllStyles().setPadding(0, 0, 1, 1);
        button.getAllStyles().setAlignment(4);
        button.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent event) {
                // Cancel discards any earlier confirm by restoring -1 before leaving.
                ExamRequestPanel.this.selectionResult = -1;
                // Same exit path as Confirm: the current form's back command is run with no event.
                Application.getInstance().getCurrentForm().getBackCommand().actionPerformed(null);
            }
        });
        return button;
    }

    private Button2 createConfirmButton() {
        Style baseStyle = StyleFactory.getInstance().getComponentStyle("Button");
        baseStyle.setBgColor(ColorPalette.PRIMARY);
        baseStyle.setFgColor(ColorPalette.PRIMARY);
        baseStyle.setAlignment(4);
        Icon confirmIcon = IconFactory.createMaterial('\ue2e6', baseStyle).withSize(100);
        Button2 button = new Button2("Confirmar", confirmIcon);
        button.getAllStyles().setAlignment(4);
        button.setTextPosition(2);
        Style normalStyle = button.getUnselectedStyle();
        normalStyle.setFont(Font.createFont(64, 0, 8));
        normalStyle.setFgColor(ColorPalette.PRIMARY);
        normalStyle.setBgColor(Colors.white);
        Style focusStyle = button.getPressedStyle();
        focusStyle.setFont(Font.createFont(64, 0, 8));
        focusStyle.setFgColor(Colors.lightGray);
        focusStyle.setBgColor(Colors.lightGray);
        button.getAllStyles().setPaddingUnit((byte)2);
        button.getAllStyles().setPadding(0, 0, 1, 1);
        button.getAllStyles().setAlignment(4);
        button.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent event) {
                // Rejects a half-filled range: start set and end empty, or end set and start
                // empty, shows the message and keeps the panel open. Both empty or both set pass
                // through.
                if (ExamRequestPanel.this.startDateField.getDate() != null && ExamRequestPanel.this.endDateField.getDate() == null || ExamRequestPanel.this.endDateField.getDate() != null && ExamRequestPanel.this.startDateField.getDate() == null) {
                    MessageBox.show(MessageType.INFORMATION, DialogOptions.OK, "Ao selecionar uma data, informe o intervalo entre elas.");
                    return;
                }
                // Only reached after the date check, so a result of 1 means the range is either
                // complete or absent.
                ExamRequestPanel.this.selectionResult = 1;
                Application.getInstance().getCurrentForm().getBackCommand().actionPerformed(null);
            }
        });
        return button;
    }

    private RecordSet queryExamRecords() {
        try {
            Date now = new Date();
            Calendar cal = Calendar.getInstance();
            cal.setTime(now);
            // only requests from roughly the last five years
            cal.add(5, -1825);
            Date fiveYearsAgo = new Date(cal.getTime().getTime());
            RecordSet filterRs = new RecordSet();
            // Both conditions, admission id and request date, go into a single filter record.
            DataField admissionField = new DataField("A.IDADMISSION", "Long", this.admissionId);
            DataField dateField = new DataField(">=A.REQUESTDATE", "Date", fiveYearsAgo);
            Record filterRecord = new Record();
            filterRecord.addField(admissionField);
            filterRecord.addField(dateField);
            filterRs.addRecord(filterRecord);
            RecordSet inputRs = new RecordSet();
            // Each selected column is its own record holding a NAME field. The A and B aliases
            // match the Join entry below, and the result columns SCTEST, SCTESTNAME and
            // ALTERNATENAME are the ones createResultRows reads.
            DataField sctestField = new DataField("NAME", "String", "Distinct A.SCTest");
            DataField nameField = new DataField("NAME", "String", "B.CodeName SCTestName");
            DataField altNameField = new DataField("NAME", "String", "B.AlternateName");
            Record sctestRecord = new Record();
            sctestRecord.addField(sctestField);
            Record nameRecord = new Record();
            nameRecord.addField(nameField);
            Record altNameRecord = new Record();
            altNameRecord.addField(altNameField);
            inputRs.addRecord(sctestRecord);
            inputRs.addRecord(nameRecord);
            inputRs.addRecord(altNameRecord);
            Map params = new HashMap();
            params.put("TableName", "CapTest");
            params.put("JoinTableName", "SccCode");
            params.put("Join", "A.SCTest = B.ID");
            params.put("OrderBy", "B.CodeName");
            params.put("rsInput", inputRs);
            params.put("rsFilter", filterRs);
            params.put("Security", "0");
            // The rows come back under the "rsResult" key of the response map.
            Map response = this.serviceClient.invoke("BOGetDpcExec", "MtsGetExeDpcTable", "GetRecordJoin", params);
            return (RecordSet)response.get("rsResult");
        }
        catch (Exception e) {
            // Any failure is reported in a dialog, and null is returned so the constructor still
            // completes with an empty list.
            Dialogs.showMessage("Erro", e.getMessage(), "OK", null);
            return null;
        }
    }

    // Switches the row inset between its selected and unselected size
    static void access$600(ExamRequestPanel panel, SelectableRow row, Panel contentPanel, ActionEvent event) {
        // Selected rows get an inset of 90, unselected ones return to the 30 set in
        // populateResults; the revalidate below re-lays out the list so the size change shows.
        if (row.isSelected()) {
            contentPanel.getAllStyles().setInset(90);
        } else {
            contentPanel.getAllStyles().setInset(30);
        }
        panel.resultsPanel.revalidate();
    }

    /**
     * Rebuilds the list from examRecords, wraps each content panel in a selectable row and records
     * the row-to-record mapping that getSelectedRecords relies on.
     */
    private void populateResults() {
        // Clearing first lets a repeat call replace the rows instead of appending to them.
        this.resultsPanel.removeAll();
        this.resultsPanel.refresh();
        // Recreated on every call, so mappings from old rows do not linger.
        this.checkboxRecords = new HashMap();
        // A null or empty result skips row creation; the panel is still revalidated, showing an
        // empty list.
        if (this.examRecords != null && this.examRecords.records.size() > 0) {
            this.rowPanels = this.createResultRows();
            int i = 0;
            while (i < this.rowPanels.length) {
                Panel contentPanel = this.rowPanels[i];
                SelectableRow row = new SelectableRow();
                row.setLeadComponent(contentPanel);
                row.setToggle(true);
                row.addToRegion("Center", contentPanel);
                row.setUIID("Label");
                row.getAllStyles().setInset(0);
                contentPanel.getAllStyles().setInset(30);
                // Each listener is bound to this row and its content panel, so the click handler
                // adjusts only the clicked row.
                row.addClickListener(ExamRowSelectionAction.create(this, row, contentPanel));
                this.resultsPanel.add(row);
                // Bridges the two maps: the record stored for the content panel is re-keyed by its
                // wrapper row.
                this.checkboxRecords.put(row, this.rowRecords.get(contentPanel));
                ++i;
            }
        }
        this.resultsPanel.revalidate();
    }

    public Date getEndDate() {
        return this.endDateField.getDate();
    }

    public Date getStartDate() {
        return this.startDateField.getDate();
    }

    /**
     * Collects the records of selected rows in display order, which follows the query's ordering
     * by B.CodeName; returns an empty RecordSet when nothing is selected.
     */
    public RecordSet getSelectedRecords() {
        RecordSet selectedRs = new RecordSet();
        int i = 0;
        // Children are checked by type, so anything in resultsPanel other than a SelectableRow is
        // skipped.
        while (i < this.resultsPanel.getComponentCount()) {
            Component comp = this.resultsPanel.getComponentAt(i);
            if (comp instanceof SelectableRow) {
                SelectableRow row = (SelectableRow)comp;
                if (row.isSelected()) {
                    selectedRs.addRecord((Record)this.checkboxRecords.get(row));
                }
            }
            ++i;
        }
        return selectedRs;
    }

    public int getSelectionResult() {
        return this.selectionResult;
    }

    public boolean isPendingOnly() {
        return this.pendingOnlyCheckBox.isChecked();
    }
}
