/*
 * Shows a DateTimeInput widget as a form control whose value lives in a DataField binding. The
 * constructor reads the bound Date, builds the widget in a mode taken from the field options, and
 * listens to the widget's date and time parts. Each edit goes through setValue, which writes the
 * binding, caches the value, flags the control as changed unless the options mark it non-null, and
 * notifies the registered ResultListeners. In time-only mode the picked minutes are moved onto a
 * fixed base date before being stored.
 */
package app.prescription2;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

import com.iw.mobile.ColorPalette;

import app.model.Form.FormField;
import api.DataField;
import api.Session2;
import events.ActionEvent;
import events.ActionListener;
import layouts.BorderLayout;
import ui.Panel;
import app.pdf.DateTimeInput;

public class DateTimeField extends Panel implements FormControl {

	private FormField options = null;
	private boolean changed = false;
	private Object value = null;
	private DateTimeInput timeWidget = null;
	private FormConfig config = null;
	private Session2 parent = null;
	private HashMap<String, FormControl> children = null;
	private SelectionView factory = null;
	private DataField binding = null;
	private int mode = 0;
	private ArrayList<ResultListener> listeners = new ArrayList<ResultListener>();

	public DateTimeField(Session2 parent, SelectionView factory, DataField binding, FormField options) {
		this.parent = parent;
		this.factory = factory;
		this.options = options;
		this.config = factory.getFormConfig();
		this.binding = binding;
		// The binding must hold a Date or null; any other type fails this cast.
		this.value = (Date) binding.getValue();
		this.initComponents();
		// Resets the flag so a newly built control starts out unchanged.
		this.setChanged(false);
	}

	private void initComponents() {

		this.setName(options.getName());

		// The option's minimum value picks the widget mode. When it is null, 1 is used, which
		// createWidget's default branch turns into mode 0, so createWidget never receives null
		// from here.
		Integer widgetMode = options.getMinValue();
		if (widgetMode == null) {
			widgetMode = Integer.valueOf(1);
		}

		Integer maxValue = options.getMaxValue();

		this.timeWidget = createWidget((Date) value, widgetMode, maxValue);
		this.timeWidget.setName(options.getName());
		if (options.isEnabled()) {
			timeWidget.getAllStyles().setBgColor(ColorPalette.colorOrchid);
			timeWidget.getAllStyles().setBgTransparency(255);
		}

		// Picking a date stores the widget's whole date and time.
		this.timeWidget.getDateField().addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				Date d = timeWidget.getDateTime();
				setValue(d);
			}
		});

		this.timeWidget.getTimeField().addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				Date d = timeWidget.getDateTime();

				// time only: the minutes are kept on the base date 1899-12-30
				if (mode == 2) {
					Calendar c = Calendar.getInstance();
					c.set(Calendar.YEAR, 1899);
					c.set(Calendar.MONTH, 11);
					c.set(Calendar.DATE, 30);
					c.set(Calendar.HOUR_OF_DAY, 0);
					c.set(Calendar.MINUTE, 0);
					c.set(Calendar.SECOND, 0);
					c.set(Calendar.MILLISECOND, 0);
					// The calendar is at midnight and Calendar is lenient by default, so a minute
					// count above 59 carries into the hour: 90 gives 01:30.
					int min = timeWidget.getTimeField().getMinutes();
					c.set(Calendar.MINUTE, min);
					d = c.getTime();
				}

				setValue(d);
			}
		});

		this.setLayout(new BorderLayout());
		this.addComponent("Center", this.timeWidget);

	}

	@Override
	public void clearListeners() {
		// Swaps in a new empty list, so no listener registered earlier is notified again.
		this.listeners = new ArrayList();
	}

	@Override
	public void setItem(DataField item) {
		// Only the binding is replaced; the cached value and the widget keep the old field's data
		// until setValue runs.
		this.binding = item;
	}

	@Override
	public DataField getItem() {
		return this.binding;
	}

	public void addListener(ResultListener resultListener) {
		// Matched by equals, so adding the same listener twice still notifies it only once.
		if (!listeners.contains(resultListener)) {
			listeners.add(resultListener);
		}
	}

	/**
	 * Empty hook that setValue calls for every null value, before it checks whether anything was
	 * set.
	 */
	public void onCleared() {

	}

	protected DateTimeInput createWidget(Date date, Integer modeObject, Integer maxValue) {

		Calendar calendar = Calendar.getInstance();

		if (date != null) {
			calendar.setTime(date);
		}

		DateTimeInput result = null;

		if (modeObject != null) {
			int valueObject = modeObject.intValue();
			// maps the configured value to the widget's mode
			switch (valueObject) {
			// Configured 0 gives widget mode 1, 2 gives 2, and anything else, such as the default
			// 1, gives 0. Only mode 2 takes the time-only path in the time listener.
			case 0:
				this.mode = 1;
				break;
			case 2:
				this.mode = 2;
				break;
			default:
				this.mode = 0;
			}

			result = new DateTimeInput(this.mode);

			if (date != null) {
				result.setDate(date);
			} else {
				result.setDate(null);
			}
		}

		return result;
	}

	public void setChanged(boolean changed) {
		this.changed = changed;
	}

	@Override
	public void notifyListeners() {
		for (ResultListener listener : this.listeners) {
			listener.accept(this);
		}
	}

	@Override
	public void setValue(Object value) {

		// The binding is written first, even when the value equals the cached one.
		binding.setValue(value);

		if (value == null) {

			onCleared();

			// Clearing an already empty control neither flags a change nor notifies listeners.
			if (this.value != null) {
				this.value = null;
				if (!options.isNonNull()) {
					this.changed = true;
				}
				notifyListeners();
			}
			// Returning here leaves the widget's display as it was.
			return;
		} else if (!value.equals(this.value)) {

			if (!options.isNonNull()) {
				this.changed = true;
			}
			this.value = value;
			notifyListeners();
		}

		// Reached for both new and equal non-null values. By this point listeners have already
		// run, and the value must be a Date.
		timeWidget.setDate((Date) value);
	}

    /** The item forms' name for addListener. */
    public void addChangeListener(ResultListener listener) { addListener(listener); }
}
