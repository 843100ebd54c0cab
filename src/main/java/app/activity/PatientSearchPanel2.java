/*
 * Implements a patient search screen: the user types a name mask and, when the multi-enterprise
 * parameter is on, picks a branch. The search action then builds a one-record filter RecordSet.
 * showSearchResults sends that filter to the active service or to the session, optionally keeps
 * only the newest admission per patient, and hands the rows to buildResultRows. buildResultRows
 * renders each record as a selectable row with a hidden detail area and records the row-to-record
 * binding in rowRecords, which getSelectedRecord reads later. The select and cancel buttons set
 * selectionMode before performing the current panel's action, so whoever handles that action can
 * read getSelectionMode and getSelectedRecord.
 */
package app.activity;

import graphics.Colors;
import com.iw.mobile.ColorPalette;
import com.iw.mobile.IwMobileApp;
import widgets.SpanLabel;
import widgets.SelectableRow;
import api.DataField;
import api.Record;
import api.RecordSet;
import api.ServiceException;
import api.Session2;
import events.ActionEvent;
import events.ActionListener;
import app.pdf.ListChangeListener;
import app.pdf.SelectionList;
import app.pdf.SettingsHandler;
import layouts.BorderLayout;
import layouts.GridLayout;
import layouts.BoxLayout;
import app.admission.StatusPanel;
import styles.Border;
import styles.Style;
import styles.RoundRectBorder;
import styles.StyleFactory;
import ui.Action;
import ui.Application;
import ui.Stroke;
import ui.Font;
import ui.Button2;
import ui.ButtonGroup;
import ui.Component;
import ui.Dialogs;
import ui.Icon;
import ui.IconFactory;
import ui.Panel;
import app.model.CacheManager;
import app.model.ComponentFactory;
import app.model.DialogFactory;
import app.model.DialogOptions;
import app.model.MessageBox;
import app.model.MessageType;
import toast.Toast;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Passes itself to the branch field in the constructor; onListChanged reacts when that field's
 * list changes, re-running the search if a name is already typed.
 */
public class PatientSearchPanel2 extends StatusPanel implements ListChangeListener {

    /**
     * Builds both input fields of the north panel: the branch list and the name input.
     */
    private DialogFactory formBuilder = new DialogFactory();
    /**
     * One row panel per record of the last rendered result, in the same order as the RecordSet,
     * filled by createRowPanels.
     */
    Panel[] resultRows;
    /**
     * Parallel to resultRows: detailPanels[i] is child 1 of resultRows[i], the right-hand panel
     * with clinic, mother, contract and dates.
     */
    Panel[] detailPanels;
    /**
     * Maps each SelectableRow to the Record it shows, in result order. It is cleared at the start
     * of every search, and getSelectedRecord looks rows up in it.
     */
    private LinkedHashMap rowRecords = new LinkedHashMap();
    /**
     * The RecordSet last returned by the service, replaced by its filtered copy when the
     * DistinctIDPatient filter is present.
     */
    private RecordSet lastResult = null;
    /**
     * These are instance constants, not static, so they are reached through an instance (or
     * unqualified inside the class).
     */
    public final int MODE_SEARCH = 0;
    public final int MODE_SELECT = 1;
    /**
     * Starts as MODE_SEARCH; only the select button sets MODE_SELECT, while cancel and
     * resetSelectionMode put it back.
     */
    private int selectionMode = MODE_SEARCH;
    Action searchAction;
    Icon expandIcon;
    Icon collapseIcon;
    Session2 serviceClient;
    /**
     * Caller-supplied options, may be null. For Full, PatientPhoto and DistinctIDPatient only the
     * presence of the key matters. The Status value is cast to Integer, so a non-Integer value
     * fails the search with the generic error message.
     */
    private HashMap filters;

    private Button2 searchButton;
    private Button2 selectButton;
    private Button2 cancelButton;
    private Button2 settingsButton;
    private SettingsHandler settingsPanel;
    
    /**
     * Branch ID (Long) to branch name, in the order the server returned them; used as the options
     * of branchField.
     */
    private LinkedHashMap branchOptions;
    private DialogFactory.ListDialog branchField;
    private DialogFactory.InputDialog nameField;
    private Panel northPanel;
    Panel resultsPanel;

    /**
     * Builds the whole screen: search action, icons, footer buttons, branch and name fields, then
     * the North/Center/South layout. The search action reads nameField and branchField only when
     * it runs, so creating it before those fields exist is fine.
     */
    public PatientSearchPanel2(Session2 session, String title,  HashMap filterMap) {
        this.searchAction = new Action("searchCmd_PatientName") {
            @Override
            public void perform(ActionEvent evt) {
                try {
                    // An empty name stays "" with no wildcards. Otherwise it is wrapped in % on
                    // each side that lacks one, e.g. "silva" becomes "%silva%" and "%silva"
                    // becomes "%silva%".
                    String patientName = "";
                    if (!nameField.getText().isEmpty()) {
                        patientName = nameField.getText();
                        if (!patientName.startsWith("%")) {
                            patientName = "%" + patientName;
                        }
                        if (!patientName.endsWith("%")) {
                            patientName = patientName + "%";
                        }
                    }

                    // The filter is a single record; showSearchResults reads records.get(0) of it
                    // and relies on that record existing.
                    RecordSet rsFilter = new RecordSet();
                    Record record    = new Record();
                           
                    record.addField(new DataField("PatientName", "String", patientName));
                    // The branch id goes into the filter even when the branch selector is hidden,
                    // so it carries whatever value branchField holds by default.
                    record.addField(new DataField("IDHealthProvider", "Long", branchField.getValue()));
                    // Only the presence of the "Full" key is checked; the field always carries 1,
                    // whatever value the map holds.
                    if (filters != null && filters.containsKey("Full")) {
                        record.addField(new DataField("Full", "Integer", 1));
                    }
                    if (filters != null && filters.containsKey("Status")) {
                        record.addField(new DataField("Status", "Integer", (Integer) filters.get("Status")));
                    }
                    // Adding this field is what makes showSearchResults take the queryPatients
                    // path instead of the session invoke path.
                    if (filters != null && filters.containsKey("PatientPhoto")) {
                        record.addField(new DataField("PatientPhoto", "Integer", 1));
                    }                    

                    rsFilter.addRecord(record);
                    showSearchResults(rsFilter);
                } catch (Exception exception) {
                    MessageBox.show(MessageType.ERROR, DialogOptions.OK, "Falha ao pesquisar pacientes.\n[" + exception.getMessage() + "]");
                }

            }

        };
        
        // Shared by every detail button: wrapDetails sets expandIcon first, and the row listener
        // swaps between the two as the detail area opens and closes.
        this.expandIcon = createIconButton('\ue315');
        this.collapseIcon = createIconButton('\ue313');    

        this.setTitle(title);
        this.serviceClient = session;
        this.filters = filterMap;
        IwMobileApp.getInstance().showDebugMenu(this, 1);

        // The four footer buttons are created before the layout code below adds them to
        // footerPanel.
        this.searchButton = this.createSearchButton();
        this.selectButton = this.createSelectButton();
        this.cancelButton = this.createCancelButton();
        this.settingsButton = this.createSettingsButton();        
        this.settingsPanel = new SettingsHandler();

        // Cria o painel do filtro
        branchOptions = loadBranches();

        // Field para escolha da filial
        this.branchField = formBuilder.createListDialogWithFlags("Filial / Serviço", branchOptions, true, true);
        this.branchField.setOption(true);
        // Hands this panel to the branch field so its list changes reach onListChanged.
        this.branchField.addItem(this);
         
        // Cria o campo para informar a máscara do nome a ser pesquisado
        nameField = formBuilder.createInputDialogWithAction("Nome", true, true, false, searchAction);;

        this.northPanel = new Panel(BoxLayout.create());
        this.northPanel.setOpaque(true);
        
        // The branch selector is added to the north panel only when the parameter equals "1"; any
        // other value, including the default "0", hides it.
        String enableMultibranch = CacheManager.getSystemParameterOrDefault("SYS_MULTI_ENTERPRISE",  "0");
        if (enableMultibranch.equals("1")) {
            this.northPanel.add(branchField);
        }
        
        this.northPanel.add(nameField);
        Style northStyle = this.northPanel.getStyle();
        northStyle.setAlignment((byte) 2);
        northStyle.setGrid(1, 2, 3, 3);
        Border spacingLine = Border.line(1,  Colors.lightGray);
        Border spacingNone = Border.empty();
        northStyle.setSpacing(Border.of(spacingNone, spacingLine, spacingNone, spacingNone));

        // Cria um painel para exibir os pacientes 
        this.resultsPanel = new Panel(BoxLayout.create());
        this.resultsPanel.setOpaque(true);
        this.resultsPanel.getStyle().setAlignment((byte) 2);
        this.resultsPanel.getStyle().setGrid(0, 0, 1, 1);
        // Fills the result area with the placeholder until the first search runs.
        showPlaceholder();
        
        // Cria a barra de botões
        Panel footerPanel = new Panel(new GridLayout(1, 4));
        Style footerStyle = footerPanel.getStyle();
        footerStyle.setAlignment((byte) 2);
        footerStyle.setGrid(1, 1, 1, 1);
        footerPanel.add(this.searchButton);
        footerPanel.add(this.selectButton);
        footerPanel.add(this.cancelButton);
        footerPanel.add(this.settingsButton);        

        // Adiciona o painel de ações
        Panel bottomPanel = new Panel(new BorderLayout());
        Border bottomSpacingLine = Border.line(1,  Colors.lightGray);
        Border bottomSpacingNone = Border.empty();
        bottomPanel.getStyle().setSpacing(Border.of(bottomSpacingLine, bottomSpacingNone, bottomSpacingNone, bottomSpacingNone));
        bottomPanel.getStyle().setAlignment((byte) 2);
        bottomPanel.getStyle().setGrid(0, 0, 1, 1);        
        bottomPanel.addAt("Center", footerPanel);

        // North holds the filter fields, Center the results, South the button bar.
        this.setLayout(new BorderLayout());
        this.addAt("North", this.northPanel);
        this.addAt("Center", this.resultsPanel);
        this.addAt("South", bottomPanel);
    }
    
    /**
     * Loads the branch list through the active service's session rather than serviceClient, keyed
     * by the record's ID and valued by Name. An empty or null result gives an empty map. A failure
     * while reading records shows an error box and returns the entries collected so far.
     */
    private LinkedHashMap loadBranches() {
        RecordSet result = null;
        LinkedHashMap ret = new LinkedHashMap();
        
        Session2 session = IwMobileApp.getInstance().getActiveService().getSession();

        // Executa a query que carrega todos os registros
        result = session.newQuery().execute();
        try {
            if (result != null) {
                if (result.records.size() > 0) {
                    // Preenche a lista com a lista recebida do servidor
                    for (Record r : result.records) {
                        // The ID field must hold a Long. If an ID repeats, the later name
                        // overwrites the earlier one while the key keeps its first position in the
                        // LinkedHashMap.
                        Long ID = (Long) r.getField("ID").getValue();
                        String Name = r.getField("Name").asString();
                        ret.put(ID, Name);
                    }
                }
            }
        } catch (Exception ex) {
            MessageBox.show(MessageType.ERROR, DialogOptions.OK, ex.getMessage());
        } finally {
            return ret;
        }
    }
    
    /**
     * Shrinks every other row's direct Panel children to height 30 and leaves the given row
     * untouched. The outer listener calls this before setting the chosen row's own height, so at
     * most the current row stays tall.
     */
    final void collapseOtherRows(SelectableRow selected) {
        for(int i=0; i< this.resultsPanel.getComponentCount(); i++) {
            Component component = this.resultsPanel.getComponent(i);
            if (component instanceof SelectableRow) {
                
                if (component != selected) {
                    
                    // Reduz a altura dos painéis das demais linhas
                    Component child;
                    
                    SelectableRow row = (SelectableRow) component;
                    for(int crow=0; crow< row.getComponentCount(); crow++) {
                        child = row.getComponent(crow);
                        if (child instanceof Panel) {
                            Panel panel = (Panel) child;
                            panel.getStyle().setHeight(30);
                        }
                    }                    
                    
                }
                
            }
        }
    }    

    // Recebe o filtro correspondente ao critério de busca a ser pesquisado
    private void showSearchResults(RecordSet criteria) {
        // Clears the old rows and their bindings first, so a failed search cannot leave stale rows
        // that getSelectedRecord would still return.
        this.resultsPanel.removeAll();
        this.resultsPanel.revalidate();
        this.rowRecords.clear();
        
        try {
            RecordSet rs;
            
            Map searchResult = null;
            // The route depends only on whether the first filter record carries a PatientPhoto
            // field, not on that field's value.
            if (criteria.records.get(0).getField("PatientPhoto") != null) {
                String patientName = criteria.records.get(0).getField("PatientName").asString();
                // Converts the branch value to text for queryPatients; a null branch value throws
                // here and lands in the generic error branch below.
                String hp = this.branchField.getValue().toString();
                searchResult = IwMobileApp.getInstance().getActiveService().queryPatients(hp, null, patientName, true);
            } else {
                // The session path wraps the filter into the rsFilter/rsInput/OrderBy argument map
                // expected by the service invocation.
                HashMap<String, Object> filter = new HashMap<String, Object>();
                filter.put("rsFilter", criteria);
                filter.put("rsInput", new RecordSet());
                // Sorts by name, then by admission ID descending, so a patient's newest admission
                // appears first among that patient's rows.
                filter.put("OrderBy", "NAME, A.ID DESC");
                searchResult = serviceClient.invoke("BOGetCapExec", "MtsGetExeCareProgram", "GetAdmission", filter);
            }
            // A result map without an rsResult entry gives null here, which falls into the
            // placeholder branch.
            rs = (RecordSet)searchResult.get("rsResult");
            
            this.lastResult = rs;
            if (rs != null && !rs.records.isEmpty()) {
                
                // With DistinctIDPatient present, the rows are reduced to one admission per
                // patient before they are rendered.
                if (this.filters != null && this.filters.containsKey("DistinctIDPatient")) {
                    this.lastResult = this.filterLatestPerPatient(this.lastResult);
                }
                
                buildResultRows(this.lastResult);
                // Returns early so the "no records" toast below is reached only when the result
                // was null or empty.
                return;
            } else {
                showPlaceholder();
                this.getScreen().refresh();
            }
        } catch (Exception ex) {
            // Service errors are joined, each followed by a newline, and shown in a dialog. This
            // path returns without the placeholder, so the results area stays empty.
            if (ex instanceof ServiceException) {
                ArrayList<String> messages = IwMobileApp.getInstance().extractErrorMessages((ServiceException) ex);
                StringBuilder sb = new StringBuilder();
                for (String msg : messages) {
                    sb.append(msg);
                    sb.append("\n");
                }
                Dialogs.showMessage("Erro", sb.toString(), "OK",  null);
                return;
            } 
            // Any other failure restores the placeholder, refreshes the screen and shows the
            // exception message.
            showPlaceholder();
            this.getScreen().refresh();
            MessageBox.show(MessageType.ERROR, DialogOptions.OK, ex.getMessage());
            return;
        }

        
        // Reached only through the empty-result branch; a failure while showing the toast is
        // ignored.
        try {
            Toast.makeText(IwMobileApp.getInstance().getPayload(), "Nenhum registro retornado", 0).show();
        } catch (Exception ex) {
            return;
        }
        
    }
    
    /**
     * Replaces the result area with a single centred icon button. Because it also switches
     * resultsPanel to BorderLayout, buildResultRows must restore BoxLayout before adding rows.
     */
    private void showPlaceholder() {
        Style placeholderStyle = StyleFactory.get().getStyle("Button");        
        placeholderStyle.setBackground(Colors.lightGray);
        placeholderStyle.setForeground(Colors.lightGray);
        placeholderStyle.setFlags(4);
        Icon placeholderIcon = IconFactory.createIcon('\uea76', placeholderStyle);
        
        this.resultsPanel.removeAll();
        this.resultsPanel.setLayout(new BorderLayout());
        Component placeholder = new Button2("", placeholderIcon);
        placeholder.getStyle().setFlags(4);
        this.resultsPanel.addAt("Center", placeholder);
        
        this.resultsPanel.revalidate();
        this.resultsPanel.repaint();
    }
    
    /**
     * Turns the records into selectable rows: it builds row panels, pulls each row's detail panel,
     * wraps every row in a SelectableRow in a shared ButtonGroup, wires tap handlers and records
     * the row-to-record binding.
     */
    private void buildResultRows(RecordSet rsResults) {
        this.resultsPanel.removeAll();
        this.resultsPanel.setLayout(BoxLayout.create());
        this.resultsPanel.revalidate();
        
        // Every row joins this one group; getSelectedRecord returns the first selected row in
        // panel order.
        ButtonGroup bg = new ButtonGroup();
        
        // Only reachable with empty input from other callers; showSearchResults already filters
        // out null and empty results.
        if (rsResults == null || rsResults.records.isEmpty()) {   
            this.showPlaceholder(); 
        } else {
            // A server-side error is reported in the first record's Error field. The panel is left
            // empty because removeAll already ran.
            if (rsResults.records.get(0).getField("Error") != null) {
                MessageBox.show(MessageType.ERROR, DialogOptions.OK, "Erro na execução da pesquisa.\n[" + rsResults.records.get(0).getField("Error").asString() + "]");
                return;
            }
            
            // Popula a estrutura do painel para exibição do resultado da pesquisa
            this.resultRows = this.createRowPanels(rsResults);
            
            this.detailPanels = null;
            if (resultRows != null && resultRows.length > 0) {
                this.detailPanels = new Panel[resultRows.length];
                Panel innerwrapper;
                for(int i=0; i<this.resultRows.length; i++) {
                    // Index 1 is panelRight, because createRowPanels adds panelLeft first and
                    // panelRight second. Changing that order would make the wrong panel toggle.
                    innerwrapper = (Panel) resultRows[i].getComponent(1);
                    this.detailPanels[i] = (Panel) innerwrapper;
                }
            }
            
            // i walks the records in the same order createRowPanels did, keeping record i,
            // resultRows[i] and detailPanels[i] aligned.
            int i = 0;
            for (Record rec : rsResults.records) {
                Panel rowPanel;
                Component detail;
                Button2 detailButton;
                
                rowPanel = this.resultRows[i];
                SelectableRow selectableRow = new SelectableRow(); 
                selectableRow.setContent(rowPanel);
                selectableRow.setSelectable(true);
                selectableRow.setGroup(bg);
                selectableRow.addComponent("Center", rowPanel);
                selectableRow.setRole("Label");
                
                // The wrapper has height 0 while the content row starts at the collapsed height of
                // 30; the outer listener later moves the content between 30 and 90.
                selectableRow.getStyle().setHeight(0);
                rowPanel.getStyle().setHeight(30);

                if (this.detailPanels == null || this.detailPanels.length == 0) {
                    detail = null;
                } else {
                    detail = this.detailPanels[i];
                }
                
                // A fresh details button per row, so the hit test below compares against this
                // row's own button.
                detailButton = ComponentFactory.createButton(true, "Ver detalhes", ColorPalette.colorTeal);
                
                // The detail area starts hidden with its expanded flag set to true. The details
                // button is added as the row panel's third child, after the left and right panels.
                if(detail != null) {
                    detail.setVisible(false);                
                    detail.setExpanded(true, false);
                    rowPanel.addChild(this.wrapDetails(detailButton));
                }
                
                // Alterna a exibição dos detalhes quando o toque cai no botão de detalhes
                selectableRow.addActionListener(evt -> {
                    Panel[] details = this.detailPanels;
                    if (details != null && details.length > 0) {
                        Component clicked = selectableRow.getComponentAt(evt.getX(), evt.getY());
                        selectableRow.setAction(new Action("select"));
                        if (clicked == detailButton) {
                            selectableRow.setAction(new Action("details"));
                            detail.setVisible(!detail.isVisible());
                            detail.setExpanded(!detail.isVisible(), false);
                            if (detail.isVisible()) {
                                detailButton.setIcon(this.collapseIcon);
                            } else {
                                detailButton.setIcon(this.expandIcon);
                            }
                            detailButton.revalidate();
                        }
                    }
                    this.resultsPanel.repaint();
                });
                // Recolhe as demais linhas e ajusta a altura da linha conforme a seleção
                selectableRow.addOuterListener(evt -> {
                    this.collapseOtherRows(selectableRow);
                    if (selectableRow.isSelected()) {
                        rowPanel.getStyle().setHeight(90);
                    } else {
                        rowPanel.getStyle().setHeight(30);
                    }
                    this.resultsPanel.repaint();
                });
                this.resultsPanel.addChild(selectableRow);
                
                // Armazena o binding da row com o record
                this.rowRecords.put(selectableRow, rec);
                i++;
            }
            
            this.resultsPanel.repaint();
        }
    }    
    
    /**
     * Builds one two-column panel per record. The left column has the name, status with admission
     * number, birth/age/gender line and the IDPATIENT value; the right column has clinic, mother's
     * name, contract and dates. It also empties resultsPanel, so it must run before rows are
     * added.
     */
    private Panel[] createRowPanels(RecordSet rsResults) {
        this.resultsPanel.removeAll();
        this.resultsPanel.revalidate();
        
        Panel[] result = new Panel[rsResults.records.size()];
        
        Long ID;
        String name;
        String motherName;
        String patientAge;
        String contractName;
        Date birthDay;
        Long recordNr;
        String clinicName;
        Date checkIn;
        Date checkOut;
        Integer status;
        Integer gender;

        String genderStr;
        String physicalInfo;
        
        int i = 0;
        for (Record rec : rsResults.records) {
            // Extrai os dados principais do registro
            ID = (Long) rec.getField("ID").getValue();
            name = rec.getField("NAME").asString();
            motherName = rec.getField("MOTHERNAME").asString();
            patientAge = rec.getField("PATIENTAGE").asString();
            contractName = rec.getField("CONTRACTNAME").asString();
            birthDay = (Date) rec.getField("BIRTHDAY").getValue();
            recordNr = (Long) rec.getField("IDPATIENT").getValue();
            clinicName = rec.getField("HEALTHPROVIDERNAME").asString();
            checkIn = (Date) rec.getField("CHECKINDATE").getValue();
            checkOut = (Date) rec.getField("CHECKOUTDATE").getValue();
            status = (Integer) rec.getField("STATUS").getValue();
            gender = (Integer) rec.getField("GENDER").getValue();
            
            // Gender 1 gives "Masc.", any other positive value gives "Fem.", and null, zero or
            // negative values give an empty string.
            genderStr = "";
            if (gender != null) {
                if (gender > 0) {
                    genderStr = (gender == 1 ? "Masc." : "Fem.");
                }                
            }
            
            // A present age gets a trailing space so it stays separated from the gender text that
            // follows.
            if (patientAge == null) {
                patientAge = "";
            } else {
                patientAge = patientAge + " ";
            }
            
            // Example: a birthday, age "35" and gender 2 give "Nasc: " plus the formatted date,
            // two spaces, then "35 Fem.". With no birthday, age or gender the text is empty and
            // its label is skipped below.
            physicalInfo = (birthDay != null ? "Nasc: " + IwMobileApp.getInstance().formatDate(birthDay) + "  " : "") + patientAge + genderStr;
                        
            // Left panel - lado esquerdo (principal)
            Panel panelLeft = new Panel(BoxLayout.create());  
            panelLeft.getStyle().setAlignment((byte) 2);
            panelLeft.getStyle().setGrid(1, 0, 1, 1);

            // Right panel - lado direito (info secundária)
            Panel panelRight = new Panel(BoxLayout.create());  

            // Nome
            SpanLabel lblName = new SpanLabel(name);
            lblName.getStyle().setAlignment((byte) 2);
            lblName.getStyle().setGrid(1, 0, 1, 1);
            lblName.getTextStyle().setBorder(Font.createBorder(64, 1, 0));
            lblName.getTextStyle().setForeground(ColorPalette.colorForestGreen);
            lblName.getTextStyle().setBackground(Colors.white);
            panelLeft.addChild(lblName);
            
            // Nr Atendimento
            SpanLabel lblID = new SpanLabel("Nrº Atend.: " + ID.toString());
            lblID.getStyle().setAlignment((byte) 2);
            lblID.getStyle().setGrid(0, 0, 1, 1);
            lblID.getTextStyle().setBorder(Font.createBorder(64, 1, 0));
            lblID.getTextStyle().setForeground(ColorPalette.colorNavy);
            lblID.getTextStyle().setBackground(Colors.white);

            // Status
            SpanLabel lblStatus = new SpanLabel("");
            if (status != null) {
                // The displayed text comes from the cached constant table for admission status,
                // while the colour below depends on the raw code.
                String statusDescr = CacheManager.getConstantValue(serviceClient, "K_CAP_ADMISSION_STATUS", status);
                lblStatus = new SpanLabel(statusDescr);
                lblStatus.getStyle().setAlignment((byte) 2);
                lblStatus.getStyle().setGrid(0, 0, 1, 1);
                lblStatus.getTextStyle().setBorder(Font.createBorder(64, 1, 8));
                int statusColor;
                // Codes 0 and 5 are coral, 1 is navy, 2 is red, and every other code is black.
                switch(status) {
                    case 0:
                        statusColor = ColorPalette.colorCoral;
                        break;
                    case 1:
                        statusColor = ColorPalette.colorNavy;
                        break;
                    case 2:
                        statusColor = ColorPalette.colorRed;
                        break;
                    case 5:
                        statusColor = ColorPalette.colorCoral;
                        break;
                    default:
                        statusColor = Colors.black;
                }
                lblStatus.getTextStyle().setForeground(statusColor);
                lblStatus.getTextStyle().setBackground(Colors.lightGray);
            }

            // The status label and the admission-number label go into one wrapper panel, added to
            // the left column below the name.
            panelLeft.addChild(BorderLayout.wrap(null, lblStatus, lblID));     
                        
            // Dados físicos
            if (physicalInfo.length() > 0) {
                SpanLabel lblPhysicals = new SpanLabel(physicalInfo);
                lblPhysicals.getStyle().setAlignment((byte) 2);
                lblPhysicals.getStyle().setGrid(0, 0, 1, 1);
                lblPhysicals.getTextStyle().setBorder(Font.createBorder(64, 1, 8));
                lblPhysicals.getTextStyle().setForeground(ColorPalette.colorForestGreen);
                lblPhysicals.getTextStyle().setBackground(Colors.white);
                panelLeft.addChild(lblPhysicals);
            }

            // Prontuário
            SpanLabel lblRecordNr = new SpanLabel("Nrº Prontuário: " + recordNr.toString());
            lblRecordNr.getStyle().setAlignment((byte) 2);
            lblRecordNr.getStyle().setGrid(0, 1, 1, 1);
            lblRecordNr.getTextStyle().setBorder(Font.createBorder(64, 1, 8));
            lblRecordNr.getTextStyle().setForeground(ColorPalette.colorNavy);
            lblRecordNr.getTextStyle().setBackground(Colors.white);
            panelLeft.addChild(lblRecordNr);

            // Nome da clínica
            if (clinicName != null && !clinicName.isEmpty()) {
                SpanLabel lblClinic = new SpanLabel(clinicName);
                lblClinic.getStyle().setAlignment((byte) 2);
                lblClinic.getStyle().setGrid(0, 0, 1, 1);
                lblClinic.getTextStyle().setBorder(Font.createBorder(64, 1, 0));
                lblClinic.getTextStyle().setForeground(ColorPalette.colorForestGreen);
                lblClinic.getTextStyle().setBackground(Colors.white);                
                panelRight.addChild(lblClinic);
            }
            
            if (motherName != null && !motherName.isEmpty()) {
                SpanLabel lblMotherName = new SpanLabel("Nome Mãe: " + motherName);
                lblMotherName.getStyle().setAlignment((byte) 2);
                lblMotherName.getStyle().setGrid(0, 0, 1, 1);
                lblMotherName.getTextStyle().setBorder(Font.createBorder(64, 1, 8));
                lblMotherName.getTextStyle().setForeground(ColorPalette.colorForestGreen);
                lblMotherName.getTextStyle().setBackground(Colors.white);                
                panelRight.addChild(lblMotherName);
            }
            
            if (contractName != null && !contractName.isEmpty()) {
                SpanLabel lblContractName = new SpanLabel("Contrato: " + contractName);
                lblContractName.getStyle().setAlignment((byte) 2);
                lblContractName.getStyle().setGrid(0, 0, 1, 1);
                lblContractName.getTextStyle().setBorder(Font.createBorder(64, 1, 8));
                lblContractName.getTextStyle().setForeground(ColorPalette.colorNavy);
                lblContractName.getTextStyle().setBackground(Colors.lightGray);                
                panelRight.addChild(lblContractName);
            }
            
            // The end date is appended only when a start date exists; a record with only
            // CHECKOUTDATE shows no date line at all.
            if (checkIn != null) {
                String checkInText = "Dt. Inicio: " + IwMobileApp.getInstance().formatDateTime(checkIn);
                if (checkOut != null) {
                    checkInText += "    Térm.: " + IwMobileApp.getInstance().formatDateTime(checkOut);
                }
                SpanLabel lblCheckInDate = new SpanLabel(checkInText);
                lblCheckInDate.getStyle().setAlignment((byte) 2);
                lblCheckInDate.getStyle().setGrid(0, 0, 1, 1);
                lblCheckInDate.getTextStyle().setBorder(Font.createBorder(64, 1, 8));
                lblCheckInDate.getTextStyle().setForeground(ColorPalette.colorForestGreen);
                lblCheckInDate.getTextStyle().setBackground(Colors.lightGray);                
                panelRight.addChild(lblCheckInDate);                        
            }

            // Ajusta o alinhamento da célula do right panel
            panelRight.getStyle().setAlignment((byte) 2);
            panelRight.getStyle().setGrid(0, 1, 1, 1);

            // Cria o componente a ser adicionado ao resultado
            Panel panelRow = new Panel(BoxLayout.create());
            result[i] = panelRow;

            // Adiciona os 2 paineis no panelRow
            panelRow.add(panelLeft);
            panelRow.add(panelRight);
            panelRow.getStyle().setHeight(0);
            Style panelStyle = panelRow.getStyle();
            // The stroke is passed as the border of the row's rounded-rectangle spacing, with no
            // inset and a gap of 10.
            Stroke UNDERLINE_BORDER = new Stroke(2.0F, 2, 0, 1.0F);
            Stroke border = UNDERLINE_BORDER;            
            panelStyle.setSpacing(RoundRectBorder.builder().setInset(0).setGap(10).setBorder(border));
            panelStyle.setAlignment((byte) 2);
            panelStyle.setGrid(0, 1, 0, 0);
            panelStyle.setBackground(ColorPalette.colorSteelBlue);
            panelStyle.setForeground(ColorPalette.colorTeal);
            i++;
            }
        return result;
    }    

    /**
     * Prepares the details button with the expand icon and its style, and wraps it in a padded
     * panel. That panel is appended to the row, and the button's content is set to it.
     */
    private Panel wrapDetails(Button2 detailsButton) {
        
        detailsButton.setIcon(expandIcon);
        detailsButton.setType(1);

        detailsButton.getStyle().setBorder(Font.createBorder(64, 4, 8));
        detailsButton.getStyle().setAlignment((byte) 2);
        detailsButton.getStyle().setGrid(0, 0, 0, 3);
        detailsButton.getStyle().setFlags(0);
        
        Panel borderPanel = BorderLayout.wrap(null, detailsButton, null);
        borderPanel.getStyle().setAlignment((byte) 2);
        borderPanel.getStyle().setGrid(0, 0, 5, 5);
        detailsButton.setContent(borderPanel);
        return borderPanel;
    }
        
    
    // Cria um ícone com base no caractere recebido como parâmetro
    private Icon createIconButton(char iconChar) {
        Style iconStyle = StyleFactory.get().getStyle("Button");
        iconStyle.setBackground(ColorPalette.colorForestGreen);
        iconStyle.setForeground(ColorPalette.colorForestGreen);
        iconStyle.setFlags(4);
        
        Icon icon = IconFactory.createIcon(iconChar, iconStyle);
        return icon;
    }
    
    /**
     * Builds the "Cancelar" button with normal, hover and pressed styles.
     */
    private Button2 createCancelButton() {
        // icon == Cancel
        Style iconStyle = StyleFactory.get().getStyle("Button");
        iconStyle.setBackground(ColorPalette.colorForestGreen);
        iconStyle.setForeground(ColorPalette.colorForestGreen);
        iconStyle.setFlags(4);
        Icon icon = IconFactory.createIcon('\ue5c9', iconStyle).setSize(100);
        
        Button2 oButton2 = new Button2("Cancelar", icon); 
        oButton2.setType(2);        
        oButton2.getStyle().setFlags(4);
        
        Style normalStyle = oButton2.getDefaultStyle();
        normalStyle.setBorder(Font.createBorder(64, 0, 8));
        normalStyle.setForeground(ColorPalette.colorForestGreen);
        normalStyle.setBackground(Colors.white);
           
        Style hoverStyle = oButton2.getHoverStyle();
        hoverStyle.setBorder(Font.createBorder(64, 0, 8));
        hoverStyle.setForeground(Colors.lightGray);
        hoverStyle.setBackground(Colors.lightGray);

        Style pressedStyle = oButton2.getPressedStyle();
        pressedStyle.setBorder(Font.createBorder(64, 0, 8));
        pressedStyle.setForeground(Colors.lightGray);
        pressedStyle.setBackground(Colors.lightGray);
        
        oButton2.getStyle().setAlignment((byte) 2);
        oButton2.getStyle().setGrid(0, 0, 0, 0);
        oButton2.getStyle().setFlags(4);
        
        oButton2.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent ev) {
                // Sets the mode back to search before performing the current panel's action with a
                // null event, so the handler sees MODE_SEARCH and can tell cancel apart from
                // select.
                PatientSearchPanel2.this.selectionMode = MODE_SEARCH;
                Application.getInstance().getScreen().getCurrentPanel().perform(null);                
            }
        });
        return oButton2;
    }
    
    /**
     * Builds the "Pesquisar" button; unlike cancel and select it sets no pressed style.
     */
    private Button2 createSearchButton() {
        Style iconStyle = StyleFactory.get().getStyle("Button");
        iconStyle.setBackground(ColorPalette.colorForestGreen);
        iconStyle.setForeground(ColorPalette.colorForestGreen);
        iconStyle.setFlags(4);
        Icon icon = IconFactory.createIcon('\ue8b6', iconStyle).setSize(100);
        
        Button2 oButton2 = new Button2("Pesquisar", icon); 
        oButton2.setType(2);

        oButton2.getStyle().setFlags(4);

        Style normalStyle = oButton2.getDefaultStyle();
        normalStyle.setBorder(Font.createBorder(64, 0, 8));
        normalStyle.setForeground(ColorPalette.colorForestGreen);
        normalStyle.setBackground(Colors.white);
           
        Style hoverStyle = oButton2.getHoverStyle();
        hoverStyle.setBorder(Font.createBorder(64, 0, 8));
        hoverStyle.setForeground(Colors.lightGray);
        hoverStyle.setBackground(Colors.lightGray);

        oButton2.getStyle().setFlags(4);

        oButton2.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent ev) {
                // Delegates to the same action the name field uses, passing this button's event
                // through.
                PatientSearchPanel2.this.searchAction.perform(ev);
            }
        });
        
        return oButton2;
    }

    /**
     * Builds the "Selecionar" button, which closes the search only when a row is selected.
     */
    private Button2 createSelectButton() {
        Style iconStyle = StyleFactory.get().getStyle("Button");
        iconStyle.setBackground(ColorPalette.colorForestGreen);
        iconStyle.setForeground(ColorPalette.colorForestGreen);
        iconStyle.setFlags(4);
        Icon icon = IconFactory.createIcon('\ue92d', iconStyle).setSize(100);
        
        Button2 oButton2 = new Button2("Selecionar", icon);
        oButton2.setType(2);
        
        oButton2.getStyle().setFlags(4);
        
        Style normalStyle = oButton2.getDefaultStyle();
        normalStyle.setBorder(Font.createBorder(64, 0, 8));
        normalStyle.setForeground(ColorPalette.colorForestGreen);
        normalStyle.setBackground(Colors.white);
           
        Style hoverStyle = oButton2.getHoverStyle();
        hoverStyle.setBorder(Font.createBorder(64, 0, 8));
        hoverStyle.setForeground(Colors.lightGray);
        hoverStyle.setBackground(Colors.lightGray);

        Style pressedStyle = oButton2.getPressedStyle();
        pressedStyle.setBorder(Font.createBorder(64, 0, 8));
        pressedStyle.setForeground(Colors.lightGray);
        pressedStyle.setBackground(Colors.lightGray);
          
        oButton2.getStyle().setAlignment((byte) 2);
        oButton2.getStyle().setGrid(0, 0, 0, 1);
        oButton2.getStyle().setFlags(4);
        
        oButton2.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent ev) {
                // With no selected row, including when only the placeholder is shown, an
                // information box appears and the mode is not changed.
                Record selected = PatientSearchPanel2.this.getSelectedRecord();
                if (selected == null) {
                    MessageBox.show(MessageType.INFORMATION, DialogOptions.OK, "Nenhum paciente selecionado.");
                } else {
                    // MODE_SELECT is set before the current panel's action runs, so the handler
                    // can read getSelectionMode and getSelectedRecord right away.
                    PatientSearchPanel2.this.selectionMode = MODE_SELECT;
                    Application.getInstance().getScreen().getCurrentPanel().perform(null);                  
                }
                
            }
        });
        return oButton2;
    }
    
    /**
     * Builds the "Ajustes" button with a light-gray normal background, and delegates its click to
     * the settings handler's own action.
     */
    private Button2 createSettingsButton() {
        Style iconStyle = StyleFactory.get().getStyle("Button");
        iconStyle.setBackground(ColorPalette.colorForestGreen);
        iconStyle.setForeground(ColorPalette.colorForestGreen);
        iconStyle.setFlags(4);        
        Icon icon = IconFactory.createIcon('\ue8b8', iconStyle).setSize(100);
       
        Button2 oButton2 = new Button2("Ajustes", icon);
        oButton2.setType(2);
        
        Style normalStyle = oButton2.getDefaultStyle();
        normalStyle.setBorder(Font.createBorder(64, 0, 8));
        normalStyle.setForeground(ColorPalette.colorForestGreen);
        normalStyle.setBackground(Colors.lightGray);
           
        Style hoverStyle = oButton2.getHoverStyle();
        hoverStyle.setBorder(Font.createBorder(64, 0, 8));
        hoverStyle.setForeground(Colors.lightGray);
        hoverStyle.setBackground(Colors.lightGray);
        
        oButton2.getStyle().setFlags(4);        
        
        oButton2.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent ev) {
                PatientSearchPanel2.this.settingsPanel.getAction().perform(ev);
            }
        });
        
        return oButton2;        
    }

    
    // Mantém somente o atendimento de maior ID de cada paciente
    private RecordSet filterLatestPerPatient(RecordSet rs) throws Exception {
        RecordSet result = new RecordSet();
        Long idAdmission;
        
        for (Record row: rs.records) {
            Long idPatient = (Long) row.getField("IDPATIENT").getValue();
            DataField filterField = row.getField("IDPATIENT");
            RecordSet filteredList = ComponentFactory.filterRecords(result, filterField);
            if (filteredList.records.isEmpty()) {
                filteredList = ComponentFactory.filterRecords(rs, filterField);
                // The maximum starts at 0, so only positive IDs can be chosen. If all of a
                // patient's IDs are zero or negative, the lookup below has no match and get(0)
                // throws.
                idAdmission = 0L;
                for (Record rowFiltered: filteredList.records) {
                    Long id = (Long) rowFiltered.getField("ID").getValue();
                    if (id.longValue() > idAdmission.longValue()) {
                        idAdmission = id;
                    }                    
                }
                // Finds the row with the winning ID inside the patient's rows and keeps the first
                // match.
                result.addRecord(ComponentFactory.filterRecords(filteredList, new DataField("ID", "Long", idAdmission)).records.get(0));
            }
        }
        
        return result;
    }

    // Retorna o record correspondente ao paciente selecionado
    public Record getSelectedRecord() {
        for(int i=0; i< this.resultsPanel.getComponentCount(); i++) {
            Component component = this.resultsPanel.getComponent(i);
            if (component instanceof SelectableRow) {
                SelectableRow selectableRow = (SelectableRow) component;
                if (selectableRow.isSelected()) {
                    return (Record) this.rowRecords.get(selectableRow);
                }
            }
        }
        
        return null;
    }

    /**
     * Read after the current panel's action runs, to tell a selection (MODE_SELECT) from a cancel
     * or an unfinished search (MODE_SEARCH).
     */
    public int getSelectionMode() {
        return this.selectionMode;
    }
    
    /**
     * Puts the panel back to search mode, so an earlier selection does not carry over to the next
     * use of the same panel.
     */
    public void resetSelectionMode() {
        this.selectionMode = MODE_SEARCH;
    }

    @Override
    // Evento chamado a cada alteração nas listas de seleção
    public void onListChanged(SelectionList oList) {
        
        // Refaz a pesquisa ao trocar a filial, se houver nome informado
        if (oList == this.branchField.getList() && this.nameField != null && this.nameField.getText() != null && !this.nameField.getText().isEmpty()) {
            this.searchAction.perform(null); 
        }
    }    
}
