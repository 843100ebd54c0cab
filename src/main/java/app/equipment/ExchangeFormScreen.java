/*
 * Form that records an equipment exchange: its date and time, the serial number and the supplier
 * contact. The constructor presets date and time to the current moment, stacks captioned rows
 * vertically, and adds OK and cancel buttons that set result and fire the current form's back
 * command. Callers then read getResult and the text getters. OK performs no validation, so the
 * serial number and contact may be empty.
 */
package app.equipment;

import java.util.Calendar;

import api.Session2;
import app.admission.StatusPanel;
import app.format.DateFormatter2;
import app.table.TableLayout;
import events.ActionEvent;
import events.ActionListener;
import layouts.BorderLayout;
import layouts.GridLayout;
import layouts.BoxLayout;
import picker.DatePicker;
import styles.Border;
import ui.Application;
import ui.Font;
import ui.Button;
import ui.Button2;
import ui.Component;
import ui.TextArea;
import ui.Panel;

public class ExchangeFormScreen extends StatusPanel {
	
	/**
	 * Cancel keeps or resets this value; OK sets result to 1.
	 */
	public final int NO_RESULT = -1;
	private int result = NO_RESULT;
	
	Session2 server;
	
	private final Button okButton;
	private final Button cancelButton;
	
	private TextArea serialNumberField;
	private TextArea contactField;
	
	private Panel formPanel;
	
	/**
	 * Package-private, and this class exposes no getter for them.
	 */
	DatePicker exchangeDateField;
	DatePicker exchangeTimeField;
	
	public ExchangeFormScreen (Session2 server, String title) {
		this.server = server;
		setTitle(title);
		this.okButton = createOkButton();
		this.cancelButton = createCancelButton();
		this.serialNumberField = createSerialField();
		this.contactField = createContactField();
		this.formPanel = new Panel(BoxLayout.createVertical());
		this.exchangeDateField = createDatePicker();
		this.exchangeTimeField = createTimePicker();
		// A single Calendar reading serves both pickers, so date and time come from the same
		// moment.
		Calendar today = Calendar.getInstance();
		this.exchangeDateField.setDate(today.getTime());
		this.exchangeTimeField.setTime(today.get(Calendar.HOUR_OF_DAY), today.get(Calendar.MINUTE));
		// Each caption is a Button2 used as a label and padded 5 on every side.
		Component label = new Button2("Data da Troca");
		label.getStyle().setPadding(5, 5, 5, 5);
		this.formPanel.add(label);
		// A table of one row and two columns puts the date and time side by side.
		Panel row = new Panel(new TableLayout(1, 2));
		row.getStyle().setPadding(5, 5, 5, 5);
		row.add(exchangeDateField);
		row.add(exchangeTimeField);
		row.setScrollable(false);
		this.formPanel.add(row);
		label = new Button2("Nro de Serie");
		label.getStyle().setPadding(5, 5, 5, 5);
		this.formPanel.add(label);
		Panel row2 = new Panel(new BorderLayout());
		row2.getStyle().setPadding(5, 5, 5, 5);
		row2.addToRegion("Center", this.serialNumberField);
		row2.setScrollable(false);
		this.formPanel.add(row2);
		label = new Button2("Contato Fornecedor Equip. Troca");
		label.getStyle().setPadding(5, 5, 5, 5);
		this.formPanel.add(label);
		Panel row3 = new Panel(new BorderLayout());
		row3.getStyle().setPadding(5, 5, 5, 5);
		row3.addToRegion("Center", this.contactField);
		row3.setScrollable(false);
		this.formPanel.add(row3);
		okButton.setEnabled(true);
		cancelButton.setEnabled(true);
		Panel panel = new Panel(new GridLayout(1, 2));
		panel.add(okButton);
		panel.add(cancelButton);
		setLayout (new BorderLayout());
		addToRegion("Center", this.formPanel);
		addToRegion("South", panel);
	}
	
	private Button createCancelButton () {
		// Cancel sets result to NO_RESULT and navigates back through the current form's back
		// command.
		Button button = new Button(translate("TT_Cancel"));
		button.addClickListener (new ActionListener () {
			@Override
			public void actionPerformed (ActionEvent e) {
				ExchangeFormScreen.this.result = NO_RESULT;
				Application.getInstance().getCurrent().getBackCommand().actionPerformed(null);
			}
		});
		return button;
	}
	
	private Button createOkButton() {
		// OK sets result to 1 without any checks and navigates back.
		Button button = new Button(translate("OK"));
		button.addClickListener(new ActionListener() {
			@Override
			public void actionPerformed (ActionEvent e) {
				ExchangeFormScreen.this.result = 1;
				Application.getInstance().getCurrent().getBackCommand().actionPerformed(null);
			}
		});
		return button;
	}

	/**
	 * Date picker that cannot be typed into and shows dates as day/month/year.
	 */
	private DatePicker createDatePicker() {
		DatePicker dt = new DatePicker();
		dt.setType(1);
		dt.getStyle().setBorder(Border.createLineBorder(1));
		dt.getStyle().setFont(Font.createSystemFont(64, 0, 0));
		dt.getAllStyles().setMargin(2, 2, 2, 2);
		dt.setEditable(false);
		dt.setFormatter(new DateFormatter2("dd/MM/yyyy"));
		return dt;
	}
	
	/**
	 * Time picker with the same border, font and margin as the date picker but no custom
	 * formatter.
	 */
	private DatePicker createTimePicker() {
		DatePicker time = new DatePicker();
		time.setType(2);
		time.getStyle().setBorder(Border.createLineBorder(1));
		time.getStyle().setFont(Font.createSystemFont(64, 0, 0));
		time.getAllStyles().setMargin(2, 2, 2, 2);
		return time;
	}
	
	/**
	 * Single-line bordered text input; createContactField builds an identical one.
	 */
	private TextArea createSerialField() {
		final TextArea style = new TextArea();
		style.getAllStyles().setBorder(Border.createColorLineBorder(1, 0));
		style.getAllStyles().setFont(Font.createSystemFont(64, 0, 0));
		style.setSingleLine(true);
		style.getAllStyles().setMargin(1, 1, 1, 1);
		return style;
	}
	
	private TextArea createContactField() {
		final TextArea style = new TextArea();
		style.getAllStyles().setBorder(Border.createColorLineBorder(1, 0));
		style.getAllStyles().setFont(Font.createSystemFont(64, 0, 0));
		style.setSingleLine(true);
		style.getAllStyles().setMargin(1, 1, 1, 1);
		return style;
	}
	
	/**
	 * Returns the text as typed, which may be empty.
	 */
	public String getSerialNumber() {
		return this.serialNumberField.getText();
	}
	
	public String getContact() {
		return this.contactField.getText();
	}
	
	public int getResult() {
		return this.result;
	}

	/** The supplier contact, under the name RentalScreen's change confirmation reads. */
	public String getSupplierContact() {
		// Returns the same value as getContact.
		return getContact();
	}
}
