// The option list of a form field whose flags name a stored query ("%S<n>%"): b() runs stored query n
// (GetRecordSql, FormID 172, KeyIndex n) through the field's session and gives its rows (column 0 the
// key, column 1 the text; the display format the form passes is applied by the widget, not here).
// Also reached as api.Lookup, api.Validator, data.FieldOptions and app.data.DataLoader.
package api;

import java.util.HashMap;
import java.util.Map;

public class ValueLookup {

    /** The form of the app's stored queries. */
    public static final long QUERY_FORM = 172L;

    private final Session2 session;
    private final Long queryIndex;

    public ValueLookup(Session2 session, Long queryIndex, String format) {
        this.session = session;
        this.queryIndex = queryIndex;
    }

    /** The rows of the stored query (an empty set when the server sent none). */
    public RecordSet b() throws ServiceException {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("ID", Long.valueOf(0L));
        params.put("FormID", Long.valueOf(QUERY_FORM));
        params.put("KeyIndex", Integer.valueOf(queryIndex.intValue()));
        params.put("rsFilter", new RecordSet());
        params.put("rsInput", new RecordSet());
        RecordSet rows = (RecordSet) session.execute("BOGetDpcExec", "MtsGetExeDpcTable", "GetRecordSql", params)
                .get("rsResult");
        return rows == null ? new RecordSet() : rows;
    }
}
