package app.ui.date;

/**
 * Framework layer: a month calendar for picking a day (Codename One's Calendar as its peer). With a period
 * set, only the days from the start date through that many days later can be picked.
 */
public class DatePanel extends ui.Panel {
    public DatePanel() {
        this(new Peer());
    }

    protected DatePanel(com.codename1.ui.Calendar peer) {
        super(peer);
    }

    private Peer getCalendar() {
        return (Peer) peer;
    }

    /** Shows the month of {@code date}, selects it and makes it the first day that can be picked. */
    public void setStartDate(java.util.Date date) {
        getCalendar().start = date;
        getCalendar().setDate(date);
        getCalendar().setCurrentDate(date);
    }

    /** Limits picking to {@code days} days after the start date; 0 or less lifts the limit. */
    public void setPeriodDays(int days) {
        getCalendar().periodDays = days;
        getCalendar().setCurrentDate(getCalendar().getCurrentDate());
    }

    /** The picked day. */
    public java.util.Date getDate() {
        return getCalendar().getDate();
    }

    /** The calendar, which disables the days outside the allowed period. */
    static final class Peer extends com.codename1.ui.Calendar {
        private static final long DAY = 24L * 60 * 60 * 1000;

        java.util.Date start;
        int periodDays;

        @Override
        protected void updateButtonDayDate(com.codename1.ui.Component dayComponent, int year, int month, int day) {
            super.updateButtonDayDate(dayComponent, year, month, day);
            if (start != null && periodDays > 0) {
                java.util.Calendar c = java.util.Calendar.getInstance(getTimeZone());
                c.clear();
                c.set(year, month, day);
                long first = startOfDay(start);
                long t = c.getTimeInMillis();
                setDayEnabled(dayComponent, t >= first && t <= first + periodDays * DAY);
            }
        }

        private long startOfDay(java.util.Date date) {
            java.util.Calendar c = java.util.Calendar.getInstance(getTimeZone());
            c.setTime(date);
            c.set(java.util.Calendar.HOUR_OF_DAY, 0);
            c.set(java.util.Calendar.MINUTE, 0);
            c.set(java.util.Calendar.SECOND, 0);
            c.set(java.util.Calendar.MILLISECOND, 0);
            return c.getTimeInMillis();
        }
    }
}
