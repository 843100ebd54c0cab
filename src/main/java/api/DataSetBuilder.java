// Builds a one-row RecordSet from fields, as the filters and inputs of service calls need.
// Also reached as app.data.DataSetBuilder and api.DataFields.
package api;

public class DataSetBuilder {

    public static RecordSet build(DataField[] fields) {
        RecordSet set = new RecordSet();
        Record row = new Record();
        for (DataField f : fields) {
            row.addField(f);
        }
        set.addRecord(row);
        return set;
    }

    public static RecordSet of(DataField[] fields) { return build(fields); }

    public static RecordSet a(DataField[] fields) { return build(fields); }
}
