// One row of a RecordSet: an ordered list of DataFields looked up by name. Also reached as api.DataRow,
// data.DataRow and api.ModelInstance; `fields`, `columns` and the obfuscated `a` are the same list.
package api;

import core.ClassRegistry;
import core.ResultCallback;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;

public class Record implements ResultCallback {

    public final ArrayList<DataField> fields = new ArrayList<DataField>();
    public final ArrayList<DataField> a = fields;
    public final ArrayList<DataField> columns = fields;

    public Record() {
    }

    /** The field of that name (exact match first, then ignoring case), or null. */
    public DataField getField(String name) {
        for (DataField f : fields) {
            if (f.getName() != null && f.getName().equals(name)) {
                return f;
            }
        }
        for (DataField f : fields) {
            if (f.getName() != null && f.getName().equalsIgnoreCase(name)) {
                return f;
            }
        }
        return null;
    }

    public DataField get(String name) { return getField(name); }

    public DataField field(String name) { return getField(name); }

    public DataField c(String name) { return getField(name); }

    public DataField getColumn(String name) { return getField(name); }

    public DataField getDataField(String name) { return getField(name); }

    public void addField(DataField field) {
        fields.add(field);
    }

    public void add(DataField field) { addField(field); }

    public void a(DataField field) { addField(field); }

    /** True when any field was set since it was read or last marked unmodified. */
    public boolean isChanged() {
        for (DataField f : fields) {
            if (f.isModified()) {
                return true;
            }
        }
        return false;
    }

    /** False only for a row whose ACTIVE field holds 0 (the tables mark withdrawn rows so). */
    public boolean isActive() {
        DataField active = getField("ACTIVE");
        return active == null || active.getValue() == null || !"0".equals(active.getString());
    }

    // ---- storage (offline cache: registered as "MobRow")

    @Override
    public int getVersion() {
        return 1;
    }

    @Override
    public void externalize(DataOutputStream out) throws IOException {
        out.writeInt(fields.size());
        for (DataField f : fields) {
            ClassRegistry.writeObject(f, out);
        }
    }

    @Override
    public void internalize(int version, DataInputStream in) throws IOException {
        fields.clear();
        int n = in.readInt();
        for (int i = 0; i < n; i++) {
            fields.add((DataField) ClassRegistry.readObject(in));
        }
    }

    @Override
    public String getObjectId() {
        return "MobRow";
    }

    @Override
    public String toString() {
        return fields.toString();
    }
}
