/*
 * Holds one intercurrence record of an admission as a single-row RecordSet and carries it through
 * create, text update, close and reopen. Each write builds a row set for the UpdIntercurrent
 * service and then refreshes from GetIntercurrent. Static maps are filled on construction and
 * shared by every instance: configuration rows by ID and by type, and classification names by
 * type. getConfigLong, getDeadlineDays and the name getters read those maps. Save paths can also
 * check and send a questionnaire row for the chosen classification, and a successful write may
 * send a notification whose message ID comes from the cached configuration row.
 */
package app.complication;

import api.DataField;
import api.Record;
import api.RecordSet;
import api.ServiceException;
import api.Session2;

import app.admission.TextInputDialog;
import app.format.DateFormatter2;
import app.model.CacheManager;
import app.model.ComponentFactory;
import app.model.ComponentFactory2;
import app.model.DialogOptions;
import app.model.Form;
import app.model.MessageBox;
import app.model.MessageType;
import app.model.UserRecord;

import com.iw.mobile.ColorPalette;
import com.iw.mobile.IwMobileApp;

import graphics.Colors;

import layouts.BorderLayout;
import layouts.FlowLayout;
import layouts.BoxLayout;

import styles.Style;
import styles.StyleFactory;

import util.StringUtils;

import ui.Button2;
import ui.IconFactory;
import ui.Panel;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Every accessor reads row 0 of the record, so a row must exist before getValue, setValue or getId
 * is called; the constructor ensures this by building a blank row when none is given.
 */
public class Intercurrence
{
    
/**
 * Upper-case field names that saveRecord demands before sending; isRequired matches against them
 * exactly, with case counting.
 */
private static final List<String> requiredKeys = new ArrayList<String>();
/**
 * Display captions keyed by upper-case field name, read through getLabel.
 */
private static final HashMap<String, String> labels;

/**
 * Maps an intercurrence type (Integer) to a RecordSet of its configuration rows; it is static, so
 * all instances share it, and loadCaches fills it only while it is empty.
 */
private static HashMap rowsByType;
/**
 * Maps a configuration row ID (Long) to its Record; IDINTERCURRENTCFG of the current record is the
 * key used by getConfigLong and getDeadlineDays.
 */
private static HashMap rowsById;

// para cada tipo de DPC, haverá uma lista de classificações
private static HashMap classifByType;

/**
 * Questionnaire table name last passed to initQuestions.
 */
private String tableName = null;
/**
 * Lazily built single-row questionnaire data for the chosen classification; it stays null until
 * initQuestions succeeds, and it is reused by later saves.
 */
private RecordSet questions = null;
private Session2 context;
/**
 * The intercurrence data itself; reload replaces it with the service result.
 */
private RecordSet record;
/**
 * Admission values supplied by the caller; initRecord reads idAdmission as a String and
 * sendNotification reads PatientName.
 */
private HashMap<String, Object> admissionData;
private ComponentFactory2 formFactory;


static
{
    requiredKeys.add("IDINTERCURRENTCFG");
    requiredKeys.add("IDINTERCLASSIF");
    requiredKeys.add("STARTDATE");
    requiredKeys.add("DEADLINE");
    requiredKeys.add("TEXT");


    labels = new HashMap<String, String>();
    labels.put("ID", "ID");
    labels.put("PATIENTNAME", "Nome");
    labels.put("IDINTERCLASSIF", "Classificação");
    labels.put("INTERCURRENTTYPE", "Tipo");
    labels.put("IDINTERCURRENTCFG", "Grau de urgência");
    labels.put("STATUS", "Status");
    labels.put("TEXT", "Texto");
    labels.put("TEXTTREAT", "Ações Tomadas");
    labels.put("STARTDATE", "Data Inicio");
    labels.put("ENDDATE", "Data Término");
    labels.put("DEADLINE", "Dt. Máx. Resolução");

    rowsByType = new HashMap();
    rowsById = new HashMap();
    classifByType = new HashMap();

}

/**
 * A null record creates a new blank intercurrence; a given record is completed with the control
 * fields the update service calls expect.
 */
public Intercurrence(Session2 context, ComponentFactory2 formFactory,
        RecordSet record, HashMap<String, Object> data)
{
    this.context = context;
    this.admissionData = data;
    this.formFactory = formFactory;
    this.record = record;

    if (record == null)
        initRecord();
    else
    {
        // _SETNULL is inserted at position 0 rather than appended, which matches the position
        // initRecord and initQuestions give it.
        if (!ComponentFactory.hasField(record, "_SETNULL"))
        {
            this.record.rows.get(0).fields
                    .add(0, new DataField("_SETNULL", "String", "|"));
        }
        if (!ComponentFactory.hasField(record, "INTERCURRENTDESCRFMT"))
        {
            this.record.rows.get(0).addField(
                    new DataField("INTERCURRENTDESCRFMT", "String", null));
        }
        if (!ComponentFactory.hasField(record, "NEWLINETIME"))
        {
            this.record.rows.get(0).addField(
                    new DataField("NEWLINETIME", "Date", new Date()));
        }

        // These two are added even when the record already has them; _NEWROW 0 marks the row as an
        // existing one, unlike the 1 used by initRecord.
        this.record.rows.get(0).addField(new DataField("_KEYNAME", "String", "ID"));
        this.record.rows.get(0).addField(new DataField("_NEWROW", "String", 0));
    }

    // A cache load failure is discarded, so the object is still built; the name and config getters
    // then return null, empty or zero values.
    try
    {
        loadCaches(context);
        loadClassifications(context);
    }
    catch (Exception e)
    {
    }

}


/**
 * Builds the parameter list for a notification template and sends it for the admission; a null
 * message ID sends nothing.
 */
private void sendNotification(String text, Long idMessage) throws Exception
{

    if (idMessage == null)
        return;

    // The classification lookup needs a map for this type in classifByType; with none, the cast
    // map is null and the call throws to the caller.
    Integer type = (Integer) this.getValue("IntercurrentType");
    String classifName = ((HashMap<Long, String>) classifByType.get(type))
            .get((Long) getValue("IDInterclassif"));

    // Parameter order is type name, classification name, level name, patient name, admission ID,
    // payer name, then the current time; the template reads them by position, so keep this order.
    ArrayList list = new ArrayList();

    list.add(CacheManager.getConstantValue(context, "K_CAP_INTERCURRENT_TYPE",
            (int) getValue("IntercurrentType")));

    list.add(classifName);

    list.add(CacheManager
            .getConstantValue(context, "K_CAP_INTERCURRENT_LEVEL",
                    (int) getValue("IntercurrentLevel")));

    list.add((String) this.admissionData.get("PatientName"));

    list.add(this.getValue("IDAdmission").toString());

    list.add((String) this.getValue("EnterprisePayerName"));

    DateFormatter2 formatter = new DateFormatter2("dd/MM/yyyy HH:mm:ss");
    list.add(formatter.format(new Date()));

    // Each element is cast to String while the array is copied, so every value added above must be
    // a String or null.
    String[] arr = (String[]) list.toArray(new String[]
    {});

    ComponentFactory.sendMessage(context,
            this.getValue("IDADMISSION").toString(), idMessage.toString(), arr);

}

private String translate(String term)
{
    return CacheManager.translate(context, term);
}

/**
 * Loads every configuration row and adds the translated level name under both NAME and
 * INTERCURRENTLEVELNAME; any failure is swallowed and null is returned.
 */
private static RecordSet loadConfigByType(Session2 context, Integer type)
{
    try
    {
        RecordSet params = new RecordSet();
        // This Record is never added to params, so the query is sent with an empty filter.
        new Record().addField(new DataField("IntercurrentType", "Integer", type));

        RecordSet rs = ComponentFactory.query(context, "CapIntercurrentCfg",
                new RecordSet(), params, "IntercurrentType");
        String levelName;
        for (Record row : rs.rows)
        {
            // INTERCURRENTLEVEL must hold an Integer, because it is unboxed to look up the
            // constant's text.
            levelName = CacheManager.getConstantValue(context,
                    "K_CAP_INTERCURRENT_LEVEL",
                    (Integer) row.get("INTERCURRENTLEVEL").getValue());

            row.addField(new DataField("NAME", "String", levelName));

            row.addField(new DataField("INTERCURRENTLEVELNAME", "String", levelName));
        }
        return rs;
    }
    catch (Exception e)
    {
    }

    return null;
}

/**
 * Groups every classification row by its IntercurrentType into classifByType. It runs on each
 * construction and does not clear the map, so a repeated ID just overwrites its earlier name.
 */
private static void loadClassifications(Session2 context) throws Exception
{

    // lista de todas as classificações (sem filtro)
    RecordSet rs = ComponentFactory.query(context,
            "CapInterClassif", new RecordSet(), new RecordSet(),
            "IntercurrentType");

    Integer type;
    HashMap classifList;

    for (Record row : rs.rows)
    {
        type = (Integer) row.get("IntercurrentType").getValue();
        // The first row of a type creates its map; later rows of that type reuse it, and put keeps
        // the same map in place.
        classifList = (HashMap<Long, String>) classifByType.get(type);
        if (classifList == null)
            classifList = new HashMap();
        classifList.put(row.get("ID").getValue(), row.get("Classification").getString());
        classifByType.put(type, classifList);
    }

}

/**
 * Fills rowsById and rowsByType from the configuration query, but only while rowsByType is empty,
 * so the first successful load serves every later instance.
 */
private static void loadCaches(Session2 context) throws Exception
{
    // cache de configs, por id
    Long id;
    Integer type;
    RecordSet aux;
    if (rowsByType.size() == 0)
    {
        // If the query failed and returned null, the loop below throws; the constructor ignores
        // that, and the next construction tries again because the maps stay empty.
        RecordSet rs = loadConfigByType(context, null);
        for (Record row : rs.rows)
        {
            id = (Long) row.get("ID").getValue();
            rowsById.put(id, row);

            type = (Integer) row.get("IntercurrentType").getValue();
            aux = (RecordSet) rowsByType.get(type);
            if (aux == null)
                aux = new RecordSet();
            aux.addRow(row);
            rowsByType.put(type, aux);
        }

    }

}

/**
 * Sets the intercurrence back to open (STATUS 0, ENDDATE cleared) through UpdIntercurrent, then
 * copies the sent values into the local record.
 */
public boolean reopen()
{
    RecordSet rs = new RecordSet();
    Record record = new Record();
    // This _SETNULL value differs from the plain "|" sent by the other writes.
    record.addField(new DataField("_SETNULL", "String", "|3|"));
    record.addField(new DataField("ID", "Long", this.getId()));
    record.addField(new DataField("STATUS", "Integer", 0));
    record.addField(new DataField("ENDDATE", "Date", null));
    record.addField(new DataField("TIMESTAMPCTRTEXT", "Long",
            (Date) getValue("TIMESTAMPCTRTEXT")));
    record.addField(new DataField("TIMESTAMPCTRTREAT", "Long",
            (Date) getValue("TIMESTAMPCTRTREAT")));

    record.addField(new DataField("_KEYNAME", "String", "ID"));
    record.addField(new DataField("_NEWROW", "String", 0));

    rs.addRow(record);

    // Every field is flagged as modified so that all of them, including the null ENDDATE, are part
    // of the update.
    for (DataField field : record.fields)
        field.setModified(true);

    boolean success = false;

    try
    {
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("rsInput", rs);

        context.callService("BOSetCapExec",
                "NetSetExeCareProgram", "UpdIntercurrent", params);

        Long infoId = this.getId();

        ComponentFactory.logEvent(context, 5, 29, infoId,
                "Reabertura intercorrência");

        // This local copy runs only after the service call succeeds; setValue drops names the
        // local record lacks, such as _KEYNAME when it is missing.
        for (DataField field : record.fields)
            this.setValue(field.getName(), field.getValue());

        MessageBox.showMessage(MessageType.INFORMATION, DialogOptions.OK, 6005);
        success = true;
    }
    catch (ServiceException e)
    {
        MessageBox.showText(MessageType.ERROR, DialogOptions.OK,
                "Falha reabertura intercorrência: "
                        + ComponentFactory
                        .formatError(e.getError()));
    }
    catch (Exception e)
    {
        e.printStackTrace();
        MessageBox.showText(MessageType.ERROR, DialogOptions.OK,
                "Falha reabertura intercorrência: " + e.getMessage());
    }

    return success;
}

/**
 * Fetches the record again by ID through GetIntercurrent and replaces the whole RecordSet. It does
 * nothing for an unsaved record (ID null), and errors are only printed, which leaves the old
 * record in place.
 */
public void reload()
{
    try
    {
        if (this.getId() == null)
            return;

        RecordSet rs = new RecordSet();
        Record record = new Record();

        record.addField(new DataField("ID", "Long", this.getId()));
        rs.addRow(record);

        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("rsInput", new RecordSet());
        params.put("rsFilter", rs);
        Map<String, Object> ret = context.callService("BOGetCapExec",
                "NetGetExeCareProgram", "GetIntercurrent", params);

        this.setRecord((RecordSet) ret.get("rsResult"));
    }
    catch (Exception e)
    {
        e.printStackTrace();

    }

}

/**
 * Plain save from the form; the record text gets a signature and the result is sent as a full row.
 */
public boolean save(String tableName, ArrayList<Long> classifList)
{
    return saveRecord(tableName, classifList, false);
}

/**
 * Validates the questionnaire and required fields, stamps the text with the user's signature,
 * sends the record, reloads it, logs the event and sends the update notification; the return value
 * says whether the save went through.
 */
public boolean saveRecord(String tableName, ArrayList<Long> classifList,
        boolean calledFromDynamicQuestion)
{
    Long idClassification = (Long) this.getValue("IDINTERCLASSIF");

    // The questionnaire applies only when a table is given and the chosen classification is in
    // classifList; classifList must be non-null whenever the other two are set.
    if (tableName != null && idClassification != null
            && classifList.contains(idClassification))
    {
        // required question validation
        Form questionForm = QuestionnaireScreen
                .getForm(context, idClassification);

        // A failed initQuestions resets questions to null and aborts the save, so the next attempt
        // queries the table again.
        if (questions == null)
        {
            try
            {
                this.initQuestions(tableName);
            }
            catch (ServiceException e)
            {
                MessageBox.showText(MessageType.ERROR, DialogOptions.OK,
                        "Falha Salva ocorrência: "
                                + ComponentFactory.formatError(e.getError()));
                System.out.println(e.getError().getDescription());
                questions = null;
                return false;
            }
            catch (Exception e)
            {
                MessageBox.showText(MessageType.ERROR, DialogOptions.OK,
                        "Falha Salva ocorrência: " + e.getMessage());
                questions = null;
                return false;
            }
        }

        // A field is missing only when the questionnaire form marks it mandatory and its value is
        // null; each caption goes on its own line in the detail text.
        Record record = questions.rows.get(0);
        String notFilled = "";
        for (DataField field2 : record.fields)
        {
            String fieldName = field2.getName();
            if (questionForm.getField(fieldName) != null
                    && questionForm.getField(fieldName).isMandatory() && field2.getValue() == null)
            {
                notFilled += "\n" + questionForm.getField(fieldName).getCaption();
            }
        }

        if (notFilled.length() > 0)
        {
            MessageBox.showMessageWithDetail(MessageType.ATTENTION, DialogOptions.OK, 6971,
                    notFilled);
            return false;
        }

        // EVENTDATE is refreshed only when answers changed, so an unchanged questionnaire keeps
        // its earlier event date.
        if (questions.hasChanges())
        {
            record.get("EVENTDATE").setValue(new Date());
        }
    }

    String notFilled = "";

    // Only names listed in requiredKeys are checked, and a missing field whose name has no
    // translation does not block the save. For example, a null TEXT translated as "Texto" yields
    // "\nTexto", message 6054 is shown and false is returned.
    for (DataField field : this.record.rows.get(0).fields)
    {
        if (!isRequired(field.getName()) || field.getValue() != null)
            continue;

        String label = translate(field.getName());
        if (label != null)
            notFilled += "\n" + label;
    }

    if (notFilled.length() > 0)
    {
        MessageBox.showMessageWithDetail(MessageType.ATTENTION, DialogOptions.OK, 6054, notFilled);
        return false;
    }

    // text
    String text = (String) getValueOrDefault("TEXT", "");

    UserRecord user = IwMobileApp.getInstance().getActiveService().getSessionInfo()
    .getUser();
    String registryID = user.getNotes();
    String registryType = CacheManager.getConstantValue(context,
    "K_GLB_REGISTRY_TYPE", user.getSequence());

    // From the questionnaire path the signature is appended to the existing text with a fixed
    // comment; otherwise it is placed before the user's text, stored back into TEXT, and
    // INTERCURRENTTYPE is cleared.
    if (calledFromDynamicQuestion)
    {
    text = text + "\n\n" + translate("Professional") + ": "
    + context.getUserName() + "\n" + translate("RegistryNumber")
    + ": " + "( " + registryType + " )" + " "
    + registryID + "\n" + translate("RegisterDate")
    + ": "
    + new DateFormatter2("dd/MM/yyyy HH:mm:ss")
    .format(new Date()) + "\n"
    + translate("Comment") + ": "
    + translate("DYNAMIC QUESTIONS");
    }
    else{
    text = "\n" + translate("Professional") + ": " + context.getUserName() + "\n"
    + translate("RegistryNumber") + ": " + "( " + registryType + " )" + " "
    + registryID + "\n" + translate("RegisterDate") + ": "
    + new DateFormatter2("dd/MM/yyyy HH:mm:ss").format(new Date())
    + "\n" + translate("Comment") + ": " + text;

    this.setValue("TEXT", text);
    this.setValue("INTERCURRENTTYPE", null);
    }

    // "\r\n" is replaced first so that a Windows line break turns into a single <br/>; for
    // example, "a\r\nb" gives "a<br/>b" instead of two breaks.
    String strInterc = StringUtils.replace(text, "\r\n", "<br/>");
    strInterc = StringUtils.replace(strInterc, "\n", "<br/>");
    strInterc = StringUtils.replace(strInterc, "\r", "<br/>");

    try
    {
        HashMap<String, Object> params = new HashMap<String, Object>();

        // The questionnaire path sends a reduced row that carries only the identifiers,
        // concurrency timestamps and the new text; the plain path sends the whole record.
        if (calledFromDynamicQuestion)
        {

        RecordSet rs = new RecordSet();
        Record record = new Record();
        rs.addRow(record);
        record.addField(new DataField("_SETNULL", "String", "|"));
        record.addField(new DataField("ID", "Long", this.getId()));
        record.addField(new DataField("IDADMISSION", "Long", (Long) getValue("IDAdmission")));
        record.addField(new DataField("IDTEXT", "Long", (Long) getValue("IDTEXT")));
        record.addField(new DataField("TEXT", "String", text));
        record.addField(new DataField("TIMESTAMPCTRTEXT", "Long", (Date) getValue("TIMESTAMPCTRTEXT")));
        record.addField(new DataField("TIMESTAMPCTRTREAT", "Long", (Date) getValue("TIMESTAMPCTRTREAT")));
        record.addField(new DataField("INTERCURRENTDESCRFMT", "String", strInterc));
        record.addField(new DataField("_KEYNAME", "String", "ID"));
        record.addField(new DataField("_NEWROW", "Integer", (int) 0));

        params.put("rsInput", rs);

        }

        else{
        // Here record is the instance RecordSet, because the local Record above exists only inside
        // the if block.
        record.rows.get(0).get("INTERCURRENTDESCRFMT").setValue(strInterc);
        params.put("rsInput", record);
        }

        if (tableName != null && questions != null)
        {
            params.put("rsQuestionDynamic", questions);
            params.put("TableName", tableName);
        }
        Map<String, Object> resp = context
                .callService("BOSetCapExec",
                        "NetSetExeCareProgram",
                        "UpdIntercurrent", params);
        RecordSet rs = (RecordSet) resp.get("rsResult");

        // A new intercurrence takes its generated ID from the result first, since reload below
        // needs an ID to fetch the row.
        if (this.getId() == null)
        {
            DataField id = this.getColumn("ID");
            id.setValue(rs.rows.get(0).get("ID").getValue());
        }

        reload();
        ComponentFactory.logEvent(context, 5, 1, getId(),
        null);
        // The notification is sent after reload, so the config lookup uses the IDINTERCURRENTCFG
        // that was just saved.
        Long idMessage = this.getConfigLong("IDMessageUpd");
        if (idMessage != null)
        sendNotification(text, idMessage);
        MessageBox.showMessage(MessageType.INFORMATION, DialogOptions.OK, 6005);
        return true;
    }
    catch (ServiceException e)
    {
        MessageBox.showText(MessageType.ERROR, DialogOptions.OK,
                "Falha envio registro: "
                        + ComponentFactory
                        .formatError(e.getError()));
        System.out.println(e.getError().getDescription());
    }
    catch (Exception e)
    {
        MessageBox.showText(MessageType.ERROR, DialogOptions.OK,
                "Falha envio registro: " + e.getMessage());
    }

    return false;
}

/**
 * Writes to an existing field after upper-casing the key; an unknown key, a missing row or any
 * other error is silently ignored.
 */
public void setValue(String key, Object value)
{
    try
    {
        record.rows.get(0).get(key.toUpperCase()).setValue(value);
    }
    catch (Exception e)
    {
    }
}

/**
 * Replaces the backing RecordSet; every accessor then reads row 0 of the new set.
 */
public void setRecord(RecordSet record)
{
    this.record = record;
}

/**
 * Prepares the questionnaire row once: it loads rows whose IDREFERENCE is this intercurrence's ID,
 * or builds an empty row from the table's column list, and then adds the control fields the update
 * service reads.
 */
public void initQuestions(String tableName) throws Exception
{
    this.tableName = tableName;
    RecordSet tempQuestion;
    if (questions == null)
    {

        if (this.getId() != null)
        {
            RecordSet params = new RecordSet();
            Record record = new Record();
            record.addField(new DataField("IDREFERENCE", "Long", this.getId()));
            params.addRow(record);

            // A failed query is ignored and falls through to building an empty row.
            try
            {
                tempQuestion = ComponentFactory.query(context, tableName,
                        new RecordSet(), params, "ID");

                questions = tempQuestion;
            }
            catch (ServiceException e)
            {
            }
        }

        if (questions == null || questions.rows.size() == 0)
        {

            questions = new RecordSet();
            Record record = new Record();
            questions.addRow(record);

            // Column metadata supplies each column's name and ATTRIBTYPE; codes 0 to 3 map to
            // Long, Integer, Double and Date, and any other code becomes String. ATTRIBTYPE must
            // not be null, because the switch unboxes it.
            tempQuestion = ComponentFactory.getColumns(context, tableName);

            String fieldName;
            Integer fieldType;
            String type;
            for (Record field : tempQuestion.rows)
            {
                fieldName = field.get("COLUMNNAME").getString();
                fieldType = (Integer) field.get("ATTRIBTYPE").getValue();
                type = null;
                switch (fieldType)
                {
                case 0:
                    type = "Long";
                    break;
                case 1:
                    type = "Integer";
                    break;
                case 2:
                    type = "Double";
                    break;
                case 3:
                    type = "Date";
                    break;
                default:
                    type = "String";
                }

                record.addField(new DataField(fieldName, type, null));
            }

            // The table must have IDREFERENCE and EVENTDATE columns; the new row links to this
            // intercurrence, which is still null for an unsaved one.
            record.get("IDREFERENCE").setValue(this.getId());
            record.get("EVENTDATE").setValue(new Date());

        }

        Record record = questions.rows.get(0);
        record.fields.add(0, new DataField("_SETNULL", "String", "|"));
        record.addField(new DataField("_KEYNAME", "String", "ID"));
        // _NEWROW is 1 when the questionnaire row has no ID yet, meaning an insert, and 0 for an
        // existing row; the row must have an ID field.
        record.addField(new DataField("_NEWROW", "Integer", record
                .get("ID").getValue() == null ? 1
                        : 0));

    }

}

/**
 * Asks for new text and appends it with the user's signature to the current text. It then sends a
 * reduced row, reloads, logs and sends the evolution notification. It returns false when the
 * dialog is not confirmed or the service fails.
 */
public boolean updateText()
{
    TextInputDialog dialog = new TextInputDialog(context,
            "Intercorrência", null, 1000, true);

    if (IwMobileApp.getInstance().isIosDevice())
        dialog.setIosLayout(true);

    dialog.setBounds(100, 100, 10, 10);

    if (!dialog.isConfirmed())
        return false;

    String text = dialog.getText();

    UserRecord user = IwMobileApp.getInstance().getActiveService().getSessionInfo()
            .getUser();
    String registryID = user.getNotes();
    String registryType = CacheManager.getConstantValue(context,
            "K_GLB_REGISTRY_TYPE", user.getSequence());

    // getText may itself call reload first when TEXT is null, so the appended history is the
    // stored one.
    text = this.getText() + "\n\n" + translate("Professional") + ": "
            + context.getUserName() + "\n" + translate("RegistryNumber") + ": "
            + "( " + registryType + " )" + " " + registryID + "\n"
            + translate("RegisterDate") + ": "
            + new DateFormatter2("dd/MM/yyyy HH:mm:ss").format(new Date())
            + "\n" + translate("Comment") + ": " + text;

    String strInterc = StringUtils.replace(text, "\r\n", "<br/>");
    strInterc = StringUtils.replace(strInterc, "\n", "<br/>");
    strInterc = StringUtils.replace(strInterc, "\r", "<br/>");

    RecordSet rs = new RecordSet();
    Record record = new Record();
    rs.addRow(record);
    record.addField(new DataField("ID", "Long", this.getId()));
    record.addField(new DataField("IDADMISSION", "Long", (Long) getValue("IDAdmission")));
    record.addField(new DataField("TIMESTAMPCTRTEXT", "Long", (Date) getValue("TIMESTAMPCTRTEXT")));
    record.addField(new DataField("TIMESTAMPCTRTREAT", "Long", (Date) getValue("TIMESTAMPCTRTREAT")));
    record.addField(new DataField("IDTEXT", "Long", (Long) getValue("IDTEXT")));
    record.addField(new DataField("TEXT", "String", text));
    record.addField(new DataField("INTERCURRENTDESCRFMT", "String", strInterc));
    record.addField(new DataField("_KEYNAME", "String", "ID"));
    record.addField(new DataField("_NEWROW", "Integer", (int) 0));

    try
    {
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("rsInput", rs);

        Map<String, Object> resp = context
                .callService("BOSetCapExec",
                        "NetSetExeCareProgram",
                        "UpdIntercurrent", params);
        rs = (RecordSet) resp.get("rsResult");

        reload();
        ComponentFactory.logEvent(context, 5, 1, this.getId(),
                null);
        Long idMessage = this.getConfigLong("IDMessageEvol");
        // The notification uses getText after reload, meaning the text as stored by the service.
        if (idMessage != null)
            sendNotification(this.getText(), idMessage);

        MessageBox.showMessage(MessageType.INFORMATION, DialogOptions.OK, 6005);
        return true;

    }
    catch (ServiceException e)
    {
        MessageBox.showText(MessageType.ERROR, DialogOptions.OK,
                "Atualização texto intercorrência: "
                        + ComponentFactory
                        .formatError(e.getError()));
        System.out.println(e.getError().getDescription());
    }
    catch (Exception e)
    {
        MessageBox.showText(MessageType.ERROR, DialogOptions.OK,
                "Atualização texto intercorrência: " + e.getMessage());
    }
    return false;
}



/**
 * Closes the intercurrence: it appends the closing comment with the signature, sets ENDDATE to now
 * and STATUS to 1 in the caller's dados, then sends a row built from those values. On success the
 * values are copied into the local record.
 */
public boolean close(Record dados, String closingText,
        List<String> columnList)
{
    try
    {


    UserRecord user = IwMobileApp.getInstance().getActiveService().getSessionInfo()
            .getUser();
    String registryID = user.getNotes();
    String registryType= CacheManager.getConstantValue(context, "K_GLB_REGISTRY_TYPE", user.getSequence());

    // The full text is built before dados is touched, so it holds the previous history plus the
    // closing comment.
    String textInterc = getText() + "\n\n" + translate("Professional") + ": "
            + context.getUserName() + "\n" + translate("RegistryNumber") + ": "
            + "( " + registryType + " )" + " " + registryID + "\n"
            + translate("RegisterDate") + ": "
            + new DateFormatter2("dd/MM/yyyy HH:mm:ss").format(new Date())
            + "\n" + translate("Comment") + ": " + closingText;

    String strInterc = StringUtils.replace(textInterc, "\r\n", "<br/>");
    strInterc = StringUtils.replace(strInterc, "\n", "<br/>");
    strInterc = StringUtils.replace(strInterc, "\r", "<br/>");

        // TEXT and TEXTTREAT are added when missing, but ENDDATE and STATUS must already be in
        // dados; otherwise the exception lands in the general failure message.
        DataField text = dados.get("TEXT");
        if (text == null)
            dados.addField(new DataField("TEXT", "String", null));

        DataField textTreat = dados.get("TEXTTREAT");
        if (textTreat == null)
            dados.addField(new DataField("TEXTTREAT", "String", this.getTextTreat()));

        Date d = new Date();

        text = dados.get("TEXT");
        text.setValue(textInterc);

        DataField dataEncerramento = dados.get("ENDDATE");
        dataEncerramento.setValue(d);

        DataField status = dados.get("STATUS");
        status.setValue(1);


        RecordSet rs = new RecordSet();
        Record record = new Record();
        rs.addRow(record);
        
        // Fixed template of the columns the close update sends; a dados field whose name is not
        // here is ignored by the copy loop.
        record.addField(new DataField("_SETNULL", "String", "|"));
        record.addField(new DataField("ID", "Long", null));
        record.addField(new DataField("IDADMISSION", "Long", null));
        record.addField(new DataField("STARTDATE", "Date", null));
        record.addField(new DataField("ENDDATE", "Date", null));
        record.addField(new DataField("STATUS", "Integer", null));
        record.addField(new DataField("IDINTERCLASSIF", "Long", null));
        record.addField(new DataField("IDINTERCURRENTCFG", "Long", null));
        record.addField(new DataField("IDTEXT", "Long", null));
        record.addField(new DataField("IDTEXTTREAT", "Long", null));
        record.addField(new DataField("TEXT", "String", null));
        record.addField(new DataField("TEXTTREAT", "String", null));
        record.addField(new DataField("TIMESTAMPCTRTEXT", "Date", null));
        record.addField(new DataField("TIMESTAMPCTRTREAT", "Date", null));
        record.addField(new DataField("INTERCURRENTDESCRFMT", "String", strInterc));
        record.addField(new DataField("DEADLINE", "Date", null));
        record.addField(new DataField("MOBILEUNITEVENT", "Long", null));
        record.addField(new DataField("INTERCWRITEOFFCOND", "Integer", null));

        // Overwrites template values with dados values, including INTERCURRENTDESCRFMT when dados
        // carries it.
        for (DataField f : dados.fields)
        {
            String key = f.getName();

            if (record.get(key) == null)
                continue;

            record.get(key).setValue(f.getValue());
        }


        // Extra columns asked for by the caller are taken from dados with their own type; each
        // listed key that is not in the template must exist in dados.
        for (String key : columnList)
        {
            if (record.get(key) == null)
            {
                DataField f = dados.get(key);
                record.addField(new DataField(f.getName(), f.getType(), f.getValue()));
            }
        }


        record.addField(new DataField("_KEYNAME", "String", "ID"));
        record.addField(new DataField("_NEWROW", "String", 0));

        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("rsInput", rs);
        params.put("rsAdmMonitDpc", new RecordSet());

        context
                .callService("BOSetCapExec",
                        "NetSetExeCareProgram",
                        "UpdIntercurrent", params);

        Long infoId = this.getId();

        ComponentFactory.logEvent(context, 5, 28, infoId, "Baixa");

        // The local record gets the closed values only after the service call succeeds, so
        // getStatusName then returns the closed caption.
        for (DataField field : record.fields)
            this.setValue(field.getName(), field.getValue());

        Long idMessage = this.getConfigLong("IDMessageClose");

        if (idMessage != null)
            sendNotification(textInterc, idMessage);

        MessageBox.showMessage(MessageType.INFORMATION, DialogOptions.OK, 6005);
        return true;
    }
    catch (ServiceException e)
    {
        MessageBox.showText(MessageType.ERROR, DialogOptions.OK,
                "Falha encerramento intercorrência: "
                        + ComponentFactory
                        .formatError(e.getError()));
    }
    catch (Exception e)
    {
        e.printStackTrace();
        MessageBox.showText(MessageType.ERROR, DialogOptions.OK,
                "Falha encerramento intercorrência: " + e.getMessage());
    }
    return false;
}


/**
 * Builds a blank new-intercurrence row with STARTDATE now and STATUS 0, and marks it for insert
 * with _NEWROW 1.
 */
public void initRecord()
{
    Date create = new Date();
    Long idAdmission = null;
    try
    {
        // idAdmission must be a numeric String; a missing, non-String or non-numeric value leaves
        // IDADMISSION null without an error.
        idAdmission = Long.parseLong((String) this.admissionData
                .get("idAdmission"));
    }
    catch (Exception e)

    {
    }

    record = new RecordSet();

    // This local Record shadows the field; this.record below is the RecordSet that receives it.
    Record record = new Record();
    record.addField(new DataField("_SETNULL", "String", "|"));
    record.addField(new DataField("ID", "Long", null));
    record.addField(new DataField("IDADMISSION", "Long", idAdmission));
    record.addField(new DataField("IDINTERCURRENTCFG", "Long", null));
    record.addField(new DataField("IDINTERCLASSIF", "Long", null));
    record.addField(new DataField("IDTEXT", "Long", null));
    record.addField(new DataField("IDTEXTTREAT", "Long", null));
    record.addField(new DataField("STARTDATE", "Date", create));
    record.addField(new DataField("ENDDATE", "Date", null));
    record.addField(new DataField("DEADLINE", "Date", null));

    record.addField(new DataField("TEXT", "String", null));
    record.addField(new DataField("TEXTTREAT", "String", null));
    record.addField(new DataField("INTERCURRENTDESCRFMT", "String", null));
    
    record.addField(new DataField("INTERCURRENTLEVEL", "Integer", null));
    record.addField(new DataField("INTERCURRENTTYPE", "Integer", null));
    record.addField(new DataField("STATUS", "Integer", 0));
    record.addField(new DataField("TIMESTAMPCTRTEXT", "Date", null));
    record.addField(new DataField("TIMESTAMPCTRTREAT", "Date", null));
    record.addField(new DataField("SUSPENDQUESTION", "Integer", null));

    record.addField(new DataField("_KEYNAME", "String", "ID"));
    record.addField(new DataField("_NEWROW", "Integer", 1));
    this.record.addRow(record);
    // All fields except ID are flagged as modified so they are sent on insert, while the server
    // supplies the ID.
    for (DataField field : record.fields)
    {
        if ("ID".equals(field.getName()))
            continue;

        field.setModified(true);
    }

}

/**
 * The key is upper-cased, so "IDAdmission" reads IDADMISSION; a field that does not exist causes
 * an exception instead of null.
 */
public Object getValue(String field)
{
    return this.record.rows.get(0).get(field.toUpperCase()).getValue();
}

public Object getValueOrDefault(String field, Object def)
{
    Object obj = getValue(field);
    if (obj == null)
        obj = def;

    return obj;
}

/**
 * Reads the DEADLINE day count of the cached configuration row for this record's
 * IDINTERCURRENTCFG; no config, no value or a non-Integer value all give 0.
 */
public int getDeadlineDays()
{
    int days = 0;

    try
    {
        Long idCfg = (Long) this.getValue("IDINTERCURRENTCFG");
        Record row = (Record) rowsById.get(idCfg);
        if (row != null)
        {
            DataField df = row.get("DEADLINE");
            if (df != null && df.getValue() != null)
            {
                days = (int) df.getValue();
            }
        }

    }
    catch (Exception e)
    {
    }

    return days;
}

public DataField getColumn(String field)
{
    field = field.toUpperCase();
    return this.record.rows.get(0).get(field);
}

/**
 * Reads a Long from the cached configuration row of this record's IDINTERCURRENTCFG; it returns
 * null when that row is not cached or lacks the field. A value that is not a Long throws.
 */
public Long getConfigLong(String field) throws Exception
{
    Long idCfg = (Long) this.getValue("IDINTERCURRENTCFG");
    Record row = (Record) rowsById.get(idCfg);
    if (row != null)
    {
        DataField df = row.get(field.toUpperCase());
        if (df != null)
        {
            return (Long) df.getValue();
        }
    }
    return null;
}

public Long getId()
{
    return (Long) this.getValue("ID");
}

/**
 * Looks up the classification text through classifByType by type and then by ID; any failure, such
 * as no map for the type, gives null.
 */
public String getClassificationName()
{

    String label = null;
    try
    {
        Integer idTipo = (Integer) this.getValue("IntercurrentType");
        label = ((HashMap<Long, String>) classifByType.get(idTipo))
                .get((Long) getValue("IDInterclassif"));

    }
    catch (Exception e)
    {
    }

    return label;
}

/**
 * Returns the shared static map itself, so changes made by the caller are seen by every instance.
 */
public HashMap getClassifMap(Integer key)
{
    HashMap map = (HashMap) classifByType.get(key);
    return map;
}

/**
 * Empty string for a record without a type; otherwise the text of the constant for that type
 * value.
 */
public String getTypeName()
{

    Integer type = (Integer) this.getValue("INTERCURRENTTYPE");
    return (type == null) ? ""
            : CacheManager.getConstantValue(context,
                    "K_CAP_INTERCURRENT_TYPE", type);

}

public String getLevelName()
{

    Integer level = (Integer) this.getValue("INTERCURRENTLEVEL");
    return (level == null) ? ""
            : CacheManager.getConstantValue(context,
                    "K_CAP_INTERCURRENT_LEVEL", level);

}

/**
 * Keys are upper-cased, so any casing of a known name finds its caption; an unknown name gives
 * null.
 */
public String getLabel(String field)
{
    field = field.toUpperCase();
    return (String) labels.get(field);
}

public RecordSet getQuestions() throws Exception
{
    return this.questions;
}

public RecordSet getRecord()
{
    return this.record;
}

/**
 * Builds a card with two coloured markers for type and level, a text block with ID, type, level
 * and classification, and an expand button. INTERTYPECOLOR, INTERLEVELCOLOR and ID must be present
 * and non-null.
 */
public Panel buildView()
{
    Panel comp = new Panel(BoxLayout.createLayout());

    Long corTipo = (Long) this.getValue("INTERTYPECOLOR");
    Long corNivel = (Long) this.getValue("INTERLEVELCOLOR");
    Button2 label;
    IconFactory icon;

    // alterar estilo para determinar a cor
    Style style = StyleFactory.getInstance().getComponentStyle("Button");
    style.setForeground(corTipo.intValue());
    style.setBackground(corTipo.intValue());
    style.setTransparency(0);
    icon = IconFactory.createIcon('\uef4a', style);
    label = new Button2(icon);

    style = StyleFactory.getInstance().getComponentStyle("Button");
    style.setForeground(corNivel.intValue());
    style.setBackground(corNivel.intValue());
    style.setTransparency(0);
    icon = IconFactory.createIcon('\uef4a', style);
    Button2 niveljLabel = new Button2(icon);

    // texto principal
    String textkey = "ID" + ": " + getValue("ID").toString();
    textkey += "\nTipo: " + getTypeName();
    textkey += "\nGrau Urgência: " + getLevelName();
    textkey += "\nClassificação: " + getClassificationName();

    Panel valor1 = formFactory.createTextField(textkey);
    int corFundo = Colors.white;
    int color = ColorPalette.colorTeal;
    valor1.getComponentAt(0).getAllStyles().setForeground(color);
    valor1.getComponentAt(0).getAllStyles().setBackground(corFundo);
    valor1.getComponentAt(0).getAllStyles().setTransparency(255);

    icon = null;


    // botão expandir
    style = StyleFactory.getInstance().getComponentStyle("Button");
    style.setForeground(ColorPalette.colorDarkGreenAlt);
    style.setBackground(Colors.white);
    style.setTransparency(0);

    // Only a closed intercurrence, one with ENDDATE set, gets an icon on the expand button.
    if (getValue("ENDDATE") != null)
        icon = IconFactory.createIcon('\ue86c', style);

    Button2 btnExpand = new Button2("Toque para expandir"

    );

    if (icon != null)
    {
        btnExpand.setIcon(icon);
        btnExpand.setIconTextGap(10);
    }

    btnExpand.getAllStyles().setForeground(Colors.white);
    btnExpand.getAllStyles().setTransparency(0);

    Panel c = new Panel(new BorderLayout());
    c.addConstrained("Center", valor1);

    if (icon != null)
    {
        btnExpand.setIcon(icon);
        btnExpand.setIconTextGap(10);
    }

    Panel menor = new Panel(new FlowLayout());
    menor.add(label).add(niveljLabel).add(btnExpand);

    c.addConstrained(
            "North", menor);

    comp.addComponent(c);

    return comp;

}

/**
 * STATUS 1, as set by close, gives "Fechada"; any other value, including null and the 0 set by
 * reopen, gives "Aberta".
 */
public String getStatusName()
{
    Integer status = (Integer) getValue("STATUS");
    return (status != null && status == 1) ? "Fechada" : "Aberta";
}


/**
 * A null TEXT triggers a reload before reading again; for an unsaved record reload does nothing,
 * so null is returned.
 */
public String getText()
{
    String text = (String) getValue("TEXT");
    if (text == null)
    {
        reload();
        text = (String) getValue("TEXT");
    }
    return text;
}

public String getTextTreat()
{
    String textTreat = (String) getValue("TEXTTREAT");
    if (textTreat == null)
    {
        reload();
        textTreat = (String) getValue("TEXTTREAT");
    }
    return textTreat;
}

/**
 * Builds its map from the cached configuration rows of the type, keyed by config ID with each
 * row's Name value. It does not use classifByType, and it returns an empty map for an unknown type
 * or on any error.
 */
public HashMap getClassificationsByType(Integer type)
{
    HashMap classifList = new HashMap();
    try
    {
        RecordSet rs = (RecordSet) rowsByType.get(type);
        if (rs != null)
        {
            for (Record row : rs.rows)
                classifList.put(row.get("ID").getValue(), row.get(
                        "Name").getString());
        }
    }
    catch (Exception e)
    {
        classifList = new HashMap();
    }

    return classifList;
}

/**
 * Exact match against requiredKeys, so the caller must pass the upper-case field name.
 */
public boolean isRequired(String field)
{
    return this.requiredKeys.contains(field);
}

}
