/*
 * Lists the report entries stored for one health provider and runs the one the user selects into a
 * PDF file. fetchReports sends an asynchronous callService request filtered by IDHEALTHPROVIDER,
 * and its callback passes the "rsResult" record set to populateRows. populateRows builds one panel
 * per record through buildRows, wraps each in a SelectableRow, and stores the row-to-record
 * pairing in rowRecords. Row listeners call back into the static onRowAction and onRowSelected,
 * which toggle detail panels and restyle rows. The execute button looks up the selected row's
 * record and asks the active service to generate the report file.
 */
package app.admission;

import api.DataField;
import api.Record;
import api.RecordSet;
import api.ServiceCallback;
import api.ServiceError;
import api.Session2;
import com.iw.mobile.ColorPalette;
import com.iw.mobile.IwMobileApp;
import app.model.ComponentFactory;
import app.model.DialogOptions;
import app.model.MessageBox;
import app.model.MessageType;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public class HealthReportScreen extends BaseScreen {

    /**
     * Filled by populateRows in the same order as resultSet.records, so index i of rowPanels,
     * detailPanels and the record list refer to the same entry.
     */
    ui.Panel[] rowPanels;
    /**
     * Parallel to rowPanels; an entry is null when its row has no detail panel, and onRowAction
     * does nothing to details while this array is null or empty.
     */
    ui.Panel[] detailPanels;

    private ui.Button2 executeButton;
    ui.Panel contentPanel;

    private Map<String, RecordSet> resultMap;
    /**
     * Maps each SelectableRow added to contentPanel to the Record it displays; findSelectedRecord
     * reads it, and refresh and fetchReports reset it before new rows arrive.
     */
    private LinkedHashMap rowRecords = new LinkedHashMap<ui.Component, Record>();
    private RecordSet resultSet = null;

    /**
     * Built in field initializers, so both icons exist before the constructor body and
     * buildDetailCell use them; onRowAction swaps the details button between them after each
     * toggle.
     */
    ui.Icon expandIcon = createIconButton('\ue315');
    ui.Icon collapseIcon = createIconButton('\ue313');

    Session2 service;

    /**
     * Used as the IDHEALTHPROVIDER value in the filter record that fetchReports sends.
     */
    private final Long healthProviderId;
    private final String title;


    /**
     * Call order matters: initExecuteButton must run before buildLayout, which adds executeButton
     * to the button panel, and buildLayout must run before refresh, because fetchReports works on
     * contentPanel, which buildLayout creates.
     */
    public HealthReportScreen(Session2 service, String title, Long healthProviderId, String titleUser) {
        
        Bb(title);
        this.service = service;
        this.healthProviderId = healthProviderId;
        this.title = titleUser;
    	
        IwMobileApp.getInstance().showDebugMenu(this, 1);
        b9(false);
        initExecuteButton();
        
        buildLayout();
        refresh();
    }

    // A tap on the row selects it; a tap on its details button also shows or hides the detail panel
    static void onRowAction(HealthReportScreen screen, widgets.SelectableRow row, ui.Button2 detailsButton, ui.Component detailPanel, events.ActionEvent event) {
        // The "select" action is fired on every tap once rows exist; the "details" action and the
        // panel toggle follow only when the hit component is this row's detailsButton, compared by
        // identity.
        ui.Panel[] panels = screen.detailPanels;
        if (panels != null && panels.length > 0) {
            ui.Component target = row.W7(event.h(), event.i());
            row.x9(new ui.Action("select"));
            if (target == detailsButton) {
                row.x9(new ui.Action("details"));
                detailPanel.C6(!detailPanel.L3());
                detailPanel.J5(!detailPanel.L3(), false);
                // The icon follows the state read after the toggle: collapseIcon when
                // detailPanel.L3() is now true, expandIcon otherwise.
                if (detailPanel.L3()) {
                    detailsButton.i(screen.collapseIcon);
                } else {
                    detailsButton.i(screen.expandIcon);
                }
                detailsButton.o();
            }
        }
        screen.contentPanel.h();
    }

    // Highlights the selected row and resets the others
    static void onRowSelected(HealthReportScreen screen, widgets.SelectableRow row, ui.Panel rowPanel, events.ActionEvent event) {
        // Other rows are reset first so only this row keeps its style; a selected row then gets
        // I0(90), an unselected one I0(30), the same 30 populateRows and resetOtherSelections use
        // as the resting value.
        screen.resetOtherSelections(row);
        if (row.u9()) {
            rowPanel.l1().I0(90);
        } else {
            rowPanel.l1().I0(30);
        }
        screen.contentPanel.h();
    }


    /**
     * Skips any child that is not a SelectableRow, such as the loading indicator, and the selected
     * row itself; every ui.Panel inside each other row is set back to I0(30).
     */
    final void resetOtherSelections(widgets.SelectableRow selectedRow) {
        for (int i = 0; i < contentPanel.X7(); i++) {
            ui.Component c = contentPanel.V7(i);

            if (c instanceof widgets.SelectableRow && c != selectedRow) {
                for (int j = 0; j < ((widgets.SelectableRow) c).X7(); j++) {
                    ui.Component contentPanel2 = ((widgets.SelectableRow) c).V7(j);

                    if (contentPanel2 instanceof ui.Panel) {
                        ui.Panel contentPanelAux = (ui.Panel) contentPanel2;
                        contentPanelAux.l1().I0(30);
                    }
                }
            }
        }
    }

    /**
     * Only exceptions raised while preparing or sending the request reach this catch; failures
     * reported by the service arrive later through the callback's onError.
     */
    private void refresh() {
        try {
            rowRecords = new LinkedHashMap<ui.Component, Record>();
            fetchReports();
        } catch (Exception exception) {
            MessageBox.show(MessageType.ERROR, DialogOptions.OK, exception.getMessage());
        }
    }

    private void initExecuteButton() {
        executeButton = createExecuteButton();
    }    
    
    /**
     * The request asks for table GLBMOBILECTRREPORT ordered by NAME, with ID 0, an empty rsInput,
     * Security 0 and a one-record filter holding a Long IDHEALTHPROVIDER field.
     */
    private void fetchReports() {
    	contentPanel.B8();
        contentPanel.o();
        rowRecords.clear();

    	Map<String, Object> parameters = new HashMap<String, Object>();
    	long id = 0L;
    	String orderBy = "NAME";
    	String tableName = "GLBMOBILECTRREPORT";
    	RecordSet rsInput = new RecordSet();
    	
    	
    	// Preparacao do filtro
    	DataField field = new DataField("IDHEALTHPROVIDER", "Long", healthProviderId);
    	RecordSet rsFilter = new RecordSet();
    	Record r = new Record();
    	r.addField(field);
    	rsFilter.addRecord(r);
    	
    	parameters.put("ID", id);
    	parameters.put("TableName", tableName);
    	parameters.put("OrderBy", orderBy);
    	parameters.put("rsFilter", rsFilter);
    	parameters.put("rsInput", rsInput);
    	parameters.put("Security", new Integer(0));

        // Runs after callService answers, not inside fetchReports; results are read from the map
        // under the key "rsResult".
        ServiceCallback callback = new ServiceCallback<Map<String, RecordSet>>() {

            // onError clears resultMap and the loading indicator in contentPanel.
            @Override
            public void onError(ServiceError error) {
            	MessageBox.show(MessageType.ERROR, DialogOptions.OK, error.getMessage() + "\n" + error.getDetails());
                resultMap = null;
                contentPanel.B8();
                Y9().Q7();
            }

            @Override
            @SuppressWarnings("unchecked")
			public void onSuccess(Map<String, RecordSet> returnValue) {

            	resultMap = returnValue;

                // A null map, a missing "rsResult" entry and an empty record list are all treated
                // alike: no rows are built and a short toast is tried, with any toast failure
                // ignored.
                if (resultMap == null || resultMap.get("rsResult") == null || resultMap.get("rsResult").records.isEmpty()) {
                	contentPanel.B8();
                	try {
	                	toast.Toast.b(IwMobileApp.getInstance().getContext(), "Nenhum registro retornado", 0).c();
                	}catch(Exception e) {}
                } else {
                    resultSet = (RecordSet) resultMap.get("rsResult");
                    populateRows(resultSet);
                }

                // Y9().Q7() is called on both the empty and the populated path, as onError also
                // does.
                Y9().Q7();
            }
        };


        // The loading indicator goes in before the request so it stays until the callback replaces
        // the content; the online check only picks the toast text, and the same callService
        // request is made in both cases.
        showLoadingIndicator();        
        boolean isAvailable = service.isOnline();
       	try {
	        if(isAvailable) {
		       	toast.Toast.b(IwMobileApp.getInstance().getContext(), "Buscando Dados Servidor ...", 1).c();
	        }else {
		       	toast.Toast.b(IwMobileApp.getInstance().getContext(), "Dados buscados do Cache ...", 1).c();	        	
	        	
	        }
       	} catch(Exception e) {
       		
       	}
       	
        service.callService("BOGetDpcExec", "MtsGetExeDpcTable", "GetRecord", parameters, callback);
    }

    private void showLoadingIndicator() {
        try {
            contentPanel.B8();
            // The GIF is loaded as a resource relative to ui.Screen; if reading it throws
            // IOException, the message is printed and o() still runs.
            InputStream in = ui.Application.f0().m0(ui.Screen.class, "/Running.gif");
            contentPanel.i7(layouts.BoxLayout.n(new ui.Button2(" "), new widgets.GifPanel(util.IOUtils.i0(in, 1177720))));
        } catch (IOException ex) {
            System.out.println(ex.getMessage());
        }
        o();
    }
    
    /**
     * Stops without building rows when the set is null or empty, or when its first record carries
     * an "Error" field, whose text is then shown in an error box.
     */
    private void populateRows(RecordSet resultSet) {

    	ui.ButtonGroup buttonGroup = new ui.ButtonGroup();
    	
    	if (resultSet == null) {
        	return;
        }

        if (resultSet.records.isEmpty()) {
        	return;
        }

        if (resultSet.records.get(0).getField("Error") != null) {
        	MessageBox.show(MessageType.ERROR, DialogOptions.OK, "Erro na execu\u00e7\u00e3o da pesquisa.\n[" + resultSet.records.get(0).getField("Error").asString() + "]");
            return;
        }

        int i = 0;
        // buildRows returns one panel per record in iteration order, which keeps rowPanels[i]
        // aligned with the i-th record in the loop below.
        rowPanels = buildRows(resultSet);
        detailPanels = null;

        if (rowPanels != null && rowPanels.length > 0) {
            detailPanels = new ui.Panel[rowPanels.length];

            for (int j = 0; j < rowPanels.length; j++) {
                ui.Panel rowPanel = rowPanels[j];

                // A detail panel is recorded only when rowPanel.X7() is greater than 1, taken from
                // rowPanel.V7(1); otherwise the slot stays null.
                if (rowPanel.X7() > 1) {
                    ui.Panel detailsPanel = (ui.Panel) rowPanel.V7(1);
                    detailPanels[j] = detailsPanel;
                } else {
                    detailPanels[j] = null;
                }
            }
        }

        // i advances in the loop header while iterator.next() is called in the body, so
        // rowPanels[i], detailPanels[i] and the record stay in step.
        for (Iterator iterator = resultSet.records.iterator(); iterator.hasNext(); i++) {
            ui.Panel rowPanel = rowPanels[i];

            widgets.SelectableRow row = new widgets.SelectableRow();
            row.X5(rowPanel);
            row.O9(true);
            // All rows from one populateRows call share this buttonGroup, which is created anew on
            // each call.
            row.C9(buttonGroup);

            row.e7("Center", rowPanel);
            row.z6("Label");
            row.l1().I0(0);
            rowPanel.l1().I0(30);

            Record record = (Record) iterator.next();

            ui.Panel detailPanel = detailPanels == null || detailPanels.length == 0 ? null : detailPanels[i];
            // A button is created for every row but attached only when a detail panel exists; rows
            // without one still pass it to ConfirmListener, and since it is never placed in those
            // rows, onRowAction never matches it as the tap target.
            ui.Button2 detailsButton = ComponentFactory.createButton(true, "Ver detalhes", ColorPalette.colorTeal);

            if (detailPanel != null) {
                detailPanel.C6(false);
                detailPanel.J5(true, false);
                rowPanel.d7(buildDetailCell(detailsButton));
            }

            // The listeners get this screen and the row's own components, so the static handlers
            // can reach detailPanels, the icons and contentPanel.
            row.i0(ConfirmListener.create(this, row, detailsButton, detailPanel));
            row.t(SelectListener.create(this, row, rowPanel));
            contentPanel.d7(row);
            // This pairing is what findSelectedRecord uses to turn the selected row back into its
            // Record.
            rowRecords.put(row, record);
        }

        contentPanel.h();
    }


    /**
     * Each record must carry ID, IDREPORT, NAME and DESCRIPTION fields; getField results are used
     * unchecked, so a missing ID or IDREPORT throws here.
     */
    private ui.Panel[] buildRows(RecordSet resultSet) {

    	contentPanel.B8();
	    contentPanel.o();
        
        ui.Panel[] rows = new ui.Panel[resultSet.records.size()];

        int i = 0;
        for (Iterator iterator = resultSet.records.iterator(); iterator.hasNext(); i++) {

            Record element = (Record) iterator.next();

            Long id = ((Long) element.getField("ID").getValue());
            Long report = ((Long) element.getField("IDREPORT").getValue());
            String name = element.getField("NAME").asString();
            String desc = element.getField("DESCRIPTION").asString();

            ui.Panel id_description = new ui.Panel(layouts.BoxLayout.u());
            id_description.l1().n1((byte) 2);
            id_description.l1().d1(1, 0, 1, 1);
            
            ui.Panel description = new ui.Panel(layouts.BoxLayout.u());

            // Panel header
            widgets.SpanLabel label = new widgets.SpanLabel(name);
            label.l1().n1((byte) 2);
            label.l1().d1(1, 0, 1, 1);
            label.l9().S0(ui.Font.B(64, 1, 16));
            label.l9().Q0(ColorPalette.colorNavy);
            label.l9().C0(graphics.Colors.d);
            id_description.d7(label);

            // The second header line shows the report number, e.g. IDREPORT 42 gives "ID 42".
            label = new widgets.SpanLabel("ID " + report.longValue());
            label.l1().n1((byte) 2);
            label.l1().d1(0, 1, 1, 1);
            label.l9().S0(ui.Font.B(64, 1, 8));
            label.l9().Q0(ColorPalette.colorForestGreen);
            label.l9().C0(graphics.Colors.d);
            label.l9().l0(0);
            id_description.d7(label);

            // A description label is added only when DESCRIPTION is non-null and not blank after
            // trimming; otherwise the description panel stays empty and is left out below.
            if (desc != null && desc.trim().length() > 0) {
                label = new widgets.SpanLabel(desc);
                label.l1().n1((byte) 2);
                label.l1().d1(0, 1, 1, 1);
                label.l9().S0(ui.Font.B(64, 1, 0));
                label.l9().Q0(ColorPalette.colorForestGreen);
                label.l9().C0(graphics.Colors.a);
                description.d7(label);
            }
            id_description.l1().n1((byte) 2);
            id_description.l1().d1(0, 1, 1, 1);

            // Construindo o Panel da linha
            rows[i] = new ui.Panel(layouts.BoxLayout.u());
            rows[i].i7(id_description);
            if (description.X7() > 0) {
	            rows[i].i7(description);
            }

            rows[i].l1().I0(0);
            rows[i].l1().K0(styles.RoundRectBorder.J0().W0(0).X0(10).V0(new ui.Stroke(2.0F, 2, 0, 1.0F)));
            rows[i].l1().n1((byte) 2);
            rows[i].l1().d1(0, 1, 0, 0);
            rows[i].l1().C0(ColorPalette.colorSteelBlue);
            rows[i].l1().Q0(ColorPalette.colorTeal);
            
            // Fim construindo o Panel da linha
        }

        return rows;
    }

    /**
     * Starts the button on expandIcon, matching a detail panel that has just been hidden, and
     * wraps it in a BorderLayout panel that becomes the button's X5 value.
     */
    private ui.Panel buildDetailCell(ui.Button2 expandCollapseButton) {
        expandCollapseButton.i(expandIcon);
        expandCollapseButton.K7(1);
        expandCollapseButton.l1().S0(ui.Font.B(64, 4, 8));
        expandCollapseButton.l1().n1((byte) 2);
        expandCollapseButton.l1().d1(0, 0, 0, 3);
        expandCollapseButton.l1().l0(0);

        ui.Panel detailCell = layouts.BorderLayout.n(null, expandCollapseButton, null);
        detailCell.l1().n1((byte) 2);
        detailCell.l1().d1(0, 0, 5, 5);

        expandCollapseButton.X5(detailCell);

        return detailCell;
    }
    
    /**
     * Both row icons use a copy of the "Button" style recoloured to forest green.
     */
    private ui.Icon createIconButton(char symbol) {

        styles.Style style = styles.StyleFactory.j().g("Button");
        style.C0(ColorPalette.colorForestGreen);
        style.Q0(ColorPalette.colorForestGreen);
        style.l0(4);

        return ui.IconFactory.m0(symbol, style);
    }

    /**
     * The three state styles share one font; the button's action runs executeSelectedReport.
     */
    private ui.Button2 createExecuteButton() {
        styles.Style style = styles.StyleFactory.j().g("Button");
        style.C0(ColorPalette.colorForestGreen);
        style.Q0(ColorPalette.colorForestGreen);
        style.l0(4);

        ui.Icon icon = ui.IconFactory.m0('\ue039', style).c0((int) 100);
	    ui.Button2 executeButton = new ui.Button2("Executar", icon);
	    executeButton.K7(2);
	    executeButton.l1().l0(4);
	    
	    styles.Style normalStyle = executeButton.A2();
	    normalStyle.S0(ui.Font.B(64, 0, 8));
	    normalStyle.Q0(ColorPalette.colorForestGreen);
	    normalStyle.C0(graphics.Colors.d);
	    
	    styles.Style focusStyle = executeButton.f2();
	    focusStyle.S0(ui.Font.B(64, 0, 8));
	    focusStyle.Q0(graphics.Colors.a);
	    focusStyle.C0(graphics.Colors.a);

	    styles.Style disabledStyle = executeButton.v1();
	    disabledStyle.S0(ui.Font.B(64, 0, 8));
	    disabledStyle.Q0(graphics.Colors.a);
	    disabledStyle.C0(graphics.Colors.a);

	    executeButton.l1().n1((byte) 2);
	    executeButton.l1().d1(1, 1, 1, 1);
	    executeButton.l1().l0(4);
	    executeButton.i0(new events.ActionListener() {
	        @Override
	        public void actionPerformed(events.ActionEvent evt) {
	            executeSelectedReport();
	        }
	    });

	    return executeButton;
	}
    
    /**
     * The PDF path comes from the selected record, e.g. IDREPORT 7, ID 3 and IDHEALTHPROVIDER 5
     * give fs.c() + "AcmeReport_7_IDMobCtrReport_3_IDHealthProvider_5.pdf".
     */
    private void executeSelectedReport() {
        try {
            Record selectedRow = findSelectedRecord();

            if (selectedRow == null) {
                MessageBox.show(MessageType.INFORMATION, DialogOptions.OK, "Selecione um relatório.");
                return;
            }

        	long idMobCtrReport = ((Long) selectedRow.getField("ID").getValue()).longValue();
        	long idReportSelected = ((Long) selectedRow.getField("IDREPORT").getValue()).longValue();
        	long idHealthProvider = ((Long) selectedRow.getField("IDHEALTHPROVIDER").getValue()).longValue();
            storage.FileStore fs = storage.FileStore.e();
        	String fileName =  fs.c() +"AcmeReport_" + idReportSelected +"_IDMobCtrReport_"+ idMobCtrReport + "_IDHealthProvider_"+ idHealthProvider + ".pdf";
            if(fs.b(fileName)) {
            	fs.a(fileName);
            }
            
        	// If generateReport returns false, an error box shows the report id; if it returns
        	// true, the path goes to ui.Application.f0().D. Exceptions, such as a missing field,
        	// end in the catch below.
        	if(!IwMobileApp.getInstance().getActiveService().generateReport(idReportSelected, idHealthProvider, fileName)) {
	            MessageBox.show(MessageType.ERROR, DialogOptions.OK, "Falha execução relatório (id = "+idReportSelected+")");
        	}else {
        		ui.Application.f0().D(fileName);
        	}
        } catch(Exception e) {
            MessageBox.show(MessageType.ERROR, DialogOptions.OK, "Falha execução relatório\n\n" + e.getMessage());
        }
    }

    /**
     * Returns the record of the first SelectableRow whose u9() is true, or null when none is,
     * which executeSelectedReport answers with an information message.
     */
    private Record findSelectedRecord() {
        for (int i = 0; i < contentPanel.X7(); i++) {
            ui.Component c = contentPanel.V7(i);

            if (c instanceof widgets.SelectableRow) {
                widgets.SelectableRow row = (widgets.SelectableRow) c;            	
                if (row.u9()) {
                    Record record = (Record) rowRecords.get(row);
                    return record;
                }
            }
        }

        return null;
    }
    
    /**
     * contentPanel fills the center and a bottom strip holding executeButton sits to the south;
     * executeButton must already exist when this runs.
     */
    private void buildLayout() {

        contentPanel = new ui.Panel(layouts.BoxLayout.u());
        contentPanel.b9(true);
        contentPanel.a9(false);
        contentPanel.z5(true);

        styles.Border gapSpacing = styles.Border.E(2, graphics.Colors.a);
        styles.Border zeroSpacing = styles.Border.p();
        ui.Panel bottomPanel = new ui.Panel(new layouts.BorderLayout());
        bottomPanel.l1().K0(styles.Border.i(gapSpacing, zeroSpacing, zeroSpacing, zeroSpacing));
        bottomPanel.l1().n1((byte) 2);
        bottomPanel.l1().d1(1, 0, 0, 0);

        ui.Panel buttonPanel = new ui.Panel(new layouts.FlowLayout(4));
        buttonPanel.l1().n1((byte) 2);
        buttonPanel.l1().d1(1, 1, 0, 0);
        buttonPanel.i7(executeButton);

        bottomPanel.j7("Center", buttonPanel);

        V8(new layouts.BorderLayout());
        j7("Center", contentPanel);
        j7("South", bottomPanel);
    }
}
