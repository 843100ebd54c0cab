/*
 * Keeps prescription model records in a local database table, one row per ITEM, holding the item's
 * records as JSON, its MEDICAMENTTYPE, an uppercased description used as the search KEY, and a
 * CACHEVERSION. saveModels walks an incoming record set in order and replaces each item's row. It
 * builds the description through buildDescription, which picks one of the static formatters by
 * medicament type. loadModels reads rows back by type and KEY substring, parses the JSON into
 * RecordSets and stores them in modelsByItem, which getModel serves. cacheVersion starts as the
 * table's highest stored version and is raised by saveModels; while it is 0, saveModels treats the
 * call as a first load.
 */
package app.prescription2;

import api.Record;
import api.RecordSet;
import api.Session2;
import app.model.CacheManager;
import app.model.ComponentFactory;
import app.model.DialogOptions;
import app.model.MessageBox;
import app.model.MessageType;
import com.iw.mobile.IwMobileApp;
import db.Cursor;
import db.Database;
import db.Row;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.StringTokenizer;
import io.JsonParser;
import ui.Application;

/**
 * Cache local, em banco, de modelos de prescricao agrupados por item.
 */
class PrescriptionCache implements Serializable {

    /**
     * Opened once by openDatabase and reused by every query; stays null if opening failed in the
     * constructor.
     */
    private Database database;
    private Session2 context;
    /**
     * Highest CACHEVERSION known to this cache. It is 0 before any version is read or saved, and
     * saveModels uses that 0 as its first-load signal.
     */
    private long cacheVersion = 0;
    /**
     * Rebuilt by each saveModels call with the records that passed its filters, across all items.
     */
    private RecordSet currentModel = new RecordSet();
    /**
     * Replaced by saveModels with a copy of the first incoming record.
     */
    private Record template = new Record();
    private HashMap itemsByKey = new HashMap();
    private HashMap itemsById = new HashMap();
    /**
     * Filled only by loadModels, which replaces the whole map on each call, so it holds the models
     * of the latest search only.
     */
    private HashMap<Integer, RecordSet> modelsByItem;

    /**
     * ITEM is the primary key, so each item has at most one row; saveModels deletes an item's row
     * before inserting it again.
     */
    private static String CREATE_TABLE_SQL =
        "CREATE TABLE IF NOT EXISTS PRESCRIPMODEL ( "
        + "ITEM INTEGER primary key,"
        + "MEDICAMENTTYPE INTEGER,"
        + "JSONRECORDSET STRING,"
        + "KEY STRING,"
        + "CACHEVERSION LONG)";

    private static String DELETE_ITEM_SQL =
        "DELETE FROM PRESCRIPMODEL WHERE ITEM= ? ";

    /**
     * Run once when the database opens, to seed cacheVersion.
     */
    private static String SELECT_MAX_VERSION_SQL =
        "SELECT MAX(CACHEVERSION) AS CACHEVERSION FROM PRESCRIPMODEL";

    /**
     * Parameter order is MEDICAMENTTYPE, ITEM, JSON, KEY, CACHEVERSION, which is the argument
     * order of both executeUpdate calls in saveModels.
     */
    private static String INSERT_ITEM_SQL =
        "INSERT INTO PRESCRIPMODEL ("
        + "MEDICAMENTTYPE, ITEM, JSONRECORDSET, KEY, CACHEVERSION) VALUES "
        + "(?,?,?,?,?)";

    /**
     * Used by clearCache; removes the rows but keeps the table.
     */
    private static String DELETE_ALL_SQL =
        "DELETE FROM PRESCRIPMODEL";

    /**
     * Any failure in openDatabase is shown in an error dialog and printed, and the object is still
     * built, with database left null.
     */
    public PrescriptionCache(Session2 context) {
        super();
        this.context = context;
        database = null;
        this.modelsByItem = new HashMap<Integer, RecordSet>();
        try {
            this.openDatabase();
        } catch (Exception e) {
            MessageBox.show(MessageType.ERROR, DialogOptions.OK,
                    "Falha na criação do banco: " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Derives the database file name from the sub-folder and the active service account's
     * identifier, so each session name and account pair gets its own file.
     */
    private String cacheFileName(String subFolder) throws Exception {
        String appName = IwMobileApp.getInstance().getActiveService().getAccount().getIdentifier();
        String key = subFolder + "/" + appName;
        StringBuilder sb = new StringBuilder();
        // Codifica a chave em hexadecimal, dois digitos por byte
        for (int i = 0; i < key.getBytes().length; i++) {
            // Adding 0x100 before converting forces three hex digits, and dropping the first keeps
            // two, so small bytes keep their leading zero. Example: byte 0x0A gives 0x10A, then
            // "10a", then "0a"; the key "a/b" gives "612f62" and the file name "612f62pm.db".
            String buffer =
                Integer.toString((key.getBytes()[i] & 0xFF) + 0x100, 16)
                .substring(1);
            sb.append(buffer);
        }
        return sb.toString() + "pm.db";
    }

    /**
     * Constroi a descricao textual do item a partir do recordset acumulado e do
     * tipo. Chamado no instante em que o item e concluido (proxima iteracao ou
     * fim do loop).
     */
    private String buildDescription(int medType, RecordSet lastRs) throws Exception {
        // Types 0 to 14 each pick one formatter. Any other type leaves the description empty, so
        // the item is stored with an empty KEY that only an empty search term matches.
        String modelDescription = "";

        switch (medType) {
            case 0:
                modelDescription = modelDescription + formatMedicament(context, lastRs);
                break;

            case 1:
                modelDescription = modelDescription + formatMedicamentList(context, lastRs);
                break;

            case 2:
                modelDescription = modelDescription + formatUsageTable(context, lastRs);
                break;

            case 3:
                modelDescription = modelDescription + formatItemsTable(context, lastRs);
                break;

            // Types 4, 5, 7, 8 and 10 all end in getInstructions, so their description is the
            // INSTRUCTIONS text of the group's first record.
            case 4:
                modelDescription = modelDescription + getInstructions(context, lastRs);
                break;

            case 5:
                modelDescription = modelDescription + formatInstructionsAlt(context, lastRs);
                break;

            case 6:
                modelDescription = modelDescription + formatSystemInstructions(context, lastRs);
                break;

            case 7:
                modelDescription = modelDescription + formatNote(context, lastRs);
                break;

            case 8:
                modelDescription = modelDescription + formatComment(context, lastRs);
                break;

            case 9:
                modelDescription = modelDescription + formatMedicamentShort(context, lastRs);
                break;

            case 10:
                modelDescription = modelDescription + formatInstructionsCopy(context, lastRs);
                break;

            case 11:
                modelDescription = modelDescription + formatFlowWithItem(context, lastRs);
                break;

            case 12:
                modelDescription = modelDescription + formatFlowWithMu(context, lastRs);
                break;

            case 13:
                modelDescription = modelDescription + formatMedicamentListPlain(context, lastRs);
                break;

            case 14:
                modelDescription = modelDescription + formatMedicamentAlt(context, lastRs);
                break;
        }

        return modelDescription;
    }

    // -----------------------------------------------------------------------
    // Formatadores estaticos
    // -----------------------------------------------------------------------

    public static String formatMedicament(Session2 context, RecordSet lastRs) throws Exception {
        // Describes one medicament from the group's first record. It uses ALTERNATENAME when
        // present, else SCMEDICAMENTNAME, followed by " (FARMACO)" unless CATEGORY is GENERICO in
        // any letter case. Example: name X, FARMACO Y and CATEGORY Referencia give "X (Y)"; with
        // CATEGORY generico the result is "X". The group needs at least one record.
        String modelDescription = "";
        Record lastRection = lastRs.records.get(0);
        String usageType = (String) lastRection.getField("SCMEDICAMENTNAME").getValue();
        String scUsageType = (String) lastRection.getField("ALTERNATENAME").getValue();
        if (scUsageType != null) usageType = scUsageType;
        String farma = (String) lastRection.getField("FARMACO").getValue();
        String category = (String) lastRection.getField("CATEGORY").getValue();
        String pharmFamily = "";
        // A null CATEGORY also takes this branch, so the family is appended; a null FARMACO is
        // concatenated as the text null.
        if (!(category != null && category.toUpperCase().equals("GENERICO")))
            pharmFamily = " (" + farma + ")";
        Double quantity = (Double) lastRection.getField("QUANTITY").getValue();
        String mu = (String) lastRection.getField("MU").getValue();
        // QUANTITY must be non-null, because toString runs on it before the text is returned; the
        // exception would end the calling saveModels pass.
        String quantityStr = quantity.toString();
        if (quantity - quantity.intValue() == 0) quantityStr = Integer.toString(quantity.intValue());
        modelDescription = modelDescription + usageType + pharmFamily;
        return modelDescription;
    }

    /**
     * Joins every record of the group as name plus family, each followed by one space. Example:
     * two records give "X (Y) Z (W) ", and an empty group gives "". Each record's QUANTITY must be
     * non-null.
     */
    public static String formatMedicamentList(Session2 context, RecordSet lastRs) throws Exception {
        String modelDescription = "";
        for (Record lastRection : lastRs.records) {
            String sub = lastRection.getField("SUBITEM").asString();
            String usageType = (String) lastRection.getField("SCMEDICAMENTNAME").getValue();
            String scUsageType = (String) lastRection.getField("ALTERNATENAME").getValue();
            if (scUsageType != null) usageType = scUsageType;
            String farma = (String) lastRection.getField("FARMACO").getValue();
            String category = (String) lastRection.getField("CATEGORY").getValue();
            String pharmFamily = "";
            if (!(category != null && category.toUpperCase().equals("GENERICO")))
                pharmFamily = " (" + farma + ")";
            Double quantity = (Double) lastRection.getField("QUANTITY").getValue();
            String mu = (String) lastRection.getField("MU").getValue();
            String quantityStr = quantity.toString();
            if (quantity - quantity.intValue() == 0) quantityStr = Integer.toString(quantity.intValue());
            modelDescription = modelDescription + usageType + pharmFamily + " ";
        }
        return modelDescription;
    }

    /**
     * Same result as getInstructions.
     */
    public static String formatInstructionsCopy(Session2 context, RecordSet lastRs) throws Exception {
        return getInstructions(context, lastRs);
    }

    /**
     * Uses only records whose QUANTITY is non-null and not zero, in group order; quantities 2.0, 0
     * and null give text for the first record only. The group needs at least one record, and that
     * record's ITEM, if set, must be an Integer.
     */
    public static String formatFlowWithItem(Session2 context, RecordSet lastRs) throws Exception {
        String modelDescription = "";
        Record aRecord = lastRs.records.get(0);
        if (aRecord.getField("ITEM").getValue() != null) CacheManager.getConstantValue(context, "K_CAP_FLOWMU", (Integer) aRecord.getField("ITEM").getValue());
        if (aRecord.getField("FLOWVALUE").getValue() != null) {
            String flowRate = aRecord.getField("FLOWVALUE").asString();
        }

        for (Record lastRection : lastRs.records) {
            String sub = lastRection.getField("SUBITEM").asString();
            String scAlias = lastRection.getField("REFERENCE").asString();
            String usageType = (String) lastRection.getField("SCMEDICAMENTNAME").getValue();
            String scUsageType = (String) lastRection.getField("ALTERNATENAME").getValue();
            if (scUsageType != null) usageType = scUsageType;
            String farma = (String) lastRection.getField("FARMACO").getValue();
            String category = (String) lastRection.getField("CATEGORY").getValue();
            String pharmFamily = "";
            if (!(category != null && category.toUpperCase().equals("GENERICO")))
                pharmFamily = " (" + farma + ")";
            Double quantity = (Double) lastRection.getField("QUANTITY").getValue();

            // Checked here, unlike in the other list formatters, so a null quantity skips the
            // record instead of throwing.
            if (quantity != null && quantity != 0) {
                String mu = (String) lastRection.getField("MU").getValue();
                String quantityStr = quantity.toString();
                if (quantity - quantity.intValue() == 0) quantityStr = Integer.toString(quantity.intValue());
                modelDescription = modelDescription + usageType + pharmFamily + " ";
            }
        }
        return modelDescription;
    }

    /**
     * Same filtering and text as formatFlowWithItem; the first record's FLOWMU, if set, must be an
     * Integer.
     */
    public static String formatFlowWithMu(Session2 context, RecordSet lastRs) throws Exception {
        String modelDescription = "";
        Record aRecord = lastRs.records.get(0);
        if (aRecord.getField("FLOWMU").getValue() != null) CacheManager.getConstantValue(context, "K_CAP_FLOWMU", (Integer) aRecord.getField("FLOWMU").getValue());
        if (aRecord.getField("FLOWVALUE").getValue() != null) {
            String flowRate = aRecord.getField("FLOWVALUE").asString();
        }

        for (Record lastRection : lastRs.records) {
            String sub = lastRection.getField("SUBITEM").asString();
            String scAlias = lastRection.getField("REFERENCE").asString();
            String usageType = (String) lastRection.getField("SCMEDICAMENTNAME").getValue();
            String scUsageType = (String) lastRection.getField("ALTERNATENAME").getValue();
            if (scUsageType != null) usageType = scUsageType;
            String farma = (String) lastRection.getField("FARMACO").getValue();
            String category = (String) lastRection.getField("CATEGORY").getValue();
            String pharmFamily = "";
            if (!(category != null && category.toUpperCase().equals("GENERICO")))
                pharmFamily = " (" + farma + ")";
            Double quantity = (Double) lastRection.getField("QUANTITY").getValue();

            if (quantity != null && quantity != 0) {
                String mu = (String) lastRection.getField("MU").getValue();
                String quantityStr = quantity.toString();
                if (quantity - quantity.intValue() == 0) quantityStr = Integer.toString(quantity.intValue());
                modelDescription = modelDescription + usageType + pharmFamily + " ";
            }
        }
        return modelDescription;
    }

    /**
     * Produces the same text as formatMedicamentList.
     */
    public static String formatMedicamentListPlain(Session2 context, RecordSet lastRs) throws Exception {
        String modelDescription = "";
        for (Record lastRection : lastRs.records) {
            String sub = lastRection.getField("SUBITEM").asString();
            String usageType = (String) lastRection.getField("SCMEDICAMENTNAME").getValue();
            String scUsageType = (String) lastRection.getField("ALTERNATENAME").getValue();
            if (scUsageType != null) usageType = scUsageType;
            String farma = (String) lastRection.getField("FARMACO").getValue();
            String category = (String) lastRection.getField("CATEGORY").getValue();
            String pharmFamily = "";
            if (!(category != null && category.toUpperCase().equals("GENERICO")))
                pharmFamily = " (" + farma + ")";
            Double quantity = (Double) lastRection.getField("QUANTITY").getValue();
            String mu = (String) lastRection.getField("MU").getValue();
            String quantityStr = quantity.toString();
            if (quantity - quantity.intValue() == 0) quantityStr = Integer.toString(quantity.intValue());
            modelDescription = modelDescription + usageType + pharmFamily + " ";
        }
        return modelDescription;
    }

    /**
     * Produces the same text as formatMedicament.
     */
    public static String formatMedicamentAlt(Session2 context, RecordSet lastRs) throws Exception {
        String modelDescription = "";
        Record lastRection = lastRs.records.get(0);
        String usageType = (String) lastRection.getField("SCMEDICAMENTNAME").getValue();
        String scUsageType = (String) lastRection.getField("ALTERNATENAME").getValue();
        if (scUsageType != null) usageType = scUsageType;
        String farma = (String) lastRection.getField("FARMACO").getValue();
        String category = (String) lastRection.getField("CATEGORY").getValue();
        String pharmFamily = "";
        if (!(category != null && category.toUpperCase().equals("GENERICO")))
            pharmFamily = " (" + farma + ")";
        Double quantity = (Double) lastRection.getField("QUANTITY").getValue();
        String mu = (String) lastRection.getField("MU").getValue();
        String quantityStr = quantity.toString();
        if (quantity - quantity.intValue() == 0) quantityStr = Integer.toString(quantity.intValue());
        modelDescription = modelDescription + usageType + pharmFamily;
        return modelDescription;
    }

    /**
     * Lists each record as name plus family and a space, then appends the table end tags below.
     * The first record's DURATION must be a non-null Double, since it is unboxed before the loop.
     */
    public static String formatUsageTable(Session2 context, RecordSet lastRs) throws Exception {
        String modelDescription = "";
        Record lastRsec = lastRs.records.get(0);
        String usageType = lastRsec.getField("USETYPE").asString();
        Double numDuration = (Double) lastRsec.getField("DURATION").getValue();
        String duration = lastRsec.getField("DURATION").asString();
        String durationStr = "";
        durationStr = duration;
        // A whole duration loses its decimal part: 7.0 becomes "7", while 7.5 keeps the asString
        // text.
        if (numDuration - numDuration.intValue() == 0) durationStr = Integer.toString(numDuration.intValue());

        for (Record lastRection : lastRs.records) {
            String sub = lastRection.getField("SUBITEM").asString();
            String scAlias = lastRection.getField("REFERENCE").asString();
            String usageType2 = (String) lastRection.getField("SCMEDICAMENTNAME").getValue();
            String scUsageType = (String) lastRection.getField("ALTERNATENAME").getValue();
            if (scUsageType != null) usageType2 = scUsageType;
            String farma = (String) lastRection.getField("FARMACO").getValue();
            String category = (String) lastRection.getField("CATEGORY").getValue();
            String pharmFamily = "";
            if (!(category != null && category.toUpperCase().equals("GENERICO")))
                pharmFamily = " (" + farma + ")";
            Double quantity = (Double) lastRection.getField("QUANTITY").getValue();
            String mu = (String) lastRection.getField("MU").getValue();
            String quantityStr = quantity.toString();
            if (quantity - quantity.intValue() == 0) quantityStr = Integer.toString(quantity.intValue());
            modelDescription = modelDescription + usageType2 + pharmFamily + " ";
        }
        // These closing tags end every description of this type, and saveModels uppercases them
        // with the rest into the KEY column.
        modelDescription = modelDescription + "</table></td></tr>";
        modelDescription = modelDescription + "</table>";
        return modelDescription;
    }

    /**
     * Same per-record text as formatMedicamentList, followed by the same closing tags as
     * formatUsageTable.
     */
    public static String formatItemsTable(Session2 context, RecordSet lastRs) throws Exception {
        String modelDescription = "";
        for (Record lastRection : lastRs.records) {
            String sub = lastRection.getField("SUBITEM").asString();
            String usageType = (String) lastRection.getField("SCMEDICAMENTNAME").getValue();
            String scUsageType = (String) lastRection.getField("ALTERNATENAME").getValue();
            if (scUsageType != null) usageType = scUsageType;
            String farma = (String) lastRection.getField("FARMACO").getValue();
            String category = (String) lastRection.getField("CATEGORY").getValue();
            String pharmFamily = "";
            if (!(category != null && category.toUpperCase().equals("GENERICO")))
                pharmFamily = " (" + farma + ")";
            Double quantity = (Double) lastRection.getField("QUANTITY").getValue();
            String mu = (String) lastRection.getField("MU").getValue();
            String quantityStr = quantity.toString();
            if (quantity - quantity.intValue() == 0) quantityStr = Integer.toString(quantity.intValue());
            modelDescription = modelDescription + usageType + pharmFamily + " ";
        }
        modelDescription = modelDescription + "</table></td></tr>";
        modelDescription = modelDescription + "</table>";
        return modelDescription;
    }

    /**
     * Returns the INSTRUCTIONS of the group's first record as text. An empty group fails on
     * get(0), and the exception reaches saveModels, which stops.
     */
    public static String getInstructions(Session2 context, RecordSet lastRs) throws Exception {
        Record lastRection = lastRs.records.get(0);
        return lastRection.getField("INSTRUCTIONS").asString();
    }

    /**
     * Same result as getInstructions.
     */
    public static String formatInstructionsAlt(Session2 context, RecordSet lastRs) throws Exception {
        return getInstructions(context, lastRs);
    }

    /**
     * Gives the first record's name and family and a space, then each line of SYSTEMINSTRUCTIONS
     * followed by a space.
     */
    public static String formatSystemInstructions(Session2 context, RecordSet lastRs) throws Exception {
        String modelDescription = "";
        Record lastRection = lastRs.records.get(0);
        String usageType = (String) lastRection.getField("SCMEDICAMENTNAME").getValue();
        String scUsageType = (String) lastRection.getField("ALTERNATENAME").getValue();
        if (scUsageType != null) usageType = scUsageType;
        String farma = (String) lastRection.getField("FARMACO").getValue();
        String category = (String) lastRection.getField("CATEGORY").getValue();
        String pharmFamily = "";
        if (!(category != null && category.toUpperCase().equals("GENERICO")))
            pharmFamily = " (" + farma + ")";
        String instructions = lastRection.getField("SYSTEMINSTRUCTIONS").asString();
        modelDescription = modelDescription + usageType + pharmFamily + " ";
        if (instructions != null) {
            // StringTokenizer returns no empty tokens, so blank lines vanish: "A\n\nB" adds "A B
            // ". A null text adds nothing after the name.
            StringTokenizer tokens = new StringTokenizer(instructions, "\n");
            while (tokens.hasMoreTokens()) modelDescription = modelDescription + tokens.nextToken() + " ";
        }
        return modelDescription;
    }

    /**
     * Same result as getInstructions.
     */
    public static String formatNote(Session2 context, RecordSet lastRs) throws Exception {
        return getInstructions(context, lastRs);
    }

    /**
     * Same result as getInstructions.
     */
    public static String formatComment(Session2 context, RecordSet lastRs) throws Exception {
        return getInstructions(context, lastRs);
    }

    /**
     * Produces the same text as formatMedicament.
     */
    public static String formatMedicamentShort(Session2 context, RecordSet lastRs) throws Exception {
        String modelDescription = "";
        Record lastRection = lastRs.records.get(0);
        String usageType = (String) lastRection.getField("SCMEDICAMENTNAME").getValue();
        String scUsageType = (String) lastRection.getField("ALTERNATENAME").getValue();
        if (scUsageType != null) usageType = scUsageType;
        String farma = (String) lastRection.getField("FARMACO").getValue();
        String category = (String) lastRection.getField("CATEGORY").getValue();
        String pharmFamily = "";
        if (!(category != null && category.toUpperCase().equals("GENERICO")))
            pharmFamily = " (" + farma + ")";
        Double quantity = (Double) lastRection.getField("QUANTITY").getValue();
        String mu = (String) lastRection.getField("MU").getValue();
        String quantityStr = quantity.toString();
        if (quantity - quantity.intValue() == 0) quantityStr = Integer.toString(quantity.intValue());
        modelDescription = modelDescription + usageType + pharmFamily;
        return modelDescription;
    }

    // -----------------------------------------------------------------------
    // API publica
    // -----------------------------------------------------------------------

    public void clearCache() {
        // Removes every stored row and ignores any failure. cacheVersion and modelsByItem keep
        // their values, so a later saveModels is not a first load unless setCacheVersion(0) is
        // also called.
        try {
            this.database.execute(DELETE_ALL_SQL);
        } catch (Exception e) {
        }
    }

    public long getCacheVersion() throws Exception {
        return this.cacheVersion;
    }

    /**
     * Null until loadModels returns a row for this item, and again after a later search that does
     * not.
     */
    public RecordSet getModel(Integer item) {
        return modelsByItem.get(item);
    }

    /**
     * Opens and prepares the database only on the first call; later calls return the same
     * instance.
     */
    public Database openDatabase() throws Exception {
        if (this.database == null) {
            // Assigned before the table and version setup, so if a later step throws, the next
            // call returns this database without repeating that setup.
            this.database = Application.current().openOrCreate(cacheFileName(context.getName()));
            this.database.execute(CREATE_TABLE_SQL);
            Cursor cursor = null;
            try {
                // Seeds cacheVersion from the largest stored version, so a new instance resumes
                // from what earlier saves wrote. An IOException resets it to 0, and any other
                // exception leaves the method after the cursor is closed.
                cursor = this.database.executeQuery(SELECT_MAX_VERSION_SQL);
                if (cursor.next()) {
                    Row row = cursor.getRow();
                    this.cacheVersion = row.getLong(cursor.getColumnIndex("CACHEVERSION"));
                }
            } catch (IOException e) {
                this.cacheVersion = 0;
                e.printStackTrace();
            } finally {
                if (cursor != null) cursor.close();
            }
        }
        return this.database;
    }

    /**
     * Replaces modelsByItem before querying, so a failed search leaves it empty. It matches rows
     * of exactly medType whose KEY contains key uppercased; since saveModels stores KEY
     * uppercased, the search ignores letter case. key must be non-null.
     */
    public HashMap<Integer, RecordSet> loadModels(int medType, String key) throws Exception {
        this.modelsByItem = new HashMap<Integer, RecordSet>();
        Cursor cursor = null;
        String sqlCommand = null;
        try {
            sqlCommand = "SELECT * FROM PRESCRIPMODEL WHERE MEDICAMENTTYPE = " + medType +
                " AND KEY LIKE '%" + key.toUpperCase().replace("'", "''") + "%'";
            cursor = this.database.executeQuery(sqlCommand);
            while (cursor.next()) {
                Row row = cursor.getRow();
                Integer item = row.getInteger(cursor.getColumnIndex("ITEM"));
                String jsonString = row.getString(cursor.getColumnIndex("JSONRECORDSET"));
                // Each row's JSON is parsed to a map and copied into a HashMap for the RecordSet
                // constructor. A row with a null JSONRECORDSET fails here and aborts the whole
                // search.
                Map jsonDataSet = new JsonParser().parse(new InputStreamReader(new ByteArrayInputStream(jsonString.getBytes())));
                HashMap mapData = new HashMap(jsonDataSet);
                RecordSet recordSet = new RecordSet(mapData);
                this.modelsByItem.put(item, recordSet);
            }
        } catch (Exception e) {
            // The dialog shows the full SQL and the message, and the exception is rethrown once
            // the finally block has closed the cursor.
            MessageBox.show(MessageType.ERROR, DialogOptions.OK,
                "Falha na pesquisa de modelo de prescrição. Comando:" + sqlCommand + "\n\n" + e.getMessage());
            throw e;
        } finally {
            if (cursor != null) cursor.close();
        }
        return this.modelsByItem;
    }

    /**
     * Called by saveModels after a pass without exceptions; setting 0 makes the next saveModels a
     * first load.
     */
    public void setCacheVersion(long cacheVersion) {
        this.cacheVersion = cacheVersion;
    }

    /**
     * Writes a batch of records to the table, one row per item. Records must arrive grouped by
     * ITEM, because a group is inserted only when the next stored record has a different ITEM, and
     * once more at the end. If an item's records are split, e.g. A1, B1, A2, the delete for A2
     * removes the row just written for A, and only A2 is kept.
     */
    public void saveModels(RecordSet rs) {
        try {
            if (rs == null || rs.records.size() == 0) return;

            // True on a first load, since cacheVersion 0 means no version has been read or saved
            // yet.
            boolean name = cacheVersion == 0;

            int itemId = 0;
            RecordSet groupRs = null;
            int memBefore = 0;
            long cacheVersionTmp = 0;
            String description;
            Long cacheVersionRec;
            long newVersion = this.cacheVersion;

            boolean isStandardModel = false;
            // A system parameter value of "1" turns on the STANDARD copy below; the default "0"
            // leaves it off.
            String scStandard = CacheManager.getSystemParameter(context, "CAP_PRESC_STANDARD_PSC", "0");
            if (scStandard.equals("1")) isStandardModel = true;

            // Taken before the loop, from the first record even if that record is later filtered
            // out.
            template = ComponentFactory.copyRecord(rs.records.get(0));
            currentModel = new RecordSet();
            for (Iterator it = rs.records.iterator(); it.hasNext();) {
                Record rection = (Record) it.next();
                int item = (Integer) rection.getField("ITEM").getValue();
                String deleted = rection.getField("DELETED").asString();

                // Na primeira carga os registros excluidos sao ignorados
                if (!"1".equals(deleted) || !name) {

                    try {
                        // Runs for every record that reaches here, including inactive and
                        // cancelled ones, and outside a first load also deleted ones. An item
                        // whose records all fail the next test therefore ends with no row. Delete
                        // failures are ignored.
                        this.database.executeUpdate(DELETE_ITEM_SQL, new Object[] { (Integer) rection.getField("ITEM").getValue() });
                    } catch (Exception eD) {}
                    String strCActive = rection.getField("ACTIVE").asString();
                    String strCCanc = rection.getField("SCCCANCELED").asString();
                    // Only active, non-cancelled, non-deleted records are stored.
                    if (!"0".equals(strCActive) && !"1".equals(strCCanc) && !"1".equals(deleted)) {

                        // Item mudou: grava o grupo anterior e inicia um novo
                        if (itemId != item) {
                            // itemId 0 means no group is open yet, so this grouping relies on ITEM
                            // values above 0. The finished group is written with the medicament
                            // type of its first record and the version of its last.
                            if (itemId > 0) {
                                String jsonCompBlock = groupRs.toJson();
                                // The description is uppercased and stored as KEY, the column
                                // loadModels searches.
                                description = buildDescription(memBefore, groupRs);
                                description = description.toUpperCase();
                                this.database.executeUpdate(INSERT_ITEM_SQL, memBefore, itemId, jsonCompBlock,
                                    description, cacheVersionTmp);
                            }
                            groupRs = new RecordSet();
                            // The group's type comes from its first stored record; later records
                            // of the same item with another type do not change it.
                            memBefore = (Integer) rection.getField("MEDICAMENTTYPE").getValue();
                            itemId = item;
                        }

                        // A null version counts as 0. cacheVersionTmp holds the version of the
                        // record just added, so a group flushed on the next item change carries
                        // its last record's version. newVersion keeps the maximum over the
                        // starting cacheVersion and every stored record: starting at 5, versions
                        // 3, 9 and 7 give 9.
                        cacheVersionRec = (Long) rection.getField("CACHEVERSION").getValue();
                        if (cacheVersionRec == null) cacheVersionRec = new Long(0);
                        cacheVersionTmp = cacheVersionRec;
                        if (cacheVersionTmp > newVersion)
                            newVersion = cacheVersionTmp;

                        if (isStandardModel && ComponentFactory.hasField(rs, "PSCSTANDARD")) {
                            // Changes the caller's record itself, before it is added to both
                            // record sets and serialized, and marks STANDARD as not modified.
                            rection.getField("STANDARD").setValue(rection.getField("PSCSTANDARD").getValue());
                            rection.getField("STANDARD").setModified(false);
                        }
                        // The same Record object goes into currentModel and into the group.
                        currentModel.addRecord(rection);
                        groupRs.addRecord(rection);
                    }
                }
            }
            // Flushes the open group after the last input record, whether or not that record
            // passed the filters above.
            if (itemId > 0) {
                String jsonRec = groupRs.toJson();
                description = buildDescription(memBefore, groupRs);
                description = description.toUpperCase();
                // cacheVersionTmp here is the version of the last stored record, which is the last
                // record of this group.
                this.database.executeUpdate(INSERT_ITEM_SQL, memBefore, itemId, jsonRec, description, cacheVersionTmp);
            }
            // Reached only when no exception occurred; the new version is the largest of the old
            // one and every stored record's version.
            this.setCacheVersion(newVersion);
        } catch (Exception e) {
            // Any failure stops the save. Rows already written are kept, and cacheVersion is not
            // raised.
            e.printStackTrace();
        }
    }
}
