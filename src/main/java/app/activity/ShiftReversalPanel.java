/*
 * Lists shift records from a query result as selectable cards, and lets the user pick one and save
 * a change to it through a button. The constructor stores the session, query parameters and
 * initial result, creates the button, lays out the panel, then fills the list. Filling the list
 * rebuilds the table and the rowMap together, pairing each SelectableRow with the Record it shows.
 * The button handler finds the selected row's record through rowMap and asks for confirmation. It
 * then saves a one-record update keyed by that record's ID to "CapShiftItem", reruns the query
 * with the same parameters and rebuilds the list.
 */
package app.activity;

import api.DataField;
import api.Record;
import api.RecordSet;
import api.Session2;
import app.admission.StatusPanel;
import app.model.ComponentFactory;
import app.model.DialogOptions;
import app.model.MessageBox;
import app.model.MessageType;
import com.iw.mobile.ColorPalette;
import com.iw.mobile.IwMobileApp;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;

/**
 * The panel owns the table, the rows and rowMap; each rebuild replaces all three together, so they
 * describe the same records.
 */
public class ShiftReversalPanel extends StatusPanel{

    ui.Panel table;   
    /**
     * Content panels from the latest buildRows call, in the same order as the records of the
     * result that was shown.
     */
    ui.Panel[] rows;
    private ui.Button2 reverseButton;
    Session2 connection;
    /**
     * Filled only by populateTable and cleared on every rebuild, so selectedRow can map a row to a
     * record only while that row is still in the table.
     */
    private LinkedHashMap rowMap = new LinkedHashMap(); // rows x records

    /**
     * The record set on screen; search replaces it only after runQuery returns without throwing.
     */
    private RecordSet result = null;
    /**
     * Passed unchanged to every rerun of the query in search.
     */
    private RecordSet params = null;

    public ShiftReversalPanel(Session2 connection, String title, RecordSet params, RecordSet result){
        Bb(title);
        this.connection = connection;
        this.result = result;
        this.params = params;

        IwMobileApp app = IwMobileApp.getInstance();

        app.showDebugMenu(this, 1);
        this.b9(false);

        // buildLayout reads this.reverseButton, so the button must be created first, and refresh
        // needs the table that buildLayout creates.
        initButton();
        buildLayout();
        refresh();
    }

    /**
     * Builds the single action button: an icon plus a label, a normal style and matching hover and
     * pressed styles, and a listener that calls reverseShift.
     */
    private ui.Button2 createReverseButton(){
        styles.Style buttonStyle = styles.StyleFactory.j().g("Button");

        buttonStyle.C0(ColorPalette.PRIMARY);
        buttonStyle.Q0(ColorPalette.PRIMARY);
        buttonStyle.l0(4);

        ui.Icon icon = ui.IconFactory.m0('\uea77', buttonStyle).c0(100);
        ui.Button2 btnReverseExit = new ui.Button2("Estornar Reg. Saída", icon);
        btnReverseExit.K7(2);
        btnReverseExit.l1().l0(4);

        styles.Style normalStyle = btnReverseExit.A2();        
        normalStyle.S0(ui.Font.B(64, 0, 8));          
        normalStyle.Q0(ColorPalette.PRIMARY);
        normalStyle.C0(graphics.Colors.d);

        styles.Style hoverStyle = btnReverseExit.f2();
        hoverStyle.S0(ui.Font.B(64, 0, 8));             
        hoverStyle.Q0(graphics.Colors.a);   
        hoverStyle.C0(graphics.Colors.a);

        styles.Style pressedStyle = btnReverseExit.v1();
        pressedStyle.S0(ui.Font.B(64, 0, 8));             
        pressedStyle.Q0(graphics.Colors.a);   
        pressedStyle.C0(graphics.Colors.a);

        btnReverseExit.l1().n1((byte) 2);
        btnReverseExit.l1().d1(0, 0, 0, 0);
        btnReverseExit.l1().l0(4);

        // The click does no checks itself; reverseShift handles the case with no selection and
        // asks for confirmation.
        btnReverseExit.i0(new events.ActionListener() {           
            @Override
            public void actionPerformed(events.ActionEvent evt) {
                reverseShift();
            }});

        return btnReverseExit;
    }

    /**
     * Scans the table's children in order and skips anything that is not a SelectableRow. It
     * returns the mapped record of the first row whose u9() is true, and null if the table is
     * empty, no row matches, or the row is missing from rowMap.
     */
    private Record selectedRow(){
        ui.Component comp;
        widgets.SelectableRow r;
        int count = table.X7();

        for(int i=0; i<count; i++){
            comp =  table.V7(i);

            if ((comp instanceof widgets.SelectableRow) == false){
                continue;
            }

            r =  (widgets.SelectableRow)comp;    

            if (r.u9()){
                return (Record)rowMap.get(r);
            }       
        }
        return null;
    }

    /**
     * The table fills the center and a bottom strip holding the button sits in the south region.
     */
    private void buildLayout(){

        this.table  = new ui.Panel(layouts.BoxLayout.u());
        this.table.b9(true);
        this.table.a9(false);               
        this.table.z5(true);

        styles.Border border1 = styles.Border.E(2, graphics.Colors.a);        
        styles.Border insets = styles.Border.p();            

        ui.Panel bottomView = new ui.Panel(new layouts.BorderLayout());
        bottomView.l1().K0(styles.Border.i(border1, insets, insets, insets));
        bottomView.l1().n1((byte) 2);  
        bottomView.l1().d1(1, 0, 0, 0);

        ui.Panel btnReverse = new ui.Panel(new layouts.FlowLayout(4)); 
        btnReverse.l1().n1((byte) 2);  
        btnReverse.l1().d1(1, 1, 0, 0);
        btnReverse.i7(this.reverseButton);

        bottomView.j7("Center", btnReverse);

        // MAIN PANEL FILLED BY LIST        
        V8(new layouts.BorderLayout());
        j7("Center", this.table);
        j7("South", bottomView);


    }

    /**
     * Gives every direct Panel child of each SelectableRow, except expandRow, the value 30, the
     * same value populateTable gives unselected content. For example, with three rows and the
     * second clicked, rows one and three go back to 30, and the click handler then sets row two to
     * 90 or 30.
     */
    final void resetRowHeights(widgets.SelectableRow expandRow){   

        ui.Component comp;        
        widgets.SelectableRow r;
        ui.Panel content;

        int count = table.X7();

        for(int i=0; i<count; i++){
            comp =  table.V7(i);

            if ((comp instanceof widgets.SelectableRow) == false){
                continue;
            }
            if (comp == expandRow){
                continue;
            }

            r = (widgets.SelectableRow)comp;

            for(int j=0; j<r.X7(); j++){
                comp = r.V7(j);
                if ((comp instanceof ui.Panel) == false){
                    continue;
                }
                content = (ui.Panel)comp;
                content.l1().I0(30);
            }                    
        }
    }

        /**
         * Starts from an empty map and redraws from the current result. Any exception is shown as
         * an error dialog with its own message.
         */
        private void refresh(){

        try{
            this.rowMap = new LinkedHashMap();      
            this.refreshTable();

        }
        catch(Exception e){
            MessageBox.show(MessageType.ERROR, DialogOptions.OK, e.getMessage());
        }
    }

    private void initButton(){
        this.reverseButton = createReverseButton();
    }

    /**
     * Fetches a fresh result with the session, fixed query arguments and the stored params, then
     * redraws. If runQuery throws, the old result and table stay and the error is shown with a
     * prefix.
     */
    private void search(){

        try{

            this.result = ComponentFactory.runQuery(this.connection, 172L, -1117, this.params);
            this.refreshTable();

        }catch(Exception e){
            MessageBox.show(MessageType.ERROR, DialogOptions.OK, "Falha na repesquisa dos dados.\n" + e.getMessage());
        }

    }

    /**
     * The table and rowMap are cleared before filling, so selectedRow cannot return a record from
     * an earlier result.
     */
    private void refreshTable(){
        this.table.B8();
        this.table.o();
        this.rowMap.clear();        
        this.populateTable(this.result);
    }

    /**
     * A null or empty set leaves the table empty, since refreshTable has already cleared it. If
     * the first record has an "Error" field, the whole set is treated as an error: its text is
     * shown and no rows are added.
     */
    private void populateTable(RecordSet data){

        if (data == null || data.records.isEmpty()){
            return;
        }

        if (data.records.get(0).field("Error") != null){
            MessageBox.show(MessageType.ERROR, DialogOptions.OK, "Erro na execução da pesquisa.\n[" + data.records.get(0).field("Error").asString() + "]");
            return;
        }

        int i = 0;
        Record record;
        widgets.SelectableRow row;
        // One group is shared by every row in this fill, and a new group is made on each fill.
        ui.ButtonGroup group = new ui.ButtonGroup();     
        ui.Panel rowContent;

        // rows[i] matches the i-th record, because buildRows walks the same list in the same
        // order.
        this.rows = this.buildRows(data);

        for(Iterator it = data.records.iterator(); it.hasNext();){

            record = (Record)it.next();
            rowContent = this.rows[i];           

            row = new widgets.SelectableRow();
            row.X5(rowContent);                        
            row.O9(true);
            row.C9(group);
            row.e7("Center", rowContent);
            row.z6("Label");      
            row.l1().I0(0);      
            // 30 is the collapsed value; the click handler raises it to 90 for the clicked row.
            rowContent.l1().I0(30);

            // collapse the other rows and size the clicked one by its selection
            final widgets.SelectableRow clickedRow = row;
            // Final copies that the lambda captures, so each handler resizes its own row and
            // content.
            final ui.Panel clickedContent = rowContent;
            row.t(evt -> {
                this.resetRowHeights(clickedRow);
                if (clickedRow.u9()){
                    clickedContent.l1().I0(90);
                } else {
                    clickedContent.l1().I0(30);
                }
                this.table.h();
            });

            table.d7(row);
            // This pairing is what selectedRow and reverseShift depend on.
            this.rowMap.put(row, record);
            i++;
        }

        table.h();
    }

    /**
     * Returns one card panel per record, so the array length equals the record count. PERSONNAME
     * null becomes "", and a missing HEALTHPROVIDERNAME field also gives "".
     */
    private ui.Panel[] buildRows(RecordSet dt){        
        this.table.B8();
        this.table.o();
        ui.Panel[] items = new ui.Panel[dt.records.size()];
        int i = 0;
        Record record;
        String userName, deptName, specName;
        Date dateTime;
        String scheduleStart = "";
        String providerName = "";
        String start = "";
        Long id;
        ui.Panel content, header;        
        widgets.SpanLabel lb, lb2;        

        for(Iterator it = dt.records.iterator(); it.hasNext();){
            record = (Record)it.next();

            record.field("SHIFTTYPENAME").asString();
            record.field("NAME").asString();
            deptName = record.field("DEPARTMENTNAME").asString();
            userName = record.field("PERSONNAME").asString();
            specName = record.field("SCSPECIALITYNAME").asString();

            if (userName == null){
                userName = "";
            }

            id = (Long)record.field("ID").value();

            // Reset on each record so a value from the previous record is never carried over.
            providerName = "";
            if (record.field("HEALTHPROVIDERNAME") != null){
                providerName = record.field("HEALTHPROVIDERNAME").asString();
            }            
            // The text is built as date, three spaces, start time, then " | " and end time only
            // when an end exists. If formatTimeShort gives "08:00" and "14:00", the result is that
            // date followed by "   08:00 | 14:00". With no start, the text stays "".
            scheduleStart = "";            
            dateTime = (Date)record.field("PROGRAMMEDSTART").value();
            Date schedEnd = (Date)record.field("PROGRAMMEDEND").value();
            if (dateTime != null){
                scheduleStart = IwMobileApp.getInstance().formatDateBr(dateTime) + "   " + IwMobileApp.getInstance().formatTimeShort(dateTime);
                if (schedEnd != null){                    
                    scheduleStart = scheduleStart + " | " + IwMobileApp.getInstance().formatTimeShort(schedEnd);
                }
            }
            // Same format as the scheduled text, built from REALIZEDSTART and REALIZEDEND.
            start = "";
            Date startDate = (Date)record.field("REALIZEDSTART").value();
            Date endDate = (Date)record.field("REALIZEDEND").value();
            if (startDate != null){
                start = IwMobileApp.getInstance().formatDateBr(startDate) + "   " + IwMobileApp.getInstance().formatTimeShort(startDate);
                if (endDate != null){                    
                    start = start + " | " + IwMobileApp.getInstance().formatTimeShort(endDate);
                }
            }


            // Labels stack vertically in this order: provider, department, ID, scheduled times,
            // realized times, professional, specialty.
            header = new ui.Panel(layouts.BoxLayout.u());     
            header.l1().n1((byte) 2);
            header.l1().d1(1, 0, 1, 1);

            lb2 = new widgets.SpanLabel(providerName);                                
            lb2.l1().n1((byte) 2);
            lb2.l1().d1(1, 1, 1, 1);     
            lb2.l9().S0(ui.Font.B(64, 1, 16));  
            lb2.l9().Q0(ColorPalette.PRIMARY);
            lb2.l9().C0(graphics.Colors.d);
            header.d7(lb2);        

            lb = new widgets.SpanLabel(deptName);                                
            lb.l1().n1((byte) 2);
            lb.l1().d1(0, 0, 1, 1);     
            lb.l9().S0(ui.Font.B(64, 1, 0));   
            lb.l9().Q0(ColorPalette.PRIMARY);
            lb.l9().C0(graphics.Colors.a);
            header.d7(lb);             

            lb2 = new widgets.SpanLabel("ID Plantão: " + id.toString());                                
            lb2.l1().n1((byte) 2);
            lb2.l1().d1(0, 0, 1, 1);  
            lb2.l9().S0(ui.Font.B(64, 1, 8));     
            lb2.l9().Q0(ColorPalette.SECONDARY);
            lb2.l9().C0(graphics.Colors.d);
            lb2.l9().l0(0);
            header.d7(lb2);

            lb2 = new widgets.SpanLabel("Dt. Prog. " + scheduleStart);                                
            lb2.l1().n1((byte) 2);
            lb2.l1().d1(1, 0, 1, 1);  
            lb2.l9().S0(ui.Font.B(64, 1, 0));   
            lb2.l9().Q0(ColorPalette.PRIMARY);
            lb2.l9().C0(graphics.Colors.a);
            header.d7(lb2); 

            lb = new widgets.SpanLabel("Dt. Ent./Saída " + start);                                
            lb.l1().n1((byte) 2);
            lb.l1().d1(0, 1, 1, 1);     
            lb.l9().S0(ui.Font.B(64, 1, 0));   
            lb.l9().Q0(ColorPalette.PRIMARY);
            lb.l9().C0(graphics.Colors.a);
            header.d7(lb); 
            
            lb2 = new widgets.SpanLabel("Profissional: " + userName);                                
            lb2.l1().n1((byte) 2);
            lb2.l1().d1(0, 1, 1, 1);     
            lb2.l9().S0(ui.Font.B(64, 1, 0));   
            lb2.l9().Q0(ColorPalette.PRIMARY);
            lb2.l9().C0(graphics.Colors.d);
            header.d7(lb2); 

            lb = new widgets.SpanLabel("Espec.: " + specName);                                
            lb.l1().n1((byte) 2);
            lb.l1().d1(0, 1, 1, 1);     
            lb.l9().S0(ui.Font.B(64, 1, 0));   
            lb.l9().Q0(ColorPalette.PRIMARY);
            lb.l9().C0(graphics.Colors.d);
            header.d7(lb); 
      
            // ---- ADD CONTENT TO LIST            
            content = new ui.Panel(layouts.BoxLayout.u());                 
            // Stored at the same index as the record's position, which populateTable relies on.
            items[i] = content;            

            content.i7(header);
            content.l1().I0(0);

            styles.Style s1 = content.l1();            
            ui.Stroke corner = new ui.Stroke(2.0f, 2, 0,  1.0f);                   

            // Gives each card a rounded border with the card foreground and background colors.
            s1.K0(styles.RoundRectBorder.J0().W0(0).X0(10).V0(corner));
            s1.n1((byte) 2);       
            s1.d1(0, 1, 0, 0);        
            s1.C0(ColorPalette.CARD_FOREGROUND);         
            s1.Q0(ColorPalette.CARD_BACKGROUND);

            i++;            
        }        

        return items;
    }

    /**
     * Needs a selected row and a Yes answer; either missing ends the method without saving.
     */
    private void reverseShift(){

        Record selection = this.selectedRow();

        if (selection == null){
            MessageBox.show(MessageType.INFORMATION, DialogOptions.OK, "Selecione um registro.");
            return;
        }

        if (!MessageBox.show(MessageType.CONFIRMATION, DialogOptions.YES_NO, "Deseja estornar o registro de saída selecionado?")){
            return;
        }

        // Only ID comes from the selection. The other fields are fixed, so each call sends the
        // same one-record shape with a different ID.
        Record item = new Record();
        item.add(new DataField("ID", "Long", (Long)selection.field("ID").value()));        
        item.add(new DataField("REALIZEDEND", "Date", null));
        item.add(new DataField("PROFREALIZEDEND", "Date", null));
        item.add(new DataField("_NEWROW", "Integer", 0));
        item.add(new DataField("_KEYNAME", "String", "ID"));
        item.add(new DataField("_SETNULL", "String", "|1|2|"));

        RecordSet items = new RecordSet();
        items.add(item);

        try{
            // After a successful save the success message is shown first, then search reloads the
            // list. If save throws, only the error is shown and the list is not reloaded. If the
            // reload fails, search shows its own error after the success message.
            ComponentFactory.save(this.connection, "CapShiftItem", items);
            MessageBox.show(MessageType.INFORMATION, DialogOptions.OK, "Operação bem sucedida.");
            this.search();

        }
        catch(Exception e){
            MessageBox.show(MessageType.ERROR, DialogOptions.OK, e.getMessage());
        }

    }

}
