/*
 * Callback that receives the CalendarField which fired a date or time change.
 */
package app.pdf;

public interface CalendarChangeListener {

	public void onCalendarChanged(CalendarField field);

}
