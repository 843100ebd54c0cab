package app.admission;

import java.util.Date;
import app.pdf.DateTimeInput;

/**
 * Dialog for picking one date. result is 1 after Confirm, and 0 after Cancel or when the dialog is
 * closed any other way.
 */
public class DatePickerPanel extends BaseDialog 
{
	DateTimeInput datePicker;
	h1.g_2 confirmButton;
	h1.g_2 cancelButton;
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
		this.mode = mode;

		// initComponents must run first, because buildPanel lays out datePicker and both buttons,
		// which are null until then.
		this.initComponents();
		this.buildPanel();
		this.initLayout();
	}
	
	private h1.g_2 createCancelButton() 
	{
        h1.g_2 result = new h1.g_2(
                translate("TT_Cancel")
                );
        
        result.t(
            new j1.b_2() {
                public void g( j1.a_2 evt ) 
                {
                	DatePickerPanel.this.result = 0;
                	E9();
                }
            }
        );

        return result;
    }

	private h1.g_2 createConfirmButton() 
	{
        h1.g_2 result = new h1.g_2(
                translate("TT_Confirm")
                );
        
        result.t(
            new j1.b_2() {
                public void g( j1.a_2 evt ) 
                {
                	DatePickerPanel.this.result = 1;
                	DatePickerPanel.this.E9();
                }
            }
        );
        
        return result;
    }
    
	/**
	 * Reads the mode set in the constructor, so mode must be assigned before this is called.
	 */
	private DateTimeInput createDatePicker(Date date)
	{
		return new DateTimeInput(date, h1.x_2.B(64,0,0), this.mode);
        
	}
	
	private void buildPanel()
	{
		h1.r_2 p = m1.b_2.m(this.datePicker);
        p.a9(false);
        p.b9(false);
		
        h1.r_2 content = m1.b_2.o(
                                          p,
                                          m1.d_2.o(2, this.confirmButton, this.cancelButton)
                                          );
		
        Y9().V8(new m1.a_2());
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

	/**
	 * Returns the picker's current value whether or not the user confirmed; check getResult.
	 */
	public Date getDate() 
	{
		return this.datePicker.getDateTime();
	}
	
	public int getResult() 
	{
		return this.result;
	}
}
