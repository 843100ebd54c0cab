/*
 * Lets the user pick a date range: a start field defaulting to one month ago at midnight, an end
 * field defaulting to now, and OK and Cancel buttons that set result and close the screen. Callers
 * set both dates, show the dialog, then check getResult against -1 before reading getStartDate and
 * getEndDate, the latter moved on to the next midnight.
 */
package app.complication;

import api.Session2;

import app.admission.BaseScreen;

import app.model.ComponentFactory2;

import app.pdf.DateTimeInput;

import ui.Button;
import ui.Button2;
import ui.Panel;

import events.ActionEvent;
import events.ActionListener;

import layouts.BorderLayout;
import layouts.GridLayout;

import java.util.Calendar;
import java.util.Date;

public class DateRangeDialog extends BaseScreen {
	
	/**
	 * Value result holds until OK is pressed and again after Cancel; OK stores 1.
	 */
	final public int unset = -1;

    private ComponentFactory2 widgetFactory;
    
    private Panel fieldsPanel;
    
    private Panel buttonPanel;
    
    private DateTimeInput startDateField = null;
    
    private DateTimeInput endDateField = null;
    
    private Button cancelButton;
    
    private Button okButton;
    
    private int result = unset;
    
    private Session2 session;
   
    /**
     * Layout is built here, so both date fields exist and setStartDate or setEndDate can be called
     * straight after construction.
     */
    public DateRangeDialog(Session2 session, String title, ComponentFactory2 widgetFactory) {
        super(title);
        this.session = session;
        this.widgetFactory = widgetFactory;
        buildLayout();
	}
    
    private Button createCancelButton() {
    	Button widget = widgetFactory.createLabel(translate("TT_Cancel"));
    	widget.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent evt) {
				result = unset;
				DateRangeDialog.this.setVisible(false);
				DateRangeDialog.this.dispose();
			}
		});
    	return widget;
    }
    
    private Button createOkButton() {
    	Button widget = widgetFactory.createLabel(translate("TT_OK"));
    	widget.addActionListener(new ActionListener() {
    		
    		@Override
    		public void actionPerformed(ActionEvent evt) {
    			result = 1;
    			DateRangeDialog.this.setVisible(false);
    			DateRangeDialog.this.dispose();
    		}
    	});
    	return widget;
    }

	private Panel createButtonPanel() {
		Panel panel = new Panel(new GridLayout(1,2));
		cancelButton = createCancelButton();
		okButton = createOkButton();
		// OK is added first, so it takes the left cell of the 1x2 grid.
		panel.add(okButton);
		panel.add(cancelButton);
		panel.getStyle().setSpacing(20);
		okButton.setEnabled(true);
		cancelButton.setEnabled(true);
		return panel;
	}

	private Panel createFieldsPanel() {
		Panel panel = new Panel(new GridLayout(3, 1));
		startDateField = createStartDateField();
		panel.add(startDateField);
		endDateField = createEndDateField();
		panel.add(endDateField);
		// Blank third row pads the 3x1 grid below the two date fields.
		panel.add(new Button2(" "));
		return panel;
	}

	private DateTimeInput createEndDateField() {

		Calendar calendar = Calendar.getInstance();
		Date date = calendar.getTime();

		DateTimeInput selector = widgetFactory.createDateLabel(translate("TT_EndDate") + ":", date);
		return selector;
	}

	private DateTimeInput createStartDateField() {
		Calendar calendar = Calendar.getInstance();
		// Default start is one month back, cut to 00:00:00.000; for example, 20 March 10:15 gives
		// 20 February 00:00.
		calendar.add(Calendar.MONTH, -1);
		calendar.set(Calendar.HOUR_OF_DAY, 0);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		Date date = calendar.getTime();

		DateTimeInput selector = widgetFactory.createDateLabel(translate("TT_StartDate") + ":", date);
		return selector;
	}
    
    private void buildLayout() {
		Panel panel = getContentPanel();
		fieldsPanel = createFieldsPanel();
		
		buttonPanel = createButtonPanel();
		
		panel.setLayout(new BorderLayout());
		panel.addToRegion("Center", fieldsPanel);
		panel.addToRegion("South", buttonPanel);
	}
	
	/**
	 * Returns the day after the chosen end, at midnight: 15 March 14:30 becomes 16 March 00:00, so
	 * a '<=' bound covers all of 15 March. Calendar.add rolls month and year over, so 31 December
	 * becomes 1 January.
	 */
	public Date getEndDate() {
		Date value = endDateField.getDateTime();
		Calendar c2 = Calendar.getInstance(); 
		c2.setTime(value); 
		c2.add(Calendar.DATE, 1);
		c2.set(Calendar.HOUR_OF_DAY, 0);
		c2.set(Calendar.MINUTE, 0);
		c2.set(Calendar.SECOND, 0);
		c2.set(Calendar.MILLISECOND, 0);

		return c2.getTime();
	}

	/**
	 * Returned as the field holds it, without the midnight rounding that getEndDate applies.
	 */
	public Date getStartDate() {
		return startDateField.getDateTime();
	}

	public int getResult() {
		return result;
	}

	public void setEndDate(Date value) {
		endDateField.setDate(value);
	}

	public void setStartDate(Date value) {
		startDateField.setDate(value);
	}
}
