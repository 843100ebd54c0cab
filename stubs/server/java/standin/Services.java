// Stand-in server: the services of directExecution/execute (and the data-defined REST routes),
// computed from the store's tables for the request at hand.
// Built in: GetRecord (TableName, rsInput = wanted columns as NAME rows, rsFilter, OrderBy),
// GetRecordScc (as GetRecord, plus the column SCAlias = SCCCODE.CODENAME of the code in column
// SccColumn; OrderBy may name SCAlias), GetRecordJoin (+ JoinTableName, Join), GetRecordSql (stored
// query FormID/KeyIndex, answered as its "set", rsResult by default), ExecuteSql (SQL), UpdRecord /
// UpdRecordSql (rsInput rows; _NEWROW 1 inserts unless its key is stored, _KEYNAME names the key column
// (ID), a text equal to the _SETNULL marker, or an empty text, writes null), DelRecord,
// concatDocumentPdfSignedPage (a document's signed PDF, see signedCopy), addPrescPdfDoc and SignDocument
// (the digital signature of a prescription's PDF document, see signRecord and sign). Every other service is
// looked up in the data files' "services" ("project.class.service", or the bare service name).
// rsFilter: each filter record is a conjunction of "column = value" (a text with % is a LIKE, a
// field named Where holds an expression, x [NOT] IN (SELECT ...) too, a name led by >=, <=, <>, > or <
// compares with that operator, e.g. ">=A.CreationDate"); several filter records are alternatives.
// A data-defined service: {"op": get|upd|del|insert|sql|html, "table", "set" (reply set name, rsResult),
// "filter" (rsFilter fields that count; "NAME~" matches a column containing the text, ignoring case),
// "input" (upd/insert/del: the record set to write, default rsInput, then rsFilter; insert writes one
// row per record), "existing" (upd: true = a record of a stored row (not _NEWROW 1) whose key is not
// in the table is skipped),
// "fields" (upd/insert: the only fields of a record written, after "copy"; insert's
// scalar parameters too), "params" ({parameter: COLUMN, or COLUMN~ for "contains"};
// empty and -1 values are skipped), "where" (expression; :NAME = a parameter, a path value or
// :SESSION_USERID / SESSION_IDPERSON / SESSION_IDPROFESSIONAL / SESSION_PROFILE of the logged user),
// "order", "columns" (may carry aliases: "B.X AS Y"), "join" (get: {"table", "on"}: that table LEFT JOINed
// as B, the def's table being A; or a list of them, aliased B, C, D ... in order), "sql",
// "copy" (upd/insert: {"TO": "FROM"} also writes FROM's value to TO),
// "values" (upd/insert: {COLUMN: value, or ":NAME" for a parameter / path value} written into every
// record), "stamp" (upd/insert: Date columns set to the server's clock), "exprField" (del/upd: the
// record field whose text is the condition of the rows to delete / update, the table aliased A;
// an upd writes the record's other fields), "check" ({"sql", "message", "translation"}: a query
// that must find a row for each record of the request (its fields as :NAME), else the call fails
// with that message; with "reply": true the records that find a row are written and the others refused
// in its reply, one row of the set whose ERROR is the translation, as the callers of such services read a refusal)}, or {"sets": {"rsA": {...}, ...}} for several sets, run in
// order (a later one may name the first row of an earlier one's reply as :rsA.COLUMN).
// A route's upd/insert also writes its path values as cells; an upd with a "where" writes no
// records of its own: it sets "values" and "stamp" on every row the expression matches and answers
// those rows ("columns" picks the reply's columns).
// A route {"op": "pdf", "title", "sql" | "table" + "where"/"order"} answers a one-page PDF (see Pdf).
// {"op": "html", "title", "header": SQL, "rows": SQL} answers one row HTML (see Html); the title's
// :NAME and the queries' :NAME are parameters, path values or rsFilter fields (as in op "sql"); with a
// "table" (+ "filter" ...) the matching rows of that table are answered instead when there are any.
package standin;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public final class Services {

    private final Store store;

    public Services(Store store) {
        this.store = store;
    }

    /** Runs one service for the logged user `user` (a row of IFRUSER, null for none). */
    public Map<String, Query.Rows> execute(String project, String className, String service, Wire.Params params,
            Map<String, Object> user) throws Wire.Failure {
        String full = project + "." + className + "." + service;
        Map<String, Object> def = store.services.get(full);
        if (def == null) {
            def = store.services.get(service);
        }
        try {
            if (def != null) {
                return run(def, params, user, null);
            }
            switch (service) {
                case "GetRecord":
                    return result("rsResult", getRecord(params, null, false));
                case "GetRecordScc":
                    return result("rsResult", getRecord(params, "SCCCODE", true));
                case "GetRecordJoin":
                    return result("rsResult", getRecord(params, params.text("JoinTableName"), false));
                case "GetRecordSql": {
                    Map<String, Object> query = store.queries.get(params.text("FormID") + "/" + params.text("KeyIndex"));
                    return result(query != null && query.get("set") != null ? (String) query.get("set") : "rsResult",
                            getRecordSql(params, user));
                }
                case "ExecuteSql":
                    return result("rsResult", Query.select(store, params.text("SQL"), withUser(params.scalars(), user)));
                case "UpdRecord":
                case "UpdRecordSql":
                    return result("rsResult", update(store.tableOrNew(required(params, "TableName")), rows(params)));
                case "DelRecord":
                    return result("rsResult", delete(table(required(params, "TableName")), rows(params)));
                case "concatDocumentPdfSignedPage":
                    return result("rsResult", signedCopy(rows(params), user));
                case "addPrescPdfDoc":
                    return result("rsResult", signRecord(rows(params)));
                case "SignDocument":
                    return result("rsResult", sign(rows(params), user));
                default:
                    throw new Wire.Failure(-404, 404, "Service " + full + " is not available",
                            "O serviço " + full + " não está disponível neste servidor.");
            }
        } catch (IllegalArgumentException e) {
            throw new Wire.Failure(-400, 400, "Bad request: " + e.getMessage(), "Requisição inválida: " + e.getMessage());
        }
    }

    /** Runs a data-defined service or route (`pathValues`: the {X} values of a route's path). */
    public Map<String, Query.Rows> run(Map<String, Object> def, Wire.Params params, Map<String, Object> user,
            Map<String, Object> pathValues) throws Wire.Failure {
        return run(def, params, user, pathValues, new LinkedHashMap<String, Object>());
    }

    /** As above; `earlier`: the values :SET.COLUMN of the sets an enclosing "sets" has answered so far. */
    private Map<String, Query.Rows> run(Map<String, Object> def, Wire.Params params, Map<String, Object> user,
            Map<String, Object> pathValues, Map<String, Object> earlier) throws Wire.Failure {
        if (def.get("sets") != null) {
            // several record sets in one reply, in order: each named set has its own definition and
            // may name the first row of an earlier one as :SET.COLUMN (e.g. :rsResult.ID)
            Map<String, Query.Rows> all = new LinkedHashMap<String, Query.Rows>();
            Map<String, Object> answered = new LinkedHashMap<String, Object>(earlier);
            for (Map.Entry<String, Object> e : ((Map<String, Object>) def.get("sets")).entrySet()) {
                Map<String, Object> sub = new LinkedHashMap<String, Object>((Map<String, Object>) e.getValue());
                sub.put("set", e.getKey());
                Map<String, Query.Rows> reply = run(sub, params, user, pathValues, answered);
                all.putAll(reply);
                for (Map.Entry<String, Query.Rows> r : reply.entrySet()) {
                    if (!r.getValue().rows.isEmpty()) {
                        for (Map.Entry<String, Object> c : r.getValue().rows.get(0).entrySet()) {
                            answered.put((r.getKey() + "." + c.getKey()).toUpperCase(Locale.ROOT), c.getValue());
                        }
                    }
                }
            }
            return all;
        }
        String op = def.get("op") == null ? "get" : (String) def.get("op");
        String set = def.get("set") == null ? "rsResult" : (String) def.get("set");
        Map<String, Object> values = withUser(params.scalars(), user);
        values.putAll(earlier);
        if (pathValues != null) {
            values.putAll(pathValues);
        }
        Table table = def.get("table") == null ? null : store.tableOrNew((String) def.get("table"));
        if (def.get("check") != null) {
            // {"sql", "message", "translation"}: each record to write (its fields as :NAME) must find a row, or the call is refused
            Map<String, Object> check = (Map<String, Object>) def.get("check");
            List<List<Wire.Cell>> records = rows(params, def);
            List<List<Wire.Cell>> found = new ArrayList<List<Wire.Cell>>();
            for (List<Wire.Cell> r : records.isEmpty() ? java.util.Collections.singletonList(new ArrayList<Wire.Cell>()) : records) {
                Map<String, Object> vs = new LinkedHashMap<String, Object>(values);
                for (Wire.Cell c : r) {
                    vs.put(c.name.toUpperCase(Locale.ROOT), c.value);
                }
                if (!Query.select(store, (String) check.get("sql"), vs).rows.isEmpty()) {
                    found.add(r);
                } else if (!Boolean.TRUE.equals(check.get("reply"))) {
                    throw new Wire.Failure(-403, 403, (String) check.get("message"), (String) check.get("translation"));
                }
            }
            if (found.size() < Math.max(1, records.size())) {
                // "reply": the records that find a row are written all the same, the others refused in the reply
                if (!found.isEmpty()) {
                    List<List<Wire.Cell>> input = input(params, def);
                    input.clear();
                    input.addAll(found);
                    Map<String, Object> unchecked = new LinkedHashMap<String, Object>(def);
                    unchecked.remove("check");
                    run(unchecked, params, user, pathValues, earlier);
                }
                return result(set, Wire.row("ERROR", "String", check.get("translation")));
            }
        }
        switch (op) {
            case "get": {
                Query.Expr where = filterOf(params.rs("rsFilter"), table, (List<String>) def.get("filter"));
                // scalar parameters (and path values) mapped to columns
                Map<String, Object> mapped = (Map<String, Object>) def.get("params");
                List<Query.Expr> parts = new ArrayList<Query.Expr>();
                if (where != null) {
                    parts.add(where);
                }
                if (mapped != null) {
                    for (Map.Entry<String, Object> m : mapped.entrySet()) {
                        Object v = values.get(m.getKey().toUpperCase(Locale.ROOT));
                        String col = ((String) m.getValue()).toUpperCase(Locale.ROOT);
                        if (v != null && !"".equals(v.toString()) && !"-1".equals(v.toString())) {
                            // "COLUMN~" matches a text containing the value (ignoring case)
                            parts.add(col.endsWith("~") ? equals(col.substring(0, col.length() - 1), "%" + v + "%")
                                    : equals(col, v));
                        }
                    }
                }
                if (pathValues != null) {
                    for (Map.Entry<String, Object> pv : pathValues.entrySet()) {
                        if (table.column(pv.getKey()) != null && (mapped == null || !mapped.containsKey(pv.getKey()))) {
                            parts.add(equals(pv.getKey(), pv.getValue()));
                        }
                    }
                }
                if (def.get("where") != null) {
                    parts.add(Query.parse((String) def.get("where")));
                }
                Object join = def.get("join");
                List<String[]> joins = new ArrayList<String[]>();
                for (Object j : join instanceof List ? (List<Object>) join : join == null ? new ArrayList<Object>() : java.util.Collections.singletonList(join)) {
                    joins.add(new String[] {(String) ((Map<String, Object>) j).get("table"), (String) ((Map<String, Object>) j).get("on")});
                }
                return result(set, Query.select(store, table.name, joins, true, and(parts),
                        (List<String>) def.get("columns"), (String) def.get("order"), values));
            }
            case "sql":
                return result(set, Query.select(store, (String) def.get("sql"), withFilter(values, params)));
            case "html": {
                if (table != null) {
                    // a "table" (read as op get) answers its matching rows; the HTML is built only when none match
                    Map<String, Object> stored = new LinkedHashMap<String, Object>(def);
                    stored.put("op", "get");
                    Map<String, Query.Rows> got = run(stored, params, user, pathValues, earlier);
                    if (!got.get(set).rows.isEmpty()) {
                        return got;
                    }
                }
                Map<String, Object> ps = withFilter(values, params);
                java.util.regex.Matcher m = java.util.regex.Pattern.compile(":([A-Za-z_][A-Za-z0-9_]*)")
                        .matcher(def.get("title") == null ? "" : (String) def.get("title"));
                StringBuffer title = new StringBuffer();
                while (m.find()) {
                    Object v = ps.get(m.group(1).toUpperCase(Locale.ROOT));
                    m.appendReplacement(title, java.util.regex.Matcher.quoteReplacement(v == null ? "" : v.toString()));
                }
                m.appendTail(title);
                Query.Rows header = def.get("header") == null ? null : Query.select(store, (String) def.get("header"), ps);
                Query.Rows rows = def.get("rows") == null ? null : Query.select(store, (String) def.get("rows"), ps);
                return result(set, Wire.row("HTML", "String", Html.of(title.toString(), header, rows)));
            }
            case "upd": {
                List<String> stamp = (List<String>) def.get("stamp");
                if (def.get("where") != null) {
                    return result(set, updateWhere(table, Query.parse((String) def.get("where")), values,
                            (Map<String, Object>) def.get("values"), stamp, (List<String>) def.get("columns")));
                }
                List<List<Wire.Cell>> records = new ArrayList<List<Wire.Cell>>();
                for (List<Wire.Cell> r : copied(rows(params, def), (Map<String, Object>) def.get("copy"))) {
                    r = only(r, (List<String>) def.get("fields"));
                    completed(r, table, pathValues, stamp, (Map<String, Object>) def.get("values"), values);
                    records.add(r);
                }
                if (def.get("exprField") != null) {
                    return result(set, byCondition(table, records, (String) def.get("exprField"), values, false));
                }
                return result(set, update(table, records, Boolean.TRUE.equals(def.get("existing"))));
            }
            case "del":
                if (def.get("exprField") != null) {
                    return result(set, byCondition(table, rows(params, def), (String) def.get("exprField"), values, true));
                }
                return result(set, delete(table, rows(params, def)));
            case "insert": {
                // one row per record to write (none: one row of the scalar parameters), each with
                // the scalar parameters
                List<List<Wire.Cell>> rows = new ArrayList<List<Wire.Cell>>();
                List<List<Wire.Cell>> records = new ArrayList<List<Wire.Cell>>(rows(params, def));
                if (records.isEmpty()) {
                    records.add(new ArrayList<Wire.Cell>());
                }
                for (List<Wire.Cell> r : records) {
                    List<List<Wire.Cell>> one = new ArrayList<List<Wire.Cell>>();
                    one.add(new ArrayList<Wire.Cell>());
                    for (Map.Entry<String, Object> e : params.entrySet()) {
                        if (!(e.getValue() instanceof Wire.Rs) && !e.getKey().startsWith("_")) {
                            one.get(0).add(new Wire.Cell(e.getKey(), Table.Values.typeOf(e.getValue()), e.getValue()));
                        }
                    }
                    one.get(0).addAll(r);
                    List<Wire.Cell> row = only(copied(one, (Map<String, Object>) def.get("copy")).get(0), (List<String>) def.get("fields"));
                    completed(row, table, pathValues, (List<String>) def.get("stamp"), (Map<String, Object>) def.get("values"), values);
                    row.add(new Wire.Cell("_NEWROW", "Integer", Integer.valueOf(1)));
                    rows.add(row);
                }
                return result(set, update(table, rows));
            }
            default:
                throw new Wire.Failure(-500, 500, "Unknown op " + op, "Operação desconhecida: " + op);
        }
    }

    /** The rows of a "pdf" route: its "sql", or its "table" read as op "get" does. */
    public Query.Rows rowsOf(Map<String, Object> def, Wire.Params params, Map<String, Object> user,
            Map<String, Object> pathValues) throws Wire.Failure {
        Map<String, Object> sub = new LinkedHashMap<String, Object>(def);
        sub.put("op", def.get("sql") != null ? "sql" : "get");
        sub.put("set", "rsResult");
        return run(sub, params, user, pathValues).get("rsResult");
    }

    /**
     * Adds to a record to write the route's path values it does not carry, and sets the "values"
     * columns (":NAME" = that parameter or path value) and the "stamp" columns (the server's clock).
     */
    private static void completed(List<Wire.Cell> rec, Table t, Map<String, Object> pathValues, List<String> stamp,
            Map<String, Object> constants, Map<String, Object> values) {
        if (pathValues != null) {
            for (Map.Entry<String, Object> pv : pathValues.entrySet()) {
                boolean sent = false;
                for (Wire.Cell c : rec) {
                    sent |= c.name.equalsIgnoreCase(pv.getKey());
                }
                if (!sent) {
                    rec.add(cell(t, pv.getKey(), pv.getValue()));
                }
            }
        }
        if (constants != null) {
            for (Map.Entry<String, Object> e : constants.entrySet()) {
                Object v = e.getValue();
                if (v instanceof String && ((String) v).startsWith(":")) {
                    v = values.get(((String) v).substring(1).toUpperCase(Locale.ROOT));
                }
                replace(rec, cell(t, e.getKey(), v));
            }
        }
        if (stamp != null) {
            for (String col : stamp) {
                replace(rec, new Wire.Cell(col, "Date", now()));
            }
        }
    }

    private static void replace(List<Wire.Cell> rec, Wire.Cell cell) {
        for (Iterator<Wire.Cell> it = rec.iterator(); it.hasNext();) {
            if (it.next().name.equalsIgnoreCase(cell.name)) {
                it.remove();
            }
        }
        rec.add(cell);
    }

    /**
     * Deletes (or updates with the record's other fields) the rows that the text of each record's
     * `field` matches, read as an expression over the row with the table aliased A; answers them.
     */
    private static Query.Rows byCondition(Table t, List<List<Wire.Cell>> records, String field,
            Map<String, Object> values, boolean delete) {
        Query.Rows out = new Query.Rows();
        out.columns.putAll(t.columns);
        for (List<Wire.Cell> rec : records) {
            Query.Expr cond = null;
            for (Wire.Cell c : rec) {
                if (c.name.equalsIgnoreCase(field) && c.value != null && !c.value.toString().trim().isEmpty()) {
                    cond = Query.parse(c.value.toString());
                }
            }
            if (cond == null) {
                continue;
            }
            for (Iterator<Map<String, Object>> it = t.rows.iterator(); it.hasNext();) {
                Map<String, Object> row = it.next();
                if (!Query.truth(cond.eval(Query.scope(t, "A", row), values))) {
                    continue;
                }
                if (delete) {
                    it.remove();
                } else {
                    for (Wire.Cell c : rec) {
                        if (!c.name.startsWith("_") && !c.name.equalsIgnoreCase(field)) {
                            String col = t.ensureColumn(c.name, c.type);
                            row.put(col, Table.Values.convert(t.typeOf(col), c.value));
                        }
                    }
                }
                out.rows.add(row);
            }
        }
        out.columns.putAll(t.columns);
        return out;
    }

    /** A cell of a column with a value from a path or the data file, typed as the column (or the value). */
    private static Wire.Cell cell(Table t, String column, Object value) {
        String type = t.typeOf(column);
        if (type == null) {
            type = value instanceof String && ((String) value).matches("-?\\d{1,18}") ? "Long" : Table.Values.typeOf(value);
        }
        return new Wire.Cell(column, type, Table.Values.convert(type, value));
    }

    /**
     * Sets `set` ({COLUMN: value, or ":NAME" for a parameter / path value}) and the `stamp` columns
     * on every row the expression matches; answers those rows (only `columns` when given).
     */
    private static Query.Rows updateWhere(Table t, Query.Expr where, Map<String, Object> values,
            Map<String, Object> set, List<String> stamp, List<String> columns) {
        List<Wire.Cell> cells = new ArrayList<Wire.Cell>();
        if (set != null) {
            for (Map.Entry<String, Object> e : set.entrySet()) {
                Object v = e.getValue();
                if (v instanceof String && ((String) v).startsWith(":")) {
                    v = values.get(((String) v).substring(1).toUpperCase(Locale.ROOT));
                }
                cells.add(cell(t, e.getKey(), v));
            }
        }
        completed(cells, t, null, stamp, null, values);
        Query.Rows out = new Query.Rows();
        List<String> cols = new ArrayList<String>();
        for (Wire.Cell c : cells) {
            t.ensureColumn(c.name, c.type);
        }
        for (String c : columns != null ? columns : new ArrayList<String>(t.columns.keySet())) {
            if (t.column(c) != null) {
                cols.add(t.column(c));
                out.columns.put(t.column(c), t.typeOf(c));
            }
        }
        for (Map<String, Object> row : t.rows) {
            if (!Boolean.TRUE.equals(where.eval(Query.scope(t, t.name, row), values))) {
                continue;
            }
            for (Wire.Cell c : cells) {
                String col = t.column(c.name);
                row.put(col, Table.Values.convert(t.typeOf(col), c.value));
            }
            Map<String, Object> copy = new LinkedHashMap<String, Object>();
            for (String c : cols) {
                copy.put(c, row.get(c));
            }
            out.rows.add(copy);
        }
        return out;
    }

    /** Adds to each record the columns "copy" names ({"TO": "FROM"}) with the value of FROM, unless TO is sent. */
    private static List<List<Wire.Cell>> copied(List<List<Wire.Cell>> records, Map<String, Object> copy) {
        if (copy == null) {
            return records;
        }
        for (List<Wire.Cell> rec : records) {
            for (Map.Entry<String, Object> c : copy.entrySet()) {
                Wire.Cell from = null;
                boolean hasTo = false;
                for (Wire.Cell cell : rec) {
                    hasTo |= cell.name.equalsIgnoreCase(c.getKey());
                    if (cell.name.equalsIgnoreCase((String) c.getValue())) {
                        from = cell;
                    }
                }
                if (from != null && !hasTo) {
                    rec.add(new Wire.Cell(c.getKey(), from.type, from.value));
                }
            }
        }
        return records;
    }

    private static Map<String, Object> withUser(Map<String, Object> values, Map<String, Object> user) {
        Map<String, Object> m = new LinkedHashMap<String, Object>(values);
        if (user != null) {
            for (String k : new String[] {"USERID", "IDPERSON", "IDPROFESSIONAL", "PROFILE"}) {
                for (Map.Entry<String, Object> e : user.entrySet()) {
                    if (e.getKey().equalsIgnoreCase(k) && !m.containsKey("SESSION_" + k)) {
                        m.put("SESSION_" + k, e.getValue());
                    }
                }
            }
        }
        return m;
    }

    private static Map<String, Query.Rows> result(String name, Query.Rows rows) {
        Map<String, Query.Rows> m = new LinkedHashMap<String, Query.Rows>();
        m.put(name, rows);
        return m;
    }

    private static String required(Wire.Params params, String name) {
        String v = params.text(name);
        if (v == null || v.isEmpty()) {
            throw new IllegalArgumentException("parameter " + name + " missing");
        }
        return v;
    }

    private Table table(String name) {
        Table t = store.table(name);
        if (t == null) {
            throw new IllegalArgumentException("no table " + name);
        }
        return t;
    }

    /** Copies of the records to write: the set the def's "input" names, else rows(params). */
    private static List<List<Wire.Cell>> rows(Wire.Params params, Map<String, Object> def) {
        List<List<Wire.Cell>> copies = new ArrayList<List<Wire.Cell>>();
        for (List<Wire.Cell> r : input(params, def)) {
            copies.add(new ArrayList<Wire.Cell>(r));
        }
        return copies;
    }

    /** The request's records that the service writes: its "input" set, or rsInput (rsFilter when that is empty). */
    private static List<List<Wire.Cell>> input(Wire.Params params, Map<String, Object> def) {
        return def.get("input") != null ? params.rs((String) def.get("input")).records : rows(params);
    }

    /** The record's fields named in `fields` (and its control fields), or the record when fields is null. */
    private static List<Wire.Cell> only(List<Wire.Cell> rec, List<String> fields) {
        if (fields == null) {
            return rec;
        }
        List<Wire.Cell> out = new ArrayList<Wire.Cell>();
        for (Wire.Cell c : rec) {
            boolean keep = c.name.startsWith("_");
            for (String f : fields) {
                keep |= f.equalsIgnoreCase(c.name);
            }
            if (keep) {
                out.add(c);
            }
        }
        return out;
    }

    /** The values of a query: the parameters and path values, and the rsFilter fields. */
    private static Map<String, Object> withFilter(Map<String, Object> values, Wire.Params params) {
        Map<String, Object> ps = new LinkedHashMap<String, Object>(values);
        for (List<Wire.Cell> r : params.rs("rsFilter").records) {
            for (Wire.Cell c : r) {
                ps.put(c.name.toUpperCase(Locale.ROOT), c.value);
            }
        }
        return ps;
    }

    /** The records to write: rsInput, or rsFilter when rsInput is empty. */
    private static List<List<Wire.Cell>> rows(Wire.Params params) {
        Wire.Rs in = params.rs("rsInput");
        return in.records.isEmpty() ? params.rs("rsFilter").records : in.records;
    }

    // ------------------------------------------------------------------ reads

    /** `scc`: joinTable SCCCODE gives the column SCAlias, the name of the code in column SccColumn. */
    private Query.Rows getRecord(Wire.Params params, String joinTable, boolean scc) {
        Table t = table(required(params, "TableName"));
        List<String> columns = new ArrayList<String>();
        for (List<Wire.Cell> r : params.rs("rsInput").records) {
            for (Wire.Cell c : r) {
                if (c.name.equalsIgnoreCase("NAME") && c.value != null) {
                    columns.add(c.value.toString());
                } else if (!c.name.startsWith("_")) {
                    columns.add(c.name);
                }
            }
        }
        Query.Expr where = filterOf(params.rs("rsFilter"), joinTable == null || scc ? t : null, null);
        String join = params.text("Join");
        String order = params.text("OrderBy");
        if (scc) {
            String alias = required(params, "SCAlias");
            if (columns.isEmpty()) {
                columns.add("A.*");
            }
            columns.add("B.CODENAME AS " + alias);
            join = "B.ID = A." + required(params, "SccColumn");
            order = order == null ? null : order.replaceAll("(?i)\\b" + java.util.regex.Pattern.quote(alias) + "\\b", "B.CODENAME");
        }
        return Query.select(store, t.name, joinTable, join, scc, where, columns, order, params.scalars());
    }

    private Query.Rows getRecordSql(Wire.Params params, Map<String, Object> user) {
        String key = required(params, "FormID") + "/" + required(params, "KeyIndex");
        Map<String, Object> def = store.queries.get(key);
        if (def == null) {
            throw new IllegalArgumentException("no stored query " + key);
        }
        Map<String, Object> values = withUser(params.scalars(), user);
        for (List<Wire.Cell> r : params.rs("rsFilter").records) {
            for (Wire.Cell c : r) {
                values.put(c.name.toUpperCase(Locale.ROOT), c.value);
            }
        }
        if (def.get("sql") != null) {
            // "filterWhere": the rsFilter field WHERE (an expression) also limits the rows
            return Query.select(store, (String) def.get("sql"), values, Boolean.TRUE.equals(def.get("filterWhere"))
                    ? filterOf(params.rs("rsFilter"), null, new ArrayList<String>()) : null);
        }
        Table t = table((String) def.get("table"));
        List<Query.Expr> parts = new ArrayList<Query.Expr>();
        Query.Expr f = filterOf(params.rs("rsFilter"), t, (List<String>) def.get("filter"));
        if (f != null) {
            parts.add(f);
        }
        if (def.get("where") != null) {
            parts.add(Query.parse((String) def.get("where")));
        }
        return Query.select(store, t.name, null, null, and(parts), (List<String>) def.get("columns"),
                (String) def.get("order"), values);
    }

    /**
     * The filter of an rsFilter: records OR'ed, each an AND of its fields. Only the fields named in
     * `only` count when it is given; otherwise fields that are not columns of `table` are left out
     * (when a table is given).
     */
    private Query.Expr filterOf(Wire.Rs rsFilter, Table table, List<String> only) {
        List<Query.Expr> alternatives = new ArrayList<Query.Expr>();
        for (List<Wire.Cell> r : rsFilter.records) {
            List<Query.Expr> all = new ArrayList<Query.Expr>();
            for (Wire.Cell c : r) {
                if (c.name.startsWith("_")) {
                    continue;
                }
                if (c.name.equalsIgnoreCase("Where")) {
                    if (c.value != null && !c.value.toString().trim().isEmpty()) {
                        all.add(Query.parse(store, c.value.toString()));
                    }
                    continue;
                }
                String name = c.name;
                String op = "=";
                for (String o : new String[] {">=", "<=", "<>", ">", "<"}) {
                    if (name.startsWith(o)) {
                        op = o;
                        name = name.substring(o.length()).trim();
                        break;
                    }
                }
                String bare = name.substring(name.lastIndexOf('.') + 1);
                boolean contains = false;
                if (only != null) {
                    boolean listed = false;
                    for (String o : only) {
                        listed |= o.equalsIgnoreCase(name) || o.equalsIgnoreCase(bare);
                        contains |= o.equalsIgnoreCase(name + "~") || o.equalsIgnoreCase(bare + "~");
                    }
                    if (!listed && !contains) {
                        continue;
                    }
                } else if (table != null && table.column(bare) == null) {
                    continue;
                }
                all.add(contains && c.value != null ? equals(name.toUpperCase(Locale.ROOT), "%" + c.value + "%")
                        : op.equals("=") ? equals(name.toUpperCase(Locale.ROOT), c.value)
                        : compares(name.toUpperCase(Locale.ROOT), op, c.value));
            }
            if (!all.isEmpty()) {
                alternatives.add(and(all));
            }
        }
        if (alternatives.isEmpty()) {
            return null;
        }
        final List<Query.Expr> alts = alternatives;
        return (s, ps) -> {
            for (Query.Expr e : alts) {
                if (Query.truth(e.eval(s, ps))) {
                    return true;
                }
            }
            return false;
        };
    }

    private static Query.Expr equals(final String column, final Object value) {
        final String key = column.toUpperCase(Locale.ROOT);
        if (value instanceof String && ((String) value).indexOf('%') >= 0) {
            return (s, ps) -> s.get(key) != null && Query.like(s.get(key).toString(), (String) value);
        }
        return (s, ps) -> value == null ? s.get(key) == null : Table.Values.compare(s.get(key), value) == 0;
    }

    /** column op value (>=, <=, <>, >, <); false when either side is null. */
    private static Query.Expr compares(final String column, final String op, final Object value) {
        return (s, ps) -> {
            Object v = s.get(column);
            if (v == null || value == null) {
                return false;
            }
            int c = Table.Values.compare(v, value);
            switch (op) {
                case ">=": return c >= 0;
                case "<=": return c <= 0;
                case ">": return c > 0;
                case "<": return c < 0;
                default: return c != 0;
            }
        };
    }

    private static Query.Expr and(final List<Query.Expr> parts) {
        if (parts.isEmpty()) {
            return null;
        }
        return (s, ps) -> {
            for (Query.Expr e : parts) {
                if (!Query.truth(e.eval(s, ps))) {
                    return false;
                }
            }
            return true;
        };
    }

    // ------------------------------------------------------------------ writes

    /** Writes the records into the table (insert or update by key); answers the written rows. */
    public static Query.Rows update(Table t, List<List<Wire.Cell>> records) {
        return update(t, records, false);
    }

    /** As above; `existing`: a record (not _NEWROW 1) whose key is not in the table is skipped. */
    static Query.Rows update(Table t, List<List<Wire.Cell>> records, boolean existing) {
        Query.Rows out = new Query.Rows();
        for (List<Wire.Cell> rec : records) {
            boolean newRow = false;
            String key = "ID";
            String nullMarker = null;
            for (Wire.Cell c : rec) {
                if (c.name.equalsIgnoreCase("_NEWROW")) {
                    newRow = c.value != null && "1".equals(Table.Values.text(c.value));
                } else if (c.name.equalsIgnoreCase("_KEYNAME") && c.value != null && !c.value.toString().isEmpty()) {
                    key = c.value.toString();
                } else if (c.name.equalsIgnoreCase("_SETNULL") && c.value != null && !c.value.toString().isEmpty()) {
                    nullMarker = c.value.toString();
                }
            }
            Object keyValue = null;
            for (Wire.Cell c : rec) {
                if (c.name.equalsIgnoreCase(key)) {
                    keyValue = c.value;
                }
            }
            // a key already in the table names its row, for a new row too (a key is unique)
            Map<String, Object> row = keyValue == null ? null : t.find(key, keyValue);
            if (row == null && existing && !newRow) {
                continue;
            }
            if (row == null) {
                row = new LinkedHashMap<String, Object>();
                t.rows.add(row);
                String idCol = t.ensureColumn(key, keyValue == null ? "Long" : Table.Values.typeOf(keyValue));
                if (keyValue == null || (keyValue instanceof Number && ((Number) keyValue).longValue() <= 0)) {
                    if (idCol.equalsIgnoreCase("ID")) {
                        keyValue = Table.Values.convert(t.typeOf(idCol), Long.valueOf(t.nextId()));
                    }
                }
                row.put(idCol, keyValue);
            }
            for (Wire.Cell c : rec) {
                if (c.name.startsWith("_") || c.name.equalsIgnoreCase(key)) {
                    continue;
                }
                String col = t.ensureColumn(c.name, c.type);
                Object v = c.value;
                // an empty text is stored as NULL (the app reads a typed name left empty as NULL: Controller2.filterAlreadyAdded)
                if (nullMarker != null && v != null && nullMarker.equals(v.toString()) || "".equals(v)) {
                    v = null;
                }
                row.put(col, Table.Values.convert(t.typeOf(col), v));
            }
            Map<String, Object> copy = new LinkedHashMap<String, Object>();
            for (Map.Entry<String, String> c : t.columns.entrySet()) {
                copy.put(c.getKey(), row.get(c.getKey()));
                out.columns.put(c.getKey(), c.getValue());
            }
            out.rows.add(copy);
        }
        return out;
    }

    /** Deletes the rows matching every (non-control) field of a record; answers the deleted rows. */
    private static Query.Rows delete(Table t, List<List<Wire.Cell>> records) {
        Query.Rows out = new Query.Rows();
        out.columns.putAll(t.columns);
        for (List<Wire.Cell> rec : records) {
            boolean any = false;
            for (Wire.Cell c : rec) {
                any |= !c.name.startsWith("_");
            }
            if (!any) {
                continue;
            }
            for (Iterator<Map<String, Object>> it = t.rows.iterator(); it.hasNext();) {
                Map<String, Object> row = it.next();
                boolean match = true;
                for (Wire.Cell c : rec) {
                    if (c.name.startsWith("_")) {
                        continue;
                    }
                    String col = t.column(c.name);
                    match &= col != null && Table.Values.compare(row.get(col), c.value) == 0;
                }
                if (match) {
                    it.remove();
                    out.rows.add(row);
                }
            }
        }
        return out;
    }

    /**
     * Signs a document (rsInput: ID of GLBDOCUMENT, IDPDFORIG = GLBIMAGE id of its PDF, NAME and
     * IDNUMBER1 of the signer): stores the PDF with a signature page added as a new GLBIMAGE file,
     * sets the document's IDPDFSIGNED to it and answers its ID.
     */
    private Query.Rows signedCopy(List<List<Wire.Cell>> records, Map<String, Object> user) {
        if (records.isEmpty()) {
            throw new IllegalArgumentException("rsInput missing");
        }
        Map<String, Object> in = new LinkedHashMap<String, Object>();
        for (Wire.Cell c : records.get(0)) {
            in.put(c.name.toUpperCase(Locale.ROOT), c.value);
        }
        byte[] original = store.files.get("GLBIMAGE/" + Table.Values.text(in.get("IDPDFORIG")));
        if (original == null) {
            throw new IllegalArgumentException("no stored PDF " + in.get("IDPDFORIG"));
        }
        List<String> lines = new ArrayList<String>();
        lines.add("Assinado por: " + (in.get("NAME") == null ? "" : in.get("NAME")));
        lines.add("Documento: " + (in.get("IDNUMBER1") == null ? "" : in.get("IDNUMBER1")));
        lines.add("Data: " + new java.text.SimpleDateFormat("dd/MM/yyyy HH:mm").format(now()));
        byte[] signed = Pdf.withPage(original, "Assinatura", lines);

        Table images = store.tableOrNew("GLBIMAGE");
        List<Wire.Cell> rec = new ArrayList<Wire.Cell>();
        rec.add(new Wire.Cell("_NEWROW", "Integer", Integer.valueOf(1)));
        rec.add(new Wire.Cell("NAME", "String", "iw_pdf_signed_" + Table.Values.text(in.get("ID")) + ".pdf"));
        rec.add(new Wire.Cell("MIMETYPE", "String", "application/pdf"));
        rec.add(new Wire.Cell("IDREFERENCE", "Long", Table.Values.convert("Long", in.get("ID"))));
        rec.add(new Wire.Cell("IDUSER", "String", user == null ? null : Table.Values.text(user.get("USERID"))));
        rec.add(new Wire.Cell("DATEREG", "Date", now()));
        List<List<Wire.Cell>> recs = new ArrayList<List<Wire.Cell>>();
        recs.add(rec);
        Object id = update(images, recs).rows.get(0).get(images.column("ID"));
        store.files.put("GLBIMAGE/" + id, signed);
        Table docs = store.table("GLBDOCUMENT");
        Map<String, Object> doc = docs == null ? null : docs.find("ID", in.get("ID"));
        if (doc != null) {
            doc.put(docs.ensureColumn("IDPDFSIGNED", "Long"), id);
        }
        return Wire.row("ID", "Long", id);
    }

    /**
     * A digital signature record (GLBDIGITALSIGN, not signed yet: SIGNPENDENCY 0) of the PDF document
     * (rsInput IDPDFDOC) of a prescription or of its version (IDPRESCRIPTION, IDCOMPLEMENTARY, TABLE), set
     * as that row's IDDIGITALSIGN; answers its ID.
     */
    private Query.Rows signRecord(List<List<Wire.Cell>> records) {
        Map<String, Object> in = fields(records);
        List<List<Wire.Cell>> rec = new ArrayList<List<Wire.Cell>>();
        rec.add(new ArrayList<Wire.Cell>(records.get(0)));
        rec.get(0).add(new Wire.Cell("SIGNPENDENCY", "Integer", Integer.valueOf(0)));
        rec.get(0).add(new Wire.Cell("_NEWROW", "Integer", Integer.valueOf(1)));
        Table signs = store.tableOrNew("GLBDIGITALSIGN");
        Object id = update(signs, rec).rows.get(0).get(signs.column("ID"));
        Table t = table(Table.Values.text(in.get("TABLE")));
        Map<String, Object> row = t.find("ID", in.get(in.get("IDCOMPLEMENTARY") != null ? "IDCOMPLEMENTARY" : "IDPRESCRIPTION"));
        row.put(t.ensureColumn("IDDIGITALSIGN", "Long"), id);
        return Wire.row("ID", "Long", id);
    }

    /**
     * Operation Sign of a signature record (rsInput ID, userPIN = Base64 of the signer's PIN, the
     * professional's SIGNPIN, alias = the signer's CPF): a wrong PIN is refused; else the document's PDF, built
     * from the prescription's items as its print preview lists them, gets a signature page and is kept
     * (files GLBPDFDOCUMENT/id), and the record is signed (SIGNPENDENCY 2, date, subject, the PDF's
     * hash). Verify answers the record as it is. Answers its state as STATUSID.
     */
    private Query.Rows sign(List<List<Wire.Cell>> records, Map<String, Object> user) throws Wire.Failure {
        Map<String, Object> in = fields(records);
        Table signs = table("GLBDIGITALSIGN");
        Map<String, Object> sign = signs.find("ID", in.get("ID"));
        if ("Sign".equalsIgnoreCase(Table.Values.text(in.get("OPERATION")))) {
            String pin = new String(java.util.Base64.getDecoder().decode(Table.Values.text(in.get("USERPIN"))),
                    java.nio.charset.StandardCharsets.UTF_8);
            Table professionals = table("GLBPROFESSIONAL");
            Map<String, Object> professional = user == null ? null
                    : professionals.find("ID", user.get(table("IFRUSER").column("IDPROFESSIONAL")));
            if (professional == null || !pin.equals(Table.Values.text(professional.get(professionals.column("SIGNPIN"))))) {
                throw new Wire.Failure(-401, 401, "Wrong PIN", "PIN incorreto: o documento não foi assinado.");
            }
            Table docs = table("GLBPDFDOCUMENT");
            Map<String, Object> doc = docs.find("ID", sign.get(signs.column("IDPDFDOC")));
            Map<String, Object> values = new LinkedHashMap<String, Object>();
            values.put("IDPRESCRIPTION", doc.get(docs.column("IDPRESCRIPTION")));
            Map<String, Object> preview = store.services.get("BOGetJavaExec.BOGetPrescriptionMobile.GetPrintPreviewHTML");
            String signer = Table.Values.text(user.get(table("IFRUSER").column("USERNAME")));
            List<String> lines = new ArrayList<String>();
            lines.add("Assinado digitalmente por: " + signer + " (" + Table.Values.text(in.get("ALIAS")) + ")");
            lines.add("Data: " + new java.text.SimpleDateFormat("dd/MM/yyyy HH:mm").format(now()));
            byte[] pdf = Pdf.withPage(Pdf.of("Prescrição " + values.get("IDPRESCRIPTION") + " (documento "
                    + Table.Values.text(doc.get(docs.column("ID"))) + ")",
                    Query.select(store, (String) preview.get("rows"), values)), "Assinatura", lines);
            store.files.put("GLBPDFDOCUMENT/" + Table.Values.text(doc.get(docs.column("ID"))), pdf);
            sign.put(signs.ensureColumn("SIGNPENDENCY", "Integer"), Integer.valueOf(2));
            sign.put(signs.ensureColumn("DIGITALSIGNDATE", "Date"), now());
            sign.put(signs.ensureColumn("SIGNINGTIME", "String"), lines.get(1));
            sign.put(signs.ensureColumn("SUBJECT", "String"), lines.get(0));
            try {
                StringBuilder hash = new StringBuilder();
                for (byte b : java.security.MessageDigest.getInstance("SHA-256").digest(pdf)) {
                    hash.append(String.format("%02x", b));
                }
                sign.put(signs.ensureColumn("HASH", "String"), hash.toString());
            } catch (java.security.NoSuchAlgorithmException e) {
                throw new IllegalStateException(e);
            }
        }
        return Wire.row("STATUSID", "Integer", sign.get(signs.column("SIGNPENDENCY")));
    }

    /** The fields of the first record by upper-case name. */
    private static Map<String, Object> fields(List<List<Wire.Cell>> records) {
        if (records.isEmpty()) {
            throw new IllegalArgumentException("rsInput missing");
        }
        Map<String, Object> in = new LinkedHashMap<String, Object>();
        for (Wire.Cell c : records.get(0)) {
            in.put(c.name.toUpperCase(Locale.ROOT), c.value);
        }
        return in;
    }

    /** Today (the stand-in's clock) for rows the server stamps. */
    static Date now() {
        return new Date();
    }
}
