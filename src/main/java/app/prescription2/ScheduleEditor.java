/*
 * Edits a schedule of rows, each holding a date-time and a quantity, inside a status dialog. load
 * stores a pipe-separated text of date and quantity pairs, and reload(true) parses it into rows,
 * while reload(false) redraws the rows already in memory. Both paths key rows by timestamp, sort
 * them and rebuild the centre panel. Buttons in the north grid pick a time or quantity that
 * applyToSelected copies onto the selected rows; south buttons add, confirm or cancel. serialize
 * writes the rows back in the text form that load reads. Date checks compare against the context's
 * STARTDATE property, which confirm, serialize, addNewItem and the apply buttons need to be set.
 */
package app.prescription2;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.StringTokenizer;
import java.util.TreeSet;

import com.iw.mobile.ColorPalette;

import app.model.ComponentFactory;
import app.model.DialogOptions;
import app.model.MessageBox;
import app.model.MessageType;
import api.DataField;
import api.Session2;
import app.admission.StatusPanel;
import events.ActionEvent;
import events.ActionListener;
import graphics.Colors;
import layouts.BorderLayout;
import layouts.FlowLayout;
import layouts.GridLayout;
import layouts.BoxLayout;
import widgets.SelectableRow;
import styles.Style;
import styles.RoundRectBorder;
import styles.StyleFactory;
import app.format.DateFormatter2;
import ui.Stroke;
import ui.Font;
import ui.Button;
import ui.Button2;
import ui.Icon;
import ui.IconFactory;
import ui.Panel;

public class ScheduleEditor extends StatusPanel {

	private Panel northPanel = new Panel();
	private Panel centerPanel = new Panel();
	private Panel itemsPanel = new Panel();
	private Panel southPanel = new Panel();
	private FormConfig context = null;
	private Button2 frequencyField = new Button2();

	private Button2 quantityField = new Button2();
	private Button2 unitField = new Button2();
	private Double quantity = null;
	private String unit = null;
	private String frequency = null;
	private ArrayList<ScheduleItem> items = new ArrayList<ScheduleItem>();
	private BaseForm options = null;
	/**
	 * Text last given to load, as repeated date and quantity pairs each followed by a pipe. Only
	 * load sets it, and reload(true) parses it.
	 */
	private String serializedItems = null;
	/**
	 * Latest row date found by the last reload; null when there are no rows.
	 */
	private Date lastDate = null;
	/**
	 * Field initializers run before the constructor body, so context is still null here, but the
	 * press listeners read it only when pressed. createForm later replaces both buttons with the
	 * ones actually shown.
	 */
	private Button2 timeButton = createTimeButton();
	private Button2 quantityButton = createQuantityButton();

	private Button addButton = null;
	/**
	 * Set only by confirm, once every row passes its checks; cancel leaves it false.
	 */
	private boolean confirmed = false;

	private Session2 owner;

	public ScheduleEditor(Session2 owner, String title, BaseForm options, FormConfig context) {
		super();
		this.setTitle(title);
		this.owner = owner;
		this.context = context;
		this.options = options;
		// initPanels replaces the north, centre and south panels built by the field initializers,
		// so it must run before layoutPanels adds them to the content pane.
		this.initPanels();
		this.layoutPanels();
		this.initExtras();
		this.getContentPane().setScrollable(false);
	}

	private Button2 createTimeButton() {

		Style s = StyleFactory.getInstance().getComponentStyle("Button");
		s.setBgColor(ColorPalette.colorForestGreen);
		s.setFgColor(ColorPalette.colorForestGreen);
		s.setAlignment(3);
		Icon settings = IconFactory.createMaterial('\ue3c9', s).scaled(50);
		Button2 button = new Button2("", settings);
		button.setTextPosition(1);
		button.getAllStyles().setFgColor(ColorPalette.colorForestGreen);
		button.getAllStyles().setBgColor(ColorPalette.colorOrchid);
		button.getAllStyles().setBgTransparency(255);

		button.addPressListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				Date date = (Date) context.getProperty("STARTDATE");
				EditScheduleDialog dialog = new EditScheduleDialog(true, false);
				dialog.showDialog();
				// On confirm the chosen time is shown as HH:mm on the button, and applyToSelected
				// reads that text back to retime the selected rows. On cancel the text is cleared,
				// so later applies leave times alone.
				if (dialog.isConfirmed()) {
					date = dialog.getScheduleDate();
					DateFormatter2 fmt = new DateFormatter2("HH:mm");
					String shortDate = fmt.format(date);
					button.setText(shortDate);
					applyToSelected(false, true);
				} else {
					button.setText("");
				}

			}

		});

		return button;
	}

	private void layoutPanels() {
		Panel root = getContentPane();
		root.setLayout(new BorderLayout());
		root.addComponent("North", this.northPanel);
		root.addComponent("Center", this.centerPanel);
		root.addComponent("South", this.southPanel);
	}
	
	private void initExtras() {
	}

	private void initPanels() {
		this.createForm();
		this.createItemsPanel();
		this.createActions();
	}

	private void setAllSelected(boolean selected) {
		Iterator<ScheduleItem> i = this.items.iterator();
		while (i.hasNext()) {
			ScheduleItem item = i.next();
			item.setSelected(selected);
		}
	}

	/**
	 * Rebuilds items from dateTable in ascending timestamp order. The map holds one row per
	 * millisecond, so rows that shared a date and time have already been reduced to the last one
	 * put.
	 */
	private ArrayList<ScheduleItem> sortItems(HashMap<Long, ScheduleItem> dateTable) throws Exception {
		this.items = new ArrayList<ScheduleItem>();
		Iterator<ScheduleItem> i = this.items.iterator();
		while (i.hasNext()) {
			ScheduleItem item = i.next();
			dateTable.put(item.getDate().getTime(), item);
		}

		TreeSet<Long> keys = new TreeSet<Long>(dateTable.keySet());

		Iterator<Long> keysIterator = keys.iterator();
		while (keysIterator.hasNext()) {

			Long key = keysIterator.next();

			ScheduleItem tmpObject = dateTable.get(key);
			this.items.add(tmpObject);

		}

		return this.items;
	}

	private void cancel(ActionEvent e) {
		// Closes without setting confirmed, so isConfirmed stays false.
		getCloseAction().actionPerformed(null);
	}

	/**
	 * Every row needs a non-null date at or after STARTDATE and a quantity above zero. The first
	 * row that fails shows an error and returns with the dialog still open; with no rows the
	 * editor confirms at once.
	 */
	private void confirm(ActionEvent e) {

		Date startDate = (Date) context.getProperty("STARTDATE");

		Iterator<ScheduleItem> i = this.items.iterator();

		while (i.hasNext()) {

			ScheduleItem item = i.next();
			
			Date d = item.getDate();
			if ((d != null) && (d.getTime() >= startDate.getTime())) {
				
				Double q = item.getQuantity();
				if ((q == null) || (q <= 0)) {
					MessageBox.show(MessageType.ERROR, DialogOptions.OK, "Quantity deve ser maior que zero");
					return;
				}
				
			} else {

				DateFormatter2 fmt = new DateFormatter2("dd/MM/yyyy HH:mm");
				String s = fmt.format(startDate);
				MessageBox.show(MessageType.ERROR, DialogOptions.OK, "Data hora deve ser maior que a data início da prescrição: " + s);
				
				return;
			}

		}
		
		confirmed = true;
		getCloseAction().actionPerformed(null);
		
	}

	private void openNewItem(ActionEvent e) {
		// Opens the option dialog, handing it this editor.
		OptionSelectionDialog dialog = new OptionSelectionDialog(owner, this);
		dialog.showDialog();
	}

	private Panel createItemsPanel() {

		// Only the container is set up here; reload later fills it with itemsPanel and the rows.
		this.centerPanel = new Panel();
		this.centerPanel.setLayout(new BorderLayout());

		return this.centerPanel;
	}

	private Panel createActions() {

		this.southPanel = new Panel();

		Style style = StyleFactory.getInstance().getComponentStyle("Button");
		IconFactory.createMaterial('\ue876', style);

		Button ok2 = new Button(IconFactory.createMaterial('\ue876', style));
		styleButton(ok2);
		ok2.getAllStyles().setFgColor(Colors.yellow);
		ok2.getAllStyles().setBgColor(ColorPalette.colorRed);
		ok2.getAllStyles().setBgTransparency(255);

		ok2.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				confirm(e);
			}
		});

		Button addButton = new Button(IconFactory.createMaterial('\ue5d2', style));
		styleButton(addButton);
		addButton.getAllStyles().setBgTransparency(255);

		addButton.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				openNewItem(e);
			}
		});

		// The local button shadows the field, so the field is set here to refer to the button that
		// is shown.
		this.addButton = addButton;

		Button cancel2 = new Button(IconFactory.createMaterial('\ue879', style));
		styleButton(cancel2);

		cancel2.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				cancel(e);
			}
		});

		// Replaces the panel created at the top of this method, so only the buttons appended below
		// are shown.
		this.southPanel = new Panel(new FlowLayout(4));

		FormConfig formConfig = context;

		// Add and confirm are offered only when the form is editable or being created. Otherwise
		// only cancel remains, and isConfirmed cannot become true.
		if (formConfig.isEditable() || formConfig.isCreating()) {
			this.southPanel.append(addButton);
			this.southPanel.append(ok2);
		}
		this.southPanel.appendComponent(cancel2);

		return this.southPanel;
	}

	private Panel createForm() {

		this.northPanel = new Panel();
		this.northPanel.setLayout(new GridLayout(6, 2));

		Button2 frequencyLabel = new Button2("Frequência");
		frequencyLabel.getAllStyles().setBgTransparency(255);
		frequencyLabel.getAllStyles().setBgColor(Colors.blue);
		frequencyLabel.getAllStyles().setFgColor(Colors.white);
		Button2 quantityLabel = new Button2("Quantidade");
		quantityLabel.getAllStyles().setBgTransparency(255);
		quantityLabel.getAllStyles().setBgColor(Colors.blue);
		quantityLabel.getAllStyles().setFgColor(Colors.white);
		Button2 unitLabel = new Button2("U.M.");
		unitLabel.getAllStyles().setBgTransparency(255);
		unitLabel.getAllStyles().setBgColor(Colors.blue);
		unitLabel.getAllStyles().setFgColor(Colors.white);

		Button2 scheduleTimeLabel = new Button2("Horário");
		scheduleTimeLabel.getAllStyles().setBgTransparency(255);
		scheduleTimeLabel.getAllStyles().setBgColor(ColorPalette.colorDarkGreenAlt);
		scheduleTimeLabel.getAllStyles().setFgColor(Colors.white);

		Button2 scheduleQuantityLabel = new Button2("Quantidade");
		scheduleQuantityLabel.getAllStyles().setBgTransparency(255);
		scheduleQuantityLabel.getAllStyles().setBgColor(ColorPalette.colorDarkGreenAlt);
		scheduleQuantityLabel.getAllStyles().setFgColor(Colors.white);

		// Replaces the buttons built by the field initializers, so applyToSelected reads the texts
		// of the buttons actually placed in the grid.
		quantityButton = createQuantityButton();
		this.timeButton = createTimeButton();

		Button2 applyTimeLabel = new Button2("Horário");
		applyTimeLabel.getAllStyles().setBgTransparency(255);
		applyTimeLabel.getAllStyles().setBgColor(Colors.blue);
		applyTimeLabel.getAllStyles().setFgColor(Colors.white);
		applyTimeLabel.getAllStyles().setAlignment(4);
		
		Button2 applyQuantityLabel = new Button2("Quantidade");
		applyQuantityLabel.getAllStyles().setBgTransparency(255);
		applyQuantityLabel.getAllStyles().setBgColor(Colors.blue);
		applyQuantityLabel.getAllStyles().setFgColor(Colors.white);
		applyQuantityLabel.getAllStyles().setAlignment(4);
		

		this.northPanel.append(frequencyLabel).append(this.frequencyField);
		this.northPanel.append(quantityLabel).append(this.quantityField);
		this.northPanel.append(unitLabel).append(this.unitField);
		this.northPanel.append(scheduleTimeLabel).append(this.timeButton);
		this.northPanel.append(scheduleQuantityLabel).append(this.quantityButton);
		this.northPanel.appendText(" ").appendText(" ");
		this.northPanel.append(applyTimeLabel).append(applyQuantityLabel);

		return this.northPanel;
	}

	private Button2 createQuantityButton() {

		// 1 - criar botão
		Style s = StyleFactory.getInstance().getComponentStyle("Button");
		s.setBgColor(ColorPalette.colorForestGreen);
		s.setFgColor(ColorPalette.colorForestGreen);
		s.setAlignment(3);
		Icon settings = IconFactory.createMaterial('\ue3c9', s).scaled(50);
		Button2 button = new Button2("", settings);
		button.setTextPosition(1);
		button.getAllStyles().setFgColor(ColorPalette.colorForestGreen);
		button.getAllStyles().setBgColor(ColorPalette.colorOrchid);
		button.getAllStyles().setBgTransparency(255);

		// 2 - criar action
		button.addPressListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				Date date = (Date) context.getProperty("STARTDATE");
				EditScheduleDialog dialog = new EditScheduleDialog(false, true);
				dialog.showDialog();
				// On confirm the quantity's text goes on the button, and applyToSelected(true,
				// false) parses it back onto the selected rows. Cancel clears the text, so later
				// applies leave quantities alone.
				if (dialog.isConfirmed()) {
					String q = dialog.getQuantity().toString();
					button.setText(q);
					applyToSelected(true, false);
				} else {
					button.setText("");
				}

			}

		});

		return button;
	}

	public void removeAll() {
		Iterator<ScheduleItem> i = this.items.iterator();
		boolean stt = false;
		while (i.hasNext()) {
			ScheduleItem item = i.next();
			i.remove();
			stt = true;
		}
		// Reloads only if at least one row was removed, so clearing an empty editor does nothing.
		if (stt) {
			this.reload(false);
		}
	}

	public void removeSelected() {
		Iterator<ScheduleItem> i = this.items.iterator();
		boolean updatePanel = false;
		while (i.hasNext()) {
			ScheduleItem item = i.next();
			if (item.isSelected()) {
				i.remove();
				updatePanel = true;
			}
		}
		if (updatePanel) {
			this.reload(false);
		} else {
			MessageBox.show(MessageType.INFORMATION, DialogOptions.OK, "Não há itens selecionados");
		}
	}

	public String serialize() throws Exception {

		// Stays null when there are no rows, so an empty schedule serializes to null rather than
		// to an empty string.
		String result = null;

		Date startDate = (Date) context.getProperty("STARTDATE");

		Iterator<ScheduleItem> i = this.items.iterator();

		while (i.hasNext()) {

			ScheduleItem item = i.next();

			Date d = item.getDate();

			// Each row's date must be set and at or after STARTDATE; the first failing row aborts
			// the whole text with an exception.
			if ((d != null) && (d.getTime() >= startDate.getTime())) {
				// ok
			} else {
				throw new Exception("Data hora deve ser maior que data início da prescrição");
			}

			Double q = item.getQuantity();

			// Unlike confirm, this rejects only a null or zero quantity, so a negative quantity is
			// written out.
			if ((q == null) || (q == 0)) {
				throw new Exception("Quantity deve ser maior que zero");
			}

			if (result == null) {
				result = "";
			}

			// Each row adds its date, a pipe, its quantity and a pipe, so a row with quantity 2.0
			// ends in |2.0|. The trailing pipe yields no empty token when reload splits the text.
			result = result + new DateFormatter2("dd/MM/yyyy HH:mm").format(d) + "|";
			result = result + q + "|";

		}

		return result;
	}

	public void duplicateSelected() {
		Calendar content = Calendar.getInstance();

		if (this.lastDate != null) {
			content.setTime(lastDate);
			content.add(Calendar.DATE, 1);
		}

		ArrayList list = new ArrayList();
		int i = 0;
		boolean updated = false;
		// Copies are gathered in a separate list and appended after the scan, so this loop, which
		// re-reads size on every pass, never visits the new rows.
		while (i < this.items.size()) {
			ScheduleItem item = (ScheduleItem) this.items.get(i);
			if (item.isSelected()) {
				DataField prop = item.getDateProperty();
				// Selected rows must have a date; a null value fails when the calendar is set.
				Date d = (Date) prop.getValue();
				Calendar now = Calendar.getInstance();
				now.setTime(d);
				item.setSelected(false);

				updated = updated ? true : true;

				Calendar next = Calendar.getInstance();
				next.setTime(new Date(d.getTime()));
				// Each copy lands one calendar day after its source with the same quantity: a row
				// at 08:00 gives a copy at 08:00 on the next day.
				next.add(Calendar.DATE, 1);

				list.add(new ScheduleItem(owner, next.getTime(), item.getQuantity(), true));

			}
			i++;
		}

		Iterator km = list.iterator();
		while (km.hasNext()) {
			ScheduleItem item = (ScheduleItem) km.next();
			// Copies are selected and their sources were deselected, so pressing again moves on
			// one more day from the newest copies.
			item.setSelected(true);
			this.items.add(item);
		}

		// reload then sorts the copies into place; a copy landing on an existing row's timestamp
		// collapses with that row.
		if (updated) {
			this.reload(false);
		} else {
			MessageBox.show(MessageType.INFORMATION, DialogOptions.OK, "Não há itens selecionados");
		}
	}

	public boolean isConfirmed() {
		return confirmed;
	}

	public void reload(boolean b) {

		this.lastDate = null;
		this.centerPanel.removeAllComponents();

		HashMap<Long, ScheduleItem> dateTable = new HashMap<Long, ScheduleItem>();

		// true discards the current rows and parses serializedItems; a null text gives an empty
		// list.
		if (b) {

			this.items = new ArrayList<ScheduleItem>();

			if (this.serializedItems != null) {

				StringTokenizer tzer = new StringTokenizer(serializedItems, "|");
				String date = null;
				String quantity = null;
				while (tzer.hasMoreTokens()) {
					date = tzer.nextToken();
					// Tokens are taken as date and quantity pairs. A lone date at the end stops
					// parsing, and a pair that fails to parse is printed and skipped.
					if (tzer.hasMoreTokens()) {
						quantity = tzer.nextToken();

						try {
							Date d = new DateFormatter2("dd/MM/yyyy HH:mm").parse(date);
							Double q = Double.parseDouble(quantity);

							ScheduleItem item = new ScheduleItem(owner, d, q, true);
							// Rows are keyed by millisecond, so a later pair with the same date
							// and time replaces an earlier one.
							dateTable.put(d.getTime(), item);

						} catch (Exception e) {
							e.printStackTrace();
						}

					} else {
						break;
					}
				}

			}

		} else {
			Iterator<ScheduleItem> i = this.items.iterator();
			while (i.hasNext()) {
				ScheduleItem item = i.next();
				// All current rows must have dates; a null date fails here.
				dateTable.put(item.getDate().getTime(), item);
			}
		}

		this.itemsPanel.removeAllComponents();
		this.itemsPanel.setLayout(new BoxLayout(2));
		this.itemsPanel.setScrollableY(true);

		try {
			this.items = sortItems(dateTable);
		} catch (Exception e) {
			e.printStackTrace();
		}

		Iterator<ScheduleItem> i = this.items.iterator();
		while (i.hasNext()) {

			ScheduleItem item = i.next();

			Date d = item.getDate();

			// The rows are now in ascending order, so this loop leaves lastDate at the last row's
			// date.
			if ((lastDate == null) || (lastDate.getTime() < d.getTime())) {
				lastDate = d;
			}

			this.itemsPanel.append(item);
		}

		this.centerPanel.addComponent("Center", this.itemsPanel);
		this.getContentPane().revalidate();
		this.getContentPane().repaint();
		ComponentFactory.fitDialog(this, 40, 20, 10, 10);

	}

	public void selectSameTime() {

		Date date = null;
		int i = 0;
		while (i < this.items.size()) {
			ScheduleItem item = (ScheduleItem) this.items.get(i);
			if (item.isSelected()) {
				// The first selected row in list order sets the reference time.
				date = item.getDate();
				break;
			}
			i++;
		}

		if (date == null) {
			MessageBox.show(MessageType.INFORMATION, DialogOptions.OK, "Não há itens selecionados");
			return;
		}

		// Only hour and minute are compared, so the selection becomes exactly the rows sharing
		// that time on any day. If the first selected row is at 08:00, every 08:00 row is selected
		// and all others are cleared.
		DateFormatter2 fmt = new DateFormatter2("HHmm");
		String cont = fmt.format(date);
		for (int k = 0; k < this.items.size(); k++) {
			ScheduleItem item = (ScheduleItem) this.items.get(k);
			if (cont.equals(fmt.format(item.getDate()))) {
				item.setSelected(true);
			} else {
				item.setSelected(false);
			}
		}

	}

	public void styleButton(Button button) {
		Style style = button.getAllStyles();
		style.setBorder(RoundRectBorder.create().withStroke(0).withRadius(10).withBorder(null));
		style.setFgColor(Colors.white);
		style.setBgColor(ColorPalette.colorTeal);
		style.setBgTransparency(200);
		style.setPaddingUnit((byte) 2);
		style.setPadding(2, 2, 4, 4);
		style.setMarginUnit((byte) 2);
		style.setMargin(1, 1, 1, 1);
		style.setOuterBorder(Font.createLineBorder(64, 1, 0));

	}

	public void load(String schedule, String frequency, Double quantity, String unit) {
		this.frequency = frequency;
		this.quantity = quantity;
		this.unit = unit;
		this.serializedItems = schedule;
		this.frequencyField.setText(frequency);
		// A null quantity is shown as the text null.
		this.quantityField.setText("" + quantity);
		this.unitField.setText(unit);
		// Parses the new text into rows, replacing any rows in memory.
		this.reload(true);
	}

	public void deselectAll() {
		this.setAllSelected(false);
	}

	public void addNewItem() {

		// STARTDATE must be set. The dialog gets it, a moment one minute later and the header
		// quantity: a start of 08:00 gives 08:01.
		Date startDate = (Date) context.getProperty("STARTDATE");

		Calendar calendar = Calendar.getInstance();
		calendar.setTime(startDate);
		calendar.add(Calendar.MINUTE, 1);

		EditScheduleDialog dialog = new EditScheduleDialog(startDate, calendar.getTime(), this.quantity);
		dialog.showDialog();

		if (dialog.isConfirmed()) {
			ScheduleItem item = new ScheduleItem(owner, dialog.getScheduleDate(), dialog.getQuantity(), true);
			// The new row is appended at the end; reload sorts it into place and collapses it with
			// any row at the same timestamp.
			this.items.add(item);
			this.reload(false);
		}

	}

	/**
	 * b applies the quantity button's value and c the time button's value to every selected row.
	 * Each selected row is refreshed and counted even when neither value applies.
	 */
	public void applyToSelected(boolean b, boolean c) {

		String q = this.quantityButton.getText();
		String time = this.timeButton.getText();

		Double quantity = null;

		try {
			// Empty or non-numeric text leaves quantity null, so no quantity is written.
			quantity = Double.parseDouble(q);
		} catch (Exception err) {

		}

		if (time.length() == 0) {
			time = null;
		}

		Date startDate = (Date) context.getProperty("STARTDATE");

		boolean updated = false;
		Iterator<ScheduleItem> i = this.items.iterator();

		while (i.hasNext()) {

			ScheduleItem item = i.next();

			if (item.isSelected()) {

				if (b && (quantity != null)) {
					DataField quantityProperty = item.getQuantityProperty();
					quantityProperty.setValue(quantity);
				}

				if (c && (time != null)) {

					Date date = item.getDate();
					DateFormatter2 fmt = new DateFormatter2("dd/MM/yyyy");

					String s = fmt.format(date);
					// The row keeps its day and takes the button's time, so a row at 14:30 with
					// the time button showing 08:00 becomes 08:00 on the same day. Text that fails
					// to parse leaves the date unchanged.
					s = s + " " + time;

					try {
						Date d2 = new DateFormatter2("dd/MM/yyyy HH:mm").parse(s);
						DataField dateProperty = item.getDateProperty();
						dateProperty.setValue(d2);
					} catch (Exception e2) {
					}
				}

				item.refresh();
				updated = true;

			}

		}

		if (updated) {
			// Reloading re-sorts the rows, since changed times can alter their order.
			this.reload(false);
		} else {
			MessageBox.show(MessageType.INFORMATION, DialogOptions.OK, "Não há itens selecionados");
		}

	}

	public void selectAll() {
		this.setAllSelected(true);
	}

	/**
	 * One selectable schedule row whose date and quantity live in DataFields. applyToSelected
	 * changes these directly, so refresh must run afterwards to update the labels.
	 */
	class ScheduleItem extends SelectableRow {

		private DataField dateProperty = null;
		private DataField quantityProperty = null;

		private Panel row = null;
		private Button2 dateLabel = null;
		private Button2 quantityLabel = null;
		private Session2 owner;
		private boolean isNew;

		public ScheduleItem(Session2 owner, Date scheduledate, Double quantity, boolean isNew) {

			this.owner = owner;
			this.isNew = isNew;
			this.dateProperty = new DataField("DATE", "Date", scheduledate);
			this.quantityProperty = new DataField("QUANTITY", "Double", quantity);

			this.build();
		}

		private Panel createRow() {

			Panel result = new Panel(new GridLayout(1, 2));

			DateFormatter2 dateFormat = new DateFormatter2("dd/MM/yyyy HH:mm");

			String d = dateFormat.format((Date) this.dateProperty.getValue());
			this.dateLabel = ComponentFactory.createLabel(true, d, Colors.blue, ColorPalette.colorOrchid);
			this.dateLabel.getAllStyles().setAlignment(4);

			this.quantityLabel = ComponentFactory.createLabel(true, this.quantityProperty.getValueText(), Colors.black, ColorPalette.colorOrchid);
			this.quantityLabel.getAllStyles().setAlignment(4);

			result.append(this.dateLabel).append(this.quantityLabel);

			return result;

		}

		private void build() {

			this.setSelectionEnabled(true);
			this.getAllStyles().setMarginTop(10);
			this.getAllStyles().setMarginBottom(10);

			Stroke border = new Stroke(2.0F, 2, 0, 1.0F);

			this.getAllStyles().setBorder(RoundRectBorder.create().withStroke(0).withRadius(10).withBorder(border));
			this.getAllStyles().setBgColor(ColorPalette.colorOrchid);
			this.getAllStyles().setBgTransparency(255);

			this.addComponent("Center", this.createRow());

		}

		public Date getDate() {
			Date result = (Date) this.dateProperty.getValue();
			return result;
		}

		public DataField getDateProperty() {
			return this.dateProperty;
		}

		public DataField getQuantityProperty() {
			return this.quantityProperty;
		}

		public Double getQuantity() {
			// Casts the stored value, so the quantity field must hold a Double or null.
			Double value = (Double) this.quantityProperty.getValue();
			return value;
		}

		/**
		 * Re-reads both properties into the labels. It relies on createRow having built them,
		 * which build does in the constructor.
		 */
		public void refresh() {
			String d = new DateFormatter2("dd/MM/yyyy HH:mm").format((Date) this.dateProperty.getValue());
			this.dateLabel.setText(d);
			this.quantityLabel.setText(this.quantityProperty.getValueText());
			this.repaint();
		}

		/** Rows take part in the editor's selection. */
		public void setSelectionEnabled(boolean enabled) {
			setSelectable(enabled);
		}

	}

	// The option dialog's names for the actions above.
	public void createNew() { addNewItem(); }

	public void checkAll() { selectAll(); }

	public void uncheckAll() { deselectAll(); }

	public void deleteAll() { removeAll(); }

	public void deleteSelected() { removeSelected(); }

	/**
	 * Duplicates the selected rows one day later.
	 */
	public void next() { duplicateSelected(); }

	/**
	 * true re-parses the text last given to load, dropping any changes made since; false redraws
	 * the rows in memory.
	 */
	public void restore(boolean fromSaved) { reload(fromSaved); }

}
