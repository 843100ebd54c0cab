/*
 * Shows the nursing notes of one admission in a scrollable list, above an edit field and a Menu /
 * Save bar. The constructor lays out the screen and loads every note once. Saving checks that the
 * text is not blank, inserts one row through the callback and then reloads the list. loadData also
 * takes a filter text. The Menu button forwards to a listener set after construction, and does
 * nothing while none is set.
 */
package app.prescription;

import api.DataField;
import api.Record;
import api.RecordSet;
import api.Session2;
import app.admission.StatusPanel;
import app.model.DialogFactory;
import app.model.DialogOptions;
import app.model.MessageBox;
import app.model.MessageType;
import com.iw.mobile.ColorPalette;
import com.iw.mobile.IwMobileApp;
import java.util.Date;

/**
 * The nursing notes ("Anotações") of an admission kept in the check's cache (MCAPNURSENOTE),
 * newest first, and a field to add one; notes go back to the server with the next sync.
 */
public class NurseAppointmentsScreen extends StatusPanel {
	private final Session2 session;
	private final Callback callback;
	private final Long admissionId;
	private final ui.Panel noteList;
	private final DialogFactory.EditDialog noteField;
	/**
	 * Stays null until setMenuListener is called; the Menu button checks for this before calling
	 * it.
	 */
	private ui.Action menuListener;

	public NurseAppointmentsScreen(Session2 session, Callback callback, String title, Long admissionId) {
		setTitle(title);
		this.session = session;
		this.callback = callback;
		this.admissionId = admissionId;
		noteList = new ui.Panel(layouts.BoxLayout.vertical());
		noteList.setScrollableY(true);
		noteField = new DialogFactory().createEditDialogWithOptions("Nova anota\u00e7\u00e3o", true, 4000, 3, 1, false);
		ui.Button2 saveButton = new ui.Button2("Salvar");
		saveButton.getAllStyles().setFgColor(ColorPalette.colorForestGreen);
		saveButton.addActionListener(new events.ActionListener() {
			public void actionPerformed(events.ActionEvent event) {
				saveNote();
			}
		});
		ui.Button2 menuButton = new ui.Button2("Menu");
		menuButton.getAllStyles().setFgColor(ColorPalette.colorForestGreen);
		menuButton.addActionListener(new events.ActionListener() {
			public void actionPerformed(events.ActionEvent event) {
				if (menuListener != null) {
					menuListener.actionPerformed(null);
				}
			}
		});
		ui.Panel bar = new ui.Panel(new layouts.GridLayout(1, 2));
		bar.add(menuButton);
		bar.add(saveButton);
		ui.Panel south = new ui.Panel(new layouts.BorderLayout());
		south.add("Center", noteField);
		south.add("South", bar);
		setLayout(new layouts.BorderLayout());
		add("Center", noteList);
		add("South", south);
		// Loads the full list with no filter.
		loadData(null);
	}

	public void setMenuListener(ui.Action menuListener) {
		this.menuListener = menuListener;
	}

	/** Lists the admission's notes; text, when given, keeps the notes containing it. */
	public void loadData(String text) {
		// Clearing first keeps repeated loads, such as after a save, from adding duplicate labels.
		noteList.removeAll();
		// Single quotes are doubled, so d'agua becomes d''agua and the SQL literal stays closed.
		// The % on both sides matches the text anywhere in NOTE.
		RecordSet notes = callback.query("MCAPNURSENOTE", null, "IDADMISSION = " + admissionId.longValue()
				+ (text == null ? "" : " AND NOTE LIKE '%" + text.replace("'", "''") + "%'"), "NOTEDATE DESC");
		for (Record note : notes.records) {
			// NOTEDATE holds epoch milliseconds, as written by saveNote. A null date leaves the
			// label starting with " - " and the professional name.
			Long when = (Long) note.getField("NOTEDATE").getValue();
			widgets.SpanLabel label = new widgets.SpanLabel((when == null ? "" : IwMobileApp.getInstance().formatDateTime(new Date(when.longValue())))
					+ " - " + note.getField("PROFESSIONALNAME").getString() + "\n" + note.getField("NOTE").getString());
			noteList.add(label);
		}
		// Needed so the newly added labels are laid out and shown.
		revalidate();
	}

	private void saveNote() {
		String text = noteField.getText();
		// Null text, empty text and whitespace-only text are all rejected before anything is
		// written.
		if (text == null || text.trim().length() == 0) {
			MessageBox.show(MessageType.INFORMATION, DialogOptions.OK, "Digite a anota\u00e7\u00e3o.");
			return;
		}
		try {
			Record note = new Record();
			note.add(new DataField("IDADMISSION", "Long", admissionId));
			note.add(new DataField("IDPROFESSIONAL", "Long", session.getProfessionalId()));
			note.add(new DataField("PROFESSIONALNAME", "String", session.getUserName()));
			// The device clock in milliseconds. loadData sorts on this value, newest first.
			note.add(new DataField("NOTEDATE", "Long", Long.valueOf(System.currentTimeMillis())));
			note.add(new DataField("NOTE", "String", text.trim()));
			RecordSet notes = new RecordSet();
			notes.add(note);
			// If the insert throws, the catch shows the message and the typed text stays in the
			// field.
			callback.insert("MCAPNURSENOTE", notes);
			// Cleared only after a successful insert.
			noteField.setText("");
			loadData(null);
		} catch (Exception e) {
			MessageBox.show(MessageType.ERROR, DialogOptions.OK, e.getMessage());
		}
	}
}
