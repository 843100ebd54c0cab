/*
 * Shows a date-time input above a Confirm and Cancel button pair and records which button was
 * pressed. The constructor sets the title, stores the initial date and mode, builds the widgets
 * and then lays them out. Each button stores its code in `result` before calling `E9`, so a caller
 * reads `getResult` and then `getDate` once the panel is done.
 */
package app.admission;

import java.util.Date;
import app.pdf.DateTimeInput;

public class DatePickerPanel extends BaseScreen 
{
	DateTimeInput datePicker;
	ui.Button confirmButton;
	ui.Button cancelButton;
	/**
	 * Starts at 0, the same code Cancel sets, so a panel left without pressing either button reads
	 * as cancelled.
	 */
	private int result = 0;
	
	Date selectedDate;
	int mode;
	
	public DatePickerPanel(
			String title, 
			Date date, 
			int mode) 
	{
		this.Bb(
				title
				);	
		
		this.selectedDate = date;
		// Must be set before `initComponents`, because `createDatePicker` reads `this.mode` and
		// passes it as the third argument of `DateTimeInput`.
		this.mode = mode;

		// `initComponents` has to run first, since `buildPanel` places `datePicker`,
		// `confirmButton` and `cancelButton`, which would still be null otherwise.
		this.initComponents();
		this.buildPanel();
		this.initLayout();
	}
	
	private ui.Button createCancelButton() 
	{
        ui.Button result = new ui.Button(
                translate("TT_Cancel")
                );
        
        result.t(
            new events.ActionListener() {
                public void actionPerformed( events.ActionEvent evt ) 
                {
                	// 0 is the cancel code that `getResult` reports.
                	DatePickerPanel.this.result = 0;
                	E9();
                }
            }
        );

        return result;
    }

	private ui.Button createConfirmButton() 
	{
        ui.Button result = new ui.Button(
                translate("TT_Confirm")
                );
        
        result.t(
            new events.ActionListener() {
                public void actionPerformed( events.ActionEvent evt ) 
                {
                	// 1 is the confirm code, stored before `E9` runs so that code reacting to it
                	// already sees the choice.
                	DatePickerPanel.this.result = 1;
                	DatePickerPanel.this.E9();
                }
            }
        );
        
        return result;
    }
    
	private DateTimeInput createDatePicker(Date date)
	{
		return new DateTimeInput(date, ui.Font.B(64,0,0), this.mode);
        
	}
	
	private void buildPanel()
	{
		ui.Panel p = layouts.BoxLayout.m(this.datePicker);
        p.a9(false);
        p.b9(false);
		
        ui.Panel content = layouts.BoxLayout.o(
                                          p,
                                          layouts.GridLayout.o(2, this.confirmButton, this.cancelButton)
                                          );
		
        Y9().V8(new layouts.BorderLayout());
        Y9().j7("Center",content);
	}
	
	private void initLayout()
	{
	}
	
	private void initComponents()
	{
		this.datePicker = this.createDatePicker(this.selectedDate);
        this.confirmButton = this.createConfirmButton();
        this.cancelButton = this.createCancelButton();
	}

	public Date getDate() 
	{
		// Reads the picker's current value, so it reflects the user's edits rather than the
		// `selectedDate` passed to the constructor.
		return this.datePicker.getDateTime();
	}
	
	public int getResult() 
	{
		return this.result;
	}
}
