/*
 * Lists the equipment rental materials of the session's current admission and runs status actions
 * on the rows the user selects. The constructor creates the buttons and the "Somente pendentes"
 * toggle, lays them out, reads capability parameters and starts an asynchronous load. When the
 * load succeeds, populateRows wraps each built row in a SelectableRow and records its Record in
 * rowRecords, so getSelectedRecords can turn the selection back into records. The options button
 * opens ActionsDialog, which enables its actions from that selection, writes changes through
 * session.call, then dismisses itself and calls refreshList so the list shows the new state.
 */
package app.equipment;

import api.DataField;
import api.Record;
import api.RecordSet;
import api.ServiceCallback;
import api.ServiceError;
import api.ServiceException;
import api.Session2;
import app.admission.BaseScreen;
import app.admission.DatePromptDialog;
import app.admission.StatusPanel;
import app.admission.TextEditPanel;
import app.model.ComponentFactory;
import app.model.DialogFactory;
import app.model.DialogOptions;
import app.model.MessageBox;
import app.model.MessageType;
import app.pdf.SettingsHandler;
import app.pdf.ToggleButton;
import com.iw.mobile.ColorPalette;
import com.iw.mobile.IwMobileApp;
import graphics.Colors;
import toast.Toast;

import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * The inner ActionsDialog reads and writes this panel's fields: session, lastResponse, admission,
 * the capability flags and the colors. It therefore exists only as part of an instance of this
 * panel.
 */
public class RentalMaterialsPanel extends StatusPanel{

    /**
     * Created in createButtons before createSettingsButton, because the settings button's listener
     * forwards each tap to this handler's action.
     */
    private SettingsHandler settingsManager;
    /**
     * Toggle in the top toolbar. While it is checked, refreshList adds a filter for rows without
     * ARRIVEDDATE, and each change of the toggle starts a new refreshList.
     */
    private DialogFactory.ToggleDialog onlyPendingCheck;
    /**
     * Holds either the loading indicator from showLoading or the SelectableRow list from
     * populateRows; getSelectedRecords scans its components.
     */
    ui.Panel rowsContainer;
    private ui.Panel toolbarPanel;
    /**
     * Map returned by the most recent service call, whether a list load or a write. The
     * refreshList callback sets it to null on error, and each ActionsDialog write overwrites it.
     */
    private Map<String, RecordSet> lastResponse;
    /**
     * Raw map from each SelectableRow to the Record it shows. refreshList replaces it and
     * populateRows clears it, so rows from an earlier load never resolve to records.
     */
    private HashMap rowRecords;
    /**
     * Admission record cached by loadAdmission. Once a non-null record is stored, later supplier
     * lookups reuse it without calling GetAdmission again.
     */
    private Record admission; 
    /**
     * Parallel arrays with one entry per listed record in result order; detailPanels is rebuilt on
     * every populateRows and stays null when no rows were built.
     */
    ui.Panel[] rowPanels;
    ui.Panel[] detailPanels;
    private ui.Button2 searchButton;
    private ui.Button2 optionsButton;
    private ui.Button2 helpButton;
    private ui.Button2 settingsButton;
    
    private Long pendingId = null;
    
    private final int cellWidth = 80; 
    private final int cellHeight = 80; 
    private final int hGap = 5; 
    private final int vGap = 5; 
    private final int rowHeight = 110;
    /**
     * Colors as packed RGB ints. statusColor returns colorPending, colorWaiting or colorNeutral,
     * and ActionsDialog colors its buttons with colorReady, colorBlocked and colorPending.
     */
    private int colorDefault = 0x13af5f;
    private int colorNeutral = 0xd3d3d3;
    private int colorPending = 255;
    private int colorBlocked = 0xc90909;
    private int colorReady = 0x009900;
    private int colorDone = 0xdcb429;
    private int colorWaiting = 0xcc3300;
    private int colorWarning = 0xff8c00;
    private int colorInfo = 0xb5afa1;
    /**
     * Capability values set by loadCapabilities. Each stays 0 when its parameter is missing, has a
     * null value or the lookup fails. designateSupplier reads the first two and
     * assignSupplierFromList reads the last two.
     */
    private int selectBySupplierPrice = 0;
    private int spareFlag = 0;
    private int multiStateSelection = 0;
    private int multiEnterprise = 0;
    private int healthProviderFiltering = 0;

    /**
     * Used once in createButtons to build the onlyPendingCheck toggle.
     */
    private DialogFactory componentFactory = new DialogFactory();
    /**
     * Built in field initializers, so both icons exist before the constructor body runs;
     * toggleRowDetails swaps them on a row's "Ver detalhes" button.
     */
    ui.Icon expandIcon = this.glyphIcon('\ue315');
    ui.Icon collapseIcon = this.glyphIcon('\ue313');
    
    /**
     * Source of every service call and of the admission and person IDs written into filters, new
     * rows and history entries.
     */
    Session2 session;
    
    /**
     * The step order is required: createButtons must come before buildLayout, which places
     * onlyPendingCheck and the four buttons. initialize comes last because refreshList needs
     * rowsContainer and the toggle.
     */
    public RentalMaterialsPanel(Session2 session, String title){
        this.Bb(title);
        this.session = session;
        IwMobileApp.getInstance().showDebugMenu(this, 1); 
        b9(false);
        createButtons();
        buildLayout();
        // loadCapabilities blocks until the parameters arrive, so the flags are set before the
        // user can open the options dialog; refreshList then loads rows asynchronously.
        initialize();
    }
    
    /**
     * Reached from ActionsDialog's add button. It shows EquipmentRequestPanel; when the user
     * returns with a result other than -1, each chosen material with a positive quantity becomes a
     * new rental material row. All such rows are sent in one UpdEquipmRentalMat call.
     */
    private void openAddMaterialsDialog(){
        try {
            // Captured before the request dialog appears. The back action later casts it to
            // ActionsDialog, which holds because this method is only called from that dialog's add
            // button.
            ui.Screen screen = ui.Application.f0().Q();
            final EquipmentRequestPanel dialog = new EquipmentRequestPanel(this.session,"Adicionar Materiais");
            dialog.Ib();
            dialog.kb(new ui.Action(this.translate("TT_Back")) {
                
                @Override
                public void g(events.ActionEvent evt) {
                    // A result of -1 skips building and sending rows and leads to the else branch
                    // at the end instead of dismissing and refreshing.
                    if(dialog.getDialogResult() != -1){
                        RecordSet rsInput = new RecordSet();
                        RecordSet selected = dialog.getSelectedRows();
                        Date dToday = new Date();
                        // With a null or empty selection nothing is sent, but a result other than
                        // -1 still dismisses the options dialog and reloads the list.
                        if ((selected != null) && (selected.records.size() > 0)){
                            for (Iterator it = selected.records.iterator(); it.hasNext();){
                                Record r = (Record) it.next();
                                Long idMaterial = (Long) r.get("SCMATERIAL").getValue();
                                Integer qty = dialog.getQuantity(idMaterial);
                                // Materials whose quantity is null or zero are left out. For
                                // example, if A has 2 and B has 0, only A produces a record and B
                                // is silently dropped.
                                if ((qty != null) && (qty > 0)){
                                    // The ID is null and _NEWROW is 1, whereas the update paths in
                                    // ActionsDialog send an existing ID with _NEWROW 0.
                                    DataField f1 = new DataField("ID", "Long", null); 
                                    // The rental is looked up by the material's SCEQUIPMENT. Its
                                    // ID, SCEQUIPMENT, PAYER and PAYSUPPLIER are copied into the
                                    // new row, so the material carries the payer settings of its
                                    // rental.
                                    Record rentalRecord = dialog.getEquipmentRental((Long) r.get("SCEQUIPMENT").getValue());
                                    DataField f2 = new DataField("PROGSENDDATE", "Date", dialog.getDeliveryDate()); 
                                    DataField f3 = new DataField("IDEQUIPMENTRENTAL", "Long", rentalRecord.get("ID").getValue()); 
                                    DataField f4 = new DataField("SCEQUIPMENT", "Long", rentalRecord.get("SCEQUIPMENT").getValue()); 
                                    DataField f5 = new DataField("SCMATERIAL", "Long", r.get("SCMATERIAL").getValue()); 
                                    DataField f6 = new DataField("PAYER", "Integer", rentalRecord.get("PAYER").getValue()); 
                                    DataField f7 = new DataField("PAYSUPPLIER", "Integer", rentalRecord.get("PAYSUPPLIER").getValue()); 
                                    // LIBERATED, CANCELED and RETURNED start at 0. CREATIONDATE is
                                    // the single dToday taken before the loop, so every row in one
                                    // batch shares the same timestamp.
                                    DataField f8 = new DataField("QUANTITY", "Double", qty); 
                                    DataField f9 = new DataField("LIBERATED", "Integer", 0); 
                                    DataField f10 = new DataField("CANCELED", "Integer", 0); 
                                    DataField f11 = new DataField("RETURNED", "Integer", 0); 
                                    DataField f12 = new DataField("CREATIONDATE", "Date", dToday); 
                                    DataField f13 = new DataField("IDADMISSION", "Long", session.getAdmissionId()); 
                                    DataField f14 = new DataField("_NEWROW", "Integer", 1);
                                    DataField f15 = new DataField("_KEYNAME", "String", "ID"); 
                                    Record r1 = new Record();r1.add(f1);r1.add(f13);r1.add(f3);r1.add(f4);r1.add(f5);r1.add(f8);r1.add(f2);
                                    r1.add(f10);r1.add(f6);r1.add(f7);r1.add(f9);r1.add(f11);r1.add(f12);r1.add(f14);r1.add(f15);
                                    rsInput.add(r1);
                                }
                            }
                            try{
                                Map inputParams = new HashMap();
                                inputParams.put("rsInput",rsInput);

                                // One synchronous call inserts the whole batch. The information
                                // box appears only if the call returns without a ServiceException.
                                lastResponse = session.call("BOSetCapExec", "MtsSetExeCareProgram", "UpdEquipmRentalMat", inputParams);
                                MessageBox.show(MessageType.INFORMATION, DialogOptions.OK, "Operação concluída");

                            }catch(ServiceException ex){
                                // The message joins every error record, one per line, and drops
                                // messages that start with "HTTP". For example, the errors "HTTP
                                // 500" and "Quantidade inválida" show as just "Quantidade
                                // inválida".
                                Iterator iter = ex.getError().records.iterator();
                                String message = "";
                                while(iter.hasNext()){
                                    Record record = (Record) iter.next();
                                    if(!record.get("message").getString().startsWith("HTTP")) message += record.get("message").getString()+"\n";
                                }
                                MessageBox.show(MessageType.ERROR, DialogOptions.OK, message);
                                // Returning here skips the final block, so after a failed insert
                                // the options dialog stays open and the list is not reloaded.
                                return;
                            }
                        }
                    }
                    if(dialog.getDialogResult() != -1){
                        ((ActionsDialog)screen).dismiss();
                        refreshList();
                    }else
                        screen.Kb();
                }
            });
        } 
        catch ( Exception e ) {
            // Only covers building the dialog and registering its back action; exceptions thrown
            // later inside that action do not reach this handler.
            MessageBox.show(MessageType.ERROR, DialogOptions.OK, e.getMessage());
        }
    }
    
    /**
     * Builds one panel per record in result order. Each panel has a labels column (material name,
     * and code and equipment when present) and a values column (quantity, dates, return flag,
     * supplier and status line).
     */
    private ui.Panel[] buildRows(RecordSet records) {
        this.rowsContainer.B8();
        this.rowsContainer.o();

        ui.Panel[] rows = new ui.Panel[records.records.size()];
        int index = 0;
        for (Iterator iterator = records.records.iterator(); iterator.hasNext();) {
            Record record = (Record) iterator.next();
            
            // These four fields are read without a null check on their value, while the optional
            // fields below test getValue() first and fall back to an empty string.
            String equipmentId = record.get("SCEQUIPMENT").getString().toString();
            String equipmentName = record.get("SCEQUIPMENTNAME").getString().toString();
            String materialCode = record.get("SCMATERIAL").getString().toString();
            String materialName = record.get("SCMATERIALNAME").getString().toString();
            String quantity = (record.get("QUANTITY").getValue() != null) ? record.get("QUANTITY").getString().toString() : "";
            String measureUnit = (record.get("MU").getValue() != null) ? record.get("MU").getString().toString() : "";
            // Dates are formatted through IwMobileApp.formatDateTime; a null PROGSENDDATE,
            // ARRIVEDDATE or SENDORDERDATE shows as an empty string.
            String progSendDate = (record.get("PROGSENDDATE").getValue() != null)?IwMobileApp.getInstance().formatDateTime((Date) record.get("PROGSENDDATE").getValue()) : ""; 
            // A RETURNED value of null or 0 shows "Não" and any other value shows "Sim"; for
            // example, 1 gives "Sim".
            String returned = ((record.get("RETURNED").getValue() == null) || (((Integer) record.get("RETURNED").getValue()) == 0))?"Não":"Sim";
            String arrivedDate = (record.get("ARRIVEDDATE").getValue() != null)?IwMobileApp.getInstance().formatDateTime((Date) record.get("ARRIVEDDATE").getValue()) : ""; 
            String sendOrderDate = (record.get("SENDORDERDATE").getValue() != null)?IwMobileApp.getInstance().formatDateTime((Date) record.get("SENDORDERDATE").getValue()) : "";
            String supplierName = (record.get("SupplierMatName").getValue()!= null) ? (record.get("SupplierMatName").getString()):""; 
        

            styles.Border noBorderSpacing = styles.Border.p();
            ui.Panel rowPanel =  new ui.Panel(layouts.BoxLayout.r()); 
            ui.Panel labelsPanel =  new ui.Panel(layouts.BoxLayout.u()); 
            ui.Panel valuesPanel =  new ui.Panel(layouts.BoxLayout.u()); 

            //Título da linha
            ui.Component titleLabel = ComponentFactory.createComponent(true, materialName, ColorPalette.colorForestGreen ,false); 
            styles.Border p2 = styles.Border.i(noBorderSpacing, noBorderSpacing,noBorderSpacing,noBorderSpacing);
            titleLabel.l1().K0(p2);
            titleLabel.l1().n1((byte) 2);
            titleLabel.l1().d1(0, 0, 1, 1);
            labelsPanel.d7(titleLabel); 
            
            // The code and equipment lines are added only when their text is non-empty, so rows
            // can have one to three label lines.
            if(materialCode.length() > 0){
                ui.Component codeLabel = ComponentFactory.createLabel(true, "Código IW "+materialCode, ColorPalette.colorForestGreen);
                codeLabel.l1().n1((byte) 2);
                codeLabel.l1().d1(0, 0, 1, 1);
                codeLabel.l1().l0(0);
                labelsPanel.d7(codeLabel); 
            }
            
            if(equipmentName.length() > 0){
                ui.Component equipmentLabel = ComponentFactory.createLabel(true, "Equip.: "+equipmentName, ColorPalette.colorNavy);
                equipmentLabel.l1().n1((byte) 2);
                equipmentLabel.l1().d1(0, 0, 1, 1);
                equipmentLabel.l1().l0(0);
                labelsPanel.d7(equipmentLabel); 
            }
            
            // Every value line is always added even when empty. For example, a row not yet
            // delivered shows "Entrega Realizada em: " with nothing after it.
            ui.Button2 qtButton =  ComponentFactory.createTextButton(true, "Quantidade: "+quantity + " " + measureUnit, ColorPalette.colorForestGreen);
            ui.Button2 progSendDateButton =  ComponentFactory.createTextButton(true, "Data Entrega Progr.: " + progSendDate, ColorPalette.colorForestGreen);
            ui.Button2 arrivedDateButton =  ComponentFactory.createTextButton(true, "Entrega Realizada em: " + arrivedDate, ColorPalette.colorForestGreen);
            ui.Button2 sendOrderDateButton =  ComponentFactory.createTextButton(true, "Data Ordem de Envio: " + sendOrderDate, ColorPalette.colorForestGreen);
            ui.Button2 returnedButton =  ComponentFactory.createTextButton(true, "Retorno: " + returned, ColorPalette.colorForestGreen);
            ui.Button2 supplierNameButton =  ComponentFactory.createTextButton(true, "Fornecedor: " + supplierName, ColorPalette.colorForestGreen);
            // Text and color come from statusText and statusColor, so a row with ARRIVEDDATE set
            // gets empty text in colorNeutral.
            widgets.SpanLabel statusLabel = new widgets.SpanLabel(this.statusText(record));
            statusLabel.l9().S0(ui.Font.B(64, 1, 0));
            statusLabel.l9().Q0(this.statusColor(record));
            valuesPanel.d7(qtButton).d7(progSendDateButton).d7(arrivedDateButton).d7(sendOrderDateButton);
            valuesPanel.d7(returnedButton).d7(supplierNameButton).d7(statusLabel);
            
            valuesPanel.l1().n1((byte)2);
            valuesPanel.l1().d1(1,1,1,1);
            // The container stored in rows[index] is the panel populateRows later wraps in a
            // SelectableRow, and the detail panel is taken from it.
            rows[index] = new ui.Panel(layouts.BoxLayout.u()); 
            rows[index].i7(labelsPanel);
            rows[index].i7(valuesPanel);
            rows[index].l1().I0(0);
            styles.Style rowStyle = rows[index].l1();
            ui.Stroke b1 = new ui.Stroke(2.0F, 2, 0, 1.0F);
            rowStyle.K0(styles.RoundRectBorder.J0().W0(0).X0(10).V0(b1));
            rowStyle.n1((byte) 2);
            rowStyle.d1(0, 1, 0, 0);
            rowStyle.C0(ColorPalette.colorSteelBlue);
            rowStyle.Q0(ColorPalette.colorTeal);
            index++;
        }
        return rows;
    }
    
    /**
     * Puts expandIcon on the "Ver detalhes" button and wraps it for placement under a row.
     * toggleRowDetails later swaps the icon whenever the details are shown or hidden.
     */
    private ui.Panel buildDetailButton(ui.Button2 detailButton) {
        detailButton.i(expandIcon);
        detailButton.K7(1);
        
        detailButton.l1().S0(ui.Font.B(64, 4, 8));
        detailButton.l1().n1((byte)2);
        detailButton.l1().d1(0,0,0,3);
        detailButton.l1().l0(0);
            
        ui.Panel buttonWrapper = layouts.BorderLayout.n(null,detailButton, null); 
        buttonWrapper.l1().n1((byte)2);
        buttonWrapper.l1().d1(0,0,5,5);
        
        detailButton.X5(buttonWrapper);
        return buttonWrapper;
    }
    
    /**
     * Returns a status icon only when statusColor differs from colorNeutral. A null return tells
     * populateRows to add no icon, which happens for every row with ARRIVEDDATE set.
     */
    private ui.Icon statusIcon(Record record){
        styles.Style style = styles.StyleFactory.j().g("Button"); 
        boolean hasIcon = false;
        int color = this.statusColor(record);
        if(color != this.colorNeutral){
            style.C0(color);
            style.Q0(color);
            hasIcon = true;
        }
        if(hasIcon){
            char iconResource = '\ue002';
            return ui.IconFactory.m0(iconResource,style); 
        }
        return null;
    }
    
    /**
     * Builds a forest-green icon from a glyph character; used for the expand and collapse icons.
     */
    private ui.Icon glyphIcon(char iconResource){
        styles.Style style = styles.StyleFactory.j().g("Button"); 
        style.C0(ColorPalette.colorForestGreen);
        style.Q0(ColorPalette.colorForestGreen);
        style.l0(4);
        return ui.IconFactory.m0(iconResource,style); 
    }
    
    /**
     * Help button for the bottom toolbar; a tap opens showHelp's color legend.
     */
    private ui.Button2 createHelpButton(){
        styles.Style buttonStyle = styles.StyleFactory.j().g("Button"); 
        buttonStyle.C0(ColorPalette.colorForestGreen);
        buttonStyle.Q0(ColorPalette.colorForestGreen);
        buttonStyle.l0(4);
        ui.Icon helpIcon =  ui.IconFactory.m0('\ue8fd', buttonStyle).c0(100);
        ui.Button2 helpButton = new ui.Button2("Ajuda",helpIcon); 
        helpButton.l1().l0(4);
        helpButton.K7(2);
        
        styles.Style unfocusedStyle = helpButton.A2();
        unfocusedStyle.S0(ui.Font.B(64, 0, 8));
        unfocusedStyle.Q0(ColorPalette.colorForestGreen);
        unfocusedStyle.C0(Colors.white);
        styles.Style focusedStyle = helpButton.f2();
        focusedStyle.S0(ui.Font.B(64, 0, 8));
        focusedStyle.Q0(Colors.lightGray);
        focusedStyle.C0(Colors.lightGray);
        helpButton.i0(new events.ActionListener() {
            @Override
            public void actionPerformed(events.ActionEvent evt) {
                showHelp();
            }
        } );
        return helpButton;
    }

    /**
     * A new ActionsDialog is built on every tap. Its constructor reads the current selection, so
     * the enabled actions reflect the rows selected at the moment the dialog opens.
     */
    private ui.Button2 createOptionsButton(){
        styles.Style buttonStyle = styles.StyleFactory.j().g("Button");
        buttonStyle.C0(ColorPalette.colorNavy);
        buttonStyle.Q0(ColorPalette.colorNavy);
        buttonStyle.l0(4);
        ui.Icon optionsIcon =  ui.IconFactory.m0('\ue5d2', buttonStyle).c0(100);
        ui.Button2 optionsButton = new ui.Button2("Opções",optionsIcon);
        optionsButton.l1().l0(4);
        optionsButton.K7(2);
        styles.Style unfocusedStyle = optionsButton.A2();
        unfocusedStyle.S0(ui.Font.B(64, 0, 8));
        unfocusedStyle.Q0(ColorPalette.colorForestGreen);
        unfocusedStyle.C0(Colors.white);
        styles.Style focusedStyle = optionsButton.f2();
        focusedStyle.S0(ui.Font.B(64, 0, 8));
        focusedStyle.Q0(Colors.lightGray);
        focusedStyle.C0(Colors.lightGray);
        
        optionsButton.l1().l0(4);
        optionsButton.i0(new events.ActionListener() {
            @Override
            public void actionPerformed(events.ActionEvent evt) {
                ActionsDialog dialog = new ActionsDialog("Opções");
                dialog.Ib();
                dialog.o();
            }
        } );
        
        return optionsButton;
    }
    
    /**
     * "Pesquisar" does not take search input; a tap reloads the list through refreshList with the
     * current toggle state.
     */
    private ui.Button2 createSearchButton(){
        styles.Style buttonStyle = styles.StyleFactory.j().g("Button");
        buttonStyle.C0(ColorPalette.colorForestGreen);
        buttonStyle.Q0(ColorPalette.colorForestGreen);
        buttonStyle.l0(4);
        ui.Icon filterIcon =  ui.IconFactory.m0('\ue8b6', buttonStyle).c0(100);
        ui.Button2 filterButton = new ui.Button2("Pesquisar",filterIcon); 
        filterButton.l1().l0(4);
        filterButton.K7(2);
        styles.Style unfocusedStyle = filterButton.A2();
        unfocusedStyle.S0(ui.Font.B(64, 0, 8));
        unfocusedStyle.Q0(ColorPalette.colorForestGreen);
        unfocusedStyle.C0(Colors.lightGray);
        styles.Style focusedStyle = filterButton.f2();
        focusedStyle.S0(ui.Font.B(64, 0, 8));
        focusedStyle.Q0(Colors.lightGray);
        focusedStyle.C0(Colors.lightGray);
        filterButton.i0(new events.ActionListener() {
            @Override
            public void actionPerformed(events.ActionEvent evt) {
                refreshList();
            }
        } );
        return filterButton;
    }
    
    /**
     * settingsManager must be assigned before a tap arrives; createButtons creates it just before
     * this button.
     */
    private ui.Button2 createSettingsButton(){
        styles.Style buttonStyle = styles.StyleFactory.j().g("Button");
        buttonStyle.C0(ColorPalette.colorForestGreen);
        buttonStyle.Q0(ColorPalette.colorForestGreen);
        buttonStyle.l0(4);
        ui.Icon settingsIcon =  ui.IconFactory.m0('\ue8b8', buttonStyle).c0(100);
        ui.Button2 settingsButton = new ui.Button2("Ajustes",settingsIcon); 
        settingsButton.l1().l0(4);
        settingsButton.K7(2);
        styles.Style unfocusedStyle = settingsButton.A2();
        unfocusedStyle.S0(ui.Font.B(64, 0, 8));
        unfocusedStyle.Q0(ColorPalette.colorForestGreen);
        unfocusedStyle.C0(Colors.lightGray);
        styles.Style focusedStyle = settingsButton.f2();
        focusedStyle.S0(ui.Font.B(64, 0, 8));
        focusedStyle.Q0(Colors.lightGray);
        focusedStyle.C0(Colors.lightGray);
        settingsButton.i0(new events.ActionListener() {
            @Override
            public void actionPerformed(events.ActionEvent evt) {
                settingsManager.getAction().g(evt);
            }
        } );
        return settingsButton;
    }
    
    
    /**
     * With SENDORDERDATE and ARRIVEDDATE both null the row is pending; with a send order but no
     * arrival it is waiting; any row with ARRIVEDDATE set is neutral, whether or not it has a send
     * order.
     */
    private int statusColor(Record record){
        Object arrivedDate = record.get("ARRIVEDDATE").getValue();
        Object sendOrdernDate = record.get("SENDORDERDATE").getValue();
        if((sendOrdernDate == null) && (arrivedDate == null))
            return this.colorPending;
        else if((sendOrdernDate != null) && (arrivedDate == null))
            return this.colorWaiting;
        
        return this.colorNeutral;
    }
    
    /**
     * Uses the same three cases as statusColor, and showHelp's legend describes the two non-empty
     * states; keep all three in step when states change.
     */
    private String statusText(Record record){
        Object arrivedDate = record.get("ARRIVEDDATE").getValue();
        Object sendOrdernDate = record.get("SENDORDERDATE").getValue();
        if((sendOrdernDate == null) && (arrivedDate == null))
            return "Aguardando ordem de envio";
        else if((sendOrdernDate != null) && (arrivedDate == null))
            return "Aguardando confirmação de entrega";
        
        return "";
    }

    /**
     * Top: the pending-only toggle. Center: rowsContainer. Bottom: options, search, help and
     * settings, in that order. Every component placed here must already exist, which createButtons
     * ensures.
     */
    private void buildLayout() {
        styles.Border lineSpacing = styles.Border.E(1, Colors.lightGray);
        styles.Border p = styles.Border.p();

        toolbarPanel = new ui.Panel(layouts.BoxLayout.u());
        toolbarPanel.d7(this.onlyPendingCheck);
        toolbarPanel.l1().K0(styles.Border.i(p, lineSpacing, p, p));
        toolbarPanel.l1().n1((byte)2);
        toolbarPanel.l1().d1(0,2,1,1);

        rowsContainer = new ui.Panel(layouts.BoxLayout.u()); 
        rowsContainer.b9(true);
        rowsContainer.a9(false);
        ui.Panel toolbarButtons = new ui.Panel(new layouts.GridLayout(1,4));
        styles.Style toolbarButtonsStyle = toolbarButtons.l1();
        toolbarButtonsStyle.n1((byte)2);
        toolbarButtonsStyle.d1(0,1,1,1);
        ui.Panel processPanel = new ui.Panel(new layouts.BorderLayout());
        processPanel.l1().K0(styles.Border.i(lineSpacing, p, p, p));
        processPanel.l1().n1((byte)2);
        processPanel.l1().d1(1,0,0,0);
        toolbarButtons.i7(this.optionsButton);
        toolbarButtons.i7(this.searchButton);
        toolbarButtons.i7(this.helpButton);
        toolbarButtons.i7(this.settingsButton);
        processPanel.j7("Center", toolbarButtons);
        
        this.V8(new layouts.BorderLayout());
        j7("North", this.toolbarPanel); 
        j7("Center", this.rowsContainer); 
        j7("South", processPanel); 
    }

    /**
     * Capabilities load synchronously first, then the asynchronous list load starts, so a slow
     * parameter service delays the first loading indicator.
     */
    private void initialize() {
        //Capabilities
        this.loadCapabilities();
        
        this.refreshList();
    }

    /**
     * settingsManager is assigned before createSettingsButton, and the toggle's change listener
     * reloads the list each time the pending-only filter changes.
     */
    private void createButtons() {
        this.optionsButton = createOptionsButton();
        this.searchButton = createSearchButton();
        this.helpButton = createHelpButton();
        this.settingsManager = new SettingsHandler();
        this.settingsButton = createSettingsButton();
        
        this.onlyPendingCheck = componentFactory.createToggleDialog("Somente pendentes",true, true);
        this.onlyPendingCheck.getToggle().t(evt -> refreshList());
    }
    
    /**
     * Asks the IFRPARAMETER table for four parameters by NAME and parses each PARAMVALUE as an int
     * into its flag. For example, a CAP_SELECT_EQUIPT_SUP_BY_PRICE row with value "1" sets
     * selectBySupplierPrice to 1.
     */
    private void loadCapabilities(){
        RecordSet rsFilter = new RecordSet();
        
        DataField f1 = new DataField("NAME","String","CAP_EQUIPMENT_MULTI_STATE_SEL");
        DataField f2 = new DataField("NAME","String","CAP_SELECT_EQUIPT_SUP_BY_PRICE");
        DataField f3 = new DataField("NAME","String","SYS_MULTI_ENTERPRISE");
        DataField f4 = new DataField("NAME","String","CAP_IDHEALTHPROVIDER_FILTERING");
        Record r1 = new Record();r1.add(f1);
        Record r2 = new Record();r2.add(f2);
        Record r3 = new Record();r3.add(f3);
        Record r4 = new Record();r4.add(f4);
        // One filter record per parameter name, each holding only a NAME field.
        rsFilter.add(r1);rsFilter.add(r2);rsFilter.add(r3);rsFilter.add(r4);
        
        
        Map param = new HashMap();
        param.put("TableName","IFRPARAMETER");
        param.put("rsFilter", rsFilter);
        param.put("rsInput",new RecordSet());
        param.put("OrderBy","NAME");
        param.put("Security",0);
        try{   
            Map resultSets = this.session.call("BOGetDpcExec", "MtsGetExeDpcTable", "GetRecord", param);
            RecordSet results = (RecordSet)resultSets.get("rsResult");
            // A null or empty result leaves all four flags at 0; names are matched ignoring case,
            // and rows with a null PARAMVALUE are skipped.
            if((results != null) && (!results.records.isEmpty())){
                for(Iterator it = results.records.iterator(); it.hasNext();){
                    Record r = (Record)it.next();
                    String value = r.get("PARAMVALUE").getString();
                    if((r.get("NAME").getString().equalsIgnoreCase("CAP_SELECT_EQUIPT_SUP_BY_PRICE")) && (value != null))
                        selectBySupplierPrice = Integer.parseInt(value);
                    else if(r.get("NAME").getString().equalsIgnoreCase("CAP_EQUIPMENT_MULTI_STATE_SEL") && (value != null))
                        multiStateSelection = Integer.parseInt(value);
                    else if(r.get("NAME").getString().equalsIgnoreCase("SYS_MULTI_ENTERPRISE") && (value != null))
                        multiEnterprise = Integer.parseInt(value);
                    else if(r.get("NAME").getString().equalsIgnoreCase("CAP_IDHEALTHPROVIDER_FILTERING") && (value != null))
                        healthProviderFiltering = Integer.parseInt(value);
                }
            }
        } 
        catch(ServiceException serviceE){
            // After this error the flags remain 0, which sends designateSupplier to
            // assignSupplierFromList without the health provider filter.
            MessageBox.show(MessageType.ERROR, DialogOptions.OK, serviceE.getError().getMessage());
        }
    }

     /**
      * Clears the list, shows the loading indicator and a toast, then requests GetEquipmRentalMat
      * for the current admission asynchronously. The callback rebuilds the rows or reports the
      * error, so this method returns before any data arrives.
      */
     final void refreshList() {
        this.rowsContainer.B8();
        this.rowsContainer.o();
        // A fresh map here means selections made before the reload can no longer be resolved to
        // records by getSelectedRecords.
        this.rowRecords = new HashMap(); //reinicia a lista de objetos componentes da lista
        
        RecordSet rsFilter = new RecordSet();
        Record rFilter = new Record();
        // Rows are always filtered by admission; the checked toggle adds a WHERE field
        // "A.ARRIVEDDATE IS NULL" to that same filter record, so only undelivered items remain.
        rFilter.add(new DataField("IDADMISSION","Long", new Long(this.session.getAdmissionId() )));
        if(this.onlyPendingCheck.isChecked())
            rFilter.add(new DataField("WHERE","String","A.ARRIVEDDATE IS NULL"));
        rsFilter.add(rFilter);
        
        Map inputParams = new HashMap();
        inputParams.put("rsFilter", rsFilter);
        inputParams.put("rsInput", new RecordSet());
        inputParams.put("OrderBy", "");
        
        // Runs when the asynchronous call finishes. onError shows the message, sets lastResponse
        // to null and empties the container. onSuccess passes rsResult to populateRows, or shows
        // "Nenhum registro retornado" when the map itself is null.
        ServiceCallback callback = new ServiceCallback<Map<String, RecordSet>>(){

            @Override
            public void onError(ServiceError error) {
                MessageBox.show(MessageType.ERROR, DialogOptions.OK, error.getMessage());
                lastResponse= null;
                rowsContainer.B8();
                Y9().Q7();
            }

            @Override
            public void onSuccess(Map<String, RecordSet> result) {
                // A non-null map without rsResult hands null to populateRows, which then adds no
                // rows, leaving the container empty.
                rowsContainer.B8();
                lastResponse = result;
                if (lastResponse != null) {
                    RecordSet rs = (RecordSet)lastResponse.get("rsResult");
                    populateRows(rs); 
                }
                else {
                    // Toast failures are ignored here and below so that a display problem cannot
                    // stop the callback or the request.
                    try{
                        Toast toast = Toast.create(IwMobileApp.getInstance().getPayload(),"Nenhum registro retornado", 0);	
                        toast.show();
                    }
                    catch(Exception e){
                        
                    }
                }
               
                Y9().Q7();
            }
        };
        
        // The indicator goes in before callAsync so it is visible while the request is in flight;
        // onSuccess and onError replace it.
        this.showLoading();
        
        // Availability only picks the toast text, server versus cache; the same callAsync is
        // issued in both cases.
        boolean online = this.session.isServerAvailable();
        try{
            if(online){
                Toast toast = Toast.create(IwMobileApp.getInstance().getPayload(),"Buscando Dados Servidor ...", 1);	
                toast.show();
            }
            else{
                Toast toast = Toast.create(IwMobileApp.getInstance().getPayload(),"Dados buscados do Cache ...", 1);	
                toast.show();
            }
        }
        catch(Exception e){
            
        }
        
        this.session.callAsync("BOGetCapExec", "MtsGetExeCareProgram", "GetEquipmRentalMat", inputParams,callback);
        
    }

     
    /**
     * Shows a read-only text page with the color legend for the two status icons. Its Back action
     * acts on the screen captured before the page appears.
     */
    private void showHelp(){
        try{
            final ui.Screen screen = ui.Application.f0().Q();
            TextEditPanel dialog = new TextEditPanel(null,"Ajuda", false, false,4000);
            // The legend pairs the pending state with blue and the waiting state with red; it must
            // match statusColor's colorPending and colorWaiting.
            dialog.setText("Legenda de cores das sinalizações:\n\n\n*Azul: aguardando ordem de envio\n\n*Vermelho: aguardando confirmação de entrega");
            dialog.Ib();
            dialog.kb(new ui.Action(this.translate("TT_Back")) {
                
                @Override
                public void g(events.ActionEvent evt) {
                    screen.Kb();
                }
            });
        } 
        catch ( Exception e ) {
            MessageBox.show(MessageType.ERROR, DialogOptions.OK, e.getMessage());
        }
    }
     
    /**
     * Replaces the list with a row holding an animated Running.gif loaded as a resource. If
     * reading the GIF raises IOException, the message goes to standard output and no indicator is
     * added.
     */
    private void showLoading() {
        try {
            this.rowsContainer.B8();
            InputStream runningGif = ui.Application.f0().m0(ui.Screen.class, "/Running.gif");
            rowsContainer.i7(layouts.BoxLayout.n(new ui.Button2(" "),new widgets.GifPanel(util.IOUtils.i0(runningGif, 1177720))));
        }
        catch(IOException ex){
            System.out.println(ex.getMessage());
        }
        this.o();
    }
    
    /**
     * Clears rowRecords, stops with a message when the first record carries an "Error" field, and
     * otherwise builds the row panels. Each panel is wrapped in a SelectableRow with its status
     * icon, detail button and two tap handlers, and each wrapper is mapped to its record.
     */
    private void populateRows(RecordSet records){
        this.rowRecords.clear();
        if((records != null) && (!records.records.isEmpty())){
            // Only the first record is checked for an Error field; when it has one, the message
            // shows its text and the container is left as it was.
            if(((Record)records.records.get(0)).get("Error") != null){
            MessageBox.show(MessageType.ERROR, DialogOptions.OK, "Erro na execução da pesquisa.\n["+((Record)records.records.get(0)).get("Error").getString()+"]");
            return;
            }
            this.rowPanels = buildRows(records); 
            
            detailPanels = null;
            
            // Collects each row's detail panel into detailPanels so the tap handlers can tell
            // whether any detail panels exist.
            if((rowPanels != null) && (rowPanels.length > 0)){
                detailPanels = new ui.Panel[rowPanels.length];
                for(int i = 0; i < rowPanels.length; i++){
                    ui.Panel row = rowPanels[i];
                    ui.Panel detailPanel = (ui.Panel) row.V7(1);
                    detailPanels[i] = detailPanel;
                }
            }
            
            // i walks the records in the same order buildRows did, so rowPanels[i] and
            // detailPanels[i] belong to this record.
            int i = 0;
            for (Iterator it = records.records.iterator(); it.hasNext();){
                Record record = (Record) it.next();
                ui.Panel rowPanel = rowPanels[i]; 
                ui.Icon icon = this.statusIcon(record);
                widgets.SelectableRow panel = new widgets.SelectableRow(); 
                panel.X5(rowPanel); 
                panel.w9(true); 
                panel.e7("Center", rowPanel); 
                panel.z6("Label");
                panel.l1().I0(0);
                if(icon != null)
                    panel.i(icon);
                    
                // 30 matches the unselected value in updateRowSelection, which switches to 90 for
                // a selected row.
                rowPanel.l1().I0(30); 
                
                ui.Component detailPanel = ((detailPanels != null) && (detailPanels.length != 0)) ? detailPanels[i] : null;
                
                // A button is created for every row but is placed only when the row has a detail
                // panel; it is still captured by the tap handler below.
                ui.Button2 detailButton = ComponentFactory.createTextButton(true,"Ver detalhes",ColorPalette.colorTeal); 
                if(detailPanel != null){
                    // This starting state is what toggleRowDetails later inverts, using L3() to
                    // read the current value.
                    detailPanel.C6(false);
                    detailPanel.J5(true, false);
                    ui.Component detailButtonPanel = buildDetailButton(detailButton); 
                    rowPanel.d7(detailButtonPanel);
                }
                
                // Two handlers per row: the first sets the action name and, for taps on the detail
                // button, toggles the details; the second adjusts the row height or undoes the
                // selection change.
                panel.i0(evt -> toggleRowDetails(panel, detailButton, detailPanel, evt));


                panel.t(evt -> updateRowSelection(panel, rowPanel));
                
                this.rowsContainer.d7(panel);
                // Keyed by the SelectableRow object itself, which is what getSelectedRecords later
                // gets back from the container.
                this.rowRecords.put(panel, record);

                i++;
            }
            this.rowsContainer.h(); 
        }
    }

    // A tap selects the row; a tap on the "Ver detalhes" button also shows or hides the row's details.
    private void toggleRowDetails(widgets.SelectableRow panel, ui.Button2 detailButton, ui.Component detailPanel, events.ActionEvent evt) {
        // Nothing is toggled when no detail panels were built. The component under the event point
        // decides the case: the row is tagged "select" first and re-tagged "details" only when
        // that component is the detail button.
        ui.Panel[] details = this.detailPanels;
        if((details != null) && (details.length > 0)){
            ui.Component clicked = panel.W7(evt.h(), evt.i());
            panel.x9(new ui.Action("select"));
            if(clicked == detailButton){
                panel.x9(new ui.Action("details"));
                // Both calls invert the current L3() value, so a second tap on the button returns
                // the panel to its first state.
                detailPanel.C6(!detailPanel.L3());
                detailPanel.J5(!detailPanel.L3(), false);
                // The icon follows the new state: collapseIcon when L3() now reports true,
                // expandIcon otherwise, so it always offers the opposite action.
                if(detailPanel.L3())
                    detailButton.i(collapseIcon);
                else
                    detailButton.i(expandIcon);
                detailButton.o();
            }
        }
        this.rowsContainer.h();
    }

    // After a "details" tap the selection is flipped back; otherwise the row height follows the selection.
    private void updateRowSelection(widgets.SelectableRow panel, ui.Panel rowPanel) {
        if(panel.i9().c().equals("details")){
            panel.P9(!panel.u9());
            return;
        }
        // A selected row gets 90 and an unselected one 30, so a selected row grows and an
        // unselected row returns to the height set in populateRows.
        if(panel.u9())
            rowPanel.l1().I0(90);
        else
            rowPanel.l1().I0(30);
        this.rowsContainer.h();
    }
    
    
    /**
     * Returns the records of selected rows in container order, which is the order they were
     * loaded. Components that are not SelectableRow, such as the loading indicator, are ignored.
     * An empty RecordSet means nothing is selected.
     */
    public RecordSet getSelectedRecords() {
        RecordSet selectedRecords = new RecordSet();
        for(int componentIndex = 0; componentIndex < this.rowsContainer.X7(); componentIndex++) {
            ui.Component component = this.rowsContainer.V7(componentIndex);
            if(component instanceof widgets.SelectableRow){
                widgets.SelectableRow panel = (widgets.SelectableRow)component;
                // Rows for which u9() is true are looked up in rowRecords; rows from an earlier
                // load are not in the current map.
                if(panel.u9()){
                    selectedRecords.add((Record)this.rowRecords.get(panel));
                }
            }
        }
        return selectedRecords;
    }
    
    //Internal Classes
    class ActionsDialog extends BaseScreen{
        /**
         * Enable flags computed by updateButtonStates from the selection at construction time. The
         * constructor calls it before creating the buttons, because each ToggleButton receives its
         * flag when built.
         */
        private boolean canDesignate;
        private boolean canClearSupplier;
        private boolean canEditDate;
        private boolean canSendOrder;
        private boolean canCancelOrder;
        private boolean canConfirmReceipt;
        private boolean canUndoConfirm;
        private boolean canRelease;
        private boolean canUndoRelease;

        /**
         * Fixed for the dialog's lifetime; enablement does not change if the selection changes
         * while the dialog is open.
         */
        private final ToggleButton addButton;
        private final ToggleButton supplierButton;
        private final ToggleButton clearSupplierButton;
        private final ToggleButton editDateButton;
        private final ToggleButton sendOrderButton;
        private final ToggleButton cancelOrderButton;
        private final ToggleButton confirmReceiptButton;
        private final ToggleButton undoConfirmButton;
        private final ToggleButton releaseButton;
        private final ToggleButton undoReleaseButton;
        private final ui.Button closeButton;

        /**
         * Order matters: updateButtonStates must run before the buttons are constructed, or every
         * flag would still be false. The add button is always built enabled and does not depend on
         * the selection.
         */
        public ActionsDialog(String title) {
            this.Bb(title);
            this.updateButtonStates(getSelectedRecords());
            this.addButton = new ToggleButton("Adicionar Material Descartável",'\ue2cc', colorReady, true,true);
            addButton.t(evt -> openAddMaterialsDialog());
            this.supplierButton = new ToggleButton("Designar Fornecedor",'\ue558', colorReady, canDesignate,true);
            supplierButton.t(evt -> designateSupplier());
            this.clearSupplierButton = new ToggleButton("Limpar Fornecedor",'\ue166', colorBlocked, canClearSupplier,true);
            clearSupplierButton.t(evt -> undoSupplierAssignment());
            this.editDateButton = new ToggleButton("Editar Data Programada Envio",'\ue8b3', colorReady, canEditDate,true);
            editDateButton.t(evt -> editProgSendDate());
            this.sendOrderButton = new ToggleButton("Ordem de Envio",'\ue154', colorReady, canSendOrder,true);
            sendOrderButton.t(evt -> sendOrder());
            this.cancelOrderButton = new ToggleButton("Cancelar Ordem de Envio",'\ue166', colorBlocked, canCancelOrder,true);
            cancelOrderButton.t(evt -> cancelSendOrder());
            this.confirmReceiptButton = new ToggleButton("Confirmar Recebimento na Resid.",'\ue877', colorPending, canConfirmReceipt,true);
            confirmReceiptButton.t(evt -> confirmReceipt());
            this.undoConfirmButton = new ToggleButton("Desfazer Confirmação Receb. na Resid.",'\ue166', colorBlocked, canUndoConfirm,true);
            undoConfirmButton.t(evt -> undoReceipt());
            this.releaseButton = new ToggleButton("Liberar",'\ue86c', colorReady, canRelease,true);
            releaseButton.t(evt -> release());
            this.undoReleaseButton = new ToggleButton("Desfazer Liberação",'\ue166', colorBlocked, canUndoRelease,true);
            undoReleaseButton.t(evt -> undoRelease());
            this.closeButton = createCloseButton();
            this.V8(new layouts.GridLayout(1,1));
            // Buttons are stacked in this order: release pair, supplier pair, send order pair,
            // receipt pair, date editing, add material, close.
            this.i7(layouts.BoxLayout.n(releaseButton,undoReleaseButton,supplierButton,clearSupplierButton,sendOrderButton,cancelOrderButton,confirmReceiptButton,undoConfirmButton,editDateButton,addButton,closeButton));
            this.b9(true);
        }


        /**
         * Clears Liberated on every selected row through the Liberate operation, all or nothing.
         * If any row is not liberated, the names are listed and nothing is sent. For example, A
         * liberated and B not gives "Itens abaixo não estão liberados:\nB\n".
         */
        final void undoRelease(){
            try{

                 RecordSet selected = getSelectedRecords();
                 RecordSet rsInput = new RecordSet();
                 Iterator it = selected.records.iterator();
                 String warning = "";
                 while(it.hasNext()){
                     Record r = (Record)it.next();
                     String material = ((Record)r).get("ScMaterialName").getString();
                     Integer liberated = (Integer)r.get("Liberated").getValue();
                     if((liberated == null) || (liberated == 0))
                         warning += material +"\n";
                     else{
                         DataField f1 = new DataField("ID","Long",r.get("ID").getValue());
                         DataField f2 = new DataField("Liberated","Integer",0);
                         // LiberationType is sent with the same value that release sends.
                         DataField f3 = new DataField("LiberationType","Integer",7);
                         DataField f4 = new DataField("_NEWROW", "Integer",0);
                         DataField f5 = new DataField("_KEYNAME", "String","ID");
                         DataField f6 = new DataField("_SETNULL","String","");
                         Record r1 = new Record();
                         r1.add(f1);r1.add(f2);r1.add(f3);r1.add(f4);r1.add(f5);r1.add(f6);
                         rsInput.add(r1);
                     }
                 }


                 if(warning.length()> 0){
                     warning = "Itens abaixo não estão liberados:\n"+warning;
                     MessageBox.show(MessageType.ERROR, DialogOptions.OK, warning);
                 }
                 else{
                     try{
                         // With an empty selection rsInput stays empty, so no call is made, no
                         // message appears and the dialog stays open.
                         if(rsInput.records.size() > 0){
                            Map inputParams = new HashMap();
                            inputParams.put("rsInput",rsInput);
                            lastResponse = session.call("BOSetCapExec", "MtsSetExeCareProgram", "Liberate", inputParams);
                            MessageBox.show(MessageType.INFORMATION, DialogOptions.OK, "Operação concluída");
                            // Dismissing comes before refreshList so that the reload shows in the
                            // main panel and not behind the dialog.
                            this.dismiss();
                            refreshList();

                        }
                     }catch(ServiceException ex){
                         MessageBox.show(MessageType.ERROR, DialogOptions.OK, ex.getError().getMessage());
                     }
                 }
             }
             catch(Exception ex){
                 MessageBox.show(MessageType.ERROR, DialogOptions.OK, ex.getMessage());
             }
         }

        /**
         * Removes ArrivedDate from every selected row, all or nothing: if any row has no arrival
         * date, its material name is listed and nothing is sent.
         */
        final void undoReceipt() {
            try {
                RecordSet selected = getSelectedRecords();
                RecordSet rsInput = new RecordSet();
                Iterator it = selected.records.iterator();
                String error = "";
                while (it.hasNext()) {
                    Record r = (Record) it.next();
                    String material = r.get("ScMaterialName").getString();
                    Date arrivDate = (Date) r.get("ArrivedDate").getValue();
                    if (arrivDate == null) {
                        error += material + "\n";
                    } else {
                        DataField f1 = new DataField("ID", "Long", r.get("ID").getValue());
                        DataField f2 = new DataField("ArrivedDate", "Date", null);
                        DataField f3 = new DataField("_NEWROW", "Integer", 0);
                        DataField f4 = new DataField("_KEYNAME", "String", "ID");
                        // The three writes that set a column to null (ArrivedDate here,
                        // SendOrderDate in cancelSendOrder, IDSupplierMat in
                        // undoSupplierAssignment) send "|1|" as _SETNULL; the other writes send an
                        // empty string.
                        DataField f5 = new DataField("_SETNULL", "String", "|1|");
                        Record r1 = new Record();
                        r1.add(f1);
                        r1.add(f2);
                        r1.add(f3);
                        r1.add(f4);
                        r1.add(f5);
                        rsInput.add(r1);
                    }
                }
                if (error.length() > 0) {
                    error = "Itens sem data de entrega:\n" + error;
                    MessageBox.show(MessageType.ERROR, DialogOptions.OK, error);
                } else {
                    try {
                        if (rsInput.records.size() > 0) {
                            Map inputParams = new HashMap();
                            inputParams.put("rsInput", rsInput);

                            lastResponse = session.call("BOSetCapExec", "MtsSetExeCareProgram", "UpdEquipmRentalMat", inputParams);
                            MessageBox.show(MessageType.INFORMATION, DialogOptions.OK, "Operação concluída");
                            this.dismiss();
                            refreshList();

                        }
                    } catch (ServiceException ex) {
                        MessageBox.show(MessageType.ERROR, DialogOptions.OK, ex.getError().getMessage());
                    }
                }
            } catch (Exception ex) {
                MessageBox.show(MessageType.ERROR, DialogOptions.OK, ex.getMessage());
            }
        }

        /**
         * Clears SendOrderDate on every selected row, all or nothing. Rows without a send order
         * are listed and block the whole request; this message uses the information type rather
         * than the error type.
         */
        final void cancelSendOrder(){
            try{

                RecordSet selected = getSelectedRecords();
                RecordSet rsInput = new RecordSet();
                Iterator it = selected.records.iterator();
                String error = "";
                while(it.hasNext()){
                    Record r = (Record) it.next();
                        String material = ((Record)r).get("ScMaterialName").getString();
                    Date sendDate = (Date)((Record)r).get("SendOrderDate").getValue();
                    if(sendDate == null)
                        error += material +"\n";
                    else{
                        DataField f1 = new DataField("ID","Long",((Record)r).get("ID").getValue());
                        DataField f2 = new DataField("SendOrderDate","Date",null);
                        DataField f3 = new DataField("_NEWROW", "Integer",0);
                        DataField f4 = new DataField("_KEYNAME", "String","ID");
                        DataField f5 = new DataField("_SETNULL","String","|1|");
                        Record r1 = new Record();
                        r1.add(f1);r1.add(f2);r1.add(f3);r1.add(f4);r1.add(f5);
                        rsInput.add(r1);
                    }
                }


                if(error.length()> 0){
                    error = "Itens sem ordem de envio:\n"+error;
                    MessageBox.show(MessageType.INFORMATION, DialogOptions.OK, error);
                }
                else{
                    try{
                        if(rsInput.records.size() > 0){
                           Map inputParams = new HashMap();
                           inputParams.put("rsInput",rsInput);

                           lastResponse = session.call("BOSetCapExec", "MtsSetExeCareProgram", "UpdEquipmRentalMat", inputParams);
                           MessageBox.show(MessageType.INFORMATION, DialogOptions.OK, "Operação concluída");
                           this.dismiss();
                           refreshList();

                       }
                    }catch(ServiceException ex){
                        MessageBox.show(MessageType.ERROR, DialogOptions.OK, ex.getError().getMessage());
                    }
                }
            }
            catch(Exception ex){
                MessageBox.show(MessageType.ERROR, DialogOptions.OK, ex.getMessage());
            }
        }

        /**
         * The close button only dismisses the dialog; the list is not reloaded.
         */
        private ui.Button createCloseButton() {
            ui.Button closeButton = new ui.Button(this.translate("TT_Close"));
            closeButton.t(evt -> dismiss());
            return closeButton;
        }


        /**
         * Either capability at 1 leads to assignSupplier(6). For example, selectBySupplierPrice 0
         * with multiStateSelection 1 still uses it; only both at 0 fall through to
         * assignSupplierFromList.
         */
        final void designateSupplier(){
            if(selectBySupplierPrice == 1)
                assignSupplier(6);
            else if(multiStateSelection == 1)
                assignSupplier(6);
            else
                assignSupplierFromList();

        }

        /**
         * Refuses the request when any selected row already has IDSupplierMat. Otherwise it
         * collects the material codes, queries candidate suppliers through GetRecordSql and lets
         * the user pick one in SupplierPanel. Every selected row then gets that supplier and a
         * history entry is written.
         */
        private void assignSupplier(int enterprise){
            try{
                RecordSet selected = getSelectedRecords();
                // Assigns the outer admission field, so later supplier lookups reuse the same
                // record.
                admission = loadAdmission();

                Iterator it = selected.records.iterator();
                String suppliers = "";
                String materialIds = "";
                while(it.hasNext()){
                    Record r = (Record)it.next();
                    if(r.get("IDSupplierMat").getValue() != null)
                        suppliers += r.get("SCMaterialName").getString()+"\n("+r.get("SupplierMatName").getString()+")\n";
                    else
                        materialIds += ((Long)r.get("SCMaterial").getValue()).longValue()+", ";

                }

                if(suppliers.length()> 0){
                    suppliers = "Estes itens já possuem fornecedor:\n\n"+suppliers;
                    MessageBox.show(MessageType.ERROR, DialogOptions.OK, suppliers);
                }
                else{
                    String whereCondition;
                    whereCondition = "b.sccode in ("+materialIds.substring(0, materialIds.length()-2)+")";
                    // Only KeyIndex 2 adds the admission's health provider to the condition, and
                    // only when that field is non-null.
                    if(enterprise == 2){
                        if(admission.get("IDHealthProvider").getValue() != null)
                            whereCondition += " and f.IDHealthProvider = "+admission.get("IDHealthProvider").getString();
                    }
                    RecordSet rsFilter= new RecordSet();
                    DataField f1 = new DataField("WHERE", "String", whereCondition);
                    Record filter = new Record();
                    filter.add(f1);
                    rsFilter.add(filter);
                    Map<String,Object> inputParams = new HashMap<String,Object>();
                    inputParams.put("ID",0L);
                    inputParams.put("FormID", 1648L);
                    inputParams.put("KeyIndex", enterprise);
                    inputParams.put("rsInput", new RecordSet());
                    // KeyIndex values above 2 send an empty rsFilter, so the WHERE text built
                    // above reaches the query only for KeyIndex 2 or lower.
                    if(enterprise > 2)
                        inputParams.put("rsFilter",new RecordSet());
                    else
                        inputParams.put("rsFilter",rsFilter);

                    // This query goes through IwMobileApp's active service rather than the panel's
                    // session.
                    Map map = IwMobileApp.getInstance().getActiveService().call("BOGetDpcExec", "MtsGetExeDpcTable", "GetRecordSql", inputParams);
                    //Capture the result sets from the response map by their names
                    RecordSet supRs = (RecordSet)map.get("rsResult");
                    ui.Screen screen = ui.Application.f0().Q();
                    final SupplierPanel dialog = new SupplierPanel(session,"Designar Fornecedor");
                    dialog.setRecords(supRs);
                    dialog.Ib();
                    dialog.kb(new ui.Action(this.translate("TT_Back")) {
                        @Override
                        public void g(events.ActionEvent evt) {
                            // selected was captured before SupplierPanel opened, so the rows
                            // updated are those selected when this action started.
                            if(dialog.getResult() != -1){
                                Record selectedRecord = dialog.getSelectedRecord();
                                if(selectedRecord != null){
                                    RecordSet rsInput = new RecordSet();
                                    String materials = "";
                                    for (Iterator it = selected.records.iterator(); it.hasNext();){
                                        Record r = (Record) it.next();
                                        DataField f1 = new DataField("ID", "Long", r.get("ID").getValue()); 
                                        Long supplierId = null;
                                        // The supplier key is taken from the chosen record's ID
                                        // field, or from IDEnterprise when ID is absent.
                                        if(selectedRecord.get("ID") != null)
                                            supplierId = (Long)selectedRecord.get("ID").getValue();
                                        else if(selectedRecord.get("IDEnterprise") != null)
                                            supplierId = (Long)selectedRecord.get("IDEnterprise").getValue();
                                        materials += r.get("SCMaterialName").getString()+"\n";
                                        DataField f2 = new DataField("IDSupplierMat", "Long", supplierId); 
                                        DataField f4 = new DataField("_NEWROW", "Integer", 0);
                                        DataField f5 = new DataField("_KEYNAME", "String", "ID");
                                        DataField f6 = new DataField("_SETNULL","String", "");
                                        Record r1 = new Record();r1.add(f1);r1.add(f2);r1.add(f4); r1.add(f5);r1.add(f6);
                                        rsInput.add(r1);
                                    }
                                    try{
                                        if(rsInput.records.size() > 0){
                                            Map inputParams = new HashMap();
                                            inputParams.put("rsInput",rsInput);
                                            lastResponse = session.call("BOSetCapExec", "MtsSetExeCareProgram", "UpdEquipmRentalMat", inputParams);
                                            materials = "Designação de Fornecedor de kit de equipamento\n"+materials;
                                            // The history text is a fixed heading followed by one
                                            // material name per line; insertHistory swallows its
                                            // own failures, so the information message still
                                            // appears.
                                            insertHistory(session.getAdmissionId(), 11, 50, session.getPersonId(), null, materials); 
                                            MessageBox.show(MessageType.INFORMATION, DialogOptions.OK, "Operação concluída");
                                        }
                                    }catch(ServiceException ex){
                                        MessageBox.show(MessageType.ERROR, DialogOptions.OK, ex.getError().getMessage());
                                    }                               
                                }                                    
                            }
                            // A confirmed result dismisses the options dialog and reloads even
                            // when no supplier was chosen or the write failed.
                            if(dialog.getResult() != -1){
                                ((ActionsDialog)screen).dismiss();
                                refreshList();
                            }else
                                screen.Kb();
                        }
                    });

                }
            } 
            catch ( Exception e ) {
                MessageBox.show(MessageType.ERROR, DialogOptions.OK, e.getMessage());
            }
        }

        /**
         * Applies one programmed send date to every selected row through the generic UpdRecord on
         * CapEquipmRentalMat. The date prompt is prefilled with the first selected row's
         * ProgSendDate, and a prompt result of 0 leaves every row unchanged.
         */
        final void editProgSendDate(){
            try{
                RecordSet selected = getSelectedRecords();
                // An empty selection stops here with a prompt to select a row, before any dialog
                // opens.
                if(!(selected.records.size()> 0)){
                    MessageBox.show(MessageType.INFORMATION, DialogOptions.OK, "Selecione pelo menos uma linha");
                    return;
                }
                Date currentDate =  (Date) selected.records.get(0).get("ProgSendDate").getValue();
                if(currentDate == null)
                    currentDate = null;
                DatePromptDialog dialog = new DatePromptDialog("Editar","Data Programada de Envio", currentDate,0);
                dialog.Ib();
                // getResult is read right after Ib(), and 0 returns without writing anything.
                if(dialog.getResult() == 0)
                    return;

                RecordSet rsInput = new RecordSet();

                for (Iterator it = selected.records.iterator(); it.hasNext();){
                    Record r = (Record) it.next();

                    // Only ID and PROGSENDDATE are sent, without the _NEWROW and _KEYNAME markers
                    // used by the UpdEquipmRentalMat writes.
                    DataField f1 = new DataField("ID","Long", ((Record)r).get("ID").getValue());
                    DataField f2 = new DataField("PROGSENDDATE","Date", dialog.getStartDate());
                    Record r1 = new Record();
                    r1.add(f1);r1.add(f2);
                    rsInput.add(r1);
                }
                Map m2 = new HashMap();
                m2.put("rsInput",rsInput);
                m2.put("TableName", "CapEquipmRentalMat");

                lastResponse = session.call("BOSetDpcExec", "MtsSetExeDpcTable", "UpdRecord", m2);
                MessageBox.show(MessageType.INFORMATION, DialogOptions.OK, "Operação concluída");
                this.dismiss();
                refreshList();

            }
            catch ( Exception e ) {
                MessageBox.show(MessageType.ERROR, DialogOptions.OK, e.getMessage());
            }
        }

        /**
         * Calls GetEnterprise with the given filter and returns its rsResult; a failure shows a
         * message and returns null.
         */
        private RecordSet loadEnterprises(RecordSet rsFilter){
            try{
                //Prepare filtering
                Map inputParams = new HashMap();
                inputParams.put("rsFilter", rsFilter);
                inputParams.put("rsInput", new RecordSet()); 
                inputParams.put("OrderBy", ""); 
                return (RecordSet)session.call("BOGetGlbConfig", "MtsGetCfgGlobal", "GetEnterprise", inputParams).get("rsResult");
            }
            catch(ServiceException ex){
                MessageBox.show(MessageType.ERROR, DialogOptions.OK, ex.getError().getMessage());
                return null;
            }
            catch(Exception ex){
                MessageBox.show(MessageType.ERROR, DialogOptions.OK, ex.getMessage());
                return null;
            }
        }

        /**
         * Returns the cached admission if present. Otherwise it fetches the first GetAdmission row
         * for the session's admission ID, returning null when nothing is found or the call fails.
         */
        private Record loadAdmission(){
            try{
                if(admission != null)
                    return admission;

                RecordSet rsFilter= new RecordSet();
                DataField f1 = new DataField("ID","Long",new Long( session.getAdmissionId() ));
                Record filter = new Record();
                filter.add(f1);
                rsFilter.add(filter);
                Map<String, Object> inputParams = new HashMap<String, Object>();
                inputParams.put("rsFilter", rsFilter);
                inputParams.put("rsInput", new RecordSet()); 
                inputParams.put("OrderBy", ""); 
                RecordSet admissionRs = (RecordSet)session.call("BOGetCapExec", "MtsGetExeCareProgram", "GetAdmission", inputParams).get("rsResult");
                // Only the first record is used when several match.
                if((admissionRs != null) && (admissionRs.records.size() > 0)){
                    Record r = (Record)admissionRs.records.get(0);
                    return r;
                }
                return null;
            }
            catch(ServiceException ex){
                MessageBox.show(MessageType.ERROR, DialogOptions.OK, ex.getError().getMessage());
                return null;
            }
            catch(Exception ex){
                MessageBox.show(MessageType.ERROR, DialogOptions.OK, ex.getMessage());
                return null;
            }
        }

        /**
         * Sets Liberated to 1 on every selected row through the Liberate operation, all or
         * nothing. Rows already liberated are listed and block the request; for example, A
         * liberated and B not gives "Itens abaixo já estão liberados:\nA\n" and nothing is sent.
         */
        final void release(){
            try{
                RecordSet selected = getSelectedRecords();
                RecordSet rsInput = new RecordSet();
                Iterator it = selected.records.iterator();
                String warning = "";
                while(it.hasNext()){
                    Record r = (Record)it.next();
                    String material = ((Record)r).get("ScMaterialName").getString();
                    Integer liberated = (Integer)r.get("Liberated").getValue();
                    if((liberated != null) && (liberated == 1)){
                        warning += material +"\n";
                        // Setting liberated to null marks this row as skipped for the block below;
                        // any other row is sent with 1.
                        liberated = null;
                    }
                    else
                        liberated = 1;
                    if(liberated != null){
                        DataField f1 = new DataField("ID","Long",((Record)r).get("ID").getValue());
                        DataField f2 = new DataField("Liberated","Integer",liberated);
                        DataField f3 = new DataField("LiberationType","Integer", 7);
                        DataField f4 = new DataField("_NEWROW", "Integer",0);
                        DataField f5 = new DataField("_KEYNAME", "String","ID");
                        DataField f6 = new DataField("_SETNULL","String","");
                        Record r1 = new Record();
                        r1.add(f1);r1.add(f2);r1.add(f3);r1.add(f4);r1.add(f5);r1.add(f6);
                        rsInput.add(r1);
                    }
                }

                if(warning.length()> 0){
                    warning = "Itens abaixo já estão liberados:\n"+warning;
                    MessageBox.show(MessageType.INFORMATION, DialogOptions.OK, warning);
                }
                else{
                    try{
                        if(rsInput.records.size() > 0){
                            Map inputParams = new HashMap();
                            inputParams.put("rsInput",rsInput);
                            lastResponse = session.call("BOSetCapExec", "MtsSetExeCareProgram", "Liberate", inputParams);
                            MessageBox.show(MessageType.INFORMATION, DialogOptions.OK, "Operação concluída");
                            this.dismiss();
                            refreshList();
                        }
                    }catch(ServiceException ex){
                        MessageBox.show(MessageType.ERROR, DialogOptions.OK, ex.getError().getMessage());
                    }
                }
            }
            catch(Exception ex){
                MessageBox.show(MessageType.ERROR, DialogOptions.OK, ex.getMessage());
            }                 
        }

        /**
         * Asks for a delivery date defaulting to now, then sets ArrivedDate on every selected row
         * that has a send order. Any row without one is listed and blocks the whole request.
         */
        final void confirmReceipt(){
            try{

                RecordSet selected = getSelectedRecords();
                RecordSet rsInput = new RecordSet();
                DatePromptDialog dialog = new DatePromptDialog("Confirmar Recebimento","Data de entrega", new Date(),0);
                dialog.Ib();
                // The prompt appears before the selection is validated, so a cancelled prompt
                // returns before any row is checked.
                if(dialog.getResult() == 0)
                    return;
                Iterator it = selected.records.iterator();
                String error = "";
                while(it.hasNext()){
                    Record r = (Record)it.next();
                    String material = ((Record)r).get("SCMaterialName").getString();
                    Date sendDate = (Date)r.get("SendOrderDate").getValue();
                    if(sendDate == null)
                        error += material +"\n";
                    else{
                        DataField f1 = new DataField("ID","Long",((Record)r).get("ID").getValue());
                        // IDEquipmentRental and a fixed Active value go with the arrival date, so
                        // the service gets the rental link as well as the row ID.
                        DataField f2 = new DataField("IDEquipmentRental","Long",((Record)r).get("IDEquipmentRental").getValue());
                        DataField f3 = new DataField("ArrivedDate","Date", dialog.getStartDate());
                        DataField f9 = new DataField("Active","Integer", 3);
                        DataField f4 = new DataField("_NEWROW", "Integer",0);
                        DataField f5 = new DataField("_KEYNAME", "String","ID");
                        DataField f6 = new DataField("_SETNULL","String","");
                        Record r1 = new Record();r1.add(f1);r1.add(f2);r1.add(f3);r1.add(f9);r1.add(f4);r1.add(f5);r1.add(f6);
                        rsInput.add(r1);
                    }
                }
                if(error.length()> 0){
                    error = "Itens sem ordem de envio:\n"+error;
                    MessageBox.show(MessageType.ERROR, DialogOptions.OK, error);
                }
                else{
                    try{
                        if(rsInput.records.size() > 0){
                            Map inputParams = new HashMap();
                            inputParams.put("rsInput",rsInput);

                            lastResponse = session.call("BOSetCapExec", "MtsSetExeCareProgram", "UpdEquipmRentalMat", inputParams);
                            MessageBox.show(MessageType.INFORMATION, DialogOptions.OK, "Operação concluída");
                            this.dismiss();
                            refreshList();

                        }
                    }catch(ServiceException ex){
                        MessageBox.show(MessageType.ERROR, DialogOptions.OK, ex.getError().getMessage());
                    }
                }
            }
            catch(Exception ex){
                MessageBox.show(MessageType.ERROR, DialogOptions.OK, ex.getMessage());
            } 
        }

        /**
         * Asks for instruction text, then, on a result other than -1, checks every selected row. A
         * row qualifies only if it is liberated, has a programmed send date, has no send order yet
         * and has a supplier. Any failing row blocks the whole request; otherwise every row shares
         * one send date and the same instructions.
         */
        final void sendOrder(){
            try{
                final RecordSet selected = getSelectedRecords();
                final RecordSet rsInput = new RecordSet();
                final ui.Screen screen = ui.Application.f0().Q();

                final TextEditPanel dialog = new TextEditPanel(session,"Instruções", true, false,4000);
                dialog.Ib();
                dialog.kb(new ui.Action(this.translate("TT_Back")) {
                    @Override
                    public void g(events.ActionEvent evt) {
                        if(dialog.getResult() != -1){
                            // One timestamp taken before the loop, so all rows in the order share
                            // the same SendOrderDate.
                            Date sendOrderDate = new Date();
                            String liberationError = "";
                            String progSendDateError = "";
                            String sendDateError = "";
                            String supplierError = "";

                            for(Iterator it = selected.records.iterator(); it.hasNext();){
                                Record r = (Record)it.next();
                                Integer liberated = (Integer)r.get("Liberated").getValue();
                                String material = ((Record)r).get("ScMaterialName").getString();
                                Long supplierMatId = (Long)r.get("IDSupplierMat").getValue();

                                boolean sendOrder = true;
                                Date progSendDate = (Date)r.get("ProgSendDate").getValue();
                                Date sendDate = (Date)r.get("SendOrderDate").getValue();

                                // The four checks are independent, so one row can appear in
                                // several error lists. For example, a row neither liberated nor
                                // assigned appears under "Itens não liberados" and "Itens sem
                                // fornecedor".
                                if((liberated != null) && (liberated == 1))
                                    sendOrder = true;
                                else{
                                    liberationError += material +"\n";
                                    sendOrder = false;
                                }

                                if(progSendDate == null){
                                    progSendDateError += material +"\n";
                                    sendOrder = false;
                                }

                                if(sendDate != null){
                                    sendDateError += material +"\n";
                                    sendOrder = false;
                                }

                                if(supplierMatId == null){
                                    supplierError += material +"\n";
                                    sendOrder = false;
                                }

                                if(sendOrder){
                                    DataField f1 = new DataField("ID","Long",((Record)r).get("ID").getValue());
                                    DataField f2 = new DataField("IDAdmission","Long", session.getAdmissionId());
                                    DataField f3 = new DataField("SendOrder","Integer", 1);
                                    DataField f4 = new DataField("SendOrderDate","Date", sendOrderDate);
                                    DataField f5 = new DataField("Instructions","String", dialog.getText());
                                    DataField f6 = new DataField("_NEWROW", "Integer",0);
                                    DataField f7 = new DataField("_KEYNAME", "String","ID");
                                    DataField f8 = new DataField("_SETNULL","String","");
                                    Record r1 = new Record(); r1.add(f1);r1.add(f2);r1.add(f3);r1.add(f4);
                                    r1.add(f5);r1.add(f6);r1.add(f7);r1.add(f8);
                                    rsInput.add(r1);
                                }
                            }

                            // The sections are joined in a fixed order: liberation, programmed
                            // date, existing order, supplier. Only non-empty sections appear.
                            String error = "";
                            if(liberationError.length()> 0)
                                error += "Itens não liberados:\n"+liberationError;
                            if(progSendDateError.length()> 0)
                                error += "Itens sem data prog. envio:\n"+progSendDateError;
                            if(sendDateError.length()> 0)
                                error += "Itens já têm ordem de envio:\n"+sendDateError;
                            if(supplierError.length()> 0)
                                error += "Itens sem fornecedor:\n"+supplierError;
                            if(error.length()> 0){
                                MessageBox.show(MessageType.ERROR, DialogOptions.OK, error);
                            }
                            else{
                                try{
                                    if(rsInput.records.size() > 0){
                                        Map inputParams = new HashMap();
                                        inputParams.put("rsInput",rsInput);

                                        lastResponse = session.call("BOSetCapExec", "MtsSetExeCareProgram", "UpdEquipmRentalMat", inputParams);
                                        MessageBox.show(MessageType.INFORMATION, DialogOptions.OK, "Operação concluída");

                                    }
                                }catch(ServiceException ex){
                                    MessageBox.show(MessageType.ERROR, DialogOptions.OK, ex.getError().getMessage());
                                }
                            }
                        }
                        // Unlike the other actions, a failed validation still dismisses the dialog
                        // and reloads the list here, because this check looks only at the dialog
                        // result.
                        if(dialog.getResult() != -1){
                            ((ActionsDialog)screen).dismiss();
                            refreshList();
                        }else
                            screen.Kb();
                    }
                });
            }
            catch ( Exception e ) {
                MessageBox.show(MessageType.ERROR, DialogOptions.OK, e.getMessage());
            }
        }
        
       /**
        * Every flag starts true, and an empty selection turns them all false. Each selected row
        * can only turn flags off, so a flag stays true only when every selected row allows that
        * action.
        */
       private void updateButtonStates(RecordSet selected) {
           canDesignate = true;
           canClearSupplier = true;
           canEditDate = true;
           canSendOrder = true;
           canCancelOrder = true;
           canConfirmReceipt = true;
           canUndoConfirm = true;
           canRelease = true;
           canUndoRelease = true;

           if(selected.records.size() == 0){
               canDesignate = false;
               canClearSupplier = false;
               canSendOrder = false;
               canCancelOrder = false;
               canConfirmReceipt = false;
               canUndoConfirm = false;
               canRelease = false;
               canUndoRelease = false;
               canEditDate = false;
           }

           Iterator it = selected.records.iterator();
           while(it.hasNext()) {
               Record r = (Record) it.next();
               Object suppId = r.get("IDSUPPLIERMAT").getValue();
               Object arrivDate = r.get("ARRIVEDDATE").getValue();
               Object sendDate = r.get("SENDORDERDATE").getValue();
               Object liberated = r.get("LIBERATED").getValue();
               if(suppId != null)
                   canDesignate = false;
               // Clearing a supplier needs exactly one row, with a supplier and no send order; any
               // second row disables it.
               if((suppId == null) || (sendDate != null) || (selected.records.size() > 1))
                   canClearSupplier = false;
               // For example, with one row that has a supplier and a send order, canSendOrder and
               // canEditDate go false while canCancelOrder stays true if it has not arrived.
               if((sendDate != null) || (suppId == null))
                   canSendOrder = false;
               if((sendDate == null) || (arrivDate != null))
                   canCancelOrder = false;
               if((sendDate == null) || (arrivDate != null))
                   canConfirmReceipt = false;
               // Undoing a confirmation needs an arrival date on every selected row.
               if(arrivDate == null)
                   canUndoConfirm = false;

               // Release is disabled by any row already at 1, and undoing a release by any row at
               // null or 0, so a mixed selection disables both.
               if((liberated != null) && ((Integer)liberated == 1))
                   canRelease = false;

               if((liberated == null) || ((Integer)liberated == 0))
                   canUndoRelease = false;

               if(sendDate != null)
                   canEditDate = false;
           }
       }
       
       /**
        * Filters suppliers with a WHERE field "IsSupplierMat" and, when either capability is 1,
        * with the admission's IDHealthProvider. It loads them through loadEnterprises and opens
        * SelectionDialog; on confirm, the chosen supplier goes only to selected rows without one,
        * followed by a history entry.
        */
       private void assignSupplierFromList() {
            try{
                RecordSet rsFilter= new RecordSet();
                DataField f1 = new DataField("WHERE", "String", "IsSupplierMat");
                Record filter = new Record();
                filter.add(f1);
                if ((healthProviderFiltering == 1) || (multiEnterprise == 1)){
                    // The admission is fetched or taken from the cache only when a provider filter
                    // is needed.
                    admission = loadAdmission();
                    filter.add(new DataField("IDHealthProvider","Long",admission.get("IDHealthProvider").getValue()));
                }
                rsFilter.add(filter);
                RecordSet materials = loadEnterprises(rsFilter);
                
                ui.Screen screen = ui.Application.f0().Q();
                final SelectionDialog dialog = new SelectionDialog(session,"Selecionar Fornecedor");
                dialog.setRecords(materials);
                dialog.Ib();
                dialog.kb(new ui.Action(this.translate("TT_Back")) {
                    @Override
                    public void g(events.ActionEvent evt) {
                        if(dialog.getResult() != -1){
                            // The selection is read again when the dialog returns, not when it
                            // opens.
                            RecordSet selected = getSelectedRecords();
                            Record selectedRecord = dialog.getSelectedRecord();
                            if(selectedRecord != null){
                                RecordSet rsInput = new RecordSet();
                                String materials = "";
                                for (Iterator it = selected.records.iterator(); it.hasNext();){
                                    Record r = (Record) it.next();
                                    // Rows that already have a supplier are skipped rather than
                                    // blocking the rest, unlike assignSupplier, which refuses the
                                    // whole request.
                                    if(r.get("IDSupplierMat").getValue() == null){
                                        DataField f1 = new DataField("ID", "Long", r.get("ID").getValue()); 
                                        DataField f2 = new DataField("IDSupplierMat", "Long", selectedRecord.get("ID").getValue()); 
                                        DataField f4 = new DataField("_NEWROW", "Integer", 0);
                                        DataField f5 = new DataField("_KEYNAME", "String", "ID");
                                        DataField f6 = new DataField("_SETNULL","String", "");
                                        Record r1 = new Record();r1.add(f1);r1.add(f2);r1.add(f4); r1.add(f5);r1.add(f6);
                                        rsInput.add(r1);

                                        materials += r.get("SCMaterialName").getString()+"\n";
                                    }
                                }
                                // When every selected row already had a supplier, only an
                                // information message appears and no write is made.
                                if(rsInput.records.size() == 0)
                                    MessageBox.show(MessageType.INFORMATION, DialogOptions.OK, "Estes itens já possuem fornecedor");
                                else{
                                    try{
                                        if(rsInput.records.size() > 0){
                                            Map inputParams = new HashMap();
                                            inputParams.put("rsInput",rsInput);
                                            lastResponse = session.call("BOSetCapExec", "MtsSetExeCareProgram", "UpdEquipmRentalMat", inputParams);
                                            materials = "Designação de Fornecedor de kit de equipamento\n"+materials;
                                            insertHistory(session.getAdmissionId(), 11, 50, session.getPersonId(), null, materials); 
                                            MessageBox.show(MessageType.INFORMATION, DialogOptions.OK, "Operação concluída");
                                        }
                                    }catch(ServiceException ex){
                                        MessageBox.show(MessageType.ERROR, DialogOptions.OK, ex.getError().getMessage());
                                    }                               
                                }
                            }                                    
                        }
                        if(dialog.getResult() != -1){
                            ((ActionsDialog)screen).dismiss();
                            refreshList();
                        }else
                            screen.Kb();
                    }
                });
                
            } 
            catch ( Exception e ) {
                MessageBox.show(MessageType.ERROR, DialogOptions.OK, e.getMessage());
            }
        }

       /**
        * Clears IDSupplierMat on a single row and writes a history entry naming the row's
        * equipment. Selecting more than one row stops with a message before anything is sent.
        */
       final void undoSupplierAssignment(){
            try{

                RecordSet selected = getSelectedRecords();
                if(selected.records.size() > 1){
                    MessageBox.show(MessageType.INFORMATION, DialogOptions.OK, "Selecione apenas uma linha");
                    return;
                }

                Record r = (Record)selected.records.get(0);
                RecordSet rsInput = new RecordSet();

                DataField f1 = new DataField("ID", "Long", r.get("ID").getValue()); 
                DataField f2 = new DataField("IDSupplierMat", "Long", null);
                DataField f4 = new DataField("_NEWROW", "Integer", 0);
                DataField f5 = new DataField("_KEYNAME", "String", "ID");
                DataField f6 = new DataField("_SETNULL","String", "|1|");
                Record r1 = new Record();r1.add(f1);r1.add(f2);r1.add(f4); r1.add(f5);r1.add(f6);
                rsInput.add(r1);

                // The history entry uses the equipment name rather than the material name used by
                // the designation paths.
                String materials = r.get("SCEquipmentName").getString();


                try{
                    if(rsInput.records.size() > 0){
                        Map inputParams = new HashMap();
                        inputParams.put("rsInput",rsInput);
                        lastResponse = session.call("BOSetCapExec", "MtsSetExeCareProgram", "UpdEquipmRentalMat", inputParams);
                        materials = "Estorno de Designação de Fornecedor de kit de equipamento\n"+materials;
                        insertHistory(session.getAdmissionId(), 11, 50, session.getPersonId(), null, materials); 
                        MessageBox.show(MessageType.INFORMATION, DialogOptions.OK, "Operação concluída");
                        this.dismiss();
                        refreshList();
                    }
                }catch(ServiceException ex){
                    MessageBox.show(MessageType.ERROR, DialogOptions.OK, ex.getError().getMessage());
                }                               
            }
            catch ( Exception e ) {
                MessageBox.show(MessageType.ERROR, DialogOptions.OK, e.getMessage());
            }
        }

         /**
          * Inserts one history row (_NEWROW 1) for the admission through the generic UpdRecord on
          * GlbHistory. It returns silently when admissionId or idPerson is null, and ignores any
          * exception, so callers never see a history failure.
          */
         private void insertHistory(Long admissionId, int historyType, int transactionCode, Long idPerson, Long idProfessional, String historyText){
            if ((admissionId == null) || (idPerson == null))
                return;
            try{   
                Date transactionDate = new Date(); 
                DataField f1 = new DataField("ID","Long", admissionId); 
                DataField f2 = new DataField("HistoryType","Integer", historyType); 
                DataField f3 = new DataField("TransactionType","Integer", transactionCode);
                DataField f4 = new DataField("IDPerson","Long", idPerson);
                DataField f5 = new DataField("IDProfessional","Long", idProfessional);
                DataField f9 = new DataField("TransactionDate","Date", transactionDate);
                DataField f6 = new DataField("IDText","Long", null); 
                DataField f7 = new DataField("TableNameText","String", "GlbHistoryText"); 
                DataField f10 = new DataField("_NEWROW", "Integer", 1);
                DataField f11 = new DataField("_KEYNAME", "String","ID"); 
                DataField f12 = new DataField("_SETNULL","String", "");

                String text = null;
                String description = null;
                // Text under 4000 characters goes into Description and anything longer into Text.
                // For example, a 120-character note fills Description and a 5000-character one
                // fills Text; a null historyText leaves both null.
                if ((historyText != null) && (historyText.length() < 4000))
                    description = historyText;
                else
                    text = historyText;
                DataField f8 = new DataField("Text","String", text); 
                DataField f81 = new DataField("Description","String", description);
                RecordSet rsInput = new RecordSet();
                Record r1 = new Record(); r1.add(f1);r1.add(f2);r1.add(f3);r1.add(f4);r1.add(f5);r1.add(f9);
                r1.add(f6);r1.add(f8);r1.add(f81);r1.add(f7);r1.add(f10);r1.add(f11);r1.add(f12);
                rsInput.add(r1);
                Map inputParams = new HashMap();
                inputParams.put("rsInput",rsInput);
                inputParams.put("TableName", "GlbHistory");

                // The result replaces lastResponse even though it comes from a history insert
                // rather than a rental material change.
                lastResponse = session.call("BOSetGlbConfig", "MtsSetCfgGlobal", "UpdRecord", inputParams);

            }
            catch(Exception ex){

            }
         }
    }
}
