// A table of Records as the server sends it and the screens build it. `records`, `rows`, `items` and the
// obfuscated `a` are the same list. Also reached as api.DataSet, data.DataSet, service.DataSet and
// api.ModelSet.
//
// JSON form (read by RecordSet(Map) from a parsed JSON object, written by toJson(); the stand-in server
// and the transport api.Constants speak it):
//   {"records":[ [["ID","Long","12"],["NAME","String","Ana"],["BIRTH","Date","631152000000"]], ... ]}
// Each record is a list of [name, type, value] triples; the value is text (a Date as milliseconds since
// 1970) or null. Types: String, Long, Integer, Double, Date, Boolean; any other type keeps the text.
package api;

import core.ClassRegistry;
import core.ResultCallback;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class RecordSet implements ResultCallback {

    public final ArrayList<Record> records = new ArrayList<Record>();
    public final ArrayList<Record> rows = records;
    public final ArrayList<Record> items = records;
    public final ArrayList<Record> a = records;

    public RecordSet() {
    }

    /** Builds the set from a parsed JSON object in the form described above. */
    public RecordSet(Map map) {
        Object list = map.get("records");
        if (!(list instanceof List)) {
            return;
        }
        for (Object rowObj : (List) list) {
            Record row = new Record();
            if (rowObj instanceof List) {
                for (Object cellObj : (List) rowObj) {
                    List cell = (List) cellObj;
                    String name = String.valueOf(cell.get(0));
                    String type = String.valueOf(cell.get(1));
                    Object raw = cell.size() > 2 ? cell.get(2) : null;
                    row.addField(new DataField(name, type, decode(type, raw)));
                }
            }
            records.add(row);
        }
    }

    /** Turns the text (or number) of a JSON cell into the Java value its type names. */
    public static Object decode(String type, Object raw) {
        if (raw == null) {
            return null;
        }
        String s = raw instanceof Double && ((Double) raw) == Math.rint((Double) raw) && !"Double".equals(type)
                ? String.valueOf(((Double) raw).longValue()) : String.valueOf(raw);
        try {
            if ("Long".equals(type)) {
                return Long.valueOf(Long.parseLong(s));
            }
            if ("Integer".equals(type)) {
                return Integer.valueOf(Integer.parseInt(s));
            }
            if ("Double".equals(type)) {
                return Double.valueOf(Double.parseDouble(s));
            }
            if ("Date".equals(type)) {
                return new Date(Long.parseLong(s));
            }
            if ("Boolean".equals(type)) {
                return Boolean.valueOf("true".equalsIgnoreCase(s) || "1".equals(s));
            }
        } catch (NumberFormatException e) {
            return s;
        }
        return s;
    }

    /** The text a value takes in the JSON form (null stays null). */
    public static String encode(Object value) {
        if (value == null) {
            return null;
        }
        if (value instanceof Date) {
            return String.valueOf(((Date) value).getTime());
        }
        return value.toString();
    }

    public void addRecord(Record record) {
        records.add(record);
    }

    public void add(Record record) { addRecord(record); }

    public void addRow(Record record) { addRecord(record); }

    public void a(Record record) { addRecord(record); }

    /** True when any record holds a field set since it was read. */
    public boolean hasChanges() {
        for (Record r : records) {
            if (r.isChanged()) {
                return true;
            }
        }
        return false;
    }

    /** Takes over the records of another set (appended after the ones held). */
    public void load(RecordSet other) {
        if (other != null) {
            records.addAll(other.records);
        }
    }

    /** The set in the JSON form described at the top (fields marked not persistent are left out). */
    public String toJson() {
        StringBuilder sb = new StringBuilder("{\"records\":[");
        for (int i = 0; i < records.size(); i++) {
            if (i > 0) {
                sb.append(',');
            }
            sb.append('[');
            List<DataField> fields = records.get(i).fields;
            boolean first = true;
            for (int j = 0; j < fields.size(); j++) {
                DataField f = fields.get(j);
                if (!f.isPersistent()) {
                    continue;
                }
                if (!first) {
                    sb.append(',');
                }
                first = false;
                sb.append('[').append(quote(f.getName())).append(',').append(quote(f.getType())).append(',')
                        .append(quote(encode(f.getValue()))).append(']');
            }
            sb.append(']');
        }
        return sb.append("]}").toString();
    }

    /** A JSON string literal for s ("null" for null). */
    public static String quote(String s) {
        if (s == null) {
            return "null";
        }
        StringBuilder sb = new StringBuilder("\"");
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '"': sb.append("\\\""); break;
                case '\\': sb.append("\\\\"); break;
                case '\n': sb.append("\\n"); break;
                case '\r': sb.append("\\r"); break;
                case '\t': sb.append("\\t"); break;
                default:
                    if (c < 0x20) {
                        String hex = Integer.toHexString(c);
                        sb.append("\\u");
                        for (int k = hex.length(); k < 4; k++) {
                            sb.append('0');
                        }
                        sb.append(hex);
                    } else {
                        sb.append(c);
                    }
            }
        }
        return sb.append('"').toString();
    }

    /** A readable dump: one line per record with its fields. */
    public String describe() {
        StringBuilder sb = new StringBuilder("RecordSet[" + records.size() + "]");
        for (Record r : records) {
            sb.append('\n').append(r);
        }
        return sb.toString();
    }

    // ---- storage (offline cache: registered as "MobRecordset")

    @Override
    public int getVersion() {
        return 1;
    }

    @Override
    public void externalize(DataOutputStream out) throws IOException {
        out.writeInt(records.size());
        for (Record r : records) {
            ClassRegistry.writeObject(r, out);
        }
    }

    @Override
    public void internalize(int version, DataInputStream in) throws IOException {
        records.clear();
        int n = in.readInt();
        for (int i = 0; i < n; i++) {
            records.add((Record) ClassRegistry.readObject(in));
        }
    }

    @Override
    public String getObjectId() {
        return "MobRecordset";
    }

    @Override
    public String toString() {
        return describe();
    }
}
