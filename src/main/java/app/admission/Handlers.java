// "Minha Agenda" of the main menu (Handlers()) and the deliverer's day (Handlers("TT_DeliveryMulti")):
// the professional's schedule of one day; a visit opens its patient, a delivery the delivery registration.
package app.admission;

import api.DataField;
import api.Record;
import api.RecordSet;
import api.ServiceCallback;
import api.ServiceError;
import api.Session2;
import app.delivery.DeliveryRegistrationScreen;
import app.model.ComponentFactory;
import app.model.DialogOptions;
import app.model.MessageBox;
import app.model.MessageType;
import app.model.SelectionDialog;
import com.iw.mobile.ColorPalette;
import com.iw.mobile.IwMobileApp;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import widgets.SelectableRow;

/**
 * The schedule of the logged professional for one day (ApiClient.getMySchedule: the mySchedule path,
 * or the stored query 172/-98 for the delivery profiles), with the previous and next day, and the
 * day's route ("Meu Roteiro", RosterScreen). In the schedule a visit opens its patient's
 * AdmissionScreen with the visit; in the delivery mode (made with a title key) an entry, or the
 * one chosen after "Registrar Entrega", opens the DeliveryRegistrationScreen of its patient.
 */
public class Handlers extends StatusPanel {
	private final boolean deliveryMode;
	private final String title;
	private final ui.Panel listPanel = new ui.Panel(new layouts.BoxLayout(2));
	private final ui.Button dayLabel = new ui.Button();
	final Map<SelectableRow, Record> rowRecords = new LinkedHashMap<SelectableRow, Record>();
	private Date day = new Date();
	private ui.Action parentRef;
	private int scheduleRequest;

	public Handlers() {
		this(null);
	}

	public Handlers(String titleKey) {
		super(IwMobileApp.getInstance().translate(titleKey != null ? titleKey : "TT_My_Schedule"));
		this.deliveryMode = titleKey != null;
		this.title = IwMobileApp.getInstance().translate(titleKey != null ? titleKey : "TT_My_Schedule");
		IwMobileApp.getInstance().showDebugMenu(this, 1);
		listPanel.setScrollableY(true);
		ui.Button previous = new ui.Button("<");
		previous.addActionListener(new events.ActionListener() {
			@Override
			public void actionPerformed(events.ActionEvent evt) {
				moveDay(-1);
			}
		});
		ui.Button next = new ui.Button(">");
		next.addActionListener(new events.ActionListener() {
			@Override
			public void actionPerformed(events.ActionEvent evt) {
				moveDay(1);
			}
		});
		ui.Panel dayBar = new ui.Panel(new layouts.BorderLayout());
		dayBar.add("West", previous);
		dayBar.add("Center", dayLabel);
		dayBar.add("East", next);
		setLayout(new layouts.BorderLayout());
		add("North", dayBar);
		add("Center", listPanel);
		ui.Button route = new ui.Button("Meu Roteiro");
		route.addActionListener(new events.ActionListener() {
			@Override
			public void actionPerformed(events.ActionEvent evt) {
				showOver(new RosterScreen(buildRoute()));
			}
		});
		if (!deliveryMode) {
			add("South", route);
		} else {
			ui.Button register = new ui.Button("Registrar Entrega");
			register.addActionListener(new events.ActionListener() {
				@Override
				public void actionPerformed(events.ActionEvent evt) {
					chooseDelivery();
				}
			});
			ui.Panel buttons = new ui.Panel(new layouts.GridLayout(1, 2));
			buttons.add(route);
			buttons.add(register);
			add("South", buttons);
		}
		loadSchedule();
	}

	/** The logout action of the main menu, handed on to the patient screens opened from here. */
	public void setParentRef(ui.Action parentRef) {
		this.parentRef = parentRef;
	}

	private void moveDay(int days) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(day);
		calendar.add(Calendar.DATE, days);
		day = calendar.getTime();
		loadSchedule();
	}

	/** Asks for the schedule of the day shown; the list is rebuilt when it arrives. */
	void loadSchedule() {
		dayLabel.setText(IwMobileApp.getInstance().formatDate(day));
		listPanel.removeAll();
		rowRecords.clear();
		listPanel.revalidate();
		final int request = ++scheduleRequest;
		IwMobileApp.getInstance().getActiveService().getMySchedule(day, new ServiceCallback<Map<String, RecordSet>>() {
			@Override
			public void onSuccess(Map<String, RecordSet> result) {
				if (request == scheduleRequest) {
					showSchedule(result);
				}
			}

			@Override
			public void onError(ServiceError error) {
				MessageBox.show(MessageType.ERROR, DialogOptions.OK, title + ": " + ComponentFactory.formatError(error));
			}
		});
	}

	/** The mySchedule path and the stored query both answer rsAdmissions. */
	void showSchedule(Map<String, RecordSet> result) {
		RecordSet entries = result == null ? null : result.get("rsAdmissions");
		if (entries != null) {
			for (Record record : entries.records) {
				SelectableRow row = createRow(record);
				rowRecords.put(row, record);
				listPanel.add(row);
			}
		}
		if (rowRecords.isEmpty()) {
			listPanel.add(ComponentFactory.createLabel(false, translate("TT_Msg_No_Records"), ColorPalette.colorTeal));
		}
		listPanel.revalidate();
	}

	private SelectableRow createRow(Record record) {
		Object date = value(record, "SCHEDULEDATE");
		String time = date instanceof Date ? IwMobileApp.getInstance().formatDateTime((Date) date) : "";
		ui.Panel content = new ui.Panel(new layouts.BoxLayout(2));
		content.add(ComponentFactory.createLabel(true, time + "  " + text(record, "PATIENTNAME"), ColorPalette.colorForestGreen));
		content.add(ComponentFactory.createSmallLabel(false, text(record, "ADDRESS"), ColorPalette.colorTeal));
		final SelectableRow row = new SelectableRow();
		row.add("Center", content);
		row.addActionListener(new events.ActionListener() {
			@Override
			public void actionPerformed(events.ActionEvent evt) {
				Record entry = rowRecords.get(row);
				if (entry == null) {
					return;
				}
				if (deliveryMode) {
					openDelivery(entry);
				} else {
					openPatient(entry);
				}
			}
		});
		return row;
	}

	/** The day's route: one line per entry of the list (time, patient, address), for RosterScreen. */
	String buildRoute() {
		StringBuilder route = new StringBuilder(IwMobileApp.getInstance().formatDate(day));
		for (Record entry : rowRecords.values()) {
			Object date = value(entry, "SCHEDULEDATE");
			route.append('\n').append(date instanceof Date ? IwMobileApp.getInstance().formatDateTime((Date) date) : "")
					.append("  ").append(text(entry, "PATIENTNAME")).append(" - ").append(text(entry, "ADDRESS"));
		}
		return route.toString();
	}

	private void openPatient(Record entry) {
		Object id = value(entry, "IDADMISSION");
		if (!(id instanceof Number)) {
			return;
		}
		AdmissionScreen screen = new AdmissionScreen(Long.valueOf(((Number) id).longValue()), entry);
		screen.setBackAction(parentRef);
		showOver(screen);
	}

	/**
	 * "Registrar Entrega": the driver chooses one of the day's deliveries and registers it; with no day
	 * read (off-line, where the day is not kept) the registration opens for no admission, to be saved off-line.
	 */
	private void chooseDelivery() {
		java.util.List<Record> entries = new java.util.ArrayList<Record>(rowRecords.values());
		if (entries.isEmpty()) {
			showOver(new DeliveryRegistrationScreen(new Session2(-1L, ""), title));
			return;
		}
		LinkedHashMap<Integer, String> choices = new LinkedHashMap<Integer, String>();
		for (int i = 0; i < entries.size(); i++) {
			Object date = value(entries.get(i), "SCHEDULEDATE");
			choices.put(i, (date instanceof Date ? IwMobileApp.getInstance().formatDateTime((Date) date) : "")
					+ "  " + text(entries.get(i), "PATIENTNAME"));
		}
		SelectionDialog dialog = new SelectionDialog(null, "Registrar Entrega", choices, null, null, false, null, true);
		dialog.showDialog();
		if (dialog.getSelected() != null) {
			openDelivery(entries.get(Integer.parseInt(dialog.getSelected().toString())));
		}
	}

	/** The delivery's patient: the protocol read must be one of that admission's. */
	private void openDelivery(Record entry) {
		showOver(new DeliveryRegistrationScreen(new Session2(((Number) value(entry, "IDADMISSION")).longValue(), text(entry, "PATIENTNAME")), title));
	}

	/** Shows a screen whose back command returns to this schedule, read again. */
	private void showOver(ui.Screen screen) {
		screen.kb(new ui.Action(translate("TT_Back")) {
			@Override
			public void actionPerformed(events.ActionEvent evt) {
				Handlers.this.showBack();
				loadSchedule();
			}
		});
		screen.show();
	}

	private static Object value(Record record, String name) {
		DataField field = record.getField(name);
		return field != null ? field.getValue() : null;
	}

	private static String text(Record record, String name) {
		Object value = value(record, name);
		return value != null ? value.toString() : "";
	}
}
