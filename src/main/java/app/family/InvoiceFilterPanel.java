/*
 * Filter screen that collects a document type, a status and a date range, and records whether the
 * user confirmed. Everything is built in the constructor. OK sets result to 1 and Cancel sets it
 * to NO_RESULT, after which the caller reads getResult and the getters. Type and status are parsed
 * from the selected entry's text, and the end date becomes an exclusive bound at the next
 * midnight.
 */
package app.family;

import app.model.ComponentFactory2;
import app.model.FormPanel;

import api.Session2;
import api.DataField;
import app.pdf.DateTimeInput;

import ui.Button;
import ui.Panel;

import app.admission.BaseScreen;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

public class InvoiceFilterPanel extends BaseScreen {

    private Button cancelButton;
    private Button okButton;
    private Panel formPanel;
    private Panel buttonPanel;

    public final int NO_RESULT = -1;

    private DateTimeInput startDate = null;
    private DateTimeInput endDate = null;
    private FormPanel typeField = null;
    private FormPanel statusField = null;

    /**
     * Starts at NO_RESULT (-1), and only the OK listener sets 1. Callers should check for 1 before
     * using the filter values.
     */
    private int result = NO_RESULT;
    private Session2 connection;
    private ComponentFactory2 uiFactory;

    public InvoiceFilterPanel(Session2 connection, String title, ComponentFactory2 uiFactory) {

        super(title);

        this.connection = connection;
        this.uiFactory = uiFactory;
        this.buildLayout();

    }

    private Button createCancelButton() {

        Button btn = uiFactory.createLabel(this.translate("TT_Cancel"));

        btn.t(new events.ActionListener() {
            public void actionPerformed(events.ActionEvent e) {
                result = NO_RESULT;

                C6(false);

                E9();
            }
        });

        return btn;

    }

    private Button createOkButton() {

        Button btn = uiFactory.createLabel(translate("TT_OK"));
        btn.t(new events.ActionListener() {
            public void actionPerformed(events.ActionEvent e) {
                result = 1;

                C6(false);

                E9();
            }
        });

        return btn;
    }

    private Panel createButtonPanel() {

        Panel btnPanel = new Panel(new layouts.GridLayout(1, 2));

        cancelButton = this.createCancelButton();
        okButton = this.createOkButton();

        btnPanel.i7(okButton);
        btnPanel.i7(cancelButton);
        btnPanel.l1().m1(20);

        okButton.B5(true);
        cancelButton.B5(true);

        return btnPanel;

    }

    private Panel createFilterPanel() {

        layouts.GridLayout layout = new layouts.GridLayout(3, 1);
        Panel panel = new Panel(layout);

        HashMap<Object, String> tmapDocs = new HashMap<>();
        // Keys 2 and 3 are what getType parses back, and 2 is also the initial value given to
        // colTypeDoc below.
        tmapDocs.put(2, "Fatura");
        tmapDocs.put(3, "Adiantamento/Créditos");
        
        DataField colTypeDoc = new DataField("TIPO", "Integer", 2);
        
        typeField = uiFactory.createEntryFormWithMap(connection, "Tipo Documento", 
                                                     colTypeDoc, tmapDocs, true);

        panel.i7(typeField);

        HashMap<Object, String> tmapStatus = new HashMap<>();
        tmapStatus.put(1, "Em Aberto");
        tmapStatus.put(2, "Em Atraso");
        tmapStatus.put(3, "Liquidados");
        
        // Starts on status 1 ("Em Aberto"); keys 1 to 3 are what getStatus parses back.
        DataField colStatus = new DataField("STATUS", "Integer", 1);
            
        statusField = uiFactory.createEntryFormWithMap(connection, "Situação", colStatus, tmapStatus, false);

        panel.i7(statusField);
        
        startDate = createStartDate();
        endDate = createEndDate();

        panel.i7(startDate);
        panel.i7(endDate);

        return panel;

    }

    private DateTimeInput createEndDate() {
        Calendar today = Calendar.getInstance();

        DateTimeInput fld = uiFactory.createDateLabel(this.translate("TT_EndDate") + ":", today.getTime());
        return fld;
    }

    private DateTimeInput createStartDate() {
        Calendar today = Calendar.getInstance();

        // One month back at midnight, with the day clamped by Calendar. For example, 31 March
        // 14:00 gives 28 or 29 February 00:00.
        today.add(Calendar.MONTH, -1);
        today.set(Calendar.HOUR_OF_DAY, 0);
        today.set(Calendar.MINUTE, 0);
        today.set(Calendar.SECOND, 0);
        today.set(Calendar.MILLISECOND, 0);

        DateTimeInput fld = uiFactory.createDateLabel(this.translate("TT_StartDate") + ":", today.getTime());
        return fld;
    }

    private void buildLayout() {

        Panel mainPanel = Y9();

        formPanel = createFilterPanel();
        buttonPanel = createButtonPanel();

        mainPanel.V8(new layouts.BorderLayout());

        mainPanel.j7("Center", formPanel);
        mainPanel.j7("South", buttonPanel);
    }

    public Date getEndDate() {

        // Returns the day after the chosen end date at 00:00. A chosen 10 March therefore covers
        // everything up to 10 March 23:59:59.999.
        Date date = endDate.j9();

        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        cal.add(Calendar.DAY_OF_MONTH, 1);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);

        return cal.getTime();

    }

    public Date getStartDate() {

        // Returned unchanged, keeping whatever time the start input holds.
        return startDate.j9();
    }

    public Integer getStatus() {
        
        Integer st = null;
        
        // A null string gives null, and "3" gives 3. Text that is not a whole number throws
        // NumberFormatException to the caller.
        String valueS = statusField.getAttribute().k();
        

        if (valueS != null) {
            st = Integer.parseInt(valueS);
        }

        return st;

    }
    
    public Long getType() {
        
        // Parses the same way as getStatus but into a Long, so "2" gives 2L.
        String valueS = typeField.getAttribute().k();
        
        if (valueS != null) {
            return Long.parseLong(valueS);
        }
        
        return null;
  
    }

    public int getResult() {
        return this.result;
    }

    public void setEndDate(Date value) {
        this.endDate.p9(value);
    }

    public void setStartDate(Date value) {
        this.startDate.p9(value);
    }
}
