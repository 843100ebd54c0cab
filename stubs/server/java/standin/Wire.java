// Stand-in server: the form the app's transport (api.Constants) speaks. A request carries its
// parameters as JSON {"params":[[name, type, value], ...]} (a record set parameter has type
// "RecordSet" and the value {"records":[ [[name, type, value], ...], ... ]}), or as a query string /
// form body of plain texts. A reply is a JSON object of record-set names to record sets in the same
// {"records": ...} form; a failure answers an HTTP error status with the set "rsErrors" (code,
// status, message, translation).
package standin;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public final class Wire {

    private Wire() {
    }

    /** One field of a record as sent: name, type and typed value. */
    public static final class Cell {
        public final String name;
        public final String type;
        public final Object value;

        public Cell(String name, String type, Object value) {
            this.name = name;
            this.type = type;
            this.value = value;
        }
    }

    /** A record set as sent: its records, each a list of cells. */
    public static final class Rs {
        public final List<List<Cell>> records = new ArrayList<List<Cell>>();
    }

    /** The parameters of a call: name (as sent) to a typed value or an Rs. Lookups ignore case. */
    public static final class Params extends LinkedHashMap<String, Object> {
        public Object find(String name) {
            for (Map.Entry<String, Object> e : entrySet()) {
                if (e.getKey().equalsIgnoreCase(name)) {
                    return e.getValue();
                }
            }
            return null;
        }

        public String text(String name) {
            Object v = find(name);
            return v == null ? null : (v instanceof Rs ? null : Table.Values.text(v));
        }

        public Rs rs(String name) {
            Object v = find(name);
            return v instanceof Rs ? (Rs) v : new Rs();
        }

        /** The scalar parameters by upper-cased name (the :NAME values of queries). */
        public Map<String, Object> scalars() {
            Map<String, Object> m = new LinkedHashMap<String, Object>();
            for (Map.Entry<String, Object> e : entrySet()) {
                if (!(e.getValue() instanceof Rs)) {
                    m.put(e.getKey().toUpperCase(Locale.ROOT), e.getValue());
                }
            }
            return m;
        }
    }

    /** Reads a JSON body of the transport's form. */
    public static Params fromJson(String body, Params into) {
        Map<String, Object> json = (Map<String, Object>) Json.parse(body);
        List<Object> list = (List<Object>) json.get("params");
        if (list != null) {
            for (Object o : list) {
                List<Object> triple = (List<Object>) o;
                String name = (String) triple.get(0);
                String type = (String) triple.get(1);
                Object value = triple.size() > 2 ? triple.get(2) : null;
                into.put(name, "RecordSet".equals(type) ? rs((Map<String, Object>) value) : Table.Values.convert(type, value));
            }
        }
        return into;
    }

    /** Reads a record set in its JSON form. */
    public static Rs rs(Map<String, Object> json) {
        Rs rs = new Rs();
        if (json == null) {
            return rs;
        }
        List<Object> records = (List<Object>) json.get("records");
        if (records != null) {
            for (Object r : records) {
                List<Cell> row = new ArrayList<Cell>();
                for (Object c : (List<Object>) r) {
                    List<Object> cell = (List<Object>) c;
                    String type = (String) cell.get(1);
                    row.add(new Cell((String) cell.get(0), type, Table.Values.convert(type, cell.size() > 2 ? cell.get(2) : null)));
                }
                rs.records.add(row);
            }
        }
        return rs;
    }

    /** Reads a query string or form body (a=1&b=x) as text parameters. */
    public static Params fromForm(String text, Params into) {
        if (text == null || text.isEmpty()) {
            return into;
        }
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            try {
                String k = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
                String v = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
                into.put(k, v);
            } catch (UnsupportedEncodingException e) {
                throw new IllegalStateException(e);
            }
        }
        return into;
    }

    /** The JSON of a record set made of query rows. */
    public static String json(Query.Rows rows) {
        StringBuilder sb = new StringBuilder("{\"records\":[");
        for (int r = 0; r < rows.rows.size(); r++) {
            sb.append(r > 0 ? "," : "").append('[');
            int k = 0;
            for (Map.Entry<String, Object> e : rows.rows.get(r).entrySet()) {
                String type = rows.columns.get(e.getKey());
                if (type == null) {
                    type = Table.Values.typeOf(e.getValue());
                }
                sb.append(k++ > 0 ? "," : "").append('[').append(Json.quote(e.getKey())).append(',')
                        .append(Json.quote(type)).append(',').append(Json.quote(Table.Values.text(e.getValue()))).append(']');
            }
            sb.append(']');
        }
        return sb.append("]}").toString();
    }

    /** The JSON of a whole reply. */
    public static String reply(Map<String, Query.Rows> sets) {
        StringBuilder sb = new StringBuilder("{");
        int k = 0;
        for (Map.Entry<String, Query.Rows> e : sets.entrySet()) {
            sb.append(k++ > 0 ? "," : "").append(Json.quote(e.getKey())).append(':').append(json(e.getValue()));
        }
        return sb.append('}').toString();
    }

    /** A one-row record set of the given columns (name, type, value triples). */
    public static Query.Rows row(Object... nameTypeValue) {
        Query.Rows rows = new Query.Rows();
        Map<String, Object> row = new LinkedHashMap<String, Object>();
        for (int k = 0; k + 2 < nameTypeValue.length + 1; k += 3) {
            String name = (String) nameTypeValue[k];
            rows.columns.put(name, (String) nameTypeValue[k + 1]);
            row.put(name, nameTypeValue[k + 2]);
        }
        rows.rows.add(row);
        return rows;
    }

    /** A failed call: answered with the HTTP status and an "rsErrors" row. */
    public static final class Failure extends Exception {
        public final int code;
        public final int status;
        public final String translation;

        public Failure(int code, int status, String message, String translation) {
            super(message);
            this.code = code;
            this.status = status;
            this.translation = translation;
        }

        public String json() {
            Map<String, Query.Rows> sets = new LinkedHashMap<String, Query.Rows>();
            sets.put("rsErrors", row("code", "Integer", Integer.valueOf(code), "status", "Integer", Integer.valueOf(status),
                    "message", "String", getMessage(), "translation", "String", translation));
            return reply(sets);
        }
    }
}
