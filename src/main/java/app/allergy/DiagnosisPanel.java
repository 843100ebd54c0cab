/*
 * Builds a form for picking a diagnosis, entering its start and resolution dates and choosing its
 * type, then hands the result back to the caller. The constructor first loads the diagnosis codes
 * into two in-memory maps (name to id, name to alternate code) and then the diagnosis types. The
 * search action filters those maps, opens a SingleSelectPanel for the user to choose one row, and
 * copies the chosen row into the shared DiagnosisData and the text fields. Confirm reads every
 * field into that same DiagnosisData and closes the screen with result code 1, while cancel closes
 * it with -1. A caller may call populate or setSequence before showing the form, then read
 * getResultCode and toMap after it closes.
 */
package app.allergy;

import app.admission.SingleSelectPanel;
import app.admission.StatusPanel;
import app.model.ComponentFactory;
import app.model.DialogFactory;
import app.model.DialogOptions;
import app.model.MessageBox;
import app.model.MessageType;
import app.pdf.CalendarField;

import api.DataField;
import api.Record;
import api.RecordSet;
import api.ServiceException;
import api.Session2;

import com.iw.mobile.ColorPalette;
import com.iw.mobile.IwMobileApp;

import graphics.Colors;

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
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Form screen that owns a single DiagnosisData record; the search action, the two buttons,
 * populate and toMap all read or write that one instance.
 */
public class DiagnosisPanel extends StatusPanel{

    /**
     * Fixed at -1, the same value resultCode starts with and that cancel sets.
     */
    public final int noValue;

    /**
     * Stays -1 until confirm passes validation and sets it to 1; cancel puts it back to -1. The
     * caller reads it through getResultCode after the screen has closed.
     */
    private int resultCode;

    private DialogFactory formBuilder;

    /**
     * The one record the form edits; the search selection, confirm and populate write into it, and
     * toMap reads it out.
     */
    private DiagnosisData diagnosis;

    /**
     * Runs the in-memory diagnosis search; it is attached to searchField when the fields are built
     * in the constructor.
     */
    Action searchAction;
    /**
     * Used by the code and type loads, findNameBySynonym and the selection panel, so it must be
     * assigned before loadDiagnosisCodes runs.
     */
    Session2 session;

    private Panel mainPanel;
    /**
     * Holds the sequence number; populate and setSequence write into it, and confirm parses it
     * back into the record.
     */
    private DialogFactory.InputDialog seqField;
    private DialogFactory.InputDialog searchField;
    private CalendarField sinceDateField;
    private CalendarField untilDateField;
    private DialogFactory.InputDialog cidField;
    private DialogFactory.ListDialog typeCombo;

    private final Button2 cancelButton;
    private final Button2 confirmButton;

    /**
     * Diagnosis name to its Long id, filled by loadDiagnosisCodes. It stays null if that load
     * fails before the maps are created; because names are the keys, a repeated name keeps the id
     * of the last row read.
     */
    private HashMap diagnosisIds;
    /**
     * Diagnosis name to its alternate code, holding only the rows whose ALTERNATENAME field and
     * value are both present, so its keys are a subset of diagnosisIds.
     */
    private HashMap alternateNames;
    /**
     * Type id to type name, kept in the order the query returned; feeds typeCombo and the
     * name-to-id lookup in populate.
     */
    private LinkedHashMap diagnosisTypes;

    /**
     * The action is defined first but only reads the fields when it runs, so it can safely refer
     * to fields that are assigned later in this constructor.
     */
    public DiagnosisPanel(Session2 session, String title) {

        super();
        this.noValue = -1;
        this.resultCode =-1;
        this.formBuilder = new DialogFactory();
        this.diagnosis = new DiagnosisData();


        // Searches in two passes: first by diagnosis name or id, then by alternate code only if
        // the first pass found nothing. The hits go to a selection panel.
        this.searchAction = new Action("searchCmd_SCDiagnostic") {

            @Override
            public void actionPerformed(ActionEvent e) {

                try {
                    // An empty or null search text shows a warning and stops here, so the later
                    // calls to toUpperCase and equals always get a non-null text.
                    if ((searchField.getText() == null) ||
                            (searchField.getText().length() < 1)) {
                        MessageBox.show(MessageType.ATTENTION, DialogOptions.OK,
                                "Para pesquisa de diagnósticos é necessário que o "+
                                        "argumento de pesquisa tenha pelo menos 1 caractere.");
                        return;
                    }

                    DataField dfId = null;
                    DataField dfName = null;
                    Record record = null;
                    // Collects one record per match, each with the same four fields ID,
                    // SCDIAGNOSTICNAME, ALTERNATENAME and IDALTERNATE, which the selection handler
                    // reads back by name.
                    RecordSet records = new RecordSet();

                    /** pesquisa por nome/id */

                    for(Iterator it = diagnosisIds.entrySet().iterator();
                        it.hasNext();){

                        Map.Entry entry = (Map.Entry) it.next();
                        String name = (String) entry.getKey();
                        Long id = (Long) entry.getValue();
                        dfId = null;
                        dfName =null;

                        // Case-insensitive substring match on the name: the text "asm" matches a
                        // name such as "Asma" because both sides are upper-cased first.
                        if(name.toUpperCase().indexOf(searchField.getText().toUpperCase()) > -1){

                            dfId = new DataField("ID", "Long", id);
                            dfName = new DataField("SCDIAGNOSTICNAME", "String", name);

                        }else if (id.toString().equals(searchField.getText())){

                            // Reached only when the name does not contain the text. The id must
                            // match exactly as a decimal string, so "42" matches id 42 but "4"
                            // does not.
                            dfId = new DataField("ID", "Long", id);
                            dfName = new DataField("SCDIAGNOSTICNAME", "String", name);

                        }

                        // A non-null dfId means one of the two branches matched this entry.
                        if (dfId != null) {

                            record = new Record();
                            record.add(dfId);
                            record.add(dfName);
                            // Names without an alternate code get an empty string instead of null
                            // in the result row.
                            String alternateName = "";
                            if(alternateNames.containsKey(name))
                                alternateName = (String) alternateNames.get(name);
                            record.add(new DataField("ALTERNATENAME", "String", alternateName));
                            // This search never fills IDALTERNATE, so choosing a row always sets
                            // the record's alternate id to null.
                            record.add(new DataField("IDALTERNATE", "Long", null));
                            records.add(record);

                        }
                    }

                    // This fallback runs only when no name or id matched, and it looks for the
                    // text in the alternate codes instead.
                    if( records.records.isEmpty() ){
                        /** pesquisa por código cid/nome */

                        for(
                                Iterator it = alternateNames.entrySet().iterator();
                                it.hasNext();
                                ){
                            Map.Entry entry = (Map.Entry) it.next();
                            String name = (String) entry.getKey();
                            String alternateName = (String) entry.getValue();

                            dfId = null;
                            dfName = null;

                            if(alternateName.toUpperCase().indexOf(searchField.getText().toUpperCase()) > -1){

                                // The id is looked up by name; because alternateNames is filled
                                // from the same rows as diagnosisIds, the name is normally present
                                // there.
                                dfId = new DataField("ID", "Long", (Long) diagnosisIds.get(name));
                                dfName = new DataField("SCDIAGNOSTICNAME", "String", name);

                            }else if (alternateName.equals(searchField.getText())){

                                dfId = new DataField("ID", "Long", (Long) diagnosisIds.get(name));
                                dfName = new DataField("SCDIAGNOSTICNAME", "String", name);

                            }

                            if (dfId != null) {

                                record = new Record();
                                record.add(dfId);
                                record.add(dfName);
                                record.add(new DataField("ALTERNATENAME", "String", alternateName));
                                record.add(new DataField("IDALTERNATE", "Long", null));
                                records.add(record);

                            }
                        }
                    }

                    // With no hits from either pass, the user is told and the search text is
                    // cleared so a new search can start.
                    if( records.records.isEmpty() ){
                        MessageBox.show(MessageType.INFORMATION,
                                DialogOptions.OK, "Diagnóstico não encontrado.");
                        searchField.clear();
                        return;
                    }

                    // The order of insertion sets the column order, code first and name second;
                    // the number and date format maps stay empty.
                    LinkedHashMap columnLabels = new LinkedHashMap();
                    LinkedHashMap numberFormats = new LinkedHashMap();
                    LinkedHashMap dateFormats = new LinkedHashMap();
                    columnLabels.put("ALTERNATENAME", "Cód. CID");
                    columnLabels.put("SCDIAGNOSTICNAME", "Nome");

                    // Captured before the selection panel is shown so that showBack returns to
                    // this form and not to the panel.
                    final Screen screen = Application.getInstance().getCurrentScreen();
                    final SingleSelectPanel selectPanel = new SingleSelectPanel(session,
                            "Seleção de Diagnóstico", records, columnLabels,
                            dateFormats, numberFormats);

                    // The panel is shown first and its back action set afterwards; that back
                    // action is where the user's choice is handled.
                    selectPanel.show();

                    String backButtonTT = IwMobileApp.getInstance().translate("TT_Back");

                    selectPanel.setBackAction(new Action(backButtonTT) {
                        @Override
                        public void actionPerformed(ActionEvent actionEvent) {
                            // The record is applied only when getSelectedAction returns 1; any
                            // other value leaves the record and the fields unchanged.
                            if (selectPanel.getSelectedAction() == 1) {
                                final Record result = (Record) selectPanel.getSelectedRecord();
                                if (result != null) {
                                    diagnosis.setScDiagnosticId((Long) result.get("ID").getValue());
                                    diagnosis.setName((String) result.get("SCDIAGNOSTICNAME").getValue());
                                    diagnosis.setAlternateId((Long) result.get("IDALTERNATE").getValue());
                                    diagnosis.setAlternateName((String) result.get("ALTERNATENAME").getValue());
                                    searchField.setText(diagnosis.getName());
                                    cidField.setText(diagnosis.getAlternateName());
                                }else{
                                    // A confirmed choice with no record clears the ids, name and
                                    // both text fields.
                                    diagnosis.setScDiagnosticId(null);
                                    diagnosis.setName(null);
                                    diagnosis.setAlternateId(null);
                                    searchField.setText(null);
                                    cidField.setText(null);
                                }
                            }
                            // Runs on every path through the handler, so leaving the selection
                            // panel always brings back this form.
                            screen.showBack();
                        }
                    });

                } catch (Exception ex) {
                    // Any failure during the search is shown as an error dialog that includes the
                    // exception's message.
                    MessageBox.show(MessageType.ERROR, DialogOptions.OK,
                            "Falha ao pesquisar medicamento." + "\n[" + ex.getMessage() + "]");
                }
            }
        };

        // The session is assigned before loadDiagnosisCodes, which needs it for its service calls.
        this.setTitle(title);
        this.session = session;

        // The codes must be loaded before any search runs, because the search reads only the
        // in-memory maps.
        this.loadDiagnosisCodes();

        // A vertical, scrollable container for the input fields, with its scrollbar hidden.
        this.mainPanel = new Panel(
                BoxLayout.vertical()
        );
        this.mainPanel.setScrollable(true);
        this.mainPanel.setScrollbarVisible(false);

        // searchField is the only field given an action, so triggering it runs searchAction.
        seqField = formBuilder.createInputDialogWithOptions("Seq", true, false);
        searchField = formBuilder.createInputDialogWithAction("Pesquisar Diagnóstico / Cód. CID",
                true, true, false, searchAction);
        sinceDateField = new CalendarField("Data de Início", null, 1, true);
        untilDateField = new CalendarField("Data da Resolução", null, 1, true);
        cidField = formBuilder.createInputDialog("Código CID", false);
        // loadDiagnosticTypes assigns the field itself and returns that same map, so this
        // assignment keeps the same object.
        this.diagnosisTypes = this.loadDiagnosticTypes();
        typeCombo = formBuilder.createListDialog("Tipo de Diagnóstico", this.diagnosisTypes, true);

        // The same transparency and one-unit margin are applied to each of the six fields.
        seqField.getAllStyles().setBackgroundTransparency((byte) 2);
        seqField.getAllStyles().setMargin(1,1,1,1);
        searchField.getAllStyles().setBackgroundTransparency((byte) 2);
        searchField.getAllStyles().setMargin(1,1,1,1);
        cidField.getAllStyles().setBackgroundTransparency((byte) 2);
        cidField.getAllStyles().setMargin(1,1,1,1);
        sinceDateField.getAllStyles().setBackgroundTransparency((byte) 2);
        sinceDateField.getAllStyles().setMargin(1,1,1,1);
        untilDateField.getAllStyles().setBackgroundTransparency((byte) 2);
        untilDateField.getAllStyles().setMargin(1,1,1,1);
        typeCombo.getAllStyles().setBackgroundTransparency((byte) 2);
        typeCombo.getAllStyles().setMargin(1,1,1,1);

        /** toolbar de cancelar / confirmar **/

        this.cancelButton = this.createCancelButton();
        // Each helper attaches its own listener, so the buttons are ready to use as soon as they
        // are created.
        this.confirmButton = this.createConfirmButton();

        // The fields are added in this order, which is the order they appear on screen from top to
        // bottom.
        mainPanel.addField(searchField);
        mainPanel.addField(cidField);
        mainPanel.addField(sinceDateField);
        mainPanel.addField(untilDateField);
        mainPanel.addField(typeCombo);

        // The footer gets a compound border built from a two-pixel light-gray line and three empty
        // borders.
        Border borderSpacing = Border.createLine(2, Colors.lightGray);
        Border nullSpacing = Border.createEmpty();
        Panel footerPanel = new Panel(new BorderLayout());
        footerPanel.getAllStyles().setSpacing(Border.createCompound(borderSpacing, nullSpacing,
                nullSpacing, nullSpacing));
        footerPanel.getAllStyles().setBackgroundTransparency((byte) 2);
        footerPanel.getAllStyles().setMargin(1, 0,0,0);

        // In a 1x4 grid the two blank buttons fill the outer cells, which puts confirm and cancel
        // in the two middle cells.
        Panel buttonPanel = new Panel(new GridLayout(1,4));
        buttonPanel.getAllStyles().setBackgroundTransparency((byte) 2);
        buttonPanel.getAllStyles().setMargin(1,1,0,0);

        buttonPanel.addComponent(new Button2(""));
        buttonPanel.addComponent(this.confirmButton);
        buttonPanel.addComponent(this.cancelButton);
        buttonPanel.addComponent(new Button2(""));

        footerPanel.addToRegion("Center", buttonPanel);

        // The fields fill the center region and the footer with the buttons sits at the bottom
        // (South).
        this.setLayout(new BorderLayout());
        this.addToRegion("Center", mainPanel);
        this.addToRegion("South", footerPanel);

    }

    /**
     * Builds a new map on each call. Rows are loaded only when the app reports it is online;
     * otherwise the map comes back empty. The return in finally hands back the map even after an
     * error, so the result may be empty or only partly filled.
     */
    private LinkedHashMap loadDiagnosticTypes(){
        this.diagnosisTypes = new LinkedHashMap();
        try {

            if (IwMobileApp.getInstance().isOnline()) {

                // Queries GlbDiagnosticType with two empty record sets and the Name column.
                RecordSet recordSet =
                        ComponentFactory.query(
                                session,
                                "GlbDiagnosticType",
                                new RecordSet(),
                                new RecordSet(),
                                "Name"
                        );

                if ((recordSet != null) && (!recordSet.records.isEmpty())) {

                    for (Iterator records = recordSet.records.iterator(); records.hasNext(); ) {

                        Record result = (Record) records.next();
                        Long typeId = (Long) result.get("ID").getValue();
                        String typeName = (String) result.get("Name").getString();
                        // A repeated id overwrites the earlier name while keeping that entry's
                        // first insertion position.
                        this.diagnosisTypes.put(typeId, typeName);

                    }
                }
            }

        } catch (Exception ex) {
            MessageBox.show(MessageType.ERROR, DialogOptions.OK, ex.getMessage());
        }finally {
            return this.diagnosisTypes;
        }
    }

    /**
     * Busca na SCCTable o nome associado ao sinônimo informado.
     * @param synonymIdentifier - identificador do sinônimo
     * @return o nome encontrado, ou null se não houver resultado
     * @throws Exception
     */
    private String findNameBySynonym(final long synonymIdentifier) throws Exception {

        // The filter holds a single record with one IDSYNONYM field, passed as the filter argument
        // of the SCCTable query.
        RecordSet rsFilter = new RecordSet();
        DataField dfSynonymIdentifier = new DataField("IDSYNONYM", "Long", Long.valueOf(synonymIdentifier));
        Record rec = new Record();
        rec.add(dfSynonymIdentifier);
        rsFilter.add(rec);

        Map args = new HashMap();
        args.put("rsFilter", rsFilter);
        args.put("rsInput", new RecordSet());

        RecordSet rsResult = ComponentFactory.query(session, "SCCTable",
                                                new RecordSet(), rsFilter, "NAME"
        );

        // A null or empty result returns null, and loadDiagnosisCodes then filters by the synonym
        // id instead of by a name.
        if((rsResult != null) && (!rsResult.records.isEmpty())){

            return ((Record) rsResult.records.get(0)).get("NAME").getString();

        }

        return null;
    }

    /**
     * Builds the cancel button. The shared "Button" style is tinted forest green so the icon is
     * drawn in that color. The unselected state has green text on white, and the selected and
     * pressed states are light gray.
     */
    private Button2 createCancelButton() {
        Style style =
                StyleFactory.
                        getInstance().
                        getStyle("Button");

        style.setBackgroundColor(ColorPalette.colorForestGreen);
        style.setForegroundColor(ColorPalette.colorForestGreen);
        style.setAlignment(4);

        Icon icon =
                IconFactory.
                        create('\ue5c9', style).
                        scaled(100);

        final Button2 button2 = new Button2("Cancelar", icon);

        button2.
                setTextPosition(
                        2);

        button2.getAllStyles().setAlignment(4);

        Style style1 = button2.getUnselectedStyle();
        style1.setBorder(
                Font.

                        createRounded(64,
                                0, 8));
        style1.setForegroundColor(ColorPalette.colorForestGreen);
        style1.setBackgroundColor(Colors.white);
        Style style2 = button2.getSelectedStyle();
        style2.setBorder(

                Font.createRounded(

                        64,
                        0, 8));
        style2.setForegroundColor(Colors.lightGray);
        style2.setBackgroundColor(Colors.lightGray);
        Style style3 = button2.getPressedStyle();
        style3.setBorder(

                Font.createRounded(

                        64,
                        0, 8));
        style3.setForegroundColor(Colors.lightGray);
        style3.setBackgroundColor(Colors.lightGray);
        button2.getAllStyles().setBackgroundTransparency(

                (byte) 2);

        button2.getAllStyles().setMargin(0, 0, 0, 0);

        button2.getAllStyles().setAlignment(

                4);

        button2.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent arg0) {
                // Setting -1 before closing means a caller that reads getResultCode sees a cancel
                // even if confirm had set 1 earlier.
                resultCode = -1;
                // fecha a tela atual acionando o comando de voltar
                Application.getInstance().getCurrentScreen().getBackAction().actionPerformed(null);

            }

        });

        return button2;
    }


    /**
     * Builds the confirm button with the same styling as cancel; its listener checks the input,
     * fills the record and closes the screen only when a valid diagnosis is present.
     */
    private Button2 createConfirmButton() {
        Style style =
                StyleFactory.
                        getInstance().
                        getStyle("Button");
        style.setBackgroundColor(ColorPalette.colorForestGreen);
        style.setForegroundColor(ColorPalette.colorForestGreen);
        style.setAlignment(4);
        Icon icon =
                IconFactory.
                        create('\ue2e6', style).
                        scaled(100);

        final Button2 button2 = new Button2("Confirmar", icon);

        button2.
                setTextPosition(
                        2);
        button2.getAllStyles().setAlignment(4);
        Style style1 = button2.getUnselectedStyle();

        style1.setBorder(
                Font.createRounded(
                        64,
                        0, 8));
        style1.setForegroundColor(ColorPalette.colorForestGreen);

        style1.setBackgroundColor(Colors.white);
        Style style2 = button2.getSelectedStyle();
        style2.setBorder(

                Font.createRounded(

                        64,
                        0, 8));

        style2.setForegroundColor(Colors.lightGray);
        style2.setBackgroundColor(Colors.lightGray);
        Style style3 = button2.getPressedStyle();
        style3.setBorder(

                Font.createRounded(

                        64,
                        0, 8));

        style3.setForegroundColor(Colors.lightGray);
        style3.setBackgroundColor(Colors.lightGray);
        button2.getAllStyles().setBackgroundTransparency(

                (byte) 2);
        button2.getAllStyles().setMargin(0, 0, 0, 0);
        button2.getAllStyles().setAlignment(

                4);
        button2.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(final ActionEvent arg0) {
                // A diagnosis type is required; without one, the user is told and the form stays
                // open.
                if(typeCombo.getValue() == null){
                    MessageBox.show(
                            MessageType.INFORMATION, DialogOptions.OK,
                            "Selecione um tipo de diagnóstico para continuar ..."
                    );
                    return;
                }
                try{
                    // A non-numeric, empty or null text makes parseInt throw, so the sequence
                    // falls back to 0; the text "3" gives 3.
                    diagnosis.setSeq(
                            Integer.parseInt(seqField.getText())
                    );
                }catch (Exception e){
                    diagnosis.setSeq(0);
                }
                // The name is taken from the text as it stands, and the id is then looked up again
                // by an exact key match. Typed text "Asma" that equals a loaded name gets its id;
                // partial text gets a null id and fails the check below.
                diagnosis.setName(searchField.getText());

                if((diagnosisIds != null) && diagnosisIds.containsKey(diagnosis.getName()))
                    diagnosis.setScDiagnosticId(
                        (Long) diagnosisIds.get(diagnosis.getName())
                    );
                else
                    diagnosis.setScDiagnosticId(null);

                // Either date may be null when the calendar field is left empty.
                diagnosis.setSinceDate(sinceDateField.getDate());
                diagnosis.setUntilDate(untilDateField.getDate());

                // The stored type is the text shown in the combo, not its id; populate later maps
                // that text back to an id.
                if(typeCombo.getValue() != null)
                    diagnosis.setType(typeCombo.getText());
                else
                    diagnosis.setType(null);

                diagnosis.setAlternateName(cidField.getText());

                // Only a name with a known id counts as valid: the result code becomes 1 and the
                // screen closes. Otherwise an error dialog appears and the form stays open.
                if( (diagnosis.getName() != null) && (diagnosis.getScDiagnosticId() != null ))	{
                    resultCode = 1;
                    Application.getInstance().getCurrentScreen().getBackAction().actionPerformed(null);
                }else{
                    Dialogs.show("Erro",
                            "Selecione um diagnóstico válido para continuar.",
                            "OK", null);
                }
            }
        });
        return button2;
    }

    /**
     * Loads the diagnosis code list in two steps. It first looks up a name for synonym 33 and
     * filters by TYPENAME when one is found, otherwise by IDSYNONYM 33. It then runs
     * GetCodesFromType through the session. The maps are created only after that call returns, so
     * they stay null when it fails.
     */
    private void loadDiagnosisCodes(){
        RecordSet rsResult;
        Record record;
        try{

            String nameFound =

                    this.findNameBySynonym(33);

            RecordSet rsFilter =

                    new RecordSet();
            record = new Record();

            // A found name is sent as TYPENAME; otherwise the raw synonym id is sent as IDSYNONYM.
            if(nameFound != null){
                DataField dfTypeName =
                        new DataField("TYPENAME",

                                "String", nameFound);

                record.add(dfTypeName);
            }else{
                DataField dfIdSynonym =
                        new DataField("IDSYNONYM", "Long",
                                new Long(33));

                record.add(dfIdSynonym);
            }

            rsFilter.add(record);

            Map args = new HashMap();

            args.put("rsFilter", rsFilter);
            args.put("rsInput", new RecordSet());

            Map returnValues = this.session.execute(

                    "BOGetSccExec",

                    "MtsGetExeStructureCode", "GetCodesFromType", args);

            // The service returns its rows under the "rsResult" key of the returned map.
            rsResult = (RecordSet) returnValues.get("rsResult");

            this.diagnosisIds = new HashMap();
            this.alternateNames = new HashMap();

            for (Iterator records = rsResult.records.iterator();

                 records.hasNext(); ) {
                record = (Record) records.next();

                // Every row adds a name-to-id entry, and a repeated name overwrites the earlier
                // id.
                this.diagnosisIds.put(
                        record.get("NAME").getString(),

                        (Long)record.get("ID").getValue()
                );

                // Both the field and its value are checked, so rows without an alternate code add
                // no entry rather than a null one.
                if (
                        (record.get("ALTERNATENAME") != null)
                                && (record.get("ALTERNATENAME").getString() != null)) {

                    this.alternateNames.put(
                            record.get("NAME").getString(),
                            record.get("ALTERNATENAME").getString()
                    );
                }
            }

        } catch (ServiceException e) {
            // A ServiceException shows the message from its error object; any other exception
            // shows its own message.
            Dialogs.show("Alert", e.getError().getMessage(), "OK", null);
        } catch (Exception e) {
            Dialogs.show("Erro", e.getMessage(), "OK", null);
        }
    }

    /**
     * 1 after a successful confirm, and -1 otherwise, including after cancel.
     */
    public int getResultCode() {
        return this.resultCode;
    }

    /**
     * Copies each non-null entry into the record and, where there is one, into its field; missing
     * keys leave earlier values in place. It reads ALTERNATENAME, which toMap does not write, and
     * it does not read IDALTERNATE, which toMap does write.
     */
    public void populate( HashMap args ){

        if( args.get("ID") != null )
            diagnosis.setId( (Long)args.get("ID") );

        if( args.get("SEQ") != null ) {
            // SEQ must hold an Integer; any other type makes the cast throw to the caller.
            diagnosis.setSeq((Integer) args.get("SEQ"));
            seqField.setText(diagnosis.getSeq().toString());
        }

        if( args.get("SCDIAGNOSTIC") != null )
            diagnosis.setScDiagnosticId( (Long)args.get("SCDIAGNOSTIC") );

        if( args.get("SCDIAGNOSTICNAME") != null ){
            diagnosis.setName( (String)args.get("SCDIAGNOSTICNAME") );
            searchField.setText(diagnosis.getName());
        }

        if( args.get("ALTERNATENAME") != null ){
            diagnosis.setAlternateName( (String)args.get("ALTERNATENAME") );
            cidField.setText(diagnosis.getAlternateName());
        }

        if( args.get("SINCEDATE") != null ){
            diagnosis.setSinceDate((Date)args.get("SINCEDATE"));
            sinceDateField.setValue(diagnosis.getSinceDate());
        }

        if( args.get("UNTILDATE") != null ) {
            diagnosis.setUntilDate((Date) args.get("UNTILDATE"));
            untilDateField.setValue(diagnosis.getUntilDate());
        }
        // Maps the stored type name back to its id by scanning every entry, so when several ids
        // share the name the last one wins. No match leaves the combo unchanged, and an exception
        // clears it.
        if( args.get("DIAGNOSTICTYPE") != null ){
            try {
                diagnosis.setType((String) args.get("DIAGNOSTICTYPE"));

                for(Iterator it = this.diagnosisTypes.keySet().iterator(); it.hasNext();){
                    Long id = (Long) it.next();

                    if( ((String)this.diagnosisTypes.get(id)).equals(diagnosis.getType()) )
                        this.typeCombo.setValue(id);

                }
            }catch (Exception e){
                this.typeCombo.clear();
            }
        }
    }

    /**
     * Updates the record and the sequence field together, so the value confirm parses back matches
     * the one set here.
     */
    public void setSequence(int seq){
        diagnosis.setSeq(seq);
        seqField.setText((new Integer(seq)).toString());
    }

    /**
     * Writes every key even when its value is null, so the caller can tell an empty field from a
     * missing key.
     */
    public HashMap toMap(){
        HashMap resultMap = new HashMap();

        resultMap.put("ID", diagnosis.getId());
        resultMap.put("SEQ", diagnosis.getSeq());
        resultMap.put("SCDIAGNOSTIC", diagnosis.getScDiagnosticId());
        resultMap.put("SCDIAGNOSTICNAME", diagnosis.getName());
        resultMap.put("IDALTERNATE", diagnosis.getAlternateId());
        resultMap.put("SINCEDATE", diagnosis.getSinceDate());
        resultMap.put("UNTILDATE", diagnosis.getUntilDate());
        resultMap.put("DIAGNOSTICTYPE", diagnosis.getType());

        return resultMap;
    }

    /**
     * Plain holder for one diagnosis entry; as an inner class, each instance belongs to the panel
     * that created it.
     */
    class DiagnosisData{

        /**
         * Set only by populate; the search and confirm paths never change it.
         */
        private Long id;
        private Long scDiagnosticId;
        private Long alternateId;
        /**
         * Boxed so it can be null before anything is set; setSeq calls that pass an int are
         * autoboxed.
         */
        private Integer seq;
        private Date sinceDate;
        private Date untilDate;
        private String name;
        private String type;
        private String alternateName;

        public DiagnosisData(){}

        public String getAlternateName() {
            return alternateName;
        }

        public String getType() {
            return type;
        }

        public Long getId() {
            return id;
        }

        public Long getAlternateId() {
            return alternateId;
        }

        public Long getScDiagnosticId() {
            return scDiagnosticId;
        }

        public String getName() {
            return name;
        }

        public Integer getSeq() {
            return seq;
        }

        public Date getSinceDate() {
            return sinceDate;
        }

        public Date getUntilDate() {
            return untilDate;
        }

        public void setAlternateName(String alternateName) {
            this.alternateName = alternateName;
        }

        public void setType(String type) {
            this.type = type;
        }

        public void setId(Long id) {
            this.id = id;
        }

        public void setAlternateId(Long alternateId) {
            this.alternateId = alternateId;
        }

        public void setScDiagnosticId(Long scDiagnosticId) {
            this.scDiagnosticId = scDiagnosticId;
        }

        public void setName(String name) {
            this.name = name;
        }

        public void setSeq(Integer seq) {
            this.seq = seq;
        }

        public void setSinceDate(Date sinceDate) {
            this.sinceDate = sinceDate;
        }

        public void setUntilDate(Date untilDate) {
            this.untilDate = untilDate;
        }
    }
}
