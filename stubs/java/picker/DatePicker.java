package picker;

/**
 * Framework layer: a button that opens a picker for a date, a time or one of a list of texts
 * (Codename One's spinner.Picker as its peer). Types are Codename One's Display.PICKER_TYPE_* values:
 * 1 date, 2 time, 3 date and time, 4 strings.
 */
public class DatePicker extends ui.Button {
    public DatePicker() {
        this(new com.codename1.ui.spinner.Picker());
    }

    protected DatePicker(com.codename1.ui.spinner.Picker peer) {
        super(peer);
    }

    public com.codename1.ui.spinner.Picker getPicker() {
        return (com.codename1.ui.spinner.Picker) peer;
    }

    // ---- kind of value

    public void setType(int type) {
        getPicker().setType(type);
    }

    public void p9(int type) {
        setType(type);
    }

    public void setMode(int type) {
        setType(type);
    }

    public int getType() {
        return getPicker().getType();
    }

    public int W8() {
        return getType();
    }

    /** The picked value: a Date, a String, or the minutes of the day as an Integer, by type. */
    public Object getValue() {
        return getPicker().getValue();
    }

    // ---- date

    public void setDate(java.util.Date date) {
        getPicker().setDate(date);
    }

    public void f9(java.util.Date date) {
        setDate(date);
    }

    public java.util.Date getDate() {
        return getPicker().getDate();
    }

    public java.util.Date R8() {
        return getDate();
    }

    /** Shows the date through the code's formatter. */
    public void setFormatter(final app.format.DateFormatter2 formatter) {
        getPicker().setFormatter(new com.codename1.l10n.SimpleDateFormat() {
            @Override
            public String format(Object value) {
                return formatter.format((java.util.Date) value);
            }
        });
    }

    public void h9(app.format.DateFormatter2 formatter) {
        setFormatter(formatter);
    }

    /** With false the platform's own picker is used where there is one. */
    public void setUseLightweightPopup(boolean lightweight) {
        getPicker().setUseLightweightPopup(lightweight);
    }

    public void l9(boolean lightweight) {
        setUseLightweightPopup(lightweight);
    }

    // ---- time (minutes since midnight)

    public void setTime(int hour, int minute) {
        getPicker().setTime(hour, minute);
    }

    public void o9(int hour, int minute) {
        setTime(hour, minute);
    }

    public int getTime() {
        return getPicker().getTime();
    }

    public int V8() {
        return getTime();
    }

    public int getMinutes() {
        return getTime();
    }

    public void setMinuteStep(int step) {
        getPicker().setMinuteStep(step);
    }

    public void i9(int step) {
        setMinuteStep(step);
    }

    // ---- strings

    public void setStrings(String... strings) {
        getPicker().setStrings(strings);
    }

    public void m9(String... strings) {
        setStrings(strings);
    }

    public String getSelectedString() {
        return getPicker().getSelectedString();
    }

    public String T8() {
        return getSelectedString();
    }

    public void setSelectedStringIndex(int index) {
        getPicker().setSelectedStringIndex(index);
    }

    public void k9(int index) {
        setSelectedStringIndex(index);
    }

    public int getSelectedStringIndex() {
        return getPicker().getSelectedStringIndex();
    }

    public int U8() {
        return getSelectedStringIndex();
    }

    /** Whether the user can open the picker. */
    public void setEditable(boolean editable) {
        setEnabled(editable);
    }
}
