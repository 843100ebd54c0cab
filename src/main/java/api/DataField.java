// One named, typed value of a Record (type names: String, Long, Integer, Date, Double, Boolean). It keeps the
// value it was created with, a modified flag and the listeners that hear of each change. Also reached as
// data.DataField, service.DataField, app.data.DataField, api.Field and data.Field.
package api;

import core.ClassRegistry;
import core.ResultCallback;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class DataField implements ResultCallback {

    private String name;
    private String type;
    private Object value;
    private Object initialValue;
    private boolean modified;
    private boolean mandatory;
    private boolean persistent = true;
    private boolean editable = true;
    private final List<DataFieldListener> listeners = new ArrayList<DataFieldListener>();

    /** An empty field, as the device's store creates one before reading it back. */
    public DataField() {
    }

    public DataField(String name, String type, Object value) {
        this.name = name;
        this.type = type;
        this.value = value;
        this.initialValue = value;
    }

    public String getName() {
        return name;
    }

    public String g() { return getName(); }

    public String getType() {
        return type;
    }

    public String j() { return getType(); }

    public String getTypeName() { return getType(); }

    public Object getValue() {
        return value;
    }

    public Object q() { return getValue(); }

    public Object getRawValue() { return getValue(); }

    public Object value() { return getValue(); }

    public Object getConvertedValue() { return getValue(); }

    public Object getInitialValue() {
        return initialValue;
    }

    /** The value as text: null stays null, a Date is written dd/MM/yyyy HH:mm:ss, anything else by toString. */
    public String getString() {
        if (value == null) {
            return null;
        }
        if (value instanceof Date) {
            return new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").format((Date) value);
        }
        return value.toString();
    }

    public String k() { return getString(); }

    public String getText() { return getString(); }

    public String asString() { return getString(); }

    public String getStringValue() { return getString(); }

    public String getValueText() { return getString(); }

    public String getDisplayText() { return getString(); }

    public String getDisplayValue() { return getString(); }

    public String text() { return getString(); }

    public String stringValue() { return getString(); }

    public String asText() { return getString(); }

    public String string() { return getString(); }

    public String getContent() { return getString(); }

    /**
     * Stores a new value, marks the field modified and tells every listener. A text given to a Long,
     * Integer, Double or Date field is read as that type (numbers with "," or "." as decimal mark,
     * dates as getString writes them, dd/MM/yyyy HH:mm or dd/MM/yyyy); an empty or unreadable text
     * stores null.
     */
    public void setValue(Object newValue) {
        this.value = newValue instanceof String ? fromText(type, (String) newValue) : newValue;
        this.modified = true;
        for (DataFieldListener listener : new ArrayList<DataFieldListener>(listeners)) {
            listener.onFieldChanged(this);
        }
    }

    public void w(Object newValue) { setValue(newValue); }

    private static Object fromText(String type, String text) {
        if (!"Long".equals(type) && !"Integer".equals(type) && !"Double".equals(type) && !"Date".equals(type)) {
            return text;
        }
        String t = text.trim();
        try {
            if ("Date".equals(type)) {
                for (String pattern : new String[] {"dd/MM/yyyy HH:mm:ss", "dd/MM/yyyy HH:mm", "dd/MM/yyyy"}) {
                    try {
                        SimpleDateFormat format = new SimpleDateFormat(pattern);
                        format.setLenient(false);
                        return format.parse(t);
                    } catch (java.text.ParseException e) {
                        // the next pattern
                    }
                }
                return null;
            }
            double number = Double.parseDouble(t.replace(',', '.'));
            if ("Double".equals(type)) {
                return Double.valueOf(number);
            }
            long whole;
            try {
                whole = Long.parseLong(t);
            } catch (NumberFormatException e) {
                whole = (long) number;
            }
            return "Long".equals(type) ? (Object) Long.valueOf(whole)
                    : whole == (int) whole ? (Object) Integer.valueOf((int) whole) : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    public void updateValue(Object newValue) { setValue(newValue); }

    public void setText(String text) { setValue(text); }

    public void setIntValue(int v) { setValue(Integer.valueOf(v)); }

    public boolean isModified() {
        return modified;
    }

    public void setModified(boolean modified) {
        this.modified = modified;
    }

    public void setDirty(boolean dirty) { setModified(dirty); }

    public void setChanged(boolean changed) { setModified(changed); }

    public boolean isChanged() { return isModified(); }

    /** Whether the field goes to the server when its record is sent (RecordSet.toJson leaves it out if not). */
    public boolean isPersistent() {
        return persistent;
    }

    public void setPersistent(boolean persistent) {
        this.persistent = persistent;
    }

    /** Whether the screens may let the user change the field. */
    public boolean isEditable() {
        return editable;
    }

    public void setEditable(boolean editable) {
        this.editable = editable;
    }

    public boolean isMandatory() {
        return mandatory;
    }

    public void setMandatory(boolean mandatory) {
        this.mandatory = mandatory;
    }

    public void addListener(DataFieldListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    /**
     * The local-cache keys of the images this field refers to, each "IwImage_<id>_png" as the offline
     * callers store them: every GetImageServlet...=<id> link in a String value, or the id held by a
     * Long field whose name contains IMAGE.
     */
    public List<String> getFileKeys() {
        List<String> keys = new ArrayList<String>();
        if (value instanceof String) {
            String s = (String) value;
            int at = s.indexOf("GetImageServlet");
            while (at != -1) {
                int eq = s.indexOf('=', at);
                if (eq == -1) {
                    break;
                }
                int end = eq + 1;
                while (end < s.length() && Character.isDigit(s.charAt(end))) {
                    end++;
                }
                if (end > eq + 1) {
                    keys.add("IwImage_" + s.substring(eq + 1, end) + "_png");
                }
                at = s.indexOf("GetImageServlet", end);
            }
        } else if (value instanceof Long && name != null && name.toUpperCase().indexOf("IMAGE") != -1) {
            keys.add("IwImage_" + value + "_png");
        }
        return keys;
    }

    // ---- storage (offline cache: registered as "MobField"; name, type and value as text)

    @Override
    public int getVersion() {
        return 1;
    }

    @Override
    public void externalize(DataOutputStream out) throws IOException {
        ClassRegistry.writeString(name, out);
        ClassRegistry.writeString(type, out);
        ClassRegistry.writeString(RecordSet.encode(value), out);
    }

    @Override
    public void internalize(int version, DataInputStream in) throws IOException {
        name = ClassRegistry.readString(in);
        type = ClassRegistry.readString(in);
        value = RecordSet.decode(type, ClassRegistry.readString(in));
        initialValue = value;
    }

    @Override
    public String getObjectId() {
        return "MobField";
    }

    @Override
    public String toString() {
        return name + "(" + type + ")=" + value;
    }
}
