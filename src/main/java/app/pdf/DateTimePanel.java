/*
 * Shows a date picker, a time picker or both, with an optional leading toggle icon and reset
 * button, and combines their values into one Date. Both pickers are always built, whatever the
 * mode; the constructor only chooses which ones are added. A reset, from the reset button or a
 * null initial date, sets the pickers to the current moment, gives them a grey look and raises the
 * dateSelected/timeSelected flags, which make getEffectiveDate return null. A later action on a
 * picker clears those flags. Every reset and every picker action ends in notifyListeners, which
 * calls each registered ChangeListener with this panel.
 */
package app.pdf;

import com.iw.mobile.ColorPalette;
import java.util.Calendar;
import java.util.ConcurrentModificationException;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;

public class DateTimePanel extends ui.Panel {

    /**
     * applyDates sets this to true when it puts the date picker into its reset state, and an
     * action on that picker sets it back to false. While it is true, getEffectiveDate returns null
     * in modes 0 and 1. timeSelected plays the same part for mode 2.
     */
    private boolean dateSelected = false;
    private boolean timeSelected = false;

    private picker.DatePicker datePicker;
    private picker.DatePicker timePicker;
    private ui.Button2 resetButton;

    /**
     * Layout mode: 1 adds only the date picker, 2 only the time picker, and any other value, such
     * as 0, adds both.
     */
    private int mode = 0;

    /**
     * Same as the full constructor with showDate set to true, so the toggle icon is added; the
     * last argument becomes pickerEnabled.
     */
    public DateTimePanel(Date d, int mode, boolean showResetButton, boolean showInputBorder, boolean enabled) {
        this(d, mode, showResetButton, showInputBorder, true, enabled);
    }

    /**
     * Field initializers run before the constructor body, so the notifyListeners call made by a
     * reset during construction walks an empty table instead of failing.
     */
    private Hashtable listeners = new Hashtable(); // CalendarChangeListener

    /**
     * The action resets both pickers through resetDates, including a picker that the current mode
     * leaves out of the layout.
     */
    private ui.Button2 createResetButton() {
        ui.Button2 result = new ui.Button2("");
        styles.Style s = styles.StyleFactory.j().g("Button");
        s.Q0(ColorPalette.colorForestGreen);
        result.i(ui.IconFactory.m0('\ue317', s));
        styles.Style s1 = result.l1();
        s1.n1((byte) 2);
        s1.d1(0, 0, 0, 0);
        s1.Q0(ColorPalette.colorTeal);
        s1.S0(ui.Font.B(64, 1, 8));
        result.i0(new events.ActionListener() {
            public void actionPerformed(events.ActionEvent evt) {
                resetDates();
            }
        });
        return result;
    }

    private ui.Button2 createToggleIcon(boolean enabled) {
        // time-only mode uses a different icon
        int icon = (mode == 2 ? 59573 : 59670);

        styles.Style s = styles.StyleFactory.j().g("Button");
        s.C0(enabled ? ColorPalette.colorForestGreen : graphics.Colors.a);
        s.Q0(enabled ? ColorPalette.colorForestGreen : graphics.Colors.a);
        ui.IconFactory c4 = ui.IconFactory.m0((char) icon, s);
        ui.Button2 result = new ui.Button2(c4);
        styles.Style s1 = result.l1();
        s1.G1((byte) 2);
        s1.w1(0, 0, 0, 1);
        return result;
    }

    private picker.DatePicker createDatePicker(Date d, boolean pickerEnabled) {
        picker.DatePicker result = new picker.DatePicker();
        result.B5(pickerEnabled);
        result.p9(1);
        result.h9(new app.format.DateFormatter2("dd/MM/yyyy"));

        styles.Style s = result.l1();
        s.K0(styles.Border.p());
        s.n1((byte) 2);
        s.d1(0, 0, 1, 1);
        s.C0(ColorPalette.colorSteelBlue);
        s.Q0(ColorPalette.colorTeal);
        s.I0(0);
        s.S0(ui.Font.B(64, 1, 0));

        // With no initial date, the picker starts at the current day in the reset state, so
        // getEffectiveDate returns null in modes 0 and 1 until the user picks.
        if (d == null)
            applyDates(result, null); // DATE RESET
        else
            result.f9(d);

        // The listener reads timePicker, which is still null while this method runs. The
        // constructor assigns it right afterwards, before any action can fire. In mode 0 a pick
        // clears both reset flags, so date and time become valid together.
        result.t(new events.ActionListener() {
            public void actionPerformed(events.ActionEvent evt) {
                s.Q0(ColorPalette.colorTeal);
                s.L1(false);
                dateSelected = false;
                if (mode == 0) { // also clear the time's reset state
                    timeSelected = false;
                    timePicker.l1().Q0(ColorPalette.colorTeal);
                    timePicker.l1().L1(false);
                    timePicker.o();
                }
                notifyListeners();
            }
        });

        return result;
    }

    private picker.DatePicker createTimePicker(Date d, boolean pickerEnabled) {
        picker.DatePicker result = new picker.DatePicker();
        result.B5(pickerEnabled);
        result.p9(2);
        result.i9(1);

        styles.Style s = result.l1();
        s.K0(styles.Border.p());
        s.n1((byte) 2);
        s.d1(0, 0, 1, 2);
        s.C0(ColorPalette.colorSteelBlue);
        s.Q0(ColorPalette.colorTeal);
        s.I0(0);
        s.S0(ui.Font.B(64, 1, 0));

        if (d == null) {
            // reset times if date is null
            applyDates(null, result); // TIME RESET
        } else {
            // Only the hour and minute reach the picker: a Date at 14:37:52 sets it to 14 and 37.
            Calendar c = Calendar.getInstance();
            c.setTime(d);
            c.set(Calendar.SECOND, 0);
            c.set(Calendar.MILLISECOND, 0);
            result.o9(c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE));
        }

        // Mirrors the date picker's listener: in mode 0 a time pick also clears the date's reset
        // flag and its grey look.
        result.t(new events.ActionListener() {
            public void actionPerformed(events.ActionEvent evt) {
                s.Q0(ColorPalette.colorTeal);
                s.L1(false);
                timeSelected = false;
                if (mode == 0) { // also clear the date's reset state
                    dateSelected = false;
                    datePicker.l1().Q0(ColorPalette.colorTeal);
                    datePicker.l1().L1(false);
                    datePicker.o();
                }
                notifyListeners();
            }
        });

        return result;
    }

    /**
     * Resets both pickers at once; the reset button calls this whatever the mode.
     */
    private void resetDates() { applyDates(datePicker, timePicker); }

    /**
     * Either argument may be null to skip that picker. Both pickers get the same now, so date and
     * time agree. The 0xE4E4E4 color with L1(true) is the reset look that the pickers' action
     * listeners undo, and the flags set here make getEffectiveDate return null.
     */
    private void applyDates(picker.DatePicker date, picker.DatePicker time) {
        Date now = new Date();
        if (date != null) {
            dateSelected = true;
            date.f9(now);
            date.l1().Q0(0xE4E4E4);
            date.l1().L1(true);
            date.o();
        }

        if (time != null) {
            timeSelected = true;
            Calendar c = Calendar.getInstance();
            c.setTime(now);
            c.set(Calendar.SECOND, 0); // reset the minute fraction
            c.set(Calendar.MILLISECOND, 0); // reset the milisecond fraction
            time.o9(c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE));
            time.l1().Q0(0xE4E4E4);
            time.l1().L1(true);
            time.o();
        }

        o();
        h();
        notifyListeners();
    }

    // Joins dates in a single object (based on the mode)
    public Date getEffectiveDate() {
        // In modes 0 and 1 only the date flag can force a null result, and in mode 2 only the time
        // flag; other mode values never return null here. When null is not returned, both pickers
        // are read, even one that the layout does not show.
        if ((mode == 0 || mode == 1) && dateSelected) return null; // date mode and date just reset
        if ((mode == 2) && timeSelected) return null; // just time mode and just reset

        Calendar c = Calendar.getInstance();

        // set date
        c.setTime(datePicker.R8());
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);

        // set time (in millis)
        long minutes = timePicker.V8(); // minutes
        // Converts the value to milliseconds: 615 becomes 36,900,000 ms, which lands at 10:15 on
        // the picked day.
        minutes = minutes * 60000;
        Date startOfDay = c.getTime();
        startOfDay.setTime(startOfDay.getTime() + minutes); // sets the date with the time added
        return startOfDay;
    }

    /** Told of each change of the panel's date or time. */
    public interface ChangeListener {
        void onDateTimeChanged(DateTimePanel panel);
    }

    /** Registers a listener; one listener per hash code, as CalendarField keeps them. */
    public void addListener(ChangeListener listener) {
        listeners.put(new Long(listener.hashCode()), listener);
    }

    public Date getDate() { return getEffectiveDate(); }

    /**
     * Hashtable values come in no defined order. If a listener registers another listener during
     * the loop, the fail-fast iterator throws on its next step. The loop then logs and stops, so
     * the listeners not yet reached miss this change.
     */
    public void notifyListeners() {

        Iterator i = listeners.values().iterator();
        while (i.hasNext()) {
            try {
                ((ChangeListener) i.next()).onDateTimeChanged(this);
            } catch (ConcurrentModificationException cme) {
                System.err.println(this.x() + ".notifyIwCalendarChangedListeners.ConcurrentModificationException");
                break;
            }
        }
    }

    // OBJECT INSTANTIATION
    public DateTimePanel(Date d, int mode, boolean showResetButton, boolean showInputBorder,
                         boolean showDate, boolean pickerEnabled) {
        // mode is stored before the pickers and toggle icon are built, because createToggleIcon
        // reads it to choose its icon. The date picker is created first, then the time picker.
        V8(new layouts.BoxLayout(1));

        this.mode = mode;

        datePicker = createDatePicker(d, pickerEnabled);
        timePicker = createTimePicker(d, pickerEnabled);
        ui.Button2 toggleButton = createToggleIcon(pickerEnabled);

        // showDate decides only whether the toggle icon is added; mode decides which pickers
        // appear.
        if (showDate) d7(toggleButton);

        if (mode == 1) d7(datePicker);
        else if (mode == 2) d7(timePicker);
        else {
            // full mode shows both pickers
            d7(datePicker);
            d7(timePicker);
        }

        // A panel with pickerEnabled false gets no reset button even when one is requested, and
        // resetButton stays null.
        if (showResetButton && pickerEnabled) {
            resetButton = createResetButton();
            d7(resetButton);
        }

        z6("Label");
        styles.Style s = l1();
        // With an input border the panel gets a rounded border and I0(30); without one it gets a
        // plain border and I0(0).
        if (showInputBorder) {
            ui.Stroke rr = new ui.Stroke(2f, 2, 0, 1f);
            s.K0(styles.RoundRectBorder.J0().W0(0).X0(10).V0(rr));
        } else {
            s.K0(styles.Border.p());
        }
        s.S0(ui.Font.B(64, 1, 0));
        s.C0(ColorPalette.colorSteelBlue);
        s.Q0(ColorPalette.colorTeal);
        if (showInputBorder) {
            s.I0(30);
        } else {
            s.I0(0);
        }
    }

}
