package app.family;

import app.model.ComponentFactory2;
import app.model.FormPanel;

import api.Session2;
import api.DataField;
import app.pdf.DateTimeInput;

import h1.g_2;
import h1.r_2;

import app.admission.BaseScreen;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

/**
 * Invoice filter dialog with document type, status and a date range. OK sets getResult to 1, and
 * Cancel leaves NO_RESULT.
 */
public class InvoiceFilterPanel extends BaseScreen {

    private g_2 cancelButton;
    private g_2 okButton;
    private r_2 formPanel;
    private r_2 buttonPanel;

    public final int NO_RESULT = -1;

    private DateTimeInput startDate = null;
    private DateTimeInput endDate = null;
    private FormPanel typeField = null;
    private FormPanel statusField = null;

    private int result = NO_RESULT;
    private Session2 connection;
    private ComponentFactory2 uiFactory;

    public InvoiceFilterPanel(Session2 connection, String title, ComponentFactory2 uiFactory) {

        super(title);

        this.connection = connection;
        this.uiFactory = uiFactory;
        this.buildLayout();

    }

    private g_2 createCancelButton() {

        g_2 btn = uiFactory.createLabel(this.translate("TT_Cancel"));

        btn.t(new j1.b_2() {
            public void g(j1.a_2 e) {
                result = NO_RESULT;

                C6(false);

                E9();
            }
        });

        return btn;

    }

    private g_2 createOkButton() {

        g_2 btn = uiFactory.createLabel(translate("TT_OK"));
        btn.t(new j1.b_2() {
            public void g(j1.a_2 e) {
                result = 1;

                C6(false);

                E9();
            }
        });

        return btn;
    }

    private r_2 createButtonPanel() {

        r_2 btnPanel = new r_2(new m1.d_2(1, 2));

        cancelButton = this.createCancelButton();
        okButton = this.createOkButton();

        btnPanel.i7(okButton);
        btnPanel.i7(cancelButton);
        btnPanel.l1().m1(20);

        okButton.B5(true);
        cancelButton.B5(true);

        return btnPanel;

    }

    private r_2 createFilterPanel() {

        m1.d_2 layout = new m1.d_2(3, 1);
        r_2 panel = new r_2(layout);

        // Document type options keyed by code. The field below starts at 2.
        HashMap<Object, String> tmapDocs = new HashMap<>();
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
        
        // Status starts at 1. Codes run from 1 to 3, as in the map above.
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

        today.add(Calendar.MONTH, -1);
        today.set(Calendar.HOUR_OF_DAY, 0);
        today.set(Calendar.MINUTE, 0);
        today.set(Calendar.SECOND, 0);
        today.set(Calendar.MILLISECOND, 0);

        DateTimeInput fld = uiFactory.createDateLabel(this.translate("TT_StartDate") + ":", today.getTime());
        return fld;
    }

    private void buildLayout() {

        r_2 mainPanel = Y9();

        formPanel = createFilterPanel();
        buttonPanel = createButtonPanel();

        mainPanel.V8(new m1.a_2());

        mainPanel.j7("Center", formPanel);
        mainPanel.j7("South", buttonPanel);
    }

    /**
     * Returns midnight after the chosen end date as an exclusive bound. For example, 10 June 09:15
     * gives 11 June 00:00.
     */
    public Date getEndDate() {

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

    /**
     * Returned as entered, without moving it to midnight.
     */
    public Date getStartDate() {

        return startDate.j9();
    }

    /**
     * Returns null when no status is selected. Otherwise the selected text is parsed, e.g. "2"
     * gives 2. Non-numeric text throws NumberFormatException.
     */
    public Integer getStatus() {
        
        Integer st = null;
        
        String valueS = statusField.getAttribute().k();
        

        if (valueS != null) {
            st = Integer.parseInt(valueS);
        }

        return st;

    }
    
    /**
     * Returns a Long although the option keys are Integers, e.g. "3" gives 3L. Returns null when
     * nothing is selected.
     */
    public Long getType() {
        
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
