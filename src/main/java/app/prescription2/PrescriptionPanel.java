/*
 * Shows a patient's prescriptions as a scrolling column of rows, with a header holding the
 * session's code and name and two buttons below. The constructor takes its first cut-off date from
 * a fresh PrescriptionSearchWindow and loads the list. refreshList reloads from
 * FormConfig.listByAdmission and filters by STARTDATE. showList rebuilds every row from the
 * prescriptions field, which getPrescriptions and removePrescription also use. A tap on a row goes
 * through onItemAction, which opens PrescriptionWindow for that row and then refreshes the row's
 * labels.
 */
package app.prescription2;

import api.ServiceException;
import api.Session2;
import app.admission.StatusPanel;
import app.model.ComponentFactory;
import app.model.DialogOptions;
import app.model.MessageBox;
import app.model.MessageType;
import com.iw.mobile.ColorPalette;
import com.iw.mobile.IwMobileApp;
import events.ActionEvent;
import events.ActionListener;
import graphics.Colors;
import java.util.ArrayList;
import java.util.Date;
import layouts.BorderLayout;
import layouts.GridLayout;
import layouts.BoxLayout;
import styles.Border;
import ui.Button;
import ui.Button2;
import ui.Panel;
import widgets.SelectableRow;

/**
 * The online prescriptions of a patient (the missing list PrescriptionWindow names): one row per
 * prescription created since the search date, newest first; a tap opens the prescription's action
 * menu (PrescriptionWindow). "Nova" adds an unsaved prescription to the list, "Pesquisar" asks for
 * the creation date (PrescriptionSearchWindow).
 */
public class PrescriptionPanel extends StatusPanel {

	private final Session2 session;
	/**
	 * The rows on screen match this list only when showList runs, and refreshList clears and
	 * rebuilds it.
	 */
	private final ArrayList<FormConfig> prescriptions = new ArrayList<FormConfig>();
	private final Panel listPanel = new Panel(BoxLayout.vertical());
	/**
	 * This is the cut-off for STARTDATE; when it is null, every prescription passes the filter in
	 * refreshList.
	 */
	private Date since;

	public PrescriptionPanel(Session2 session) {
		super("Prescrições");
		this.session = session;
		IwMobileApp.getInstance().showDebugMenu(this, 1);
		setScrollable(false);
		since = new PrescriptionSearchWindow().getCreationDate();

		Panel root = getContentPane();
		root.setLayout(new BorderLayout());
		Panel north = new Panel(new BorderLayout());
		north.add("Center", ComponentFactory.createHeader(true, "[" + session.getCode() + "] " + session.getName(), Colors.white,
				ColorPalette.colorDarkGreenAlt));
		listPanel.setScrollableY(true);

		Button add = new Button("Nova");
		add.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent evt) {
				// Index 0 puts the unsaved entry at the top. refreshList clears the list first, so
				// this entry stays only if the reloaded list holds it.
				prescriptions.add(0, new FormConfig(PrescriptionPanel.this.session));
				showList();
			}
		});
		Button search = new Button("Pesquisar");
		search.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent evt) {
				PrescriptionSearchWindow window = new PrescriptionSearchWindow();
				window.show();
				// Only a result of 1 takes the new date and reloads; any other result leaves both
				// the date and the list as they were.
				if (window.getResult() == 1) {
					since = window.getCreationDate();
					refreshList();
				}
			}
		});
		Panel south = new Panel(new GridLayout(1, 2));
		south.add(add);
		south.add(search);

		root.add("North", north);
		root.add("Center", listPanel);
		root.add("South", south);
		refreshList();
	}

	/** Reads the patient's prescriptions again and shows those created since the search date. */
	public void refreshList() {
		// The list is cleared before the read, so when listByAdmission throws, the list stays
		// empty and showList draws the placeholder row.
		prescriptions.clear();
		try {
			for (FormConfig p : FormConfig.listByAdmission(session)) {
				Date start = (Date) p.getValue("STARTDATE");
				// A prescription is kept when there is no cut-off, when it has no STARTDATE, or
				// when STARTDATE is on or after the cut-off. With the cut-off at 10:00, a start of
				// 09:59 is dropped and a start of exactly 10:00 is kept.
				if (since == null || start == null || !start.before(since)) {
					prescriptions.add(p);
				}
			}
		} catch (ServiceException ex) {
			MessageBox.show(MessageType.ERROR, DialogOptions.OK, "Pesquisa de prescrições: " + ComponentFactory.formatError(ex.getError()));
		}
		showList();
	}

	/** Takes a prescription off the list (it was deleted). */
	public void removePrescription(FormConfig prescription) {
		// Nothing is redrawn here, so the row stays visible until showList runs again, for example
		// through refreshList.
		prescriptions.remove(prescription);
	}

	public ArrayList<FormConfig> getPrescriptions() {
		// Returns the live list, not a copy, so changes made through it show at the next showList.
		return prescriptions;
	}

	private void showList() {
		listPanel.removeAll();
		// An empty list gets one placeholder row instead of prescription rows.
		if (prescriptions.isEmpty()) {
			listPanel.add(new Button2("Nenhuma prescrição encontrada."));
		}
		for (FormConfig p : prescriptions) {
			listPanel.add(new PrescriptionItemPanel(p));
		}
		// The rows added after removeAll are laid out and shown only after this call.
		revalidate();
	}

	/** A tap on a row: the prescription's action menu. */
	static void onItemPanelAction(PrescriptionItemPanel panel, ActionEvent event) {
		onItemAction(panel.getPrescription(), panel, event);
	}

	static void onItemAction(FormConfig prescription, PrescriptionItemPanel panel, ActionEvent event) {
		PrescriptionPanel list = panel.getList();
		new PrescriptionWindow(list.session, list, panel, panel.getStatusLabel()).show();
		// Runs after show returns and reads release and signature into this row's two labels
		// again; other rows are left unchanged.
		panel.refresh();
	}

	/** One prescription: number, validity, doctor, release and signature. */
	public class PrescriptionItemPanel extends SelectableRow {
		private final FormConfig prescription;
		private final Button2 statusLabel = new Button2();
		private final Button2 signLabel = new Button2();

		PrescriptionItemPanel(FormConfig prescription) {
			this.prescription = prescription;
			Panel content = new Panel(BoxLayout.vertical());
			Long number = prescription.getNumber();
			// A null number marks a prescription that has no number yet, and the title shows it as
			// not saved.
			Button2 title = new Button2(number == null ? "Nova prescrição (não salva)" : "Prescrição " + number);
			title.getAllStyles().setFgColor(ColorPalette.colorRed);
			content.add(title);
			content.add(new Button2("Vigência: " + date("STARTDATE") + " até " + date("ENDDATE")));
			Object doctor = prescription.getValue("MEDICALNAME");
			content.add(new Button2("Médico: " + (doctor == null ? "" : doctor)));
			Panel status = new Panel(new GridLayout(1, 2));
			status.add(statusLabel);
			status.add(signLabel);
			content.add(status);
			add("Center", content);
			getAllStyles().setBorder(Border.createLine(1, Colors.gray));
			refresh();
			addActionListener(ForwardingListenerOne.of(this));
		}

		private String date(String name) {
			Object d = prescription.getValue(name);
			// Any value that is not a Date, null included, shows as an empty string.
			return d instanceof Date ? IwMobileApp.getInstance().formatDateTime((Date) d) : "";
		}

		/** Shows the release and signature state. */
		public void refresh() {
			// An unreleased prescription reads "não liberada"; a released one reads "liberada"
			// with a leading space.
			statusLabel.setText((prescription.isReleased() ? "" : "não") + " liberada");
			signLabel.setText(prescription.isSigned() ? "assinada" : "não assinada");
		}

		public FormConfig getPrescription() {
			return prescription;
		}

		Button2 getStatusLabel() {
			return statusLabel;
		}

		PrescriptionPanel getList() {
			return PrescriptionPanel.this;
		}
	}
}
