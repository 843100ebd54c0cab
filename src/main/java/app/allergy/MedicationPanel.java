/*
 * Builds a form for entering or editing one medication entry and hands its values back as a map.
 * The constructor reads a system parameter, creates the input fields and the confirm and cancel
 * buttons, and lays them out. populate fills the fields from an existing entry, and collectData
 * reads them back. The search action on the code field runs searchMaterial, which queries the
 * service by number or by name, fills the code, material and trade name fields, and keeps the
 * chosen match in selectedAlternate. Both buttons fire the current screen's back action, and the
 * caller reads getResult to tell a confirm from a cancel.
 */
package app.allergy;

import api.DataField;
import api.Record;
import api.RecordSet;
import api.Session2;

import app.model.CacheManager;
import app.model.DialogFactory;
import app.model.ComponentFactory;

import app.pdf.CalendarField;

import app.format.DateFormatter2;

import app.admission.StatusPanel;

import graphics.Colors;

import com.iw.mobile.ColorPalette;

import ui.Action;
import ui.Application;
import ui.Font;
import ui.Button2;
import ui.Dialogs;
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
import styles.StyleFactory;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * result, recordId and selectedAlternate are per-instance state shared by the button listeners,
 * the search and collectData, so one panel serves one entry.
 */
public class MedicationPanel extends StatusPanel {

    /**
     * Result value for a panel that was cancelled or not yet confirmed; the confirm listener
     * replaces it with 1.
     */
    public final int ST_NEW = -1;
    private int result = ST_NEW;
    private DialogFactory dialogFactory = new DialogFactory();
    private int flags = 0;
    /**
     * Null for a new entry; populate sets it from the map's ID, and collectData sends it back and
     * uses it to decide how an empty dosage is reported.
     */
    private Long recordId = null;
    /**
     * Only "1" changes behaviour: a non-numeric keyword then skips the alternate-name query and
     * goes straight to the code query by name. Any other value keeps the alternate-name path.
     */
    private String useByCode = "0";
    /**
     * Attached to the code field in the constructor, so triggering it there starts a search with
     * whatever text the field holds.
     */
    Action searchAction = new Action("searchCmd_ScMaterial") {
        @Override
        public void actionPerformed(ActionEvent e) {
            searchMaterial();
        }
    };
    private DateFormatter2 dateFormat = new DateFormatter2("dd/MM/yyyy");
    /**
     * Holds the last match picked by a search; the single-match paths store keys ID, SCCODENAME,
     * ALTERNATENAME and IDALTERNATE, and a dialog pick stores the map the dialog returns. Every
     * failed or cancelled search resets it to null, and collectData reads only IDALTERNATE from
     * it.
     */
    private HashMap selectedAlternate = null;

    Session2 service;

    /**
     * Caption whose label carries the sequence number as "SEQ n"; collectData parses the number
     * back out of that label.
     */
    private Button2 seqField;
    
    private DialogFactory.InputDialog codeField;
    private DialogFactory.EditDialog materialField;
    private DialogFactory.EditDialog tradeNameField;
    private DialogFactory.InputDialog medicamentField;
    private DialogFactory.InputDialog dosageField;
    private DialogFactory.MapSelectDialog intercurrentField;
    private CalendarField startDateField,endDateField;

    private final Button2 confirmButton;
    private final Button2 cancelButton;
    private Panel mainPanel;

    /**
     * 
     * @param service
     *            Session
     */
    public MedicationPanel(Session2 service, String title) {
        super();
        this.setTitle(title);
        this.service = service;
        // Read once per panel and kept in a field, so a later change to the parameter does not
        // affect a panel that is already open.
        useByCode = CacheManager.getSystemParameter(service, "IWMOBILE_TAG_MEDIC_USE_BYCODE", "0");
        if(useByCode.equals(".")) // "." e tratado como o valor padrao "0"
            useByCode = "0";
        /* controles de entrada de dados */
        seqField = ComponentFactory.createCaptionButton(true, "SEQ", ColorPalette.colorForestGreen);
        seqField.getAllStyles().setMargin(1,2,5,5);
        // Accepts either a numeric code or a name; the attached search action is what turns that
        // text into a lookup.
        codeField = dialogFactory.createInputDialogWithAction("Código / Nome", true, true, false,searchAction);
        materialField = dialogFactory.createEditDialogWithOptions("Medicamento", false, 500, 2,1, false);
        tradeNameField = dialogFactory.createEditDialogWithOptions("Nome comercial", false, 500, 2,1, false);
        medicamentField = dialogFactory.createInputDialog("Medicamento não cadastrado", true);
        dosageField = dialogFactory.createInputDialog("Posologia", true);
        // Selection loaded through the session; index 0 stays selected until populate sets
        // another, and collectData returns the index, not a label.
        intercurrentField = dialogFactory.createDialog(service,"Intercorrência", "K_GLB_YESNO", true);
        intercurrentField.setIndex(0);
        startDateField = new CalendarField("De", null, 1, true);
        endDateField = new CalendarField("Até", null, 1, true);

        /* buttons */
        confirmButton = createConfirmButton();
        // Created after all fields exist, like the confirm button; their listeners read
        // dosageField and codeField only when clicked.
        cancelButton  = createCancelButton();
        
        /* layout controls into panel */
        mainPanel = new Panel(BoxLayout.createVertical());
        // Scrollable vertical column: the single fields first, then two two-column rows pairing
        // dosage with intercurrence and start with end date.
        mainPanel.setScrollable(true);
        mainPanel.getAllStyles().setMarginUnit((byte) 2);
        mainPanel.getAllStyles().setMargin(1,1,1,1);

        mainPanel.add(seqField);
        mainPanel.add(codeField);
        mainPanel.add(materialField);
        mainPanel.add(tradeNameField);
        mainPanel.add(medicamentField);

        Panel container = new Panel(new GridLayout(1,2));
        container.getAllStyles().setMarginUnit((byte) 2);
        container.getAllStyles().setMargin(1,0,0,0);
        dosageField.getAllStyles().setMarginUnit((byte) 2);
        dosageField.getAllStyles().setMargin(0,0,0,1);

        intercurrentField.getAllStyles().setMarginUnit((byte) 2);
        intercurrentField.getAllStyles().setMargin(0,0,1,0);

        container.addComponent(dosageField);
        container.addComponent(intercurrentField);

        mainPanel.add(container);

        // The container variable is reused for each row; each Panel is added to mainPanel before
        // the variable is reassigned, so earlier rows stay in place.
        container = new Panel(new GridLayout(1,2));
        container.getAllStyles().setMarginUnit((byte) 2);
        container.getAllStyles().setMargin(1,0,0,0);

        startDateField.getAllStyles().setMarginUnit((byte) 2);
        startDateField.getAllStyles().setMargin(0,0,0,1);
        endDateField.getAllStyles().setMarginUnit((byte) 2);
        endDateField.getAllStyles().setMargin(0,0,1,0);

        container.addComponent(startDateField);
        container.addComponent(endDateField);

        mainPanel.add(container);

        // The compound border gives the button row only a top line, with empty borders on the
        // other sides.
        Border top = Border.createLine(2, Colors.lightGray);
        Border vmargin = Border.createEmpty();
        container = new Panel(new GridLayout(1,2));
        container.getAllStyles().setBorder(Border.createCompound(top,vmargin,vmargin,vmargin));
        Panel buttonsContainer = new Panel(new BorderLayout());
        buttonsContainer.getAllStyles().setMarginUnit((byte) 2);
        buttonsContainer.getAllStyles().setMargin(1,1,1,1);

        container.add(confirmButton);
        container.add(cancelButton);
        buttonsContainer.addToRegion("Center", container);

        // Form in the center region and buttons in the south region, outside the scrollable panel.
        this.setLayout(new BorderLayout());
        this.addToRegion("Center",mainPanel);
        this.addToRegion("South",buttonsContainer);

    }

    /**
     * Builds the cancel button with the same styling steps as the confirm button, differing in
     * icon, label and listener.
     */
    private Button2 createCancelButton() {
        /* style */
        Style bStyle = StyleFactory.getInstance().getComponentStyle("Button");
        // Colours set here are passed to the icon factory; the button's own normal and pressed
        // styles are set separately below.
        bStyle.setFgColor(ColorPalette.colorForestGreen);
        bStyle.setBgColor(ColorPalette.colorForestGreen);
        bStyle.setAlignment(4);
        Icon icon = IconFactory.createIcon('\ue5c9', bStyle);
        icon = icon.scaled(100);

        Button2 b = new Button2("Cancelar", icon);
        b.getAllStyles().setAlignment(4);

        b.setTextPosition(2);
        /* style */
        Style sColum = b.getNormalStyle();
        sColum.setFont(Font.createFont(64, 0, 8));
        sColum.setBgColor(ColorPalette.colorForestGreen);
        sColum.setFgColor(Colors.white);

        Style sColum2 = b.getPressedStyle();
        sColum2.setFont(Font.createFont(64, 0, 8));
        sColum2.setBgColor(Colors.lightGray);
        sColum2.setFgColor(Colors.lightGray);

        b.getAllStyles().setAlignment(4);
        b.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(final ActionEvent evt) {
                // Reset so a cancel always reports ST_NEW, even if an earlier confirm had set 1.
                result = ST_NEW;
                // Leaves through the current screen's back action with a null event, the same exit
                // the confirm button uses; the caller then reads getResult.
                Application.getInstance().getCurrentScreen().getBackAction().actionPerformed(null);
            }
        });

        return b;
    }

    /**
     * Builds the confirm button, whose listener validates the form before setting the result.
     */
    private Button2 createConfirmButton() {
        /* style */
        Style bStyle = StyleFactory.getInstance().getComponentStyle("Button");
        bStyle.setFgColor(ColorPalette.colorForestGreen);
        bStyle.setBgColor(ColorPalette.colorForestGreen);
        bStyle.setAlignment(4);
        Icon icon = IconFactory.createIcon('\ue2e6', bStyle);
        icon = icon.scaled(100);

        Button2 b = new Button2("Confirmar", icon);

        b.getAllStyles().setAlignment(4);

        b.setTextPosition(2);
        /* style */
        Style sColum = b.getNormalStyle();
        sColum.setFont(Font.createFont(64, 0, 8));
        sColum.setBgColor(ColorPalette.colorForestGreen);
        sColum.setFgColor(Colors.white);
        Style sColum2 = b.getPressedStyle();
        sColum2.setFont(Font.createFont(64, 0, 8));
        sColum2.setBgColor(Colors.lightGray);
        sColum2.setFgColor(Colors.lightGray);
        
        b.getAllStyles().setAlignment(4);

        b.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(final ActionEvent evt) {
                // A dosage made only of spaces counts as empty; returning here leaves result
                // unchanged, so the panel stays open.
                if ((dosageField.getText() == null) || (dosageField.getText().trim().length() == 0)) {
                    Dialogs.showMessage("Erro", "Campo 'Posologia' deve ser preenchido.", "OK", null);
                    return;
                }
                // A code that is not a number (a name typed but not picked from the search) is
                // refused the same way.
                if (codeField.getText().length() > 0) {
                    // Long.parseLong accepts a leading sign, so "123" or "-5" pass while "12a" or
                    // a value beyond the long range is refused; an empty code skips this check,
                    // leaving the free-text medicament field as the only source.
                    try {
                        Long.parseLong(codeField.getText());
                    } catch (NumberFormatException nfe) {
                        Dialogs.showMessage("Erro", "Selecione um medicamento ou digite um medicamento não cadastrado para continuar ...", "OK", null);
                        return;
                    }
                }
                // Result becomes 1 only after the dosage and code checks pass.
                result = 1;
                Application.getInstance().getCurrentScreen().getBackAction().actionPerformed(null);
            }
        });
        return b;
    }

    /**
     * Fetches a name by synonym id: builds a one-record filter with IDSYNONYM and an empty input
     * set, calls GetSynonym, and returns NAME of the first row, or null when no rows come back.
     * Service failures propagate to the caller.
     */
    private String lookupSynonym(int id) throws Exception {
        RecordSet rsFilter = new RecordSet();
        DataField f = new DataField("IDSYNONYM", "Integer", Integer.valueOf(id));
        Record r = new Record();
        r.addField(f);
        rsFilter.addRecord(r);

        Map<String, Object>filter = new HashMap<>();
        filter.put("rsFilter", rsFilter);
        filter.put("rsInput", new RecordSet());
        Map<String, Object> result = service.execute("BOGetSccExec", "MtsGetExeStructureCode", "GetSynonym", filter);
        // This local map shadows the result field; the panel's result is not touched here.
        RecordSet rs = (RecordSet)result.get("rsResult");

        if(rs != null && !rs.records.isEmpty()){
            Record r2 = rs.records.get(0);
            return r2.getField("NAME").getString();
        }
        return null;
    }
    /**
     * A number, or any keyword when useByCode is "1", goes to the code query; any other name goes
     * to the alternate-name query. Each path ends one of three ways: several matches open a
     * selection dialog, one match fills the fields at once, none shows the not-found message and
     * clears them. Any exception ends like no match.
     */
    private void searchMaterial() {
        String keyword = codeField.getText();
        // Empty keyword: the fields and the selection are left as they are.
        if(keyword.length() == 0)
            return;
        long code = 0;
        boolean isNumber = true;
        // Example: "123" gives isNumber true and code 123; "abc" or "12.5" make parseLong throw,
        // leaving isNumber false and code 0.
        try{
            code = Long.parseLong(keyword);
        }catch (Exception ex){
            isNumber = false;
        }
        Map filter = new HashMap();
        try {
            RecordSet rsFilter;
            Record r;
            //codigo/nome mat
            if (!isNumber && !useByCode.equals("1")) {
                // The looked-up name becomes TYPENAME in the query; without it this path cannot
                // run, so it shows the error and clears the fields.
                String synonym = lookupSynonym(12);
                if(synonym == null) {
                    Dialogs.showMessage("Erro", "Sinônimo[12] não cadastrado", "OK", null);
                    selectedAlternate = null;
                    codeField.setText(null);
                    materialField.setText(null);
                    tradeNameField.setText(null);
                    return;
                }

                rsFilter = new RecordSet();
                DataField f1 = new DataField("TYPENAME", "String", synonym);
                DataField f2 = new DataField("CODENAME", "String", keyword);
                // Only active alternates are requested.
                DataField f3 = new DataField("ACTIVE", "Integer", Integer.valueOf(1));
                r = new Record();
                r.addField(f1);
                r.addField(f2);
                r.addField(f3);
                rsFilter.addRecord(r);
                filter.put("rsFilter", rsFilter);
                Map<String, Object> result = service.execute("BOGetMatExec", "MtsGetExeMaterial", "GetMaterialAlternate", filter);
                RecordSet rs = (RecordSet) result.get("rsResult");
                if (rs != null && !rs.records.isEmpty()){
                    RecordSet rsAux = new RecordSet();
                    //mantem somente os registros cujo CODENAME seja "1"
                    for(int i=0; i<rs.records.size(); i++ ){
                        if (rs.records.get(i).getField("CODENAME").getString().equals("1")){
                            rsAux.addRecord(rs.records.get(i));
                        }
                    }

                    // With two or more filtered rows the user picks; the fields keep their old
                    // text until the dialog's back action runs. If rows came back but none pass
                    // the filter, the not-found branch below runs.
                    if (rsAux.records.size() > 1) { //se o resultado nao for unico
                        //perguntar ao usuario qual opcao ele deseja
                        final Screen screen = Application.getInstance().getCurrentScreen();
                        final CodeSelectDialog dialog = new CodeSelectDialog(service, "Selecionar código");
                        dialog.setRecords(rsAux);
                        dialog.show();
                        final String backAction = translate("TT_Back");
                        // The choice is applied only here: a non-cancel result with a selection
                        // fills the three fields from the map, anything else clears them and the
                        // selection, and then the captured screen is shown again.
                        dialog.setBackAction(
                                new Action(backAction) {
                                    @Override
                                    public void actionPerformed(ActionEvent e) {
                                        int ret = dialog.getResult();
                                        if (ret != dialog.ST_CANCEL) {
                                            selectedAlternate = dialog.getSelectedData();
                                            if(selectedAlternate != null) {
                                                // Expects ID in the selection map to be a Long and
                                                // the two names to be Strings.
                                                codeField.setText(((Long)selectedAlternate.get("ID")).toString());
                                                materialField.setText((String)selectedAlternate.get("SCCODENAME"));
                                                tradeNameField.setText((String)selectedAlternate.get("ALTERNATENAME"));
                                            }else {
                                                selectedAlternate = null;
                                                codeField.setText(null);
                                                materialField.setText(null);
                                                tradeNameField.setText(null);
                                            }
                                        } else {
                                            selectedAlternate = null;
                                            codeField.setText(null);
                                            materialField.setText(null);
                                            tradeNameField.setText(null);
                                        }
                                        screen.showBack();
                                    }
                                });
                    } else if (rsAux.records.size() == 1){
                        // One row: the fields are filled and selectedAlternate is built from the
                        // same row, with ID and IDALTERNATE cast from the field values to Long.
                        codeField.setText(rsAux.records.get(0).getField("ID").getString());
                        materialField.setText(rsAux.records.get(0).getField("SCCODENAME").getString());
                        tradeNameField.setText(rsAux.records.get(0).getField("ALTERNATENAME").getString());
                        selectedAlternate = new HashMap();
                        selectedAlternate.put("ID", (Long)rsAux.records.get(0).getField("ID").getValue());
                        selectedAlternate.put("SCCODENAME", rsAux.records.get(0).getField("SCCODENAME").getString());
                        selectedAlternate.put("ALTERNATENAME", rsAux.records.get(0).getField("ALTERNATENAME").getString());
                        selectedAlternate.put("IDALTERNATE", (Long)rsAux.records.get(0).getField("IDALTERNATE").getValue());
                    } else {
                        Dialogs.showMessage("Erro", "Código não encontrado", "OK", null);
                        selectedAlternate = null;
                        codeField.setText(null);
                        materialField.setText(null);
                        tradeNameField.setText(null);
                    }
                    }else{
                        Dialogs.showMessage("Erro", "Código não encontrado", "OK", null);
                        selectedAlternate = null;
                        codeField.setText(null);
                        materialField.setText(null);
                        tradeNameField.setText(null);
                    }
                // The alternate-name path always returns here, so the code query below runs only
                // for numbers or when useByCode is "1".
                return;
            }
            rsFilter = new RecordSet();
            r = new Record();
            // A number filters by ID; a name filters by CodeName plus TypeName.
            if(isNumber)
                 r.addField(new DataField("ID", "Long", code));
            else{
                r.addField(new DataField("CodeName", "String", keyword));
                // Unlike the alternate-name path, a missing synonym does not stop this search; the
                // fixed type name "Medicamentos" is used instead.
                String synonym = lookupSynonym(12);
                if(synonym == null) {
                    synonym = "Medicamentos";
                }
                r.addField(new DataField("TypeName", "String", synonym));
            }
            rsFilter.addRecord(r);
            filter.put("rsFilter",rsFilter);
            Map<String,Object> result = service.execute("BOGetSccExec", "MtsGetExeStructureCode", "GetCode", filter);
            RecordSet rs = (RecordSet) result.get("rsResult");
            if (rs != null && !rs.records.isEmpty()){
                // Rows go to the dialog unfiltered here; the back action handles the pick the same
                // way as in the alternate-name path.
                if (rs.records.size() > 1) { //se o resultado nao for unico
                    //perguntar ao usuario qual opcao ele deseja
                        final Screen screen = Application.getInstance().getCurrentScreen();
                        final CodeSelectDialog dialog = new CodeSelectDialog(service, "Selecionar código");
                        dialog.setRecords(rs);
                        dialog.show();
                        final String backAction = translate("TT_Back");
                        dialog.setBackAction(
                                new Action(backAction) {
                                    @Override
                                    public void actionPerformed(ActionEvent e) {
                                        int ret = dialog.getResult();
                                        if (ret != dialog.ST_CANCEL) {
                                            selectedAlternate = dialog.getSelectedData();
                                            if(selectedAlternate != null){
                                                codeField.setText(((Long)selectedAlternate.get("ID")).toString());
                                                materialField.setText((String)selectedAlternate.get("SCCODENAME"));
                                                tradeNameField.setText((String)selectedAlternate.get("ALTERNATENAME"));
                                            }else{
                                                selectedAlternate = null;
                                                codeField.setText(null);
                                                materialField.setText(null);
                                                tradeNameField.setText(null);
                                            }
                                        } else {
                                            selectedAlternate = null;
                                            codeField.setText(null);
                                            materialField.setText(null);
                                            tradeNameField.setText(null);
                                        }
                                        screen.showBack();
                                    }
                                });
                } else if (rs.records.size() == 1) {
                    // Single match: the trade name field is written only when ALTERNATENAME is
                    // non-empty, so otherwise it keeps its earlier text, while selectedAlternate
                    // still records the empty or null name.
                    String codeName = rs.records.get(0).getField("CODENAME").getString();
                    String alternateName = rs.records.get(0).getField("ALTERNATENAME").getString();
                    codeField.setText(rs.records.get(0).getField("ID").getString());
                    materialField.setText(codeName);
                    if((alternateName != null) && (alternateName.length() > 0))
                        tradeNameField.setText(alternateName);
                    // When the row has no IDALTERNATE field, the selection stores null for it and
                    // collectData sends null.
                    Long idAlternate = rs.records.get(0).getField("IDALTERNATE") != null ?
                                       (Long)rs.records.get(0).getField("IDALTERNATE").getValue() :
                                       null;
                    //se retornar apenas um, entao atribui direto os valores devolvidos
                    selectedAlternate = new HashMap();
                    // The stored ID is the code found, also when the keyword was a name.
                    selectedAlternate.put("ID", (Long)rs.records.get(0).getField("ID").getValue());
                    selectedAlternate.put("SCCODENAME", codeName);
                    selectedAlternate.put("ALTERNATENAME", alternateName);
                    selectedAlternate.put("IDALTERNATE", idAlternate);
                }
            }else{
                Dialogs.showMessage("Erro", "Código não encontrado", "OK", null);
                selectedAlternate = null;
                codeField.setText(null);
                materialField.setText(null);
                tradeNameField.setText(null);
            }
        } catch (Exception ex) {
            // Service failures, including those thrown by lookupSynonym, and cast or null errors
            // from unexpected rows all land here and are reported as not found.
            Dialogs.showMessage("Erro", "Código não encontrado", "OK", null);
            selectedAlternate = null;
            codeField.setText(null);
            materialField.setText(null);
            tradeNameField.setText(null);
        }
    }

    /**
     * Each key is applied only when non-null, so missing keys keep the constructor defaults. Casts
     * expect Long for ID and SCMATERIAL, Integer for SEQ and INTERCURRENT, Date for the dates and
     * String for the texts; another type throws ClassCastException. Setting ID makes collectData
     * treat the entry as existing.
     */
    public void populate(HashMap map){

        if (map.get("ID") != null)
            recordId = (Long)map.get("ID");
        // Example: SEQ 3 gives the label "SEQ 3", which collectData parses back to 3.
        if (map.get("SEQ") != null)
            seqField.setLabel("SEQ "+((Integer)map.get("SEQ")).toString());
        if (map.get("SCMATERIAL") != null)
            codeField.setText(((Long)map.get("SCMATERIAL")).toString());
        if (map.get("SCMATERIALNAME") != null)
            materialField.setText((String)map.get("SCMATERIALNAME"));
        if (map.get("ALTERNATENAME") != null)
            tradeNameField.setText((String)map.get("ALTERNATENAME"));
        if (map.get("MEDICAMENT") != null)
            medicamentField.setText((String)map.get("MEDICAMENT"));
        if (map.get("DOSAGE") != null)
            dosageField.setText((String)map.get("DOSAGE"));
        if (map.get("INTERCURRENT") != null)
            intercurrentField.setIndex(((Integer)map.get("INTERCURRENT")).intValue());
        if (map.get("STARTDATE") != null)
            startDateField.setValue((Date)map.get("STARTDATE"));
        if (map.get("ENDDATE") != null)
            endDateField.setValue((Date)map.get("ENDDATE"));
    }
    
    /**
     * Writes the same "SEQ n" label form that collectData parses; seq is not range-checked.
     */
    public void setSequence(int seq){
            seqField.setLabel("SEQ "+(new Integer(seq)).toString());
    }

    /**
     * Returns the form's values under the keys populate reads, plus IDALTERNATE when a search
     * holds a match. Empty text fields become null, except DOSAGE for an existing entry, which is
     * sent as its text even when empty.
     */
    public HashMap collectData(){
        HashMap data = new HashMap();
        data.put("ID", recordId);
        // Drops the 4-character "SEQ " prefix, so it expects the label in the form written by
        // setSequence or populate; "SEQ 3" gives 3.
        data.put("SEQ",Integer.parseInt(seqField.getLabel().substring(4)));
        // For SCMATERIAL, and likewise MEDICAMENT below, the new and existing branches give the
        // same value: the field's value when non-empty, else null.
        if ((recordId == null) && (codeField.getText().length() > 0)){
            // Confirm lets only digits through in the code field.
            data.put("SCMATERIAL", Long.parseLong(codeField.getText()));
        } else {
            if ((recordId != null) && (codeField.getText().length() > 0)) {
                data.put("SCMATERIAL", Long.parseLong(codeField.getText()));
            } else 
                data.put("SCMATERIAL", null);
        }
        // When no match is held, the IDALTERNATE key is left out of the map entirely rather than
        // mapped to null.
        if(selectedAlternate != null)
            data.put("IDALTERNATE", (Long)selectedAlternate.get("IDALTERNATE"));
        if ((recordId == null) && (medicamentField.getText().length() > 0)){
            data.put("MEDICAMENT", medicamentField.getText());
        } else {
            if ((recordId != null) && (medicamentField.getText().length() > 0)){
                data.put("MEDICAMENT", medicamentField.getText());
            } else
                data.put("MEDICAMENT", null);
        }
        // Example: recordId null and dosage "" give DOSAGE null; recordId 7 and dosage "" give
        // DOSAGE "".
        if ((recordId == null) && (dosageField.getText().length() > 0)){
            data.put("DOSAGE", dosageField.getText());
        } else {
            if (recordId != null) {
                data.put("DOSAGE", dosageField.getText());
            } else
                data.put("DOSAGE", null);
        }

        // Index of the selection, 0 unless changed by the user or by populate.
        data.put("INTERCURRENT", intercurrentField.getIndex());

        // A date the field cannot return becomes null instead of failing the whole collection.
        try{
            data.put("STARTDATE", startDateField.getDate());
        }catch (Exception ex){
            data.put("STARTDATE", null);
        }
        try{
            data.put("ENDDATE", endDateField.getDate());
        }catch (Exception ex){
            data.put("ENDDATE", null);
        }

        return data;
    }
    
    /**
     * ST_NEW (-1) until a confirm passes validation, then 1; cancel sets it back to ST_NEW.
     */
    public int getResult() {
        return result;
    }

}
