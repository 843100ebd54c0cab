/*
 * Builds a titled panel holding a picker button and a date picker, a time picker, or both, chosen
 * by dataType. The constructor stores the mode flags, then builds both pickers, the title and the
 * button, and lays them out. Each picker's action listener restyles the fields, clears the
 * matching "no value" flags and calls every registered CalendarChangeListener. getDate and
 * getTimeOn join the date picker's R8 date with V8 × 60000 ms, and return null while the relevant
 * flag is set. clearFields and setDate(null) set those flags again.
 */
package app.pdf;

import java.util.Calendar;
import java.util.ConcurrentModificationException;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;

public class CalendarField extends ui.Panel {

	private ui.Button2 titleLabel;

	private picker.DatePicker dateField;
	private picker.DatePicker timeField;
	private ui.Button2 pickerButton;

	// set while the date field shows no value
	private boolean dateModified = false;
	// set while the time field shows no value
	private boolean timeModified = false;
	/**
	 * When true, the picker button's action leaves the field values untouched.
	 */
	private boolean pickerHidden = false;
	/**
	 * Empty mode changes the fonts, gives the picker button no icon or listener, makes B5 skip its
	 * updates, and, unless allowEmpty is set, uses colour 0 for the fields.
	 */
	private boolean emptyMode = false;
	private boolean allowEmpty = false;
	// 1: date only, 2: time only, otherwise date and time
	private int dataType = 0;

	/**
	 * Keyed by the listener's hashCode wrapped in a Long, so a listener whose hashCode equals an
	 * earlier one's replaces it. Every value must be a CalendarChangeListener, because
	 * notifyCalendarChangedListeners casts each one.
	 */
	private Hashtable listeners = new Hashtable();

	// -1 keeps the default foreground colour
	private int dateColor = -1;
	private int timeColor = -1;

	/**
	 * Either picker may be null so the field factories can clear just the picker they are
	 * building. Setting the flags makes getDate and getTimeOn return null until a picker action or
	 * setDate clears them. When all is false and emptyMode is off, J7("") follows the underscore
	 * pattern.
	 */
	private void clearFields(picker.DatePicker dateField, picker.DatePicker timeField, boolean all) {
		Date now = new Date();
		if (dateField != null) {
			dateModified = true;
			dateField.J7("__/__/_____   ");
			if (emptyMode) {
				dateField.l1().S0(ui.Font.B(64, 0, 16));
			} else {
				dateField.l1()
						.S0(ui.Font.B(64, 1, 0));
				if (!all) {
					dateField.J7("");
				}
			}
			dateField.o();
		}

		if (timeField != null) {
			timeModified = true;
			final Calendar c = Calendar.getInstance();
			c.setTime(now);
			c.set(Calendar.SECOND, 0);
			c.set(Calendar.MILLISECOND, 0);
			timeField.J7("___:___ ");
			if (emptyMode) {
				timeField.l1().S0(ui.Font.B(64, 0, 16));
			} else {
				timeField.l1()
						.S0(ui.Font.B(64, 1, 0));
				if (!all) {
					timeField.J7("");
				}
			}
			timeField.o();
		}

		o();
		h();
	}

	private void clearFieldValues(boolean all) {
		clearFields(dateField, timeField, all);
	}

	/**
	 * In empty mode the button is returned bare. Otherwise its icon and colours follow editable:
	 * forest green and teal when editable, Colors.i when not.
	 */
	private ui.Button2 createPickerButton(final boolean editable) {
		final ui.Button2 button = new ui.Button2("");

		if (emptyMode) {
			return button;
		}

		final styles.Style style = styles.StyleFactory.j().g("Button");
		if (editable) {
			style.Q0(com.iw.mobile.ColorPalette.colorForestGreen);
		} else {
			style.Q0(graphics.Colors.i);
		}

		button.i(ui.IconFactory.m0('\uE742',
				style));
		styles.Style bs = button.l1();
		bs.n1((byte) 2);
		bs.d1(0, 1, 0, 0);
		if (editable) {
			bs.Q0(com.iw.mobile.ColorPalette.colorTeal);
		} else {
			bs.Q0(graphics.Colors.i);
		}
		bs.S0(ui.Font.B(64, 1, 8));

		button.i0(new events.ActionListener() {
			@Override
			public void actionPerformed(events.ActionEvent e) {

				// Clears both pickers only when n3() is true and the picker button was not
				// declared hidden.
				if (button.n3() && !pickerHidden) {
					clearFieldValues(true);
				}
			}
		});
		return button;
	}

	/**
	 * Called from the constructor before dateField is assigned, so a null value clears the new
	 * picker passed in, not the field.
	 */
	private picker.DatePicker
			createDateField(Date value, boolean editable) {
		final picker.DatePicker field = new picker.DatePicker();
		field.B5(editable);
		field.p9(1);
		field.h9(new app.format.DateFormatter2("dd/MM/yyyy"));
		final styles.Style style = field.l1();
		style.K0(styles.Border.p());
		style.n1((byte) 2);
		style.d1(0, 0, 2, 0);
		if (emptyMode && !allowEmpty) {
			style.Q0(0);
		} else {
			style.C0(com.iw.mobile.ColorPalette.colorSteelBlue);
			style.Q0(com.iw.mobile.ColorPalette.colorTeal);
			style.I0(0);
		}
		if (emptyMode) {
			style.S0(ui.Font.B(64, 0, 16));
		} else {
			style.S0(ui.Font.B(64, 1, 0));
		}
		if (value == null) {
			clearFields(field, null, true);
		} else {
			field.f9(value);
		}
		field.t(new events.ActionListener() {
			@Override
			public void actionPerformed(events.ActionEvent e) {
				// A dateColor of -1 falls back to teal, or to 0 in empty mode without allowEmpty.
				// This matches setDate, so a picked date and a set date look the same.
				if (dateColor == -1) {
					style.Q0(emptyMode && !allowEmpty ? 0
							: com.iw.mobile.ColorPalette.colorTeal);
				} else {
					style.Q0(dateColor);
				}
				style.L1(false);
				dateModified = false;
				if (emptyMode) {
					style.S0(ui.Font.B(64, 0, 16));
				} else {
					style.S0(ui.Font.B(64, 1, 0));
				}
				dateField.o();
				// In combined mode one pick supplies both parts, so the time flag is cleared and
				// the time picker restyled too. Otherwise getDate would still return null.
				if (dataType == 0) {
					timeModified = false;
					if (timeColor == -1) {
						timeField.l1().Q0(emptyMode && !allowEmpty ? 0
								: com.iw.mobile.ColorPalette.colorTeal);
					} else {
						timeField.l1().Q0(timeColor);
					}
					timeField.l1().L1(false);
					timeField.o();
				}
				notifyCalendarChangedListeners();
			}
		});
		return field;
	}

	/**
	 * Both pickers are always built, even when dataType shows only one, because getDate, setDate
	 * and the listeners read both fields.
	 */
	private picker.DatePicker
			createTimeField(final Date value, final boolean editable) {
		final picker.DatePicker field = new picker.DatePicker();
		field.B5(editable);
		field.p9(2);
		field.i9(1);
		final styles.Style style = field.l1();
		style.K0(styles.Border.p());
		style.n1((byte) 2);
		// Padding depends on the app-wide useWideTimePadding setting: 9 instead of 2 in the last
		// argument.
		if (com.iw.mobile.IwMobileApp.getInstance().useWideTimePadding()) {
			style.d1(0, 0, 1, 9);
		} else {
			style.d1(0, 0, 1, 2);
		}
		if (emptyMode && !allowEmpty) {
			style.Q0(0);
		} else {
			style.C0(com.iw.mobile.ColorPalette.colorSteelBlue);
			style.Q0(com.iw.mobile.ColorPalette.colorTeal);
			style.I0(0);
		}
		if (emptyMode) {
			style.S0(ui.Font.B(64, 0, 16));
		} else {
			style.S0(ui.Font.B(64, 1, 0));
		}
		if (value == null) {
			clearFields(null, field, true);
		} else {
			// Seconds and milliseconds are dropped, so 14:37:20 is passed to o9 as 14 and 37.
			Calendar c = Calendar.getInstance();
			c.setTime(value);
			c.set(Calendar.SECOND, 0);
			c.set(Calendar.MILLISECOND, 0);
			field.o9(c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE));
		}
		field.t(new events.ActionListener() {
			@Override
			public void actionPerformed(events.ActionEvent e) {
				if (timeColor == -1) {
					style.Q0(emptyMode && !allowEmpty ? 0
							: com.iw.mobile.ColorPalette.colorTeal);
				} else {
					style.Q0(timeColor);
				}
				style.L1(false);
				if (emptyMode) {
					style.S0(ui.Font.B(64, 0, 16));
				} else {
					style.S0(ui.Font.B(64, 1, 0));
				}
				// In combined mode a time pick also clears the date flag. In time-only mode the
				// flag follows getValue(), so it stays set when the picker holds no value. In
				// date-only mode timeModified is left as it was.
				if (dataType == 0) {
					dateModified = false;
					if (dateColor == -1) {
						dateField.l1().Q0(emptyMode && !allowEmpty ? 0
								: com.iw.mobile.ColorPalette.colorTeal);
					} else {
						dateField.l1().Q0(dateColor);
					}
					dateField.l1().L1(false);
					dateField.o();
				} else if (dataType == 2) {
					timeModified = timeField.getValue() == null;
				}
				timeField.o();
				notifyCalendarChangedListeners();
			}
		});
		return field;
	}

	public void setDateColor(int dateColor) {
		this.dateColor = dateColor;
	}

	public void setTimeStyle(int color) { setDateColor(color); }

	/**
	 * After super.B5, does nothing more in empty mode. A date-only field with no date is cleared
	 * again with all equal to enabled, so the J7("") step runs only when disabling.
	 */
	@Override
	public void B5(boolean enabled) {
		super.B5(enabled);
		if (!emptyMode) {
			updatePickerIcon(enabled);
			// getDate returns null here because dateModified is set.
			if (dataType == 1 && getDate() == null) {
				clearFieldValues(enabled);
			}
			titleLabel.l1().Q0(enabled ? com.iw.mobile.ColorPalette.colorForestGreen
					: graphics.Colors.i);
		}
	}

	/**
	 * A null date clears both pickers and sets both flags. Otherwise only the pickers that
	 * dataType uses are filled; dataType 2 with 09:05:40 sets only the time, as 9 and 5. The fonts
	 * of both pickers are reset in either case.
	 */
	public void setDate(Date date) {
		if (date != null) {
			if (dataType == 1 || dataType == 0) {
				dateField.f9(date);
				if (dateColor == -1) {
					dateField.l1().Q0(emptyMode && !allowEmpty ? 0
							: com.iw.mobile.ColorPalette.colorTeal);
				} else {
					dateField.l1().Q0(dateColor);
				}
				dateField.l1().L1(false);
				dateModified = false;
			}
			if (dataType == 2 || dataType == 0) {
				Calendar c = Calendar.getInstance();
				c.setTime(date);
				c.set(Calendar.SECOND, 0);
				c.set(Calendar.MILLISECOND, 0);
				timeField.o9(c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE));
				if (timeColor == -1) {
					timeField.l1().Q0(emptyMode && !allowEmpty ? 0
							: com.iw.mobile.ColorPalette.colorTeal);
				} else {
					timeField.l1().Q0(timeColor);
				}
				timeField.l1().L1(false);
				timeModified = false;
			}
			dateField.l1().S0(ui.Font.B(64, 1, 0));
			timeField.l1().S0(ui.Font.B(64, 1, 0));
		} else {
			clearFieldValues(true);
		}
	}

	public void updatePickerIcon(boolean enabled) {
		// Skipped when b7() is null. That covers the bare empty-mode button, which never got an
		// icon.
		if (pickerButton != null && pickerButton.b7() != null) {
			styles.Style style = styles.StyleFactory.j().g("Button");
			if (enabled) {
				style.Q0(com.iw.mobile.ColorPalette.colorForestGreen);
			} else {
				style.Q0(graphics.Colors.i);
			}
			ui.IconFactory icon = ui.IconFactory.m0('\uE742', style);
			pickerButton.i(icon);
			pickerButton.o();
		}
	}

	/**
	 * Accepts any Object, but a value that is not a CalendarChangeListener causes a
	 * ClassCastException at notification time, and that exception is not caught.
	 */
	public void addCalendarChangeListener(Object listener) {
		listeners.put(new Long(listener.hashCode()), listener);
	}

	public void addListener(Object listener) { addCalendarChangeListener(listener); }
	public void setChangeListener(Object listener) { addCalendarChangeListener(listener); }
	public void setValue(Date date) { setDate(date); }
	public void setEditable(boolean editable) { B5(editable); }

	/**
	 * Returns null while the shown part has no value. Otherwise it takes midnight of the R8 date
	 * and adds V8 × 60000 ms unless the mode is date-only. For example, V8 = 90 gives 01:30 on
	 * that day when the clock does not change that night.
	 */
	public Date getDate() {
		if ((dataType == 0 || dataType == 1) && dateModified) {
			return null;
		}
		if (dataType == 2 && timeModified) {
			return null;
		}
		Calendar c = Calendar.getInstance();
		c.setTime(dateField.R8());
		c.set(Calendar.HOUR_OF_DAY, 0);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		int minutes = timeField.V8();
		long offset = dataType != 1 ? minutes * 60000 : 0L;
		Date time = c.getTime();
		time.setTime(time.getTime() + offset);
		return time;
	}

	public Date getTimeToday() {
		return getTimeOn(null);
	}

	public Date getTimeValue() { return getTimeToday(); }
	public Date getTimeOnDate(Date date) { return getTimeOn(date); }

	/**
	 * Only time-only fields are accepted; other modes show an error dialog and return null. A null
	 * date means today. A V8 of 615 gives 615 × 60000 ms past midnight, which is 10:15 on a day
	 * without a clock change.
	 */
	public Date getTimeOn(Date date) {
		if (dataType != 2) {
			app.model.MessageBox.show(app.model.MessageType.ERROR, app.model.DialogOptions.OK,
					"Fun\u00e7\u00e3o v\u00e1lida apenas para componente tipo DATATYPE_TIME.");
			return null;
		}
		if (dataType == 2 && timeModified) {
			return null;
		}
		if (timeField.getValue() == null) {
			return null;
		}
		// The day is copied into a new Date, so the Calendar changes never touch the caller's
		// argument.
		Date day = date == null ? new Date() : date;
		Calendar c = Calendar.getInstance();
		c.setTime(new Date(day.getTime()));
		c.set(Calendar.HOUR_OF_DAY, 0);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		long offset = timeField.V8() * 60000;
		Date time = c.getTime();
		time.setTime(time.getTime() + offset);
		return time;
	}

	/**
	 * A listener that changes the table during the loop makes the fail-fast iterator throw. The
	 * error is logged and the listeners not yet reached are skipped.
	 */
	public void notifyCalendarChangedListeners() {
		Iterator iterator = listeners.values().iterator();
		while (iterator.hasNext()) {
			try {
				((CalendarChangeListener) iterator.next()).onCalendarChanged(this);
			} catch (ConcurrentModificationException e) {
				System.err.println(x()
						+ ".notifyIwNewCalendarChangedListeners.ConcurrentModificationException");
				break;
			}
		}
	}

	/**
	 * Shows the picker button normally, with emptyMode and allowEmpty off.
	 */
	public CalendarField(final String title, final Date value,
			int dataType, final boolean editable) {
		this(title, value, dataType, editable, false);
	}

	public CalendarField(final String title, final Date value,
			int dataType, final boolean editable,
			final boolean hidePickerButton) {
		this(title, value, dataType, editable, hidePickerButton,
				false, false);
	}

	public CalendarField(final String title, final Date value,
			int dataType_, final boolean editable,
			final boolean hidePickerButton, final boolean emptyMode_,
			final boolean allowEmpty_) {

		// The flags must be set before the pickers are built, because the factories and
		// clearFields read emptyMode, allowEmpty and dataType.
		dataType = dataType_;
		pickerHidden = hidePickerButton;
		emptyMode = emptyMode_;
		allowEmpty = allowEmpty_;

		dateField = createDateField(value, editable);

		timeField = createTimeField(value, editable);

		titleLabel = new ui.Button2(title);
		styles.Style defaultStyle = titleLabel.l1();
		defaultStyle.K0(styles.Border.p());
		defaultStyle.G1((byte) 2);
		defaultStyle.w1(0, 2, 3, 0);
		defaultStyle.S0(ui.Font.B(64,
				1, 0));
		defaultStyle.Q0(emptyMode && !allowEmpty ? graphics.Colors.c
				: com.iw.mobile.ColorPalette.colorForestGreen);

		// Built after both pickers, and only the button's listener can clear them.
		pickerButton = createPickerButton(editable);

		final ui.Panel subPane = new ui.Panel(layouts.BoxLayout.r());
		// The picker button always comes first, followed by the pickers that dataType shows.
		if (dataType == 1) {
			subPane.d7(pickerButton).d7(dateField);
		} else if (dataType == 2) {
			subPane.d7(pickerButton).d7(timeField);
		} else {
			subPane.d7(pickerButton).d7(dateField)
					.d7(timeField);
		}

		this.V8(layouts.BoxLayout.u());
		d7(titleLabel);
		d7(subPane);

		z6("Label");
		styles.Style s = l1();
		final ui.Stroke b = new ui.Stroke(2f, 2, 0, 1.0F);

		s.K0(styles.RoundRectBorder.J0().W0(0).X0(10)
				.V0(b));
		s.G1((byte) 2);
		s.w1(0, 0, 0, 2);
		s.n1((byte) 2);
		s.d1(1, 1, 0, 0);
		// Empty mode keeps the default colours and replaces the rounded border with Border.D(1).
		if (!emptyMode) {
			s.C0(
					com.iw.mobile.ColorPalette.colorSteelBlue);

			s.Q0(com.iw.mobile.ColorPalette.colorTeal);

			s.I0(30);
		} else {
			s.K0(styles.Border.D(1));
		}

	}

}
