// Stand-in server: the data it serves, loaded from EVERY *.json file of its data directory (in name
// order) and merged, so each part of the app can ship its own file. Writes (UpdRecord, uploads,
// password changes) change the tables in memory only; a restart reloads the files.
//
// Data file format (JSON; // comments allowed):
// {
//   "tables": {                                  // same table in several files: columns and rows add up
//     "GLBPERSON": {
//       "columns": {"ID": "Long", "NAME": "String", "BIRTHDATE": "Date"},   // String Long Integer Double Date Boolean
//       "rows": [ {"ID": 1, "NAME": "Ana", "BIRTHDATE": "1950-03-01"},       // objects by column name ...
//                 [2, "Rui", "1948-11-20 08:30"] ]                          // ... or arrays in column order
//                                                                           // (a def without columns: the table's order)
//     } },
//   "queries": {                                 // stored queries of GetRecordSql, by "FormID/KeyIndex"
//     "172/-80": {"table": "CAPADMISSION", "filter": ["IDPROFESSIONAL"],    // rsFilter fields matched (others ignored)
//                 "where": "STATUS = 1 AND IDPROFESSIONAL = :IDPROFESSIONAL", // optional, :NAME = filter field or parameter
//                 "order": "NAME", "columns": ["ID", "NAME"]},               // optional
//     "172/-98": {"sql": "SELECT A.* FROM X A, Y B WHERE A.ID = B.IDX AND B.IDP = :IDPROFESSIONAL",
//                 "filterWhere": true, "set": "rsAdmissions"} },             // optional: rsFilter's WHERE text also limits the rows;
//                                                                           // the reply's set name (rsResult unless given)
//   "services": {                                // named services of directExecution/execute
//     "BOGetCapExec.MtsGetExeCareProgram.GetAdmission": {"op": "get", "table": "CAPADMISSION",
//                 "params": {"ID": "ID"}, "set": "rsResult"},                 // op: get | upd | del | insert | sql
//     "BOSetIfrExec.MtsSetExeMessage.SendMessage": {"op": "insert", "table": "IFRMSGNOTIFICATION"} },
//   "routes": {                                  // REST paths under /IwRestAPI/ws/ ({X} = path value named X)
//     "medicalRecord/summarySheet/byIdAdmission/{IDADMISSION}": {"op": "get", "table": "CAPSUMMARYSHEET", "set": "rsHtml"},
//     "x/start/{IDPLACE}": {"op": "insert", "table": "T", "stamp": ["STARTDATE"]},          // path values written as cells
//     "x/photo/{IDPERSON}/{IDIMAGE}": {"op": "upd", "table": "GLBPERSON", "where": "ID = :IDPERSON",
//                 "values": {"IDIMAGE": ":IDIMAGE"}, "columns": ["IDIMAGE"]},               // updates the matching rows
//     "report/execReport/{IDREPORT}/{IDREFERENCE}": {"op": "pdf", "title": "Relatório",     // answers a PDF of the rows
//                 "sql": "SELECT NAME FROM GLBPERSON WHERE ID = :IDREFERENCE"} },
//   "files": {"GLBIMAGE/1": "images/logo.png"}   // bytes served for stored images / documents (path relative to the data dir)
// }
// Dates are written "yyyy-MM-dd", "yyyy-MM-dd HH:mm[:ss]", as milliseconds, relative to the
// server's today: "today", "today+3", "today-10 14:30", or to the minute of its start (the hour of the
// day it runs at): "now", "now+90m", "now-11h30m". A text's {SERVER} is the running server's own
// address (http://127.0.0.1:port), for links to the pages it serves.
package standin;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public final class Store {

    private final Map<String, Table> tables = new LinkedHashMap<String, Table>();
    public final Map<String, Map<String, Object>> queries = new LinkedHashMap<String, Map<String, Object>>();
    public final Map<String, Map<String, Object>> services = new LinkedHashMap<String, Map<String, Object>>();
    public final Map<String, Map<String, Object>> routes = new LinkedHashMap<String, Map<String, Object>>();
    /** Stored bytes by "TABLE/ID" (images, documents, uploads). */
    public final Map<String, byte[]> files = new LinkedHashMap<String, byte[]>();

    /** Loads and merges every *.json file of the directory. */
    public static Store load(Path dir) throws IOException {
        Store store = new Store();
        Table.Values.start = Services.now().getTime() / 60000L * 60000L;
        List<Path> paths = new ArrayList<Path>();
        try (DirectoryStream<Path> ds = Files.newDirectoryStream(dir, "*.json")) {
            for (Path p : ds) {
                paths.add(p);
            }
        }
        Collections.sort(paths);
        for (Path p : paths) {
            try {
                store.merge(dir, (Map<String, Object>) Json.parse(new String(Files.readAllBytes(p), StandardCharsets.UTF_8)));
            } catch (RuntimeException e) {
                throw new IOException(p + ": " + e.getMessage(), e);
            }
        }
        return store;
    }

    private void merge(Path dir, Map<String, Object> data) throws IOException {
        Map<String, Object> ts = (Map<String, Object>) data.get("tables");
        if (ts != null) {
            for (Map.Entry<String, Object> e : ts.entrySet()) {
                Map<String, Object> def = (Map<String, Object>) e.getValue();
                Table t = table(e.getKey());
                if (t == null) {
                    t = new Table(e.getKey());
                    tables.put(e.getKey().toUpperCase(Locale.ROOT), t);
                }
                Map<String, Object> cols = (Map<String, Object>) def.get("columns");
                // array rows follow this def's "columns", or the table's column order when it has none
                List<String> order = cols == null ? new ArrayList<String>(t.columns.keySet()) : new ArrayList<String>();
                if (cols != null) {
                    for (Map.Entry<String, Object> c : cols.entrySet()) {
                        order.add(t.ensureColumn(c.getKey(), (String) c.getValue()));
                    }
                }
                List<Object> rows = (List<Object>) def.get("rows");
                if (rows != null) {
                    for (Object r : rows) {
                        Map<String, Object> row = new LinkedHashMap<String, Object>();
                        if (r instanceof List) {
                            List<Object> cells = (List<Object>) r;
                            for (int k = 0; k < cells.size() && k < order.size(); k++) {
                                row.put(order.get(k), Table.Values.convert(t.typeOf(order.get(k)), cells.get(k)));
                            }
                        } else {
                            for (Map.Entry<String, Object> c : ((Map<String, Object>) r).entrySet()) {
                                String col = t.ensureColumn(c.getKey(), Table.Values.typeOf(c.getValue()));
                                row.put(col, Table.Values.convert(t.typeOf(col), c.getValue()));
                            }
                        }
                        t.rows.add(row);
                    }
                }
            }
        }
        putAll(queries, (Map<String, Object>) data.get("queries"));
        putAll(services, (Map<String, Object>) data.get("services"));
        putAll(routes, (Map<String, Object>) data.get("routes"));
        Map<String, Object> fs = (Map<String, Object>) data.get("files");
        if (fs != null) {
            for (Map.Entry<String, Object> e : fs.entrySet()) {
                files.put(e.getKey().toUpperCase(Locale.ROOT), Files.readAllBytes(dir.resolve((String) e.getValue())));
            }
        }
    }

    private static void putAll(Map<String, Map<String, Object>> into, Map<String, Object> from) {
        if (from != null) {
            for (Map.Entry<String, Object> e : from.entrySet()) {
                into.put(e.getKey(), (Map<String, Object>) e.getValue());
            }
        }
    }

    /** Writes the server's address where a text of the tables holds {SERVER}. */
    void serveAt(String address) {
        for (Table t : tables.values()) {
            for (Map<String, Object> row : t.rows) {
                for (Map.Entry<String, Object> e : row.entrySet()) {
                    if (e.getValue() instanceof String && ((String) e.getValue()).contains("{SERVER}")) {
                        e.setValue(((String) e.getValue()).replace("{SERVER}", address));
                    }
                }
            }
        }
    }

    /** The table of that name (ignoring case), or null. */
    public Table table(String name) {
        return name == null ? null : tables.get(name.toUpperCase(Locale.ROOT));
    }

    /** The table of that name, created empty when missing (a write may name a new table). */
    public Table tableOrNew(String name) {
        Table t = table(name);
        if (t == null) {
            t = new Table(name);
            tables.put(name.toUpperCase(Locale.ROOT), t);
        }
        return t;
    }
}
