/*
 * Shows the visits recorded for one admission and lets the user search them, filter them by name
 * and open the check-in, check-out and visitor-registration forms. The constructor looks up the
 * patient id with a blocking service call, then builds the buttons and layout and runs a first
 * search. searchVisits sends the filter asynchronously; its callback stores the returned set in
 * searchResults and hands it to filterResults, which narrows it by name, asks buildResultRows for
 * one card per record, and records each row's record in rowEntries. checkInDate and searchText are
 * kept between calls, so later searches and filters reuse the last chosen date and the last
 * submitted text.
 */
package app.activity;

import app.admission.DatePromptDialog;
import app.admission.StatusPanel;
import api.DataField;
import api.Record;
import api.RecordSet;
import api.ServiceCallback;
import api.ServiceError;
import api.Session2;
import app.model.CacheManager;
import app.model.ComponentFactory;
import app.model.DialogFactory;
import app.model.DialogOptions;
import app.model.MessageBox;
import app.model.MessageType;
import com.iw.mobile.ColorPalette;
import com.iw.mobile.IwMobileApp;
import events.ActionEvent;
import events.ActionListener;
import graphics.Colors;
import util.IOUtils;
import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import layouts.BorderLayout;
import layouts.FlowLayout;
import layouts.BoxLayout;
import styles.Border;
import styles.Style;
import styles.RoundRectBorder;
import styles.StyleFactory;
import toast.Toast;
import ui.Action;
import ui.Application;
import ui.Stroke;
import ui.Font;
import ui.Button2;
import ui.Icon;
import ui.IconFactory;
import ui.Panel;
import ui.Screen;
import widgets.GifPanel;
import widgets.SpanLabel;
import widgets.SelectableRow;

public class PatientSearchScreen extends StatusPanel {

    /**
     * Maps each SelectableRow added to resultsPanel to the Record it displays, in insertion order,
     * which matches the on-screen order. It is cleared whenever a search starts or the rows are
     * rebuilt.
     */
    private LinkedHashMap rowEntries;
    /**
     * Last non-empty rsResult from the service. filterResults always works from this set, so
     * re-filtering by name needs no new service call.
     */
    private RecordSet searchResults;

    private Button2 searchButton = null;
    private Button2 checkInButton = null;
    private Button2 checkOutButton = null;
    private Button2 registerVisitorButton = null;
    Session2 serviceConnection;
    
    /**
     * Card panels from the last buildResultRows call, indexed in the same order as the rows they
     * were built from.
     */
    Panel[] resultRows;

    private Long admissionId;
    /**
     * Filled by fetchPatientId in the constructor and holds -1 when that lookup failed. It is
     * passed with admissionId to every form this screen opens.
     */
    private Long patientId;

    private final DialogFactory filterBuilder;
    private final DialogFactory.InputDialog filterField;

    Panel resultsPanel;

    /**
     * Lower bound sent as CHECKINDATE. It is set by the search button's date prompt or, when still
     * null, defaulted by buildSearchRequest(false), and it persists so automatic refreshes reuse
     * the last date chosen.
     */
    private Date checkInDate;

    /**
     * Set only by searchCommand. While it is null or empty, filterResults shows every row even if
     * the filter field holds text.
     */
    String searchText = null;
    Icon firstToolbarButton;
    Icon secondToolbarButton;

    /**
     * Raw response of the last successful search; onError resets it to null.
     */
    private Map<String, RecordSet> lastResponse;
    
    /**
     * Builds the toolbar button that opens the visitor-registration form. It uses the same style
     * setup as the check-in and check-out buttons: a base style for the icon, plus rounded borders
     * for the selected, pressed and focused states.
     */
    private Button2 createRegisterVisitorButton() {
        Style btnStyle = StyleFactory.get().create("Button");
        btnStyle.setForeground(ColorPalette.colorForestGreen);
        btnStyle.setBackground(ColorPalette.colorForestGreen);
        btnStyle.setPadding(4);

        Icon icon = IconFactory.createIcon('\uf233', btnStyle).setWidth(100);
        Button2 btnCheckIn = new Button2("Cad. Visitante", icon);

        btnCheckIn.setIconPosition(2);
        btnCheckIn.getStyle().setPadding(4);

        Style selectedStyle = btnCheckIn.getSelectedStyle();
        Font roundBorder = Font.createBorder(64, 0, 8);
        selectedStyle.setBorder(roundBorder);
        selectedStyle.setBackground(ColorPalette.colorForestGreen);
        selectedStyle.setForeground(Colors.white);

        Style pressedStyle = btnCheckIn.getPressedStyle();
        Font pressedBorder = Font.createBorder(64, 0, 8);
        pressedStyle.setBorder(pressedBorder);
        pressedStyle.setBackground(Colors.lightGray);
        pressedStyle.setForeground(Colors.lightGray);

        Style focusedStyle = btnCheckIn.getFocusedStyle();
        Font focusedBorder = Font.createBorder(64, 0, 8);
        focusedStyle.setBorder(focusedBorder);
        focusedStyle.setBackground(Colors.lightGray);
        focusedStyle.setForeground(Colors.lightGray);
        
        // Right margin of 2 separates this button, the last one in the toolbar, from the bar's
        // edge; the check-in and check-out buttons use 1.
        btnCheckIn.getStyle().setAlignment((byte) 2);
        btnCheckIn.getStyle().setMargin(1,1,1,2);
        btnCheckIn.getStyle().setPadding(4);

        btnCheckIn.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent event) {
                openRegisterVisitorForm();
            }
        });

        return btnCheckIn;
        
    }
    
    /**
     * Builds the check-in button. Its styling matches createCheckOutButton; only the label, icon
     * and action differ.
     */
    private Button2 createCheckInButton() {
        Style btnStyle = StyleFactory.get().create("Button");
        btnStyle.setForeground(ColorPalette.colorForestGreen);
        btnStyle.setBackground(ColorPalette.colorForestGreen);
        btnStyle.setPadding(4);

        Icon icon = IconFactory.createIcon('\uea77', btnStyle).setWidth(100);
        Button2 btnCheckIn = new Button2("Reg. Entrada", icon);

        btnCheckIn.setIconPosition(2);
        btnCheckIn.getStyle().setPadding(4);

        Style selectedStyle = btnCheckIn.getSelectedStyle();
        Font roundBorder = Font.createBorder(64, 0, 8);
        selectedStyle.setBorder(roundBorder);
        selectedStyle.setBackground(ColorPalette.colorForestGreen);
        selectedStyle.setForeground(Colors.white);

        Style pressedStyle = btnCheckIn.getPressedStyle();
        Font pressedBorder = Font.createBorder(64, 0, 8);
        pressedStyle.setBorder(pressedBorder);
        pressedStyle.setBackground(Colors.lightGray);
        pressedStyle.setForeground(Colors.lightGray);

        Style focusedStyle = btnCheckIn.getFocusedStyle();
        Font focusedBorder = Font.createBorder(64, 0, 8);
        focusedStyle.setBorder(focusedBorder);
        focusedStyle.setBackground(Colors.lightGray);
        focusedStyle.setForeground(Colors.lightGray);
        
        btnCheckIn.getStyle().setAlignment((byte) 2);
        btnCheckIn.getStyle().setMargin(1,1,1,1);
        btnCheckIn.getStyle().setPadding(4);

        btnCheckIn.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent event) {
                openCheckInForm();
            }
        });

        return btnCheckIn;

    }

    /**
     * Builds the check-out button, styled the same way as the check-in button; pressing it calls
     * openCheckOutForm.
     */
    private Button2 createCheckOutButton() {

        Style btnStyle = StyleFactory.get().create("Button");
        btnStyle.setForeground(ColorPalette.colorForestGreen);
        btnStyle.setBackground(ColorPalette.colorForestGreen);
        btnStyle.setPadding(4);

        Icon icon = IconFactory.createIcon('\ue9ba', btnStyle).setWidth(100);
        Button2 btnCheckOut = new Button2("Reg. Saída", icon);
        btnCheckOut.setIconPosition(2);
        btnCheckOut.getStyle().setPadding(4);

        Style selectedStyle = btnCheckOut.getSelectedStyle();
        Font roundBorder = Font.createBorder(64, 0, 8);
        selectedStyle.setBorder(roundBorder);
        selectedStyle.setBackground(ColorPalette.colorForestGreen);
        selectedStyle.setForeground(Colors.white);

        Style pressedStyle = btnCheckOut.getPressedStyle();
        Font pressedBorder = Font.createBorder(64, 0, 8);
        pressedStyle.setBorder(pressedBorder);
        pressedStyle.setBackground(Colors.lightGray);
        pressedStyle.setForeground(Colors.lightGray);

        Style focusedStyle = btnCheckOut.getFocusedStyle();
        Font focusedBorder = Font.createBorder(64, 0, 8);
        focusedStyle.setBorder(focusedBorder);
        focusedStyle.setBackground(Colors.lightGray);
        focusedStyle.setForeground(Colors.lightGray);
                
        btnCheckOut.getStyle().setAlignment((byte) 2);
        btnCheckOut.getStyle().setMargin(1,1,1,1);
        btnCheckOut.getStyle().setPadding(4);

        btnCheckOut.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent event) {
                openCheckOutForm();
            }
        });

        return btnCheckOut;

    }

    /**
     * Builds the search button. Unlike the other toolbar buttons it sets no focused style, and its
     * selected-state foreground is light gray rather than white.
     */
    private Button2 createSearchButton() {

        Style btnStyle = StyleFactory.get().create("Button");
        btnStyle.setForeground(ColorPalette.colorForestGreen);
        btnStyle.setBackground(ColorPalette.colorForestGreen);
        btnStyle.setPadding(4);

        Icon icon = IconFactory.createIcon('\ue8b6', btnStyle).setWidth(100);
        Button2 btnSearch = new Button2("Pesquisar", icon);
        btnSearch.getStyle().setPadding(4);
        btnSearch.setIconPosition(2);

        Style selectedStyle = btnSearch.getSelectedStyle();
        Font roundBorder = Font.createBorder(64, 0, 8);
        selectedStyle.setBorder(roundBorder);
        selectedStyle.setBackground(ColorPalette.colorForestGreen);
        selectedStyle.setForeground(Colors.lightGray);

        Style pressedStyle = btnSearch.getPressedStyle();
        Font pressedBorder = Font.createBorder(64, 0, 8);
        pressedStyle.setBorder(pressedBorder);
        pressedStyle.setBackground(Colors.lightGray);
        pressedStyle.setForeground(Colors.lightGray);

        btnSearch.getStyle().setAlignment((byte) 2);
        btnSearch.getStyle().setMargin(1,1,1,2);
        btnSearch.getStyle().setPadding(4);
        
        btnSearch.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent event) {
                // Passing true makes the user pick a start date first. A null result means the
                // prompt was cancelled, so no search is sent and the current rows stay.
                RecordSet filter = buildSearchRequest(true);
                if (filter != null) {
                    searchVisits(filter);
                }
            }
        });

        return btnSearch;
    }

    /**
     * Builds a one-record filter holding IDADMISSION and CHECKINDATE. With date true it prompts
     * for the start date and returns null if the prompt ends with result 0; with date false it
     * never returns null.
     */
    private RecordSet buildSearchRequest(boolean date) {

        if (date) {
            DatePromptDialog datePrompt = new DatePromptDialog("Pesquisar", "Reg Entrada a partir de", checkInDate, 1);

            datePrompt.show();

            // getResult is read right after show(). A non-zero result stores the chosen date in
            // the field, so later automatic refreshes keep using it.
            if (datePrompt.getResult() != 0) {
                checkInDate = datePrompt.getStartDate();
            } else {
                return null;
            }

        } else {
            // The default is applied only while no date has been chosen yet, so a date picked
            // through the search button survives later refreshes.
            if (checkInDate == null) {
                // default: check-ins since midnight seven days ago
                Calendar cal = Calendar.getInstance();
                cal.setTime(new Date());
                cal.set(Calendar.HOUR_OF_DAY, 0);
                cal.set(Calendar.MINUTE, 0);
                cal.set(Calendar.SECOND, 0);
                cal.set(Calendar.MILLISECOND, 0);

                // Example: run on a Wednesday afternoon, the time is first truncated to Wednesday
                // 00:00:00.000, and subtracting seven days gives the previous Wednesday at 00:00.
                cal.add(Calendar.DAY_OF_MONTH, -7);
                checkInDate = new Date(cal.getTime().getTime());
            }
        }

        RecordSet rsFilter = new RecordSet();
        Record record = new Record();

        DataField field = new DataField("IDADMISSION", "Long", this.admissionId);
        record.add(field);

        field = new DataField("CHECKINDATE", "Date", this.checkInDate);
        record.add(field);

        rsFilter.add(record);

        return rsFilter;
    }
         
    /**
     * Blocking call that reads the IDPATIENT column of the CapAdmission row whose ID matches
     * admissionId. Any failure, including an empty result, shows an error box and yields -1.
     */
    private Long fetchPatientId(long admissionId) {
        try {
            Record rec1 = new Record();
            rec1.add(new DataField("ID", "Long", admissionId));
            RecordSet rsFilter = new RecordSet();
            rsFilter.add(rec1);

            Record rec2 = new Record();
            rec2.add(new DataField("NAME", "String", "IDPATIENT"));
            RecordSet rsInput = new RecordSet();
            rsInput.add(rec2);

            Map<String, Object> payload = new HashMap<String, Object>();
            payload.put("TableName", "CapAdmission");
            payload.put("rsFilter", rsFilter);
            payload.put("rsInput", rsInput);
            payload.put("OrderBy", "ID");
            payload.put("Security", 0);
            
            // invoke runs synchronously, so the constructor waits for this round trip before any
            // layout is built.
            Map<String, RecordSet> response = this.serviceConnection.invoke("BOGetDpcExec", "MtsGetExeDpcTable", "GetRecord", payload);
            
            RecordSet rsResult = response.get("rsResult");                        
            
            // Reads only the first row; an empty rsResult or a missing IDPATIENT field throws here
            // and ends in the catch below.
            Long patienId = (Long)rsResult.rows.get(0).getField("IDPATIENT").getValue();
            return patienId;
            
        } catch (Exception ex) {
            MessageBox.show(MessageType.ERROR, DialogOptions.OK, "Erro ao obter informações do paciente.\n\n" + ex.getMessage());
            return -1L;
        }
    }                

    /**
     * Arranges the filter field on top, the result list in the centre and the button bar at the
     * bottom. The buttons and filterField must already exist, because they are added here as they
     * are at call time.
     */
    private void buildLayout() {

        this.resultsPanel = new Panel(BoxLayout.createDefault());
        
        this.resultsPanel.setOpaque(true);
        this.resultsPanel.setFocusable(false);
        this.resultsPanel.setScrollable(true);
        
        Border noSpacing = Border.none();
        Border lineSpacing = Border.line(2, Colors.lightGray);

        Panel pnHead = new Panel(BoxLayout.createDefault());
        // The header and the button bar each get a light gray line on one side, so the scrollable
        // results sit between two separator lines.
        pnHead.getStyle().setSpacing(Border.of(noSpacing, lineSpacing, noSpacing, noSpacing));
        pnHead.getStyle().setAlignment((byte) 2);
        pnHead.getStyle().setMargin(0, 2, 1,1);
        pnHead.addComponent(this.filterField);
                
        Panel pnButtons = new Panel(new BorderLayout());
        pnButtons.getStyle().setSpacing(Border.of(lineSpacing, noSpacing, noSpacing, noSpacing));
        pnButtons.getStyle().setAlignment((byte) 2);
        pnButtons.getStyle().setMargin(1, 0, 0,0);

        Panel pnToolbar = new Panel(new FlowLayout(4));
        pnToolbar.getStyle().setAlignment((byte) 2);
        pnToolbar.getStyle().setMargin(1, 1, 0, 0);
        
        pnToolbar.addComponent(this.searchButton);
        pnToolbar.addComponent(this.checkInButton);        
        pnToolbar.addComponent(this.checkOutButton);
        pnToolbar.addComponent(this.registerVisitorButton);
                                
        pnButtons.add("Center", pnToolbar);        
        
        this.setLayout(new BorderLayout());
        this.add("North", pnHead);
        this.add("Center", this.resultsPanel);
        this.add("South", pnButtons);
    }

    /**
     * Runs the first search without prompting. buildSearchRequest(false) defaults checkInDate to
     * seven days back, so the null check here never trips on this path.
     */
    private void loadInitialResults() {
        try {
            this.rowEntries = new LinkedHashMap();
            RecordSet filter = buildSearchRequest(false);            
            if (filter != null) {
                searchVisits(filter);
            }
        } catch (Exception e) {
            MessageBox.show(MessageType.ERROR, DialogOptions.OK, e.getMessage());
        }
    }

    private void createButtons() {
        this.searchButton = createSearchButton();
        this.checkInButton = createCheckInButton();
        this.checkOutButton = createCheckOutButton();
        this.registerVisitorButton = createRegisterVisitorButton();
    }

    /**
     * Bound to the filter field. It trims the entered text, stores it in searchText and re-filters
     * the cached searchResults locally, without a new service call.
     */
    Action searchCommand = new Action("searchCmd_Name") {
        @Override
        public void actionPerformed(ActionEvent evt) {
            searchText = filterField.getText().trim();            
            filterResults(searchText);
        }
    };
        
    /**
     * Opens the visitor form in mode 1; openCheckOutForm is the same except that it passes 2. The
     * screen current before the form is shown is captured so that the back action can close it.
     */
    private void openCheckInForm() {
        try {
            final Screen screen = Application.getInstance().getCurrentScreen();

            final VisitorPanel checkInForm = new VisitorPanel(this.serviceConnection, 1, this.patientId, this.admissionId);
            String backBTT = this.translate("TT_Back");
            checkInForm.setBackAction(new Action(backBTT) {
                @Override
                public void actionPerformed(ActionEvent evt) {
                    // A status of -1 skips the refresh; any other status re-runs the search with
                    // the stored checkInDate, so the list reflects the form's changes.
                    int sts = checkInForm.getStatus();
                    if (sts != -1) {
                        RecordSet filter = buildSearchRequest(false);
                        if (filter != null) {
                            searchVisits(filter);
                        }
                    }
                    screen.close();
                }
            });
            checkInForm.show();

        } catch (Exception ex) {
            MessageBox.show(MessageType.ERROR, DialogOptions.OK, ex.getMessage());
        }
    }

    /**
     * Same as openCheckInForm, but it opens the visitor form in mode 2.
     */
    private void openCheckOutForm() {
        try {
            final Screen screen = Application.getInstance().getCurrentScreen();

            final VisitorPanel checkInForm = new VisitorPanel(this.serviceConnection, 2, this.patientId, this.admissionId);
            String backBTT = this.translate("TT_Back");
            checkInForm.setBackAction(new Action(backBTT) {
                @Override
                public void actionPerformed(ActionEvent evt) {
                    int sts = checkInForm.getStatus();
                    
                    if (sts != -1) {
                        RecordSet filter = buildSearchRequest(false);   
                        if (filter != null) {
                            searchVisits(filter);                            
                        }
                    }
                    
                    screen.close();
                }
            });
            checkInForm.show();

        } catch (Exception ex) {
            MessageBox.show(MessageType.ERROR, DialogOptions.OK, ex.getMessage());
        }
    }

    /**
     * Clears the list and the row map at once, shows the loading animation, then sends the filter
     * asynchronously. All further UI updates happen in the callback.
     */
    private void searchVisits(RecordSet filter) {
        this.resultsPanel.removeAll();
        this.resultsPanel.revalidate();
        this.rowEntries.clear();
        
        Map<String, Object> payload = new HashMap<String, Object>();
        payload.put("ID", 0L);
        payload.put("FormID", 1162L);
        payload.put("KeyIndex", 101);
        payload.put("rsFilter", filter);
        payload.put("rsInput", new RecordSet());

        // Both branches hide the waiting panel. On success, a non-empty rsResult replaces
        // searchResults and is rendered through filterResults; an empty or missing one clears the
        // list and shows a short toast.
        ServiceCallback callback = new ServiceCallback<Map<String, RecordSet>>() {
            @Override
            public void onError(ServiceError serviceError) {
                MessageBox.show(MessageType.ERROR, DialogOptions.OK, serviceError.getCode() + "\n" + serviceError.getMessage());

                lastResponse = null;
                resultsPanel.removeAll();
                getWaitingPanel().hide();
            }

            @Override
            public void onSuccess(final Map<String, RecordSet> results) {

                lastResponse = results;
               
                if (lastResponse != null 
                        && lastResponse.get("rsResult") != null
                        && !lastResponse.get("rsResult").rows.isEmpty()) {
                    searchResults = lastResponse.get("rsResult");
                    // Passes the untrimmed field text, but filterResults filters only while
                    // searchText, set by searchCommand, is also non-empty.
                    filterResults(filterField.getText());
                } else {
                    resultsPanel.removeAll();
                    try {                                                
                        Toast toast = Toast.makeText(IwMobileApp.getInstance().getPayload(),
                                "Nenhum registro retornado",
                                0);
                        toast.show();
                    } catch (Exception ex) {
                    }
                }
                
                getWaitingPanel().hide();
            }
        };

        // The animation added by showLoading stays in resultsPanel until the callback clears the
        // panel, either directly or through buildResultRows.
        showLoading();
        // The online flag only picks the toast text; the same callAsync request is sent either
        // way.
        boolean isOnNline = this.serviceConnection.isOnline();
        try {
            if (isOnNline) {
                Toast toast = Toast.makeText(IwMobileApp.getInstance().getPayload(),
                        "Buscando Dados Servidor ...",
                        1);
                toast.show();                                
            } else {
                Toast toast = Toast.makeText(IwMobileApp.getInstance().getPayload(),
                        "Dados buscados do Cache ...",
                        1);
                toast.show();                                                
            }
        } catch (Exception ex) {
        }

        this.serviceConnection.callAsync("BOGetDpcExec", "MtsGetExeDpcTable", "GetRecordSql", payload, callback);
    }

    /**
     * Replaces the list contents with an animated GIF read from the application resources. A read
     * failure is only printed, and the panel is revalidated either way.
     */
    private void showLoading() {
        try {
            this.resultsPanel.removeAll();
            
            InputStream in = Application.getInstance().getResource(Screen.class, "/Running.gif");
            final Panel entryPanel = BoxLayout.horizontal(new Button2(" "), new GifPanel(IOUtils.readBytes(in, 1177720)));
            this.resultsPanel.addComponent(entryPanel);

        } catch (IOException ex) {
            System.out.println(ex.getMessage());
        }
        
        this.revalidate(); 
    }

    /**
     * Renders searchResults, optionally narrowed by name, as selectable rows. It does nothing when
     * no results are cached or the cached set is empty.
     */
    private void filterResults(String filterText) {
        
        if ((this.searchResults != null) && !(this.searchResults.rows.isEmpty())) {            

            // A backend failure arrives as a first row carrying an Error field. The message is
            // shown and the panel is cleared.
            if (this.searchResults.rows.get(0).getField("Error") != null) {
                MessageBox.show(MessageType.ERROR, DialogOptions.OK,
                        "Erro na execução da pesquisa.\n["
                        + this.searchResults.rows.get(0).getField("Error").getString() + "]");
                this.resultsPanel.removeAll();
                this.resultsPanel.revalidate();
                return;
            }

            RecordSet filteredResults;

            // Name filtering needs both the passed text and the submitted searchText. Example:
            // typing "ana" without triggering searchCommand leaves searchText null, so every row
            // is shown.
            if (this.searchResults.rows.size() > 0
                    && filterText.length() > 0
                    && (searchText != null && !searchText.isEmpty())) {

                String filterOn = "Name";
                String filterValue = filterText;

                // Filters on the field named Name with the given text; with no filter text the
                // full cached set is rendered unchanged.
                DataField filterFld = new DataField(filterOn, "String", filterValue);
                filteredResults = ComponentFactory.filter(false, this.searchResults, filterFld);

            } else {
                filteredResults = this.searchResults;
            }
            
            // buildResultRows returns panels in the same order as filteredResults.rows, so index i
            // pairs each panel with its record in the loop below.
            this.resultRows = this.buildResultRows(filteredResults);
            this.rowEntries.clear();

            int i = 0;
            for (Record rec : filteredResults.rows) {
                final Panel entryPanel = this.resultRows[i++];
                
                final SelectableRow row = new SelectableRow();
                row.setContent(entryPanel);                    
                row.addComponent("Center", entryPanel);
                row.setStyleName("Label");
                // The outer row starts at height 0 and the card at 30. The listener restores 30
                // when a row is deselected and repaints the list.
                row.getStyle().setHeight(0);                    
                entryPanel.getStyle().setHeight(30);
                
                ActionListener rowAction = new ActionListener() {
                    @Override
                    public void actionPerformed(ActionEvent event) {
                        if (!row.isSelected()) {
                            entryPanel.getStyle().setHeight(30);
                        }
                        resultsPanel.repaint();
                    }
                };
                row.setListener(rowAction);
                                                    
                this.resultsPanel.add(row);                    

                // Keyed by the row component, so a selected row can be traced back to its record.
                this.rowEntries.put(row, rec);

            }

            this.resultsPanel.repaint();
        }
    }

    /**
     * Clears the list, then builds one card panel per record with name, document ids, visit dates,
     * kinship and status labels. The panels are returned in record order, not added; filterResults
     * adds them wrapped in rows.
     */
    private Panel[] buildResultRows(RecordSet entries) {
        
        this.resultsPanel.removeAll();
        this.resultsPanel.revalidate();
        
        Panel[] newEntries = new Panel[entries.rows.size()];
        
        int i = 0;
        for (Record entry : entries.rows) {

            String name = entry.getField("NAME").getString();
            
            String cpf = entry.getField("IDNUMBER1").getString();
            // The prefix is added only to non-null values, so null still means absent when the
            // labels are chosen below.
            if (cpf != null) {
                cpf = "CPF: " + cpf;
            }
            
            String rg = entry.getField("IDNUMBER2").getString();
            if (rg != null) {
                rg = "RG: " + rg;
            }

            // The kinship code is turned into text through the K_GLB_PERSON_KINSHIP constant list
            // from CacheManager; with no code, no kinship label is added.
            Integer kinshipCod = (Integer) entry.getField("KINSHIP").getValue();
            String kinship = "";
            if (kinshipCod != null) {
                kinship = "Parentesco: " + CacheManager.getConstantValue(this.serviceConnection, "K_GLB_PERSON_KINSHIP", kinshipCod.intValue());
            }

            // This local shadows the checkInDate field, so building cards never changes the date
            // used by searches.
            Date checkInDate = (Date) entry.getField("CHECKINDATE").getValue();
            Date checkOutDate = (Date) entry.getField("CHECKOUTDATE").getValue();

            String checkInTxt = "";
            String checkOutTxt = "";
            // 1 while the visitor has checked in but not yet out
            int awaiting = 0;

            // With no check-in date, neither date label is shown and awaiting stays 0, so the card
            // reads as a finished visit.
            if (checkInDate != null) {
                checkInTxt = "Dt. Entrada: " + IwMobileApp.getInstance().formatDateTimeShort(checkInDate);
                if (checkOutDate == null) {
                    checkOutTxt = "Dt. Saída: ----";
                    awaiting++;                    
                } else {
                    checkOutTxt = "Dt. Saída: " + IwMobileApp.getInstance().formatDateTimeShort(checkOutDate);
                }
            }            

            Panel entryPanel = new Panel(BoxLayout.createDefault());                        
            entryPanel.getStyle().setAlignment((byte) 2);
            entryPanel.getStyle().setMargin(1, 0, 1, 1);

            SpanLabel lbName = new SpanLabel(name);
            lbName.getStyle().setAlignment((byte) 2);
            lbName.getStyle().setMargin(1, 1, 1, 1);            
            lbName.getTextStyle().setBorder(Font.createBorder(64, 1, 16));
            lbName.getTextStyle().setBackground(ColorPalette.colorForestGreen);
            lbName.getTextStyle().setForeground(Colors.white);
            
            entryPanel.add(lbName);
            
            // The CPF label appears when present and the RG label when present, independently. The
            // placeholder appears only when both are missing; for example, a null CPF with an RG
            // of "123" shows just "RG: 123".
            if (cpf != null) {                
                SpanLabel lbCpf = new SpanLabel(cpf);
                lbCpf.getStyle().setAlignment((byte) 2);            
                lbCpf.getStyle().setMargin(0, 0, 1, 1);
                lbCpf.getTextStyle().setBorder(Font.createBorder(64, 1, 0));
                lbCpf.getTextStyle().setBackground(ColorPalette.colorNavy);
                lbCpf.getTextStyle().setForeground(Colors.white);
                
                entryPanel.add(lbCpf);
            } else {
                if (rg == null) {
                    SpanLabel lbCpf = new SpanLabel("CPF / RG não cadastrado");
                    lbCpf.getStyle().setAlignment((byte) 2);
                    lbCpf.getStyle().setMargin(0, 0, 1,1);
                    lbCpf.getTextStyle().setBorder(Font.createBorder(64, 1, 0));
                    lbCpf.getTextStyle().setBackground(ColorPalette.colorForestGreen);
                    lbCpf.getTextStyle().setForeground(Colors.white);

                    entryPanel.add(lbCpf);                
                }
            }
                                   
            if (rg != null) {                
                
                SpanLabel lbRg = new SpanLabel(rg);
                lbRg.getStyle().setAlignment((byte) 2);
                lbRg.getStyle().setMargin(0, 0, 1,1);
                lbRg.getTextStyle().setBorder(Font.createBorder(64, 1, 0));
                lbRg.getTextStyle().setBackground(ColorPalette.colorNavy);
                lbRg.getTextStyle().setForeground(Colors.white);
                
                entryPanel.add(lbRg);            
            } 
                        
            if (checkInDate != null) {
                SpanLabel lbCheckInDate = new SpanLabel(checkInTxt);
                lbCheckInDate.getStyle().setAlignment((byte) 2);
                lbCheckInDate.getStyle().setMargin(1, 0, 1,1);
                lbCheckInDate.getTextStyle().setBorder(Font.createBorder(64, 1, 0));
                lbCheckInDate.getTextStyle().setBackground(ColorPalette.colorForestGreen);
                lbCheckInDate.getTextStyle().setForeground(Colors.lightGray);
                
                entryPanel.add(lbCheckInDate);
                
                SpanLabel lbCheckOutDate = new SpanLabel(checkOutTxt);
                lbCheckOutDate.getStyle().setAlignment((byte) 2);
                lbCheckOutDate.getStyle().setMargin(0, 1, 1,1);
                lbCheckOutDate.getTextStyle().setBorder(Font.createBorder(64, 1, 0));
                lbCheckOutDate.getTextStyle().setBackground(ColorPalette.colorForestGreen);
                lbCheckOutDate.getTextStyle().setForeground(Colors.lightGray);
                
                entryPanel.add(lbCheckOutDate);
                
            }
            
           if (kinshipCod != null){ 
                SpanLabel lbRelation = new SpanLabel(kinship);
                lbRelation.getStyle().setAlignment((byte) 2);
                lbRelation.getStyle().setMargin(0, 1,1,1);
                lbRelation.getTextStyle().setBorder(Font.createBorder(64, 1, 0));
                lbRelation.getTextStyle().setBackground(ColorPalette.colorForestGreen);
                lbRelation.getTextStyle().setForeground(Colors.white);
                
                entryPanel.add(lbRelation);
           }
                        
            // awaiting is 1 only for a visit that has a check-in but no check-out; that case gets
            // "Em visita" in coral, and every other case gets "Visita concluída" in navy.
            String lbTxt = awaiting == 0 ? "Visita concluída" : "Em visita";
            int color = awaiting == 0 ? ColorPalette.colorNavy : ColorPalette.colorCoral;

            SpanLabel lbStatus = new SpanLabel(lbTxt);
            lbStatus.getStyle().setAlignment((byte) 2);
            lbStatus.getStyle().setMargin(0, 1, 1, 1);
            lbStatus.getTextStyle().setBorder(Font.createBorder(64, 1, 0));
            lbStatus.getTextStyle().setBackground(color);
            lbStatus.getTextStyle().setForeground(Colors.white);
            
            entryPanel.add(lbStatus);
                                                           
            // The card is wrapped in an outer panel with a rounded-rectangle border, and that
            // outer panel is what the returned array holds.
            Panel rowPnl = new Panel(BoxLayout.createDefault());            
            newEntries[i++] = rowPnl;
            
            rowPnl.addComponent(entryPanel);
            rowPnl.getStyle().setHeight(0);

            Style stl = rowPnl.getStyle();
            stl.setSpacing(RoundRectBorder.create().withTop(0).withBottom(10).withBorder(new Stroke(2.0F, 2, 0, 1.0F)));
            stl.setAlignment((byte) 2);                        
            stl.setMargin(0, 1,1,1);            
                                                                                    
            stl.setForeground(ColorPalette.colorSteelBlue);
            stl.setBackground(ColorPalette.colorTeal);                                                
        }

        return newEntries;                                                
    }
    
    /**
     * Opens the visitor-registration form. Unlike the check-in and check-out forms, its back
     * action only closes the captured screen without refreshing the list, and it has no error
     * handling around form creation.
     */
    private void openRegisterVisitorForm() {
        
        final Screen screen = Application.getInstance().getCurrentScreen();

        final VisitorForm checkInForm = new VisitorForm(this.serviceConnection, this.patientId, this.admissionId);
        String backBTT = this.translate("TT_Back");
        checkInForm.setBackAction(new Action(backBTT) {
            @Override
            public void actionPerformed(ActionEvent evt) {            
                screen.close();
            }
        });
        checkInForm.show();
    }

    /**
     * Creates a bare icon from the given glyph, styled like the toolbar buttons' icons.
     */
    private Icon createToolbarButton(char symbol) {
        Style buttonStyle = StyleFactory.get().create("Button");
        buttonStyle.setForeground(ColorPalette.colorForestGreen);
        buttonStyle.setBackground(ColorPalette.colorForestGreen);
        buttonStyle.setPadding(4);

        Icon result = IconFactory.createIcon(symbol, buttonStyle);

        return result;        
    }

    /**
     * The order matters: serviceConnection must be set before fetchPatientId uses it, and
     * filterField and the buttons must exist before buildLayout. loadInitialResults comes last
     * because searchVisits needs resultsPanel. searchCommand is a field initializer, so it already
     * exists when filterField is created.
     */
    public PatientSearchScreen(Session2 serviceConnection, Long admissionId, String title) {
        this.rowEntries = new LinkedHashMap();
        this.searchResults = null;

        this.patientId = null;
        this.checkInDate = null;
        this.filterBuilder = new DialogFactory();
        this.searchText = null;
        this.firstToolbarButton = createToolbarButton('\ue315');
        this.secondToolbarButton = createToolbarButton('\ue313');

        this.setTitle(title);
        this.serviceConnection = serviceConnection;
        this.admissionId = admissionId;
        // admissionId is unboxed for this call, so a null admissionId throws here rather than
        // inside fetchPatientId's catch.
        this.patientId = fetchPatientId(admissionId);

        IwMobileApp app = IwMobileApp.getInstance();
        app.showDebugMenu(this, 1);
        
        this.filterField = this.filterBuilder.createInputDialogWithAction("Filtrar por", true, true, false, this.searchCommand);
        this.setOpaque(false);

        createButtons();
        buildLayout();
        loadInitialResults();
    }
    
}
