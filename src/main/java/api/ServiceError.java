// The errors of one failed service call, as rows of a RecordSet: each row holds code (Integer), status
// (Integer, the HTTP status), message (English) and translation (Portuguese, the text shown to the user).
// The server sends them as the record set "rsErrors"; the app builds single ones for local refusals
// (e.g. -2000/-2001 offline). Also reached as api.ErrorInfo and api.DataError.
package api;

import java.util.ArrayList;

public class ServiceError extends RecordSet {

    public ServiceError() {
    }

    public ServiceError(int code, int status, String message, String translation) {
        Record row = new Record();
        row.addField(new DataField("code", "Integer", Integer.valueOf(code)));
        row.addField(new DataField("status", "Integer", Integer.valueOf(status)));
        row.addField(new DataField("message", "String", message));
        row.addField(new DataField("translation", "String", translation));
        addRecord(row);
    }

    /** Takes the rows of an error record set as the server sent them. */
    public ServiceError(RecordSet errors) {
        if (errors != null) {
            records.addAll(errors.records);
        }
    }

    private String join(String fieldName) {
        ArrayList<String> seen = new ArrayList<String>();
        for (Record r : records) {
            DataField f = r.getField(fieldName);
            String s = f == null ? null : f.getString();
            if (s != null && !seen.contains(s)) {
                seen.add(s);
            }
        }
        StringBuilder sb = new StringBuilder();
        for (String s : seen) {
            if (sb.length() > 0) {
                sb.append('\n');
            }
            sb.append(s);
        }
        return sb.toString();
    }

    private int firstInt(String fieldName) {
        for (Record r : records) {
            DataField f = r.getField(fieldName);
            if (f != null && f.getValue() instanceof Number) {
                return ((Number) f.getValue()).intValue();
            }
        }
        return 0;
    }

    /** The user's text: the distinct translations, one per line. */
    public String getMessage() {
        return join("translation");
    }

    public String getDescription() { return getMessage(); }

    public String g() { return getMessage(); }

    public String getText() { return getMessage(); }

    /** The distinct English messages, one per line. */
    public String getDetails() {
        return join("message");
    }

    public String getDetail() { return getDetails(); }

    public String f() { return getDetails(); }

    /** The first row's code (0 when there is none). */
    public int getCode() {
        return firstInt("code");
    }

    /** The first row's HTTP status (0 when there is none). */
    public int getStatus() {
        return firstInt("status");
    }

    public String getTitle() {
        return "Erro " + getCode();
    }

    @Override
    public String toString() {
        return getCode() + ": " + getMessage();
    }
}
