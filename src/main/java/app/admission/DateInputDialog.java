/*
 * Shows a date picker with Confirm and Cancel buttons on a screen that cannot be closed. The
 * picker starts at the given dd/MM/yyyy date. initComponents must run before buildLayout, because
 * the layout adds the picker and buttons it creates. Confirm formats the picked date back to
 * dd/MM/yyyy, stores it in formattedDate, sets selectedOption to 1 and dismisses. Cancel sets
 * selectedOption to 0 and dismisses.
 */
package app.admission;

import app.format.DateFormatter2;
import events.ActionEvent;
import events.ActionListener;
import layouts.BorderLayout;
import layouts.GridLayout;
import picker.DatePicker;
import ui.Button;
import ui.Panel;
import java.util.Date;

public class DateInputDialog extends BaseScreen {


	DatePicker datePicker;
	Button confirmButton;
	Button cancelButton;

	private int selectedOption = 0;



	/**
	 * The same pattern parses the initial date and formats the confirmed one.
	 */
	private DateFormatter2 dateFormat = new DateFormatter2("dd/MM/yyyy");

	String date;
	String formattedDate;
	private String initialDate;



	public DateInputDialog(String date, String format){
		setTitle("Data:"+date);
		this.date = date;
		// Holds the format argument until Confirm overwrites it, so after Cancel getFormattedDate
		// returns that argument unchanged.
		this.formattedDate = format;
		this.initialDate = date;
		setCloseable(false);
		initComponents();
		buildLayout();
		setupHooks();
	}

	private Button createCancelButton() {
		Button cancelButton = new Button(translate("TT_Cancel"));
		cancelButton.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent arg0) {
				selectedOption = 0;
				getDismissAction().actionPerformed(null);
			}

		});
		return cancelButton;
	}

	private Button createConfirmButton() {
		Button confirmButton = new Button(translate("TT_Confirm"));
		confirmButton.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent arg0) {
				selectedOption = 1;
				Date selectedDate = datePicker.getDate();

				formattedDate = dateFormat.format(selectedDate);

				getDismissAction().actionPerformed(null);
			}

		});
		return confirmButton;
	}

	/**
	 * A date that is null or does not parse makes the picker start at the current date and time.
	 */
	private DatePicker createDatePicker(String date) {
		Date init;
		try {
			init = dateFormat.parse(date);
		} catch (Exception e) {
			init = new Date();
		}

		DatePicker datePicker = new DatePicker();
		datePicker.setMode(1);
		datePicker.setDate(init);

		return datePicker;
	}

	private void setupHooks() {


	}

	private void buildLayout() {

		Panel buttonPanel = new Panel(new GridLayout(1,2));

		buttonPanel.add(confirmButton);

		buttonPanel.add(cancelButton);

		Panel contentPanel = new Panel(new BorderLayout());

		contentPanel.addToRegion("North",datePicker);

		contentPanel.addToRegion("South",buttonPanel);

		Panel mainContainer = this.createContentPanel();

		mainContainer.setLayout(new BorderLayout(2));

		mainContainer.addToRegion("Center", contentPanel);
	}

	private void initComponents() {
		datePicker = createDatePicker(date);
		confirmButton = createConfirmButton();
		cancelButton = createCancelButton();

	}

	public String getFormattedDate(){
		return formattedDate;
	}


}
