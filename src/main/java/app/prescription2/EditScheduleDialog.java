/*
 * Lets the user edit a schedule's date and time and its quantity, checks the input on OK, and
 * exposes the results through getters. The first constructor seeds both fields from the given
 * values and shows both inputs. The second starts with no quantity and the current time, and shows
 * the date only in read-only mode. Both constructors call buildLayout last, because
 * createCenterPanel reads showDate and quantityRequired. Callers check isConfirmed after the
 * dialog closes, then read getScheduleDate and getQuantity.
 */
package app.prescription2;

import java.util.Date;

import app.admission.BaseScreen;
import api.DataField;
import app.format.DateFormatter2;
import app.model.ComponentFactory2;
import app.model.DialogOptions;
import app.model.MessageBox;
import app.model.MessageType;
import app.pdf.DateTimeInput;
import ui.Button;
import ui.Button2;
import ui.Panel;
import events.ActionEvent;
import events.ActionListener;
import layouts.BorderLayout;
import layouts.GridLayout;
import layouts.BoxLayout;

public class EditScheduleDialog extends BaseScreen  {

	private boolean readOnly = false;

	// UI components
	private Button cancelButton;
	private Button okButton;
	private Panel centerPanel;
	private Panel southPanel;
	private ComponentFactory2 fieldFactory = new ComponentFactory2();;
	private boolean confirmed = false;
	private Date startDate = null;
	
	private DataField scheduleDate = null;
	private DataField quantity = null;

	private Button createCancelButton() {
		Button btn = fieldFactory.createLabel(translate("TT_Cancel"));
		btn.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				close();
			}
		});
		return btn;
	}

	private Button createOkButton() {
		Button btn = fieldFactory.createLabel(translate("TT_OK"));
		btn.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// Any exception here, such as a failed cast, is shown as an error and keeps the
				// dialog open, leaving confirmed false.
				try{
					if(quantityRequired){
						Double quant = (Double)quantity.getValue();
						if(quant == null || quant <= 0){
							MessageBox.show(MessageType.ERROR, DialogOptions.OK, "Quantidade deve ser maior que zero");
							return;
						}
					}
					// In the second constructor showDate equals readOnly, so this check only runs
					// for the first constructor, which is the one that sets startDate.
					if(showDate && !readOnly){
						Date date = dateField.getDateTime();
						// The comparison is strict, so a time equal to the start passes. For
						// example, with a start of 10:00, an input of 09:30 shows the error with
						// the start formatted as dd/MM/yyyy HH:mm.
						if(date.getTime() < startDate.getTime()){
							DateFormatter2 df = new DateFormatter2("dd/MM/yyyy HH:mm");
							String startDateStr = df.format(startDate);
							MessageBox.show(MessageType.ERROR, DialogOptions.OK, "Data hora deve ser maior que a data início da prescrição: "+startDateStr);
							return;
						}
					}
				}catch (Exception e2) {
					MessageBox.show(MessageType.ERROR, DialogOptions.OK, e2.getMessage());
					return;
				}
				
				// Reached only when every enabled check passed; Cancel closes without setting
				// this, so isConfirmed stays false.
				confirmed = true;
				close();
			}
		});
		return btn;
	}

	private boolean quantityRequired = true;
	private boolean showDate = true;
	
	public EditScheduleDialog(Date startDate, Date cdate, Double quant) {
		super("Editar");
		this.startDate = startDate;
		quantity = new DataField("QUANTITY", "Double", quant);
		scheduleDate = new DataField("SCHEDULEDATE", "Date", cdate);
		buildLayout();
	}

	private Panel createButtonPanel() {
		// Two columns in one row: OK is added first, so it sits on the left and Cancel on the
		// right.
		Panel p = new Panel(new GridLayout(1, 2));
		cancelButton = createCancelButton();
		okButton = createOkButton();
		p.addComponent(okButton);
		p.addComponent(cancelButton);
		okButton.setFocusable(true);
		cancelButton.setFocusable(true);
		return p;
	}
	
	public EditScheduleDialog(boolean readOnly, boolean quantityRequired) {
		super("Editar");
		quantity = new DataField("QUANTITY", "Double", null);
		scheduleDate = new DataField("SCHEDULEDATE", "Date", new Date());
		this.readOnly = readOnly;
		this.quantityRequired = quantityRequired;
		showDate = readOnly;
		buildLayout();
	}

	DateTimeInput dateField;

	/**
	 * Creates the panel with the date and quantity fields
	 */
	private Panel createCenterPanel() {
		Panel p = new Panel(new BoxLayout(2));
		p.addComponent(new Button2(" "));
		// dateField stays null when the date is hidden; getScheduleDate then returns scheduleDate as set.
		if(showDate)
			p.addComponent(dateField = createDateField());
		if(quantityRequired)
			p.addComponent(fieldFactory.createTextBox("Quantidade", quantity, true));
		p.addComponent(new Button2(" "));
		return p;
	}

	private DateTimeInput createDateField(){
		Date d = (Date)scheduleDate.getValue();
		// input type depends on the read-only mode
		int stype = (readOnly ? 2 : 0);
		return fieldFactory.createDateLabelWithType("Data Hora:",d,stype);
	}
	
	private void buildLayout() {
		// This replaces the factory created in the field initializer, so the buttons and fields
		// built afterwards all come from this new instance.
		fieldFactory = new ComponentFactory2();
		Panel db = getContentPane();

		centerPanel = createCenterPanel();
		southPanel = createButtonPanel();
		db.setLayout(new BorderLayout());
		db.add("Center", centerPanel);
		db.add("South", southPanel);
		
	}

	public Date getScheduleDate() {
		
		// When the date field is shown, copies its current input into scheduleDate first, so the caller gets the user's edit.
		if(dateField != null)
			scheduleDate.setValue(dateField.getDateTime());
		return (Date)scheduleDate.getValue();
	}
	
	public Double getQuantity() {
		return (Double)quantity.getValue();
	}
	
	/**
	 * True only after OK passed validation.
	 */
	public boolean isConfirmed() {
		return confirmed;
	}
}
