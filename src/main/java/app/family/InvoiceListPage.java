/*
 * Shows an admission's receivable documents as a tappable list above a toolbar, loads them from
 * the server through callService and rebuilds the rows from the invoices list after each reply.
 * The constructor reads the FIN_IW_FOC_ACTIVE parameter into focActive, builds the layout, then
 * runs a default search over the last twelve months. focActive decides the filter field names, the
 * FormID and KeyIndex sent, the document class built for each record, the extra toolbar buttons
 * and the detail screen opened. queryInvoices disables the search button and shows a loading
 * panel, and both callback paths re-enable it and redraw the list. toggleInvoice leaves at most
 * one invoice inverted, and the view, payment and substitution actions act on the first inverted
 * invoice in list order.
 */
package app.family;

import app.model.ComponentFactory;
import app.model.ComponentFactory2;
import app.model.DialogOptions;
import app.family.FamilyInfoScreen;
import app.model.MessageBox;
import app.model.MessageType;
import app.model.CacheManager;

import api.DataField;
import api.Record;
import api.RecordSet;
import api.ServiceCallback;
import api.ServiceError;
import api.Session2;

import toast.Toast;

import com.iw.mobile.ColorPalette;
import com.iw.mobile.IwMobileApp;

import ui.Button2;
import ui.Stroke;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import app.admission.StatusPanel;

public class InvoiceListPage extends StatusPanel {
    public static String windowTitle = "IwFamily (Lista Faturas)";
    private Button2 searchButton;
    private Button2 substitutionButton;
    private Button2 helpButton;
    private Button2 paymentButton;
    private Button2 viewInvoiceButton;
    private Button2 menuButton;
    /**
     * Replaced by the constructor argument; used for the logo and help text and passed to every
     * dialog, screen and document this page creates.
     */
    private ComponentFactory2 messages = new ComponentFactory2();
    /**
     * Supplies the admission id for every filter and carries the service call in sendQuery.
     */
    private Session2 server = null;
    /**
     * Passed on unchanged to each document and detail screen built from this page.
     */
    private HashMap<String, Object> requestParams = null;
    private ui.Panel contentPanel = null;
    /**
     * Replaced by a fresh list on every successful reply; row order on screen and the selection
     * scans both follow its order.
     */
    private ArrayList<InvoiceDocument> invoices = new ArrayList<InvoiceDocument>();
    /**
     * Only forwarded, together with returnMode, to InvoiceScreen when a document is viewed.
     */
    private String returnLabel = null;
    private int returnMode = 0;
    /**
     * Set once in the constructor and never changed afterwards.
     */
    private boolean focActive = false;
    /**
     * Type chosen in the FOC filter dialog. It starts at 2, which makes populateInvoices drop
     * type-3 records, and openSubstitutions sets it to null so that no record is dropped.
     */
    private Long selectedDocType = 2L;

    /**
     * The order matters. focActive must be known before buildLayout lays out the toolbar, and
     * searchButton and contentPanel must exist before loadInitialInvoices, because queryInvoices
     * disables the button and showLoading replaces the panel.
     */
    public InvoiceListPage(Session2 server, ComponentFactory2 messages,
            HashMap<String, Object> requestParams, String returnLabel, int returnMode) {
        this.setTitle(windowTitle);
        this.server = server;
        this.messages = messages;
        this.requestParams = requestParams;
        this.returnLabel = returnLabel;
        this.returnMode = returnMode;
        IwMobileApp.getInstance().showDebugMenu(this,
                IwMobileApp.getInstance().DEBUG_MODE_SHOW);
        this.setScrollable(false);
        loadFocFlag();
        buildLayout();
        loadInitialInvoices();
    }

    private ui.Panel buildToolbar() {
        menuButton = buildMenuButton();
        searchButton = buildSearchButton();
        helpButton = buildHelpButton();
        viewInvoiceButton = buildViewInvoiceButton();

        // The column count rereads the parameter instead of using focActive. With the same cached
        // value both agree: 5 cells for search, substitution, payment, view and help, or 3 cells
        // for search, view and help.
        String focValue = CacheManager.getSystemParameter("FIN_IW_FOC_ACTIVE", "0");
        int columns = "1".equals(focValue) ? 5 : 3;

        ui.Panel panel = new ui.Panel(new layouts.GridLayout(1, columns));
        panel.l1().d1(10, 10, 10, 10);
        panel.i7(searchButton);

        // When FOC is off, substitutionButton and paymentButton stay null.
        if (focActive) {
            substitutionButton = buildSubstitutionButton();
            panel.i7(substitutionButton);
            paymentButton = buildPaymentButton();
            panel.i7(paymentButton);
        }

        panel.i7(viewInvoiceButton);
        panel.i7(helpButton);
        return panel;
    }

    /**
     * Uses the same styling as the other toolbar buttons; a tap opens the detail or payment screen
     * for the selected invoice through openPayment.
     */
    private Button2 buildPaymentButton() {
        Button2 button = null;
        String caption = "Pagamento";
        styles.Style buttonStyle = styles.StyleFactory.j().g("Button");
        buttonStyle.C0(ColorPalette.colorForestGreen);
        buttonStyle.Q0(ColorPalette.colorForestGreen);
        buttonStyle.l0(4);
        ui.Icon icon = ui.IconFactory.m0('\ue8b6', buttonStyle).c0(100);

        button = new Button2(caption, icon);
        button.K7(2);
        styles.Style style = button.A2();
        style.S0(ui.Font.B(64, 0, 8));
        style.Q0(ColorPalette.colorForestGreen);
        style.C0(graphics.Colors.a);

        styles.Style focusStyle = button.f2();
        focusStyle.S0(ui.Font.B(64, 0, 8));
        focusStyle.Q0(graphics.Colors.a);
        focusStyle.C0(graphics.Colors.a);

        button.i0(new events.ActionListener() {
            @Override
            public void actionPerformed(events.ActionEvent event) {
                openPayment();
            }
        });
        return button;
    }

    private Button2 buildViewInvoiceButton() {
        Button2 button = null;
        String caption = "Ver Fatura";
        styles.Style buttonStyle = styles.StyleFactory.j().g("Button");
        buttonStyle.C0(ColorPalette.colorForestGreen);
        buttonStyle.Q0(ColorPalette.colorForestGreen);
        buttonStyle.l0(4);
        ui.Icon icon = ui.IconFactory.m0('\ue415', buttonStyle).c0(100);

        button = new Button2(caption, icon);
        button.K7(2);
        styles.Style style = button.A2();
        style.S0(ui.Font.B(64, 0, 8));
        style.Q0(ColorPalette.colorForestGreen);
        style.C0(graphics.Colors.a);

        styles.Style focusStyle = button.f2();
        focusStyle.S0(ui.Font.B(64, 0, 8));
        focusStyle.Q0(graphics.Colors.a);
        focusStyle.C0(graphics.Colors.a);

        button.i0(new events.ActionListener() {
            @Override
            public void actionPerformed(events.ActionEvent event) {
                viewInvoice();
            }
        });
        return button;
    }

    private Button2 buildHelpButton() {
        Button2 button = null;
        String caption = "Ajuda";
        styles.Style buttonStyle = styles.StyleFactory.j().g("Button");
        buttonStyle.C0(ColorPalette.colorForestGreen);
        buttonStyle.Q0(ColorPalette.colorForestGreen);
        buttonStyle.l0(4);
        ui.Icon icon = ui.IconFactory.m0('\ue8fd', buttonStyle).c0(100);

        button = new Button2(caption, icon);
        button.l1().l0(4);
        button.K7(2);
        styles.Style style = button.A2();
        style.S0(ui.Font.B(64, 0, 8));
        style.Q0(ColorPalette.colorForestGreen);
        style.C0(graphics.Colors.d);

        styles.Style focusStyle = button.f2();
        focusStyle.S0(ui.Font.B(64, 0, 8));
        focusStyle.Q0(graphics.Colors.a);
        focusStyle.C0(graphics.Colors.a);

        button.i0(new events.ActionListener() {
            @Override
            public void actionPerformed(events.ActionEvent event) {
                showHelp();
            }
        });
        return button;
    }

    private Button2 buildMenuButton() {
        Button2 button = null;
        String caption = "Menu";
        styles.Style buttonStyle = styles.StyleFactory.j().g("Button");
        buttonStyle.C0(ColorPalette.colorForestGreen);
        buttonStyle.Q0(ColorPalette.colorForestGreen);
        buttonStyle.l0(4);
        ui.Icon icon = ui.IconFactory.m0('\ue88a', buttonStyle).c0(100);

        button = new Button2(caption, icon);
        button.K7(2);
        styles.Style style = button.A2();
        style.S0(ui.Font.B(64, 0, 8));
        style.Q0(ColorPalette.colorForestGreen);
        style.C0(graphics.Colors.a);

        styles.Style focusStyle = button.f2();
        focusStyle.S0(ui.Font.B(64, 0, 8));
        focusStyle.Q0(graphics.Colors.a);
        focusStyle.C0(graphics.Colors.a);

        button.i0(new events.ActionListener() {
            @Override
            public void actionPerformed(events.ActionEvent event) {
                showMenu();
            }
        });
        return button;
    }

    private Button2 buildSearchButton() {
        Button2 button = null;
        String caption = "Pesquisar";
        styles.Style buttonStyle = styles.StyleFactory.j().g("Button");
        buttonStyle.C0(ColorPalette.colorForestGreen);
        buttonStyle.Q0(ColorPalette.colorForestGreen);
        buttonStyle.l0(4);
        ui.Icon icon = ui.IconFactory.m0('\ue8b6', buttonStyle).c0(100);

        button = new Button2(caption, icon);
        button.K7(2);
        styles.Style style = button.A2();
        style.S0(ui.Font.B(64, 0, 8));
        style.Q0(ColorPalette.colorForestGreen);
        style.C0(graphics.Colors.a);

        styles.Style focusStyle = button.f2();
        focusStyle.S0(ui.Font.B(64, 0, 8));
        focusStyle.Q0(graphics.Colors.a);
        focusStyle.C0(graphics.Colors.a);

        button.i0(new events.ActionListener() {
            @Override
            public void actionPerformed(events.ActionEvent event) {
                // false makes searchInvoices open the filter dialog instead of sending the default
                // range directly.
                searchInvoices(false);
            }
        });
        return button;
    }

    private Button2 buildSubstitutionButton() {
        Button2 button = null;
        String caption = "Substituição";
        styles.Style buttonStyle = styles.StyleFactory.j().g("Button");
        buttonStyle.C0(ColorPalette.colorForestGreen);
        buttonStyle.Q0(ColorPalette.colorForestGreen);
        buttonStyle.l0(4);
        ui.Icon icon = ui.IconFactory.m0('\ue8b6', buttonStyle).c0(100);

        button = new Button2(caption, icon);
        button.K7(2);
        styles.Style style = button.A2();
        style.S0(ui.Font.B(64, 0, 8));
        style.Q0(ColorPalette.colorForestGreen);
        style.C0(graphics.Colors.a);

        styles.Style focusStyle = button.f2();
        focusStyle.S0(ui.Font.B(64, 0, 8));
        focusStyle.Q0(graphics.Colors.a);
        focusStyle.C0(graphics.Colors.a);

        button.i0(new events.ActionListener() {
            @Override
            public void actionPerformed(events.ActionEvent event) {
                openSubstitutions();
            }
        });
        return button;
    }

    /**
     * contentPanel is kept in a field because showLoading later swaps the Center component, and
     * refreshInvoiceList fills whichever panel is current.
     */
    private void buildLayout() {
        ui.Panel panel = this.getRootPanel();
        panel.V8(new layouts.BorderLayout());
        contentPanel = this.createInvoicePanel();

        panel.j7("North", messages.createIcon(FamilyInfoScreen.getLogo()));
        panel.j7("Center", contentPanel);
        panel.j7("South", this.buildToolbar());
    }

    // Alterna a seleção da fatura tocada, desmarca as demais e redesenha a lista
    static void toggleInvoice(InvoiceListPage page, InvoiceDocument invoice, events.ActionEvent event) {
        // The flag is flipped before selectInvoice, so a second tap on the selected row clears it.
        // With A selected, tapping A leaves nothing selected, while tapping B sets B and
        // selectInvoice clears A.
        invoice.setInverted(!invoice.isInverted());
        page.selectInvoice(invoice);
        page.refreshInvoiceList();
    }

    private void showMenu() {
        this.getBackListener().g(null);
    }

    /**
     * Builds a one-record filter whose field names depend on focActive and must match the FormID
     * chosen in sendQuery. isInitial sends the default range directly. Otherwise a dialog
     * prefilled with that range edits the filter, and nothing is sent when the dialog returns -1.
     * Exceptions are only printed, and the search button is left as it was.
     */
    private void searchInvoices(boolean isInitial) {
        try {
            Long admissionId = this.server.getAdmissionId();
            // Calendar field 2 is MONTH, 5 DAY_OF_MONTH, 11 HOUR_OF_DAY, 12 MINUTE, 13 SECOND and
            // 14 MILLISECOND. Run in month M, the range starts on day 1 of month M-12 at
            // 00:00:00.000.
            Calendar fromCal = Calendar.getInstance();
            fromCal.add(2, -12);
            fromCal.set(5, 1);
            fromCal.set(11, 0);
            fromCal.set(12, 0);
            fromCal.set(13, 0);
            fromCal.set(14, 0);

            // Moving to day 1 of the next month and stepping back one day lands on the last day of
            // the current month, whatever its length. Run in month M, the range ends on the last
            // day of M at 23:59:59.000.
            Calendar toCal = Calendar.getInstance();
            toCal.add(2, 1);
            toCal.set(5, 1);
            toCal.add(5, -1);
            toCal.set(11, 23);
            toCal.set(12, 59);
            toCal.set(13, 59);
            toCal.set(14, 0);

            RecordSet filter = new RecordSet();
            Record filterRecord = new Record();
            filter.addRecord(filterRecord);
            filterRecord.addField(new DataField("IDADMISSION", "Long", admissionId));

            if (this.focActive) {
                // FOC field set, with status starting at 1 and the other filters null;
                // openSubstitutions builds the same fields with its own values.
                filterRecord.addField(new DataField("IDRECDOCTYPE", "Long", null));
                filterRecord.addField(new DataField("RECDOCSTATUS", "Integer", 1));
                filterRecord.addField(new DataField("INITIALDATE", "Date", fromCal.getTime()));
                filterRecord.addField(new DataField("FINALDATE", "Date", toCal.getTime()));
                filterRecord.addField(new DataField("DOCRECEIVABLEIDLIST", "String", null));
                filterRecord.addField(new DataField("IDPATIENT", "Long", null));
                filterRecord.addField(new DataField("IDPERSONPAYER", "Long", null));
            } else {
                filterRecord.addField(new DataField("STARTDATE", "Date", fromCal.getTime()));
                filterRecord.addField(new DataField("ENDDATE", "Date", toCal.getTime()));
            }

            if (isInitial) {
                this.queryInvoices(filter);
            } else {
                boolean ok = false;

                if (this.focActive) {
                    InvoiceFilterPanel dialog = new InvoiceFilterPanel(this.server,
                            "Pesquisar Faturas", this.messages);
                    dialog.setStartDate(fromCal.getTime());
                    dialog.setEndDate(toCal.getTime());
                    dialog.show();
                    if (dialog.getResult() != -1) {
                        ok = true;
                        Date startDate = dialog.getStartDate();
                        Date endDate = dialog.getEndDate();
                        // setValue on the existing fields keeps the field set built above;
                        // IDADMISSION is written again with the same id.
                        filterRecord.getField("IDADMISSION").setValue(admissionId);
                        filterRecord.getField("INITIALDATE").setValue(startDate);
                        filterRecord.getField("FINALDATE").setValue(endDate);
                        this.selectedDocType = dialog.getType();
                        // For type 2, IDRECDOCTYPE is sent as null, so no type filter is applied.
                        // While selectedDocType stays 2, populateInvoices then drops the type-3
                        // records from the reply.
                        if (this.selectedDocType == 2L) {
                            filterRecord.getField("IDRECDOCTYPE").setValue(null);
                        } else {
                            filterRecord.getField("IDRECDOCTYPE").setValue(this.selectedDocType);
                        }
                        filterRecord.getField("RECDOCSTATUS").setValue(dialog.getStatus());
                    }
                } else {
                    DateRangePanel dialog = new DateRangePanel(this.server,
                            "Pesquisar Faturas", this.messages);
                    dialog.setStartDate(fromCal.getTime());
                    dialog.setEndDate(toCal.getTime());
                    dialog.show();
                    if (dialog.getResult() != -1) {
                        ok = true;
                        Date startDate = dialog.getStartDate();
                        Date endDate = dialog.getEndDate();
                        filterRecord.getField("IDADMISSION").setValue(admissionId);
                        filterRecord.getField("STARTDATE").setValue(startDate);
                        filterRecord.getField("ENDDATE").setValue(endDate);
                    }
                }

                if (ok) {
                    this.queryInvoices(filter);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Takes the first inverted invoice in list order. The opened InvoiceScreen gets a back action
     * that calls goBack on this page, and its menu callback reuses this page's back listener.
     */
    private void viewInvoice() {
        InvoiceDocument selected = null;
        Iterator<InvoiceDocument> iter = this.invoices.iterator();

        while (iter.hasNext()) {
            InvoiceDocument item = iter.next();
            if (item.isInverted()) {
                selected = item;
                break;
            }
        }

        if (selected == null) {
            MessageBox.show(MessageType.INFORMATION, DialogOptions.OK,
                    "Selecione a fatura a ser apresentada tocando o período desejado.");
        } else {
            try {
                InvoiceScreen invoiceScreen = new InvoiceScreen(this.server, this.messages,
                        this.requestParams, selected, this.returnLabel, this.returnMode);
                String backLabel = this.translate("TT_Back");
                invoiceScreen.setBackAction(new ui.Action(backLabel) {
                    @Override
                    public void g(events.ActionEvent event) {
                        InvoiceListPage.this.goBack();
                    }
                });
                invoiceScreen.setMenuCallback(this.getBackListener());
                invoiceScreen.show();
            } catch (Exception ex) {
                MessageBox.show(MessageType.ERROR, DialogOptions.OK, ex.getMessage());
            }
        }
    }

    private void loadInitialInvoices() {
        this.searchInvoices(true);
    }

    /**
     * Any value other than "1", including the "0" passed as the default, leaves FOC off.
     */
    private void loadFocFlag() {
        String value = CacheManager.getSystemParameter("FIN_IW_FOC_ACTIVE", "0");
        this.focActive = "1".equals(value);
    }

    /**
     * Rebuilds every row from invoices into the current contentPanel. The panel style is reapplied
     * because showLoading may have swapped in an unstyled panel. The row of the last inverted
     * invoice is passed to contentPanel.Q8 after the root panel is laid out. An empty list leaves
     * the panel with no rows.
     */
    final void refreshInvoiceList() {
        this.contentPanel.B8();
        this.contentPanel.v2().C0(graphics.Colors.a);
        this.contentPanel.v2().I0(150);
        this.contentPanel.b9(true);
        widgets.SelectableRow target = null;

        if (!this.invoices.isEmpty()) {
            Iterator<InvoiceDocument> iter = this.invoices.iterator();

            while (iter.hasNext()) {
                InvoiceDocument currentInvoice = iter.next();
                widgets.SelectableRow row = this.createInvoiceRow(currentInvoice);
                this.contentPanel.i7(row);
                if (currentInvoice.isInverted()) {
                    target = row;
                }
                row.Q7();
                row.o();
            }
        }

        this.getRootPanel().Q7();
        this.getRootPanel().o();

        if (target != null) {
            this.contentPanel.Q8(target);
        }
    }

    /**
     * On error, invoices keeps the previous list, so refreshInvoiceList draws the old rows again
     * in place of the loading panel.
     */
    private void queryInvoices(RecordSet filter) {
        ServiceCallback callback = new ServiceCallback<Map<String, RecordSet>>() {
            @Override
            public void onError(ServiceError error) {
                MessageBox
                        .show(MessageType.ATTENTION, DialogOptions.OK,
                                ComponentFactory.getErrorMessage(error));
                InvoiceListPage.this.searchButton.B5(true);
                InvoiceListPage.this.refreshInvoiceList();
            }

            @Override
            public void onSuccess(Map<String, RecordSet> result) {
                // The rows are read from the rsResult entry. A missing entry reaches
                // populateInvoices as null and is handled like an empty result.
                RecordSet rsResult = result.get("rsResult");

                try {
                    InvoiceListPage.this.populateInvoices(rsResult);
                } catch (Exception ex) {
                    MessageBox.show(MessageType.ERROR, DialogOptions.OK, "Falha na consulta de faturas");
                    ex.printStackTrace();
                }

                InvoiceListPage.this.searchButton.B5(true);
                InvoiceListPage.this.onQueryDone();

                // Zero can follow a null or empty result, which has already shown a message box.
                // It can also follow a reply whose records were all dropped as type 3, where this
                // toast is the only notice.
                if (InvoiceListPage.this.invoices.size() == 0) {
                    try {
                        final Toast toast = Toast.makeText(
                                IwMobileApp.getInstance().getPayload(), IwMobileApp.getInstance()
                                        .translate("TT_Msg_No_Records"), 0);
                        toast.show();
                    } catch (Exception ex2) {
                    }
                }

                InvoiceListPage.this.refreshInvoiceList();
            }
        };
        // B5(false) here is undone with B5(true) by both callbacks and by the failure path in
        // sendQuery.
        this.searchButton.B5(false);
        this.showLoading();

        try {
            final Toast toast = Toast.makeText(IwMobileApp.getInstance().getPayload(),
                    "Buscando Dados Servidor ...", 1);
            toast.show();
        } catch (Exception ex) {
        }

        this.sendQuery(callback, filter);
    }

    /**
     * Only reachable from the FOC toolbar, so its filter uses the FOC field set. The selected
     * document's FOCDOCSUBSTITUTEDIDLIST is sent as DOCRECEIVABLEIDLIST with no date, status or
     * type limit. A null or empty list only shows a message.
     */
    private void openSubstitutions() {
        InvoiceDocument selected = null;
        Iterator<InvoiceDocument> iter = this.invoices.iterator();

        while (iter.hasNext()) {
            InvoiceDocument current = iter.next();
            if (current.isInverted()) {
                selected = current;
                break;
            }
        }

        if (selected == null) {
            MessageBox.show(MessageType.INFORMATION, DialogOptions.OK,
                    "Selecione a fatura a ser apresentada tocando o período desejado.");
            return;
        }

        String substitutedIds = (String) selected.getValue("FOCDOCSUBSTITUTEDIDLIST");
        if (substitutedIds != null && !substitutedIds.equals("")) {
            // null makes populateInvoices keep type-3 records in this reply; the next dialog
            // search in FOC mode sets a type again.
            this.selectedDocType = null;
            Long admissionId = this.server.getAdmissionId();
            RecordSet filter = new RecordSet();
            Record filterRecord = new Record();

            filter.addRecord(filterRecord);
            filterRecord.addField(new DataField("IDADMISSION", "Long", admissionId));
            filterRecord.addField(new DataField("IDRECDOCTYPE", "Long", null));
            filterRecord.addField(new DataField("RECDOCSTATUS", "Integer", null));
            filterRecord.addField(new DataField("INITIALDATE", "Date", null));
            filterRecord.addField(new DataField("FINALDATE", "Date", null));
            filterRecord.addField(new DataField("DOCRECEIVABLEIDLIST", "String", substitutedIds));
            filterRecord.addField(new DataField("IDPATIENT", "Long", null));
            filterRecord.addField(new DataField("IDPERSONPAYER", "Long", null));
            this.queryInvoices(filter);
            return;
        } else {
            MessageBox.show(MessageType.INFORMATION, DialogOptions.OK,
                    "Fatura selecionada não possui lista de substituições.");
        }
    }

    /**
     * FOC mode opens InvoiceDetailScreen, which takes this page's back listener through
     * setCloseListener; otherwise InvoiceDetail takes it through setBackListener. In both cases
     * the back action calls goBack on this page, and a failure while building the screen is shown
     * as an error with the exception message.
     */
    private void openPayment() {
        InvoiceDocument selected = null;
        Iterator<InvoiceDocument> iter = this.invoices.iterator();

        while (iter.hasNext()) {
            InvoiceDocument current = iter.next();
            if (current.isInverted()) {
                selected = current;
                break;
            }
        }

        if (selected == null) {
            MessageBox.show(MessageType.INFORMATION, DialogOptions.OK,
                    "Selecione a fatura a ser apresentada tocando o período desejado.");
        } else {
            try {
                if (this.focActive) {
                    InvoiceDetailScreen detailScreen = new InvoiceDetailScreen(this.server,
                            this.messages, this.requestParams, selected);
                    String backLabel = this.translate("TT_Back");
                    detailScreen.setBackAction(new ui.Action(backLabel) {
                        @Override
                        public void g(events.ActionEvent event) {
                            InvoiceListPage.this.goBack();
                        }
                    });
                    detailScreen.setCloseListener(this.getBackListener());
                    detailScreen.show();
                } else {
                    InvoiceDetail legacyScreen = new InvoiceDetail(this.server, this.messages,
                            this.requestParams, selected);
                    String backLabel = this.translate("TT_Back");
                    legacyScreen.setBackAction(new ui.Action(backLabel) {
                        @Override
                        public void g(events.ActionEvent event) {
                            InvoiceListPage.this.goBack();
                        }
                    });
                    legacyScreen.setBackListener(this.getBackListener());
                    legacyScreen.show();
                }
            } catch (Exception ex) {
                MessageBox.show(MessageType.ERROR, DialogOptions.OK, ex.getMessage());
            }
        }
    }

    /**
     * Shows the help text in a vertical panel inside a dialog titled Ajuda that has a single Ok
     * action.
     */
    private void showHelp() {
        ui.Panel panel = new ui.Panel(layouts.BoxLayout.u());
        styles.Style buttonStyle = styles.StyleFactory.j().g("Button");
        buttonStyle.C0(graphics.Colors.d);
        buttonStyle.Q0(ColorPalette.colorForestGreen);
        buttonStyle.I0(0);
        ui.IconFactory.m0('\ue8b6', buttonStyle).c0(100);

        styles.Style anotherStyle = styles.StyleFactory.j().g("Button");
        anotherStyle.C0(graphics.Colors.d);
        anotherStyle.Q0(ColorPalette.colorForestGreen);
        anotherStyle.I0(0);
        ui.IconFactory.m0('\ue8b6', anotherStyle).c0(100);

        String helpText = "A pesquisa por default apresenta documentos a pagar nos últimos 12 meses.\n\n"
                + "Para pesquisar documentos anteriores acione o botão “Pesquisar” e informe outro período de pesquisa.\n\n"
                + "Para ver documentos e “Adiantamentos” acione o botão “Pesquisar” e informe “Tipo de Pesquisa = Adiantamentos/Créditos”.\n\n"
                + "Para ver os detalhes de um faturamento ou efetuar pagamento acione o botão “Pagamento”.\n\n"
                + "Para ver o relátorio de faturamento ou nota fiscal acione o botão “Ver Fatura”.\n\n"
                + "Nos casos de DOC´s que foram substituídos por renegociação selecione o item e acione o botão “Substituição” para visualizar os DOC´s que foram substituídos.";
        panel.i7(this.messages.createTextField(helpText));
        ui.Dialogs.Cc("Ajuda", panel, new ui.Action("Ok"));
    }

    /**
     * Swaps the Center component for a fresh panel holding the Running.gif animation, so the next
     * refreshInvoiceList fills that new panel. If the resource read fails, the message is printed
     * and the new panel stays empty. revalidate runs in both cases.
     */
    private void showLoading() {
        try {
            this.contentPanel.B8();
            this.contentPanel = new ui.Panel(new layouts.BoxLayout(2));
            this.getRootPanel().j7("Center", this.contentPanel);
            this.getRootPanel().Q7();

            InputStream result = ui.Application.f0().m0(ui.Screen.class, "/Running.gif");
            byte[] pic = util.IOUtils.i0(result, 1177720);
            widgets.GifPanel fundo = new widgets.GifPanel(pic);
            this.contentPanel.i7(layouts.BoxLayout.n(new Button2(" "), fundo));
        } catch (IOException ex) {
            System.out.println(ex.getMessage());
        }

        this.revalidate();
    }

    private void onQueryDone() {
    }

    /**
     * In FOC mode each record becomes a ReceivableDocument, otherwise a PaymentDocument. A FOC
     * record is skipped only when FOCDOCTYPEID is 3 and selectedDocType is 2. A type-3 record
     * under the default 2 is dropped; one fetched after a substitution query (null) or under
     * another chosen type is kept; every other type is kept.
     */
    private void populateInvoices(RecordSet rsResult) throws Exception {
        this.invoices = new ArrayList<InvoiceDocument>();
        if (rsResult != null && rsResult.records.size() != 0) {
            System.err.println(rsResult.describe());

            for (Record record : rsResult.records) {
                if (this.focActive) {
                    // A null FOCDOCTYPEID cannot be unboxed for the comparison below, and the
                    // exception that results is reported by onSuccess as a failed query.
                    Long typeId = (Long) record.getField("FOCDOCTYPEID").getValue();
                    if (typeId != 3L || this.selectedDocType == null || this.selectedDocType != 2L) {
                        ReceivableDocument focInvoice = new ReceivableDocument(this.server, this.messages,
                                record, this.requestParams);
                        this.invoices.add(focInvoice);
                    }
                } else {
                    PaymentDocument invoice = new PaymentDocument(this.server, this.messages, record,
                            this.requestParams);
                    this.invoices.add(invoice);
                }
            }
        } else {
            MessageBox.show(MessageType.INFORMATION, DialogOptions.OK,
                    "Não foram encontradas faturas para o período especificado");
        }
    }

    /**
     * A vertical box panel; refreshInvoiceList repeats this styling for the panel that showLoading
     * creates.
     */
    private ui.Panel createInvoicePanel() {
        ui.Panel panel = new ui.Panel(new layouts.BoxLayout(2));
        panel.b9(true);
        panel.v2().C0(graphics.Colors.a);
        panel.v2().I0(150);
        return panel;
    }

    /**
     * Each row wraps the document's own panel in a rounded border, and a tap goes through
     * RowToggleListener with this page and the document.
     */
    private widgets.SelectableRow createInvoiceRow(InvoiceDocument invoice) {
        widgets.SelectableRow row = new widgets.SelectableRow();
        styles.Style style = row.l1();
        Stroke selectedBorder = new Stroke(2.0F, 2, 0, 1.0F);
        style.K0(styles.RoundRectBorder.J0().W0(0).X0(10).V0(selectedBorder));
        style.G1((byte) 2);
        style.w1(1, 1, 1, 1);
        style.d1(5, 5, 1, 1);
        style.S0(ui.Font.B(64, 1, 0));
        style.C0(ColorPalette.colorSteelBlue);
        style.Q0(graphics.Colors.d);
        style.I0(150);
        row.e7("Center", invoice.buildPanel());
        row.t(RowToggleListener.create(this, invoice));
        return row;
    }

    /**
     * Criar consulta ao servidor
     *
     * @param callback Classe callback para os eventos de sucesso ou erro
     * @param filter Filtro a ser enviado ao servidor
     */
    public void sendQuery(ServiceCallback callback, RecordSet filter) {
        // FormID and KeyIndex follow focActive, and the caller's filter fields must follow the
        // same flag. Any exception is shown as an error and neither callback runs, so the list is
        // refilled here with the previous invoices.
        try {
            // Every request sends ID 0 and an empty rsInput; only rsFilter and the FormID and
            // KeyIndex pair vary.
            Map<String, Object> args = new HashMap<String, Object>();
            args.put("ID", new Long(0L));
            if (this.focActive) {
                args.put("FormID", 800L);
                args.put("KeyIndex", -2);
            } else {
                args.put("FormID", 172L);
                args.put("KeyIndex", -104);
            }

            args.put("rsInput", new RecordSet());
            args.put("rsFilter", filter);
            // The reply arrives through callback, and queryInvoices reads its rsResult entry.
            this.server.callService("BOGetDpcExec", "MtsGetExeDpcTable", "GetRecordSql",
                    args, callback);
        } catch (Exception ex) {
            MessageBox.show(MessageType.ERROR, DialogOptions.OK, "Falha na consulta de faturas");
            ex.printStackTrace();
            this.searchButton.B5(true);
            this.refreshInvoiceList();
        }
    }

    /**
     * Clears the flag on every invoice that is not equal to the given one and leaves the given one
     * untouched, so it keeps whatever toggleInvoice has just set.
     */
    protected void selectInvoice(InvoiceDocument selected) {
        Iterator<InvoiceDocument> iter = this.invoices.iterator();

        while (iter.hasNext()) {
            InvoiceDocument current = iter.next();
            if (!current.equals(selected)) {
                current.setInverted(false);
            }
        }
    }
}
