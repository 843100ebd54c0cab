/*
 * A dialog that picks a date and a time of day and returns them as one Date. The constructor
 * builds a date picker and a time picker side by side above OK and Close buttons, and sets the
 * time picker from the date picker's current value. The caller reads getResult to see whether OK
 * was pressed and then reads getSelectedDate.
 */
package app.notification;

import app.admission.BaseScreen;
import ui.Font;

import java.util.Calendar;
import java.util.Date;

class DateSelectDialog extends BaseScreen {

	final MessageDialog2.ActionPanel panel;
	/**
	 * Stays 0 unless DateOkListener sets it to 1; the Close button leaves it at 0, so callers can
	 * tell a confirmed choice from a dismissal.
	 */
	int result = 0;

	private final ui.Button okButton;
	private final ui.Button closeButton;
	private picker.DatePicker datePicker;
	private picker.DatePicker timePicker;
	
	public DateSelectDialog (MessageDialog2.ActionPanel p) {
		this.panel = p;
		this.Bb("Selecione uma data");
		
		okButton= createOkButton();
		closeButton= createCloseButton();
		datePicker= createDatePicker();
		timePicker= createTimePicker();

		// Seeds the time picker with the hour and minute held in the date picker's value, so both
		// pickers start from the same moment.
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(this.datePicker.R8());
		timePicker.o9(calendar.get(Calendar.HOUR_OF_DAY),calendar.get(Calendar.MINUTE));
		
		ui.Panel pickerPanel = new ui.Panel(new layouts.GridLayout(1,1));
		ui.Panel pickerPanelA = new ui.Panel(new layouts.GridLayout(1,2));
		pickerPanelA.b9(false);
		pickerPanelA.i7(datePicker);
		pickerPanelA.i7(timePicker);
		pickerPanel.i7(pickerPanelA);

		okButton.B5(true);
		closeButton.B5(true);
		ui.Panel buttonPanel = new ui.Panel(new layouts.GridLayout(1,2));
		buttonPanel.i7(okButton);
		buttonPanel.i7(closeButton);
		
		this.V8(new layouts.BorderLayout());
		this.j7("Center",pickerPanel);
		this.j7("South",buttonPanel);
	}

    private ui.Button createCloseButton() {
        ui.Button b0b= new ui.Button(translate("TT_Close"));

        // Close only calls E9 and leaves result unchanged.
        b0b.t(evt -> E9());

        return b0b;
    }
	private ui.Button createOkButton() {
        ui.Button b0b= new ui.Button(translate("TT_OK"));

        b0b.t(new DateOkListener(this));

        return b0b;
    }	    
    
    private picker.DatePicker createDatePicker () {
		picker.DatePicker picker = new picker.DatePicker();
		picker.p9(1);
		picker.v2().S0(Font.B(64,0,0));
		picker.l9(false);
		picker.h9(new app.format.DateFormatter2("dd/MM/yy"));
		return picker;
	}

    private picker.DatePicker createTimePicker () {
 		picker.DatePicker picker = new picker.DatePicker();
 		picker.p9(2);
 		picker.v2().S0(Font.B(64,0,0));
 		return picker;
 	}
	
    // day of the date picker plus the minutes of the time picker
    public Date getSelectedDate() {
    	// Sets the calendar to midnight of the chosen day, then adds the time picker's value read
    	// as minutes. For example, a value of 630 becomes 630 × 60000 = 37,800,000 ms, which gives
    	// 10:30 on that day.
    	Calendar calendar = Calendar.getInstance();
    	calendar.setTime(this.datePicker.R8());
    	calendar.set(Calendar.HOUR_OF_DAY, 0);
    	calendar.set(Calendar.MINUTE, 0);
    	calendar.set(Calendar.SECOND, 0);
    	calendar.set(Calendar.MILLISECOND, 0);
    	// The cast to long comes before the multiplication by 60000, so the product is computed in
    	// long arithmetic.
    	long milliseconds = (long)this.timePicker.V8();
    	milliseconds *= 60000;

    	Date result= (Date)calendar.getTime();
    	result.setTime(result.getTime()+(long)milliseconds);
    	return result;
    }

    public int getResult() {
    	return this.result;
    }
    
}
