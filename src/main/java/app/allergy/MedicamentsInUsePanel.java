/*
 * Shows the medicament-in-use records of the patient linked to the session's admission as a list
 * of selectable, draggable rows. It lets the user add, edit, delete and renumber those records,
 * and it fills a report template from them. The constructor builds the buttons, then the layout,
 * then loads data: the report template and the patient id are read synchronously, and
 * reloadMedicaments fetches the list asynchronously, puts active records before expired ones and
 * builds one row per record. rowsByItem is the shared link from each row to its record, and
 * selection, renumbering, the editor's new sequence and the report all read it. Each change is
 * sent with a synchronous connection.execute call and, on success, followed by a reload.
 */
package app.allergy;

import api.DataField;
import api.Record;
import api.RecordSet;
import api.ServiceCallback;
import api.ServiceError;
import api.ServiceException;
import api.Session2;

import app.admission.StatusPanel;

import app.model.ComponentFactory;
import app.model.DialogOptions;
import app.model.MessageBox;
import app.model.MessageType;

import com.iw.mobile.ColorPalette;
import com.iw.mobile.IwMobileApp;

import ui.Icon;
import ui.Button2;
import ui.Stroke;
import ui.Font;
import ui.IconFactory;
import ui.Screen;

import toast.Toast;

import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public class MedicamentsInUsePanel extends StatusPanel{
    private Button2 newButton;
    private Button2 editButton;
    private Button2 deleteButton;
    private Button2 sequenceButton;
    ui.Panel itemPanel;
    /**
     * Maps each displayed row to its record in the order the rows were added. showMedicaments
     * clears and refills it on each successful load, and the load callbacks clear it on empty or
     * failed results. Its key order is the load order, not the order after dragging.
     */
    private LinkedHashMap rowsByItem = new LinkedHashMap();
    /**
     * Last reply map from the service. Each execute call and the load callback overwrite it, and a
     * failed load sets it to null.
     */
    private Map<String, RecordSet> response;
    /**
     * Sorted record set last passed to showMedicaments, with active records ahead of expired ones.
     */
    private RecordSet displayedResult = null;
    /**
     * Patient of the current admission, read once by loadData. The load filter, the follow-up call
     * after a delete and every editor save send it as IDPATIENT, so it must be set before
     * reloadMedicaments runs.
     */
    private Long patientId;

    private int formCode = 14464041;

    /**
     * Report template read by loadData. buildReportText overwrites this field with its cleaned
     * text, so later calls start from the already stripped template.
     */
    private String reportTemplate = null;

    /**
     * Session used for every server call, both the synchronous execute calls and the asynchronous
     * list load.
     */
    Session2 connection;
    /**
     * Panels from the latest buildItemPanels call, indexed like the records they were built from.
     */
    ui.Panel[] itemPanels;

    /**
     * Order matters here. createButtons must run before buildLayout, because buildLayout adds the
     * four button fields to the grid. buildLayout must run before loadData, because its reload
     * works on itemPanel.
     */
    public MedicamentsInUsePanel(Session2 connection, String SI) {
        Bb(SI);
        this.connection = connection;

        IwMobileApp.getInstance().showDebugMenu(this, 1);
        b9(false);
        createButtons();
        buildLayout();
        loadData();
    }

    /**
     * Starts the editor in new-record mode; it is the action of the Novo button.
     */
    private void onNewItem() {
        openEditor(true);
    }

    /**
     * Copies the record's fields into the map that the editor's populate method takes. Each cast
     * must match the value type the server returns; a mismatch throws a ClassCastException, which
     * openEditor catches and shows in a message box.
     */
    private HashMap toFormMap(Record rec){
        HashMap<String,Object> formMap = new HashMap();
        formMap.put("ID",(Long)rec.getField("ID").getValue());
        formMap.put("SEQ",(Integer)rec.getField("SEQ").getValue());
        formMap.put("SCMATERIAL",(Long)rec.getField("SCMATERIAL").getValue());
        formMap.put("SCMATERIALNAME",(String)rec.getField("SCMATERIALNAME").getValue());
        formMap.put("ALTERNATENAME",(String)rec.getField("ALTERNATENAME").getValue());
        formMap.put("MEDICAMENT",(String)rec.getField("MEDICAMENT").getValue());
        formMap.put("DOSAGE",(String)rec.getField("DOSAGE").getValue());
        formMap.put("INTERCURRENT",(Integer)rec.getField("INTERCURRENT").getValue());
        formMap.put("STARTDATE",(Date)rec.getField("STARTDATE").getValue());
        formMap.put("ENDDATE",(Date)rec.getField("ENDDATE").getValue());
        return formMap;
    }

    /**
     * Builds one card per record and returns them in an array whose index matches the record's
     * position in recordSet. showMedicaments relies on that when it pairs cards with records. Null
     * optional fields are left out of the card or shown as placeholders.
     */
    private ui.Panel[] buildItemPanels(RecordSet recordSet) {
        itemPanel.B8();
        itemPanel.o();

        ui.Panel[] panels = new ui.Panel[recordSet.records.size()];
        int i = 0;
        // Taken once, so every card compares its end date against the same midnight of today.
        Calendar todayCalendar = truncateToDay(null);
        for (Record rec : recordSet.records) {
            Long id =  (Long)rec.getField("ID").getValue();
            String scmaterial = rec.getField("SCMATERIAL").getString();
            String SCMaterialName = rec.getField("SCMATERIALNAME").getString();
            String aternate = rec.getField("ALTERNATENAME").getString();
            String medicament = rec.getField("MEDICAMENT").getString();
            String dosage = rec.getField("DOSAGE").getString();
            Integer seq = (Integer)rec.getField("SEQ").getValue();
            Integer checkMedic = (Integer)rec.getField("INTERCURRENT").getValue();
            String startDateString = "";
            Object data = rec.getField("STARTDATE").getValue();
            if (data != null){
                String strTemporary = IwMobileApp.getInstance().formatDateTime((Date)data);
                // Keeps only the text before the first space of the formatted date-time, so the
                // card shows the date without the time.
                startDateString = strTemporary.substring(0, strTemporary.indexOf((" ")));
            }

            String endDateString = "";
            data = rec.getField("ENDDATE").getValue();
            if (data != null){
                String strTemporary = IwMobileApp.getInstance().formatDateTime((Date)data);
                endDateString = strTemporary.substring(0, strTemporary.indexOf((" ")));
            }


            ui.Panel panelItem = new ui.Panel(layouts.BoxLayout.u());
            styles.Style styleItem = panelItem.l1();
            styleItem.n1((byte) 2);
            styleItem.d1(1, 1, 1, 1);

            //Medicamento
            if (scmaterial == null  || SCMaterialName == null){
                // With no catalogue code or name, the code tag shows a fixed not-registered text
                // and the title falls back to the free-text MEDICAMENT field.
                scmaterial = "[Não cadastrado]";
                SCMaterialName = medicament;
            }
            widgets.SpanLabel labelSCMaterial = new widgets.SpanLabel(seq + " - " +  SCMaterialName);
            styles.Style styleLabelCode = labelSCMaterial.l1();
            styleLabelCode.n1((byte) 2);
            styleLabelCode.d1(1, 0, 1, 1);
            labelSCMaterial.l9().S0(Font.B(64,1,0));
            labelSCMaterial.l9().Q0( ColorPalette.colorForestGreen);
            panelItem.d7(labelSCMaterial);

            //Código
            ui.Component panelDoseGroup2 = ComponentFactory.createTag(true, "Cód. Acme " + scmaterial, ColorPalette.colorForestGreen);
            // Tag built by ComponentFactory with the code after its label. It is added for every
            // record, even when the code is the placeholder.
            styles.Style styleDoseGroup2 = panelDoseGroup2.l1();
            styleDoseGroup2.n1((byte) 2);
            styleDoseGroup2.d1(0, 0, 1, 1);
            styleDoseGroup2.l0(0);
            panelItem.d7(panelDoseGroup2);

            //Nome Comercial
            if (aternate != null && aternate.length() > 0){
                // Only added when the alternate name has text; a null or empty value leaves the
                // line out.
                widgets.SpanLabel labelAltern = new widgets.SpanLabel("Nome Comercial: " + aternate);
                styles.Style styleLabeltAlter= labelAltern.l1();
                styleLabeltAlter.n1((byte) 2);
                styleLabeltAlter.d1(1, 0, 1, 1);
                labelAltern.l9().S0(Font.B(64,1,0));
                labelAltern.l9().Q0( ColorPalette.colorGold);
                panelItem.d7(labelAltern);
            }

            //Posologia
            if (dosage != null && dosage.length() > 0){
                widgets.SpanLabel labelDosage = new widgets.SpanLabel("Posologia: " + dosage);
                styles.Style styleLabeltDosage = labelDosage.l1();
                styleLabeltDosage.n1((byte) 2);
                styleLabeltDosage.d1(1, 0, 1, 1);
                labelDosage.l9().S0(Font.B(64,1,0));
                labelDosage.l9().Q0( ColorPalette.colorForestGreen);
                panelItem.d7(labelDosage);

            }
            //medicamentos de  intercorrência
            if (checkMedic != null){
                // Zero reads as no and any other value as yes; a null value skips the line
                // entirely.
                String strMedic = checkMedic == 0 ? "Não" : "Sim";
                widgets.SpanLabel labelCheckMedic = new widgets.SpanLabel("Medic. de intercorrência: " + strMedic);
                styles.Style styleLabelCheckMedic = labelCheckMedic.l1();
                styleLabelCheckMedic.n1((byte) 2);
                styleLabelCheckMedic.d1(0, 0, 1, 1);
                labelCheckMedic.l9().S0(Font.B(64,1,0));
                labelCheckMedic.l9().Q0( ColorPalette.colorForestGreen);
                panelItem.d7(labelCheckMedic);
            }

            //De .. a
            String strSpace = "";
            // Missing dates show as four dashes, so a record with only a start date reads as "De
            // <start> a ----".
            if (startDateString == null || endDateString == null){
                strSpace = "De ---- a ----";
            } else {
                String fieldDe = startDateString.length() == 0 ? "----" : startDateString;
                String fieldAte = endDateString.length() == 0 ? "----" : endDateString;
                strSpace = "De " + fieldDe + " a " + fieldAte;
            }

            widgets.SpanLabel labelDatas = new widgets.SpanLabel(strSpace);
            styles.Style styleLabeltDatas = labelDatas.l1();
            styleLabeltDatas.n1((byte) 2);
            styleLabeltDatas.d1(0, 0, 1, 1);
            labelDatas.l9().S0(Font.B(64,1,0));
            labelDatas.l9().Q0( ColorPalette.colorForestGreen);
            // mark medicaments whose end date is already past
            if ((data != null) && (truncateToDay((Date)data).before(todayCalendar))){
                // At this point data still holds the ENDDATE value read above. The mark appears
                // only when the end date, cut to midnight, is before today, so a record ending
                // today is not marked.
                Icon iconExpired = createExpiredMark();
                labelDatas.i(iconExpired);
            }
            panelItem.d7(labelDatas);

            ui.Panel panelContainer = new ui.Panel(layouts.BoxLayout.u());
            // The card is wrapped in a container that carries the rounded border and the colors.
            // The container, not the card itself, goes into the returned array.
            panels[i] = panelContainer;
            panelContainer.i7(panelItem);

            styles.Style styleContainer = panelContainer.l1();
            styleContainer.I0(0);
            Stroke border = new Stroke(2.0F, 2, 0, 1.0F);
            styleContainer.K0(styles.RoundRectBorder.J0().W0(0).X0(10).V0(border));
            styleContainer.n1((byte) 2);
            styleContainer.d1(0, 1, 0, 0);
            styleContainer.C0( ColorPalette.colorSteelBlue);
            styleContainer.Q0( ColorPalette.colorTeal);
            ++i;

        }


        return panels;
    }

    /**
     * Builds the icon placed on the date line of cards whose end date has passed, using the Button
     * style with the alert color.
     */
    private Icon createExpiredMark() {
        styles.Style iposet = styles.StyleFactory.j().g("Button");
        iposet.C0(ColorPalette.colorAlert);
        iposet.Q0(ColorPalette.colorAlert);
        Icon iconExpired = IconFactory.m0('\ue002', iposet);

        return iconExpired;
    }

    /**
     * createNewButton, createDeleteButton, createEditButton and createSequenceButton repeat the
     * same styling and differ only in label, icon and action, so a styling change has to be made
     * in all four.
     */
    private Button2 createNewButton(){
        styles.Style ipose = styles.StyleFactory.j().g("Button");
        ipose.C0(ColorPalette.colorForestGreen);
        ipose.Q0(ColorPalette.colorForestGreen);
        ipose.l0(4);
        Icon newIcon = IconFactory.m0('\ue89c', ipose).c0(100);


        Button2 btnNew = new Button2("Novo", newIcon);
        btnNew.K7(2);
        btnNew.l1().l0(4);
        styles.Style leNew = btnNew.A2();
        leNew.S0(Font.B(64, 0, 8));
        leNew.Q0(ColorPalette.colorForestGreen);
        leNew.C0(graphics.Colors.d);
        styles.Style leOver = btnNew.f2();
        leOver.S0(Font.B(64, 0, 8));
        leOver.Q0(graphics.Colors.a);
        leOver.C0(graphics.Colors.a);
        styles.Style lePress = btnNew.v1();
        lePress.S0(Font.B(64, 0, 8));
        lePress.Q0(graphics.Colors.a);
        lePress.C0(graphics.Colors.a);
        styles.Style btnStyle = btnNew.l1();
        btnStyle.n1((byte) 2);
        btnStyle.d1(0, 0, 0, 0);
        btnStyle.l0(4);
        // The listener runs onNewItem, which opens the editor without needing a selected row.
        btnNew.i0(new events.ActionListener()
        {
            @Override
            public void actionPerformed(events.ActionEvent ev)
            {
                onNewItem();
            }
        });
        return btnNew;
    }

    /**
     * Delete button; its action is deleteSelected.
     */
    private Button2 createDeleteButton(){
        styles.Style ipose = styles.StyleFactory.j().g("Button");
        ipose.C0(ColorPalette.colorForestGreen);
        ipose.Q0(ColorPalette.colorForestGreen);
        ipose.l0(4);
        Icon delIcon = IconFactory.m0('\ue872', ipose).c0(100);


        Button2 btnDelete = new Button2("Excluir", delIcon);
        btnDelete.K7(2);
        btnDelete.l1().l0(4);
        styles.Style leNew = btnDelete.A2();
        leNew.S0(Font.B(64, 0, 8));
        leNew.Q0(ColorPalette.colorForestGreen);
        leNew.C0(graphics.Colors.d);
        styles.Style leOver = btnDelete.f2();
        leOver.S0(Font.B(64, 0, 8));
        leOver.Q0(graphics.Colors.a);
        leOver.C0(graphics.Colors.a);
        styles.Style lePress = btnDelete.v1();
        lePress.S0(Font.B(64, 0, 8));
        lePress.Q0(graphics.Colors.a);
        lePress.C0(graphics.Colors.a);
        styles.Style btnStyle = btnDelete.l1();
        btnStyle.n1((byte) 2);
        btnStyle.d1(0, 0, 0, 0);
        btnStyle.l0(4);
        btnDelete.i0(new events.ActionListener()
        {
            @Override
            public void actionPerformed(events.ActionEvent ev)
            {
                deleteSelected();
            }
        });
        return btnDelete;
    }

    /**
     * Edit button; its action opens the editor on the selected record.
     */
    private Button2 createEditButton(){
        styles.Style ipose = styles.StyleFactory.j().g("Button");
        ipose.C0(ColorPalette.colorForestGreen);
        ipose.Q0(ColorPalette.colorForestGreen);
        ipose.l0(4);
        Icon editIcon = IconFactory.m0('\ue745', ipose).c0(100);


        Button2 btnEdit = new Button2("Editar", editIcon);
        btnEdit.K7(2);
        btnEdit.l1().l0(4);
        styles.Style leNew = btnEdit.A2();
        leNew.S0(Font.B(64, 0, 8));
        leNew.Q0(ColorPalette.colorForestGreen);
        leNew.C0(graphics.Colors.d);
        styles.Style leOver = btnEdit.f2();
        leOver.S0(Font.B(64, 0, 8));
        leOver.Q0(graphics.Colors.a);
        leOver.C0(graphics.Colors.a);
        styles.Style lePress = btnEdit.v1();
        lePress.S0(Font.B(64, 0, 8));
        lePress.Q0(graphics.Colors.a);
        lePress.C0(graphics.Colors.a);
        styles.Style btnStyle = btnEdit.l1();
        btnStyle.n1((byte) 2);
        btnStyle.d1(0, 0, 0, 0);
        btnStyle.l0(4);
        btnEdit.i0(new events.ActionListener()
        {
            @Override
            public void actionPerformed(events.ActionEvent ev)
            {
                openEditor(false);
            }
        });
        return btnEdit;
    }

    /**
     * Renumbering button; its action is saveSequence, which sends the order the rows have after
     * dragging.
     */
    private Button2 createSequenceButton() {
        styles.Style ipose = styles.StyleFactory.j().g("Button");
        ipose.C0(ColorPalette.colorForestGreen);
        ipose.Q0(ColorPalette.colorForestGreen);
        ipose.l0(4);
        Icon seqIcon = IconFactory.m0('\ue242', ipose).c0(100);


        Button2 newButton = new Button2("Sequenciar", seqIcon);
        newButton.K7(2);
        newButton.l1().l0(4);
        styles.Style leNew = newButton.A2();
        leNew.S0(Font.B(64, 0, 8));
        leNew.Q0(ColorPalette.colorForestGreen);
        leNew.C0(graphics.Colors.d);
        styles.Style leOver = newButton.f2();
        leOver.S0(Font.B(64, 0, 8));
        leOver.Q0(graphics.Colors.a);
        leOver.C0(graphics.Colors.a);
        styles.Style lePress = newButton.v1();
        lePress.S0(Font.B(64, 0, 8));
        lePress.Q0(graphics.Colors.a);
        lePress.C0(graphics.Colors.a);
        styles.Style btnStyle = newButton.l1();
        btnStyle.n1((byte) 2);
        btnStyle.d1(0, 0, 0, 0);
        btnStyle.l0(4);
        newButton.i0(new events.ActionListener()
        {
            @Override
            public void actionPerformed(events.ActionEvent ev)
            {
                saveSequence();
            }
        });
        return newButton;
    }

    /**
     * Deletes the selected record after a yes/no confirmation, using two synchronous calls. First
     * the record is removed from CapMedicamentInUse by its ID, then a prescription update is sent
     * for the patient. Nothing is sent when no row is selected or the user answers no.
     */
    private void deleteSelected(){
        try {
            Record rec = getSelectedRow();
            if (rec == null) {
                MessageBox.show(MessageType.INFORMATION, DialogOptions.OK, "Selecione um item");
                return;
            }
            if (!MessageBox.show(MessageType.CONFIRMATION, DialogOptions.YES_NO, "Deseja remover o medicamento selecionado ?")) {
                return;
            }
            // The delete request carries only the key: ID, plus _NEWROW 0 and _KEYNAME naming ID
            // as the key column. These are the same marker fields the editor sends for updates.
            Long idRemove = (Long) rec.getField("ID").getValue();
            RecordSet rsChange = new RecordSet();
            DataField id = new DataField("ID", "Long", idRemove);
            DataField newRow = new DataField("_NEWROW", "Integer", 0);
            DataField KeyName = new DataField("_KEYNAME", "String", "ID");
            Record rec2 = new Record();
            rec2.add(id);
            rec2.add(newRow);
            rec2.add(KeyName);
            rsChange.add(rec2);

            try {

                Map<String, Object> inputParams = new HashMap<String, Object>();
                inputParams.put("rsFilter", rsChange);
                inputParams.put("TableName", "CapMedicamentInUse");

                response = connection.execute(
                "BOSetDpcExec",
                "MtsSetExeDpcTable",
                "DelRecord",
                inputParams
                );
                // Second call after the delete: IDPATIENT with CHECKMEDIC 2 goes to
                // UpdPrescripItem, while the editor sends CHECKMEDIC 1 on save. This call runs
                // only if the delete call did not throw.
                RecordSet rsChangePresc = new RecordSet();
                Record rec1 = new Record();
                DataField idPatient = new DataField("IDPATIENT","Long",patientId);
                DataField checkMedic = new DataField("CHECKMEDIC","Integer",2);
                DataField newRowPresc = new DataField("_NEWROW","Integer",0);
                DataField KeyNamePresc = new DataField("_KEYNAME", "String","ID");
                rec1.add(idPatient);
                rec1.add(checkMedic);
                rec1.add(newRowPresc);
                rec1.add(KeyNamePresc);
                rsChangePresc.add(rec1);

                Map<String,Object> paramsPresc = new HashMap();
                paramsPresc.put("rsInput",rsChangePresc);
                response = connection.execute(
                        "BOSetCapExec",
                        "MtsSetExeCareProgram",
                        "UpdPrescripItem",
                        paramsPresc
                );

                // If either call throws a ServiceException, the error is shown and the list is not
                // reloaded, even when the delete had already been sent.
                MessageBox.show(MessageType.INFORMATION, DialogOptions.OK, "Operação concluída");
                reloadMedicaments();
            } catch (ServiceException e) {
                MessageBox.show(MessageType.ERROR, DialogOptions.OK, e.getMessage());
            }
        }
            catch (Exception e) {
            MessageBox.show(MessageType.ERROR, DialogOptions.OK,e.getMessage());
        }
    }

    /**
     * Opens MedicationPanel either empty (isNew) or filled from the selected record. It registers
     * a back action that saves the editor's data when the result is not -1 and then returns to the
     * screen that was showing before. For an edit with nothing selected, it only shows a hint.
     */
    private void openEditor(boolean isNew){
        try {
            Record rec = null;
            String titleEditor = "Edição";
            if (!isNew) {
                rec = getSelectedRow();
                if (rec == null) {
                    MessageBox.show(MessageType.INFORMATION, DialogOptions.OK, "Selecione um item");
                    return;
                }
            } else {
                titleEditor = "Novo";
            }
            // Captured before the editor is created, so the back action can come back to the
            // list's screen.
            Screen current = ui.Application.f0().Q();
            MedicationPanel editor = new MedicationPanel(connection, titleEditor);
            if (!isNew) {
                editor.populate(toFormMap(rec));
            } else {
                // New records get the next number after the rows on screen; with three rows
                // loaded, the editor starts at 4.
                editor.setSequence(rowsByItem.size() + 1);
            }
            editor.Ib();
            String title = translate("TT_Back");
            // The action handed to kb is labelled with the translated back text. Its body does the
            // saving, since it runs when the user leaves the editor.
            editor.kb(new ui.Action(title) {
                @Override
                public void g(events.ActionEvent ev) {
                    // A result of -1 leaves without saving; any other result sends the editor's
                    // data.
                    if (editor.getResult() != -1) {
                        HashMap<String, Object> data = editor.collectData();

                        RecordSet rsChange = new RecordSet();
                        Record rec = new Record();
                        DataField id = new DataField("ID", "Long", data.get("ID"));
                        rec.add(id);
                        DataField seq = new DataField("SEQ", "Integer", data.get("SEQ"));
                        rec.add(seq);
                        DataField scMaterial = new DataField("SCMATERIAL", "Long", (Long) data.get("SCMATERIAL"));
                        rec.add(scMaterial);
                        DataField idAlternate = new DataField("IDALTERNATE", "Long", (Long) data.get("IDALTERNATE"));
                        rec.add(idAlternate);
                        DataField medicament = new DataField("MEDICAMENT", "String", (String)data.get("MEDICAMENT"));
                        rec.add(medicament);
                        DataField dosage = new DataField("DOSAGE", "String", (String)data.get("DOSAGE"));
                        rec.add(dosage);

                        DataField checkMedic = new DataField("INTERCURRENT", "Integer", (Integer)data.get("INTERCURRENT"));
                        rec.add(checkMedic);
                        DataField startDate = new DataField("STARTDATE", "Date", (Date) data.get("STARTDATE"));
                        rec.add(startDate);
                        DataField endDate = new DataField("ENDDATE","Date",(Date)data.get("ENDDATE"));
                        rec.add(endDate);
                        // Every save sends CHECKMEDIC 1 and the patient id. CHECKCONCLUSION and
                        // CONTROLTYPE are set to 0 only for new records.
                        DataField checkMedicScreen = new DataField("CHECKMEDIC", "Integer", 1);
                        rec.add(checkMedicScreen);
                        if (isNew) {
                            DataField checkConclusion = new DataField("CHECKCONCLUSION", "Integer", 0);
                            rec.add(checkConclusion);
                            DataField controlType = new DataField("CONTROLTYPE", "Integer", 0);
                            rec.add(controlType);
                        }
                        DataField idPatientScreen = new DataField("IDPATIENT", "Long", patientId);
                        rec.add(idPatientScreen);

                        // _NEWROW is 1 for a new record and 0 for an update of an existing ID.
                        int newRow = 1;
                        if (!isNew) {
                            // list of emptied date fields the server has to set to null
                            String fildsSetNull = "";
                            String separator = "|";
                            // Traced: an empty start date alone gives "||8|", an empty end date
                            // alone gives "|9|", and both empty give "||8|9|". Clearing separator
                            // keeps the second part from adding another bar after the first.
                            if (startDate.getValue() == null) {
                                fildsSetNull = fildsSetNull + "" + "|" + "|8|";
                                separator = "";
                            }
                            if (endDate.getValue() == null){
                                fildsSetNull = fildsSetNull + separator + "9|";
                            }
                            // _SETNULL is sent only when at least one date was emptied; a record
                            // with both dates set leaves the field out.
                            if (fildsSetNull.length() > 0){
                                DataField startDateScreenNull = new DataField("_SETNULL", "String", fildsSetNull);
                                rec.add(startDateScreenNull);
                            }
                            newRow = 0;
                        }

                        // _NEWROW and _KEYNAME are added last for both new and edited records, and
                        // both cases go to UpdPrescripItem.
                        DataField newRowScreen = new DataField("_NEWROW", "Integer", newRow);
                        rec.add(newRowScreen);

                        DataField KeyName = new DataField("_KEYNAME", "String", "ID");
                        rec.add(KeyName);

                        rsChange.add(rec);
                        try {
                            Map<String, Object> inputParams = new HashMap<String, Object>();
                            inputParams.put("rsInput", rsChange);

                            response = connection.execute(
                            "BOSetCapExec",
                            "MtsSetExeCareProgram",
                            "UpdPrescripItem",
                            inputParams
                            );
                            MessageBox.show(MessageType.INFORMATION, DialogOptions.OK, "Operação concluída");
                            reloadMedicaments();
                        } catch (ServiceException e) {
                            MessageBox.show(MessageType.ERROR, DialogOptions.OK, e.getMessage());
                        }



                    }

                    // Runs whether the data was saved, the save failed or the user left without
                    // saving.
                    current.Kb();
                }
            });
        } catch (Exception e) {
            MessageBox.show(MessageType.ERROR,DialogOptions.OK,e.getMessage());
        }
    }

    /**
     * Returns a Calendar in the default time zone set to midnight of the given day, or of the
     * current day when the argument is null. Callers compare these with before, so for two times
     * on the same day neither is before the other.
     */
    private Calendar truncateToDay(Date now){
        if (now == null) {
            now = new Date();
        }
        Calendar dateCalendar = Calendar.getInstance();
        dateCalendar.setTime(now);
        dateCalendar.set(Calendar.HOUR_OF_DAY,0);
        dateCalendar.set(Calendar.MINUTE,0);
        dateCalendar.set(Calendar.SECOND,0);
        dateCalendar.set(Calendar.MILLISECOND,0);
        return dateCalendar;
    }

    /**
     * Reads IDPATIENT of the admission with the given ID from CapAdmission and returns it from the
     * first result record. An empty result throws, and loadData then shows that error instead of
     * loading the list.
     */
    private Long loadPatientId(long idAdmission) throws Exception{
        Record rec = new Record();
        DataField id = new DataField("ID","Long",idAdmission);
        rec.add(id);
        RecordSet rsFilter = new RecordSet();
        rsFilter.add(rec);
        Record rec1 = new Record();
        DataField fieldSel = new DataField("NAME","String","IDPATIENT");
        rec1.add(fieldSel);
        RecordSet rsInput = new RecordSet();
        rsInput.add(rec1);

        Map<String, Object> inputParams = new HashMap<String, Object>();
        inputParams.put("TableName","CapAdmission");
        inputParams.put("rsFilter", rsFilter);
        inputParams.put("rsInput",rsInput);
        inputParams.put("OrderBy","ID");
        inputParams.put("Security",0);
        Map<String, RecordSet> response = connection.execute("BOGetDpcExec", "MtsGetExeDpcTable","GetRecord", inputParams);
        // Only the first record is used; the filter is on the ID column.
        return (Long) ((RecordSet)response.get("rsResult")).records.get(0).getField("IDPATIENT").getValue();
    }

    /**
     * Walks the list's children in on-screen order and returns the record of the first
     * SelectableRow whose u9() is true. It returns null when there is none, which both callers
     * turn into a select-an-item message.
     */
    private Record getSelectedRow() {
        for (int ix = 0; ix < itemPanel.X7(); ++ix) {
            ui.Component comp = itemPanel.V7(ix);
            if (comp instanceof widgets.SelectableRow) {
                widgets.SelectableRow row = (widgets.SelectableRow)comp;
                if (row.u9()) {
                    return (Record)rowsByItem.get(row);
                }
            }
        }
        return null;
    }

    /**
     * Puts the list in the center and a bottom bar holding the four buttons in one row of a 1 by 4
     * grid; the button fields must already be set.
     */
    private void buildLayout() {

        itemPanel = new ui.Panel(layouts.BoxLayout.u());
        itemPanel.b9(true);
        itemPanel.a9(false);
        itemPanel.z5(true);

        styles.Border greyBorder = styles.Border.E(2, graphics.Colors.a);
        styles.Border pad = styles.Border.p();
        ui.Panel buttonPanel = new ui.Panel(new layouts.BorderLayout());
        buttonPanel.l1().K0(styles.Border.i(greyBorder, pad, pad, pad));
        styles.Style btStyle = buttonPanel.l1();
        btStyle.n1( (byte) 2);
        btStyle.d1( 1, 0, 0,0);
        ui.Panel grp = new ui.Panel(new layouts.GridLayout(1, 4));
        styles.Style grpStyle = grp.l1();
        grpStyle.n1( (byte) 2);
        grpStyle.d1(1, 1, 0, 0);
        grp.i7(newButton);
        grp.i7(editButton);
        grp.i7(deleteButton);
        grp.i7(sequenceButton);
        buttonPanel.j7("Center", grp);

        V8(new layouts.BorderLayout());
        j7("Center", this.itemPanel);
        j7("South", buttonPanel);
    }

    /**
     * Gives every row except the selected one the value 30 on its inner panels. That is the same
     * value showMedicaments sets for unselected cards, while the touched card gets 90.
     */
    final void clearRowStyles(widgets.SelectableRow selected) {
        for (int ix = 0; ix < itemPanel.X7(); ++ix) {
            ui.Component comp = itemPanel.V7(ix);
            if (comp instanceof widgets.SelectableRow && comp != selected) {
                for (int jx = 0; jx < ((widgets.SelectableRow)comp).X7(); ++jx) {
                    ui.Component inner = ((widgets.SelectableRow)comp).V7(jx);
                    if (inner instanceof ui.Panel) {
                        ((ui.Panel)inner).l1().I0(30);
                    }
                }
            }
        }
    }

    /**
     * Fills the report template with one table row per record whose end date is not before today,
     * in the order the rows were added to rowsByItem. Any exception returns a fixed error text
     * instead of a partial report. A missing template returns a message naming the template
     * number.
     */
    private String buildReportText() {
        try {
            String fieldATEEnd = "";
            if (reportTemplate == null){
                return "Mensagem 6634 não configurada";
            }
            // When the template has both comment markers, everything up to and including the first
            // "-->" is dropped.
            if (reportTemplate.contains("<!--") && reportTemplate.contains("-->")){
                String fieldHtm = reportTemplate;
                reportTemplate = fieldHtm.substring(fieldHtm.indexOf("-->") + 3, reportTemplate.length());
            }

            // Both line-break characters are passed through StringUtils.a with an empty string
            // before the row template is located.
            reportTemplate = util.StringUtils.a(reportTemplate,"\r","");
            reportTemplate = util.StringUtils.a(reportTemplate,"\n","");

            Date now = new Date();
            Calendar todayCalendar = truncateToDay(now);


            // the last table row of the template is repeated once per medicament
            int positionInicioTable = reportTemplate.lastIndexOf("<tr");
            // Split example: "<table><tr>H</tr><tr>$P{SEQ}</tr></table>" gives header
            // "<table><tr>H</tr>", row "<tr>$P{SEQ}</tr>" and footer "</table>", where the +5 is
            // the length of "</tr>". A template without "<tr" makes substring throw, and the
            // method then returns its error text.
            int positionFinalTable = reportTemplate.lastIndexOf("</tr>");
            String header = reportTemplate.substring(0,positionInicioTable);
            String footer = reportTemplate.substring(positionFinalTable + 5,reportTemplate.length());
            String linhaDet = reportTemplate.substring(positionInicioTable,positionFinalTable + 5);


            StringBuilder sbReport = new StringBuilder();
            // Iterates the rowsByItem keys, so the order is the one from the last load, not any
            // drag made since.
            for (widgets.SelectableRow selRow : (Set<widgets.SelectableRow>) rowsByItem.keySet()) {
                Record rec = (Record) rowsByItem.get(selRow);
                String fieldSEQ = ((Integer) rec.getField("SEQ").getValue()).toString();
                String fieldSCMATERIAL = rec.getField("SCMATERIALNAME").getString();
                if (fieldSCMATERIAL == null){
                    fieldSCMATERIAL = "";
                }
                String fieldAlternative = rec.getField("ALTERNATENAME").getString();
                if (fieldAlternative == null){
                    fieldAlternative = "";
                }
                String fieldMedicament = rec.getField("MEDICAMENT").getString();
                if (fieldMedicament == null){
                    fieldMedicament = "";
                }
                String fieldDosage = rec.getField("DOSAGE").getString();
                if (fieldDosage == null){
                    fieldDosage = "";
                }
                String fieldDE = "";
                Date data = (Date) rec.getField("STARTDATE").getValue();
                if (data != null){
                    String strTemporary = IwMobileApp.getInstance().formatDateTime(data);
                    fieldDE = strTemporary.substring(0, strTemporary.indexOf((" ")));
                }

                data = (Date) rec.getField("ENDDATE").getValue();
                if (data != null){
                    String strTemporary = IwMobileApp.getInstance().formatDateTime(data);
                    fieldATEEnd = strTemporary.substring(0, strTemporary.indexOf((" ")));
                    // expired medicaments are left out of the report
                    if (truncateToDay(data).before(todayCalendar)){
                        // The skip happens after fieldATEEnd is set, but that value is reassigned
                        // on every pass before use, so it does not reach the next row.
                        continue;
                    }
                } else {
                    fieldATEEnd = "";
                }


                // COMMENTS is read here even though the cards do not show it. A null value becomes
                // an empty string like the other text fields.
                String fieldComments = rec.getField("COMMENTS").getString();
                if (fieldComments == null){
                    fieldComments = "";
                }

                // Each $P{...} token in the row template is passed with its record value to
                // StringUtils.a, one field after another.
                String linhaItem = util.StringUtils.a(linhaDet,"$P{SEQ}",fieldSEQ);
                linhaItem = util.StringUtils.a(linhaItem,"$P{SCMATERIALNAME}",fieldSCMATERIAL);
                linhaItem = util.StringUtils.a(linhaItem,"$P{ALTERNATENAME}",fieldAlternative);
                linhaItem = util.StringUtils.a(linhaItem,"$P{MEDICAMENT}",fieldMedicament);
                linhaItem = util.StringUtils.a(linhaItem,"$P{DOSAGE}",fieldDosage);
                linhaItem = util.StringUtils.a(linhaItem,"$P{STARTDATE}",fieldDE);
                linhaItem = util.StringUtils.a(linhaItem,"$P{ENDDATE}",fieldATEEnd);
                linhaItem = util.StringUtils.a(linhaItem,"$P{COMMENTS}",fieldComments);

                sbReport.append(linhaItem);
            }

            // Header and footer wrap the joined rows; with no rows kept, the result is just the
            // header followed by the footer.
            sbReport = new StringBuilder(header).append(sbReport.toString()).append(footer);
            return sbReport.toString();
        } catch (Exception e){
            return "Error performing tags medicaments in use";
        }

    }

    /**
     * Resets the row map, loads the template message and the patient id, then starts the list
     * load. A failure in either synchronous step shows an error and skips the load.
     */
    private void loadData() {
        try {
            rowsByItem = new LinkedHashMap();

            // The same number appears in buildReportText's message for a missing template.
            this.reportTemplate = ComponentFactory.loadMessageText(connection,6634L);

            this.patientId = loadPatientId(connection.getAdmissionId());
            reloadMedicaments();
        } catch (Exception e) {
            MessageBox.show(MessageType.ERROR, DialogOptions.OK,e.getMessage());
        }
    }

    /**
     * Creates the four buttons that buildLayout places; the constructor calls it before
     * buildLayout.
     */
    private void createButtons(){

        newButton =   createNewButton();
        editButton = createEditButton();
        deleteButton =  createDeleteButton();
        sequenceButton =  createSequenceButton();

    }

    /**
     * Numbers the rows 1, 2, 3 in their current on-screen order. If any row's stored Seq differs,
     * it sends ID and the new SEQ for every row to CapMedicamentInUse in one UpdRecord call, then
     * reloads. Example: rows stored as 1, 2, 3 and dragged so the second shows first: the record
     * stored as 2 gets 1, the one stored as 1 gets 2, and the third keeps 3.
     */
    private void saveSequence() {
        RecordSet rs = new RecordSet();
        boolean changed = false;
        int position = 0;
        for (int ix = 0; ix < itemPanel.X7(); ++ix) {
            ui.Component comp = itemPanel.V7(ix);
            if (comp instanceof widgets.SelectableRow) {
                widgets.SelectableRow row = (widgets.SelectableRow)comp;
                Record rec = (Record)rowsByItem.get(row);
                // The pre-increment sets position to this row's new number before the comparison.
                if ((Integer)rec.getField("Seq").getValue() != ++position) {
                    changed = true;
                }
                DataField id = new DataField("ID", "Long", rec.getField("ID").getValue());
                DataField sequence = new DataField("SEQ", "Integer", position);
                Record newRec = new Record();
                newRec.add(id);
                newRec.add(sequence);
                rs.add(newRec);
            }
        }
        // With nothing changed, only the hint about pressing and dragging is shown and nothing is
        // sent.
        if (!changed) {
            MessageBox.show(MessageType.INFORMATION, DialogOptions.OK, "Para alterar a sequência dos medicamentos, pressione um item e segure até que possa arrastá-lo. Solte-o na posição desejada e aperte este botão para salvar a nova sequência.");
            return;
        }
        try {
            if (!rs.records.isEmpty()) {

                Map<String, Object> inputParams = new HashMap<String, Object>();
                inputParams.put("rsInput", rs);
                inputParams.put("TableName", "CapMedicamentInUse");

                response = connection.execute(
                "BOSetDpcExec",
                "MtsSetExeDpcTable",
                "UpdRecord",
                inputParams
                );
                MessageBox.show(MessageType.INFORMATION, DialogOptions.OK, "Operação concluída");
                reloadMedicaments();
            }
        } catch (ServiceException e) {
            MessageBox.show(MessageType.ERROR, DialogOptions.OK, e.getMessage());
        }
    }

    /**
     * Requests the patient's list asynchronously with GetMedicamentInUse, filtered by IDPATIENT
     * with an empty rsInput. Before that, it puts a loading image in the list and shows a toast
     * saying whether the data comes from the server or the cache. The callback replaces the list
     * when the reply arrives.
     */
    private void reloadMedicaments(){
        itemPanel.B8();
        itemPanel.o();
        Record rec = new Record();
        DataField idPatient = new DataField("IDPATIENT","Long",patientId);
        rec.add(idPatient);

        RecordSet rsFilter = new RecordSet();
        rsFilter.add(rec);
        Map<String,Object> inputParams = new HashMap();
        inputParams.put("rsFilter",rsFilter);
        inputParams.put("rsInput",new RecordSet());
        // Midnight of today is computed once, when the request is made, and captured by the
        // callback for sortByExpiry. The variables are final so the anonymous class can use them.
        final Date now = new Date();
        final Calendar todayCalendar = Calendar.getInstance();
        todayCalendar.setTime(now);
        todayCalendar.set(Calendar.HOUR_OF_DAY,0);
        todayCalendar.set(Calendar.MINUTE,0);
        todayCalendar.set(Calendar.SECOND,0);
        todayCalendar.set(Calendar.MILLISECOND,0);
        ServiceCallback<Map<String,RecordSet>> callback = new ServiceCallback<Map<String, RecordSet>>() {
            @Override
            public void onFailure(ServiceError error) {
                // On failure the row map is cleared and response is reset to null, so later
                // lookups find no rows.
                itemPanel.B8();
                rowsByItem.clear();
                MedicamentsInUsePanel.this.Y9().Q7();
                MessageBox.show(MessageType.ERROR, DialogOptions.OK, error.getMessage());
                response = null;
            }

            @Override
            public void onSuccess(Map<String, RecordSet> response) {
                // The parameter shadows the field of the same name, hence the qualified
                // assignment.
                MedicamentsInUsePanel.this.response = response;
                // A null reply, a missing rsResult or an empty record list all count as no data.
                // The map is cleared and a toast is attempted, with any toast errors ignored.
                if (MedicamentsInUsePanel.this.response == null || MedicamentsInUsePanel.this.response.get("rsResult") == null || ((RecordSet)MedicamentsInUsePanel.this.response.get("rsResult")).records.isEmpty()) {
                    itemPanel.B8();
                    rowsByItem.clear();
                    try {
                        Toast toast = Toast.makeText(IwMobileApp.getInstance().getPayload(), "Nenhum registro retornado", 0);
                        toast.show();
                    } catch (Exception e){}
                } else {
                    // Active records come first, each group ordered by SEQ, before the rows are
                    // built.
                    RecordSet rs = (RecordSet)response.get("rsResult");
                    displayedResult = sortByExpiry(rs, todayCalendar);
                    showMedicaments(displayedResult);
                }
                MedicamentsInUsePanel.this.Y9().Q7();
            }
        };
        showLoading();
        boolean isOnline = connection.isOnline();
        try {
            String msg = "Dados buscados do Cache ...";
            int duration = 1;
            if (isOnline) {
                msg = "Buscando Dados Servidor ...";
            }
            Toast toast = Toast.makeText(IwMobileApp.getInstance().getPayload(), msg, duration);
            toast.show();
        } catch (Exception e) {}

        // Returns at once; all list updates happen in the callback above.
        connection.executeAsync("BOGetCapExec","MtsGetExeCareProgram","GetMedicamentInUse",inputParams,callback);

    }

    /**
     * Shows the Running.gif resource with a blank button in the list while the load runs. If
     * reading the image fails, the error text is printed and the image is not added.
     */
    private void showLoading() {
        try {
            itemPanel.B8();
            InputStream is = ui.Application.f0().m0(Screen.class, "/Running.gif");
            itemPanel.i7(layouts.BoxLayout.n(new Button2(" "), new widgets.GifPanel(util.IOUtils.i0(is,1177720))));
        } catch (IOException e) {
            System.out.println(e.getMessage());
        }
        o();
    }

    /**
     * Builds one SelectableRow per record, pairs each with the card at the same index from
     * buildItemPanels and records the pair in rowsByItem. A null or empty set leaves the map
     * empty. A first record carrying an Error field shows that text instead of rows.
     */
    private void showMedicaments(RecordSet rs) {
        rowsByItem.clear();
        ui.ButtonGroup group = new ui.ButtonGroup();
        if (rs == null || rs.records.isEmpty()) return;
        // The error check looks only at the first record and relies on getField returning null
        // when the field is absent.
        if ((rs.records.get(0)).getField("Error") != null){
            MessageBox.show(MessageType.ERROR, DialogOptions.OK, "Erro na execução da pesquisa.\n" + "[" + ((rs.records.get(0)).getField("Error")).getString() + "]");
            return;
        }
        itemPanels = buildItemPanels(rs);
        int record = 0;
        for (Record rec : rs.records) {

            // Pairing by index holds because buildItemPanels creates panels in the same order as
            // rs.records.
            ui.Panel panelItem = itemPanels[record];
            widgets.SelectableRow row = new widgets.SelectableRow();
            row.X5(panelItem);
            row.O9(true);
            row.C9(group);
            row.e7("Center", panelItem);
            row.z6("Label");
            styles.Style lastStyle = row.l1();
            lastStyle.I0(0);
            panelItem.l1().I0(30);
            // This listener gives the row's card 90, resets the others to 30 through
            // clearRowStyles, then calls h on the list.
            row.t(ev -> {
                clearRowStyles(row);
                panelItem.l1().I0(90);
                itemPanel.h();
            });
            // pressing a row selects it and lets it be dragged to a new position
            row.g0(ev -> {
                clearRowStyles(row);
                row.P9(true);
                panelItem.l1().I0(90);
                itemPanel.h();
                row.y5(true);
                row.D4(ev.h(), ev.i());
            });
            // On release, when l3() is true, y5 is called with false, undoing the y5(true) set by
            // the press listener.
            row.e0(ev -> {
                if (row.l3()) {
                    row.y5(false);
                }
            });
            itemPanel.d7(row);
            // Each row added to the list is also put in the map, so getSelectedRow, saveSequence
            // and buildReportText find a record for every row shown.
            rowsByItem.put(row, rec);
            ++record;
        }
        itemPanel.h();
    }

    /**
     * Splits the records into active ones (no end date, or an end date today or later) and expired
     * ones (end date at midnight before todayCalendar). It sorts each group by SEQ and returns the
     * active group followed by the expired one. Example: A (SEQ 2, ended five days ago), B (SEQ 1,
     * no end) and C (SEQ 3, ends in two days) come out as B, C, A. A null or empty set is returned
     * unchanged.
     */
    private RecordSet sortByExpiry(RecordSet rs, Calendar todayCalendar){
        if (rs == null || rs.records.isEmpty()){
            return rs;
        }
        RecordSet rsItensActivated = new RecordSet();
        RecordSet rsItensExpired = new RecordSet();
        for (Record rec : rs.records){
            Date data = (Date)rec.getField("ENDDATE").getValue();
            Calendar  calendarWork = Calendar.getInstance();
            if (data != null) {
                calendarWork.setTime((Date)data);
                calendarWork.set(Calendar.HOUR_OF_DAY,0);
                calendarWork.set(Calendar.MINUTE,0);
                calendarWork.set(Calendar.SECOND,0);
                calendarWork.set(Calendar.MILLISECOND,0);
                if (calendarWork.before(todayCalendar)){
                    rsItensExpired.add(rec);
                } else {
                    rsItensActivated.add(rec);
                }
            } else {
                rsItensActivated.add(rec);
            }
        }

        //Sort sequence
        rsItensActivated = sortBySequence(rsItensActivated);
        rsItensExpired = sortBySequence(rsItensExpired);


        // A fresh set is built, so the set passed in keeps its original order.
        RecordSet rsResult = new RecordSet();
        for (Record rec : rsItensActivated.records){
            rsResult.add(rec);
        }
        for (Record rec : rsItensExpired.records){
            rsResult.add(rec);
        }
        return rsResult;

    }

    /**
     * Orders records by SEQ by scanning the set once per number, from the lowest SEQ upward, and
     * appending each record whose SEQ equals the current number. Records sharing a number keep
     * their input order. Example: SEQ 5, 3, 4 start at 3, and the passes for 3, 4 and 5 give 3, 4,
     * 5. A gap costs extra passes: SEQ 1 and 10 take ten passes.
     */
    private RecordSet sortBySequence (RecordSet rsItensToSort){
        if (rsItensToSort == null || rsItensToSort.records.isEmpty()){
            return rsItensToSort;
        }

        RecordSet rsWork = new RecordSet();
        for (Record rec : rsItensToSort.records){
            rsWork.add(rec);
        }

        RecordSet rsResult = new RecordSet();
        int seq = 1;
        boolean finished = false;
        // A first pass finds the smallest SEQ, so the scan does not start below it.
        Integer SeqMinor = (Integer)rsWork.records.get(0).getField("SEQ").getValue();
        for (Record rec : rsWork.records){
            Integer seqWork = (Integer)rec.getField("SEQ").getValue();
            if (seqWork < SeqMinor){
                SeqMinor = seqWork;
            }
        }
        seq = SeqMinor;

        while (!finished){
            for (Record rec : rsWork.records){
                Integer seqWorkScan = (Integer)rec.getField("SEQ").getValue();
                if ((seq == seqWorkScan)){
                    rsResult.add(rec);
                }
            }
            ++seq;
            // Stops once every input record has been appended. Each record's SEQ equals exactly
            // one number, so each record is appended once.
            finished = (rsResult.records.size() == rsItensToSort.records.size());
        }
        return rsResult;
    }

    /**
     * Public entry for the report text; each call rebuilds it from the current rows and the stored
     * template.
     */
    public String getReportText (){
        return buildReportText();
    }

}
