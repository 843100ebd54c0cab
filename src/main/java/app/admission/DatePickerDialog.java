/*
 * Date chooser screen: the constructor stores the start date and period, builds a DatePanel and
 * two buttons, then lays them out. Confirm records result 1 and copies the panel's date into
 * selectedDate; cancel records 0 and leaves selectedDate null. Callers read getResult and
 * getSelectedDate once the screen is dismissed.
 */
package app.admission;

import java.util.Date;

import app.format.DateFormatter2;
import ui.Button;
import ui.Panel;
import events.ActionEvent;
import events.ActionListener;
import app.ui.date.DatePanel;
import layouts.FlowLayout;
import layouts.BoxLayout;

public class DatePickerDialog extends BaseScreen {

	DatePanel datePanel;
	Button confirmButton;
	Button cancelButton;

	/**
	 * 0 means cancelled or never confirmed, 1 means confirmed; only the confirm button sets 1.
	 */
	private int result = 0;
	private DateFormatter2 dateFormat = new DateFormatter2("dd/MM/yyyy");

	Date startDate;
	Date selectedDate;
	int periodDays;

	public DatePickerDialog(String title, Date dateStart, int period) {
		super();
		setTitle(title);
		startDate = dateStart;
		selectedDate = null;
		periodDays = period;
		
		// UI Setup
		initComponents();
		// Must run after initComponents, because it adds datePanel and both buttons, which are
		// null until then.
		buildLayout();
		initOptions();
	}

	private Button createCancelButton() {
		Button button = new Button(translate("TT_Cancel"));
		button.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent evt) {
				result = 0;
				dismiss();
			}
		});
		return button;
	}

	private Button createConfirmButton() {
		Button button = new Button(translate("TT_Confirm"));
		button.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent evt) {
				result = 1;
				// Reads the panel when clicked, so the date reflects the user's final choice
				// rather than startDate.
				selectedDate = datePanel.getDate();
				dismiss();
			}
		});
		return button;
	}

	private DatePanel createDatePanel(Date date) {
		final DatePanel filter = new DatePanel();
		filter.setPeriodDays(periodDays);
		filter.setStartDate(date);
		return filter;
	}

	private void buildLayout() {

		// Buttons Panel
		Panel choicesPanel = new Panel(new FlowLayout());
		choicesPanel.add(confirmButton);
		choicesPanel.add(cancelButton);

		// Content Panel
		getContentPanel().setLayout(new BoxLayout(2));
		getContentPanel().add(datePanel);
		getContentPanel().add(choicesPanel);
		
		
	}

	private void initOptions() {
	}

	private void initComponents() {

		datePanel = createDatePanel(startDate);
		confirmButton = createConfirmButton();
		cancelButton = createCancelButton();

	}


	public Date getSelectedDate(){
		return selectedDate;
	}
	
	public int getResult() {
		return result;
	}

}
