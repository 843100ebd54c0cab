// "Meus Pacientes" of the main menu, and the patient opened by a QR code: the professional's
// patients (all, or those of a sector chosen in ServiceSectorPanel); a patient opens in AdmissionScreen.
package app.admission;

import api.DataField;
import api.Record;
import api.RecordSet;
import api.ServiceException;
import api.Session2;
import app.model.ComponentFactory;
import app.model.DialogOptions;
import app.model.MessageBox;
import app.model.MessageType;
import com.iw.mobile.ColorPalette;
import com.iw.mobile.IwMobileApp;
import com.iw.mobile.OfflineCache;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import widgets.SelectableRow;

/**
 * The patients in care of the professional (medicalRecord/admissions; offline, the cached ones),
 * listed on opening when the profile has "myPatientsAutoSearchEnabled", else on "Todos"; "Setor"
 * lists the patients of one sector (admissions/parameterized2). openPatient opens a patient: a QR
 * code read first records the read (CAPADMQRCODEREAD, kept by OfflineCache when offline), and the
 * patient's AdmissionScreen (offline: the cached patient, app.evolution.AdmissionForm) comes up over
 * this list as soon as the list shows.
 */
public class PatientScreen extends StatusPanel {
	private final ui.Panel listPanel = new ui.Panel(new layouts.BoxLayout(2));
	final Map<SelectableRow, Record> rowRecords = new LinkedHashMap<SelectableRow, Record>();
	/** The admission of the QR code this screen was made for, or null for the list. */
	private final Long requestedId;
	private ui.Action parentRef;
	private Runnable pendingOpen;

	public PatientScreen() {
		this(null, null);
	}

	public PatientScreen(Long admissionId, String qrCode) {
		super(IwMobileApp.getInstance().translate("TT_My_Patients"));
		this.requestedId = admissionId;
		IwMobileApp.getInstance().showDebugMenu(this, 1);
		listPanel.setScrollableY(true);
		ui.Button allButton = new ui.Button("Todos");
		allButton.addActionListener(new events.ActionListener() {
			@Override
			public void actionPerformed(events.ActionEvent evt) {
				loadPatients(null);
			}
		});
		ui.Button sectorButton = new ui.Button("Setor");
		sectorButton.addActionListener(new events.ActionListener() {
			@Override
			public void actionPerformed(events.ActionEvent evt) {
				chooseSector();
			}
		});
		ui.Panel buttons = new ui.Panel(new layouts.GridLayout(1, 2));
		buttons.add(allButton);
		buttons.add(sectorButton);
		setLayout(new layouts.BorderLayout());
		add("Center", listPanel);
		add("South", buttons);
		addShowListener(new events.ActionListener() {
			@Override
			public void actionPerformed(events.ActionEvent evt) {
				Runnable open = pendingOpen;
				pendingOpen = null;
				if (open != null) {
					ui.Application.getInstance().callSerially(open);
				}
			}
		});
		// isLocked carries the profile's myPatientsAutoSearchEnabled; a QR-code screen lists its patient.
		if (admissionId != null || IwMobileApp.getInstance().getActiveService().getUser().isLocked()) {
			loadPatients(null);
		}
	}

	/** The logout action of the main menu, handed on to the patient screens opened from here. */
	public void setParentRef(ui.Action parentRef) {
		this.parentRef = parentRef;
	}

	/** True when the admission of the QR code is the one the current screen already shows. */
	public boolean isSingleMatch() {
		ui.Screen current = ui.Application.getInstance().getCurrentScreen();
		return requestedId != null && current instanceof AdmissionScreen
				&& requestedId.equals(((AdmissionScreen) current).getAdmissionId());
	}

	/**
	 * Opens the patient of admission id: qrRead marks an entry by the QR code qrCode, whose read is
	 * recorded first. Shown at once when this list is on screen, else as soon as it shows.
	 */
	public void openPatient(String id, final long qrCode, final Record agenda, boolean qrRead) {
		final Long admissionId = Long.valueOf(id.trim());
		if (qrRead) {
			recordQrCodeRead(admissionId, qrCode);
		}
		Runnable open = new Runnable() {
			@Override
			public void run() {
				// Offline the server's admission is out of reach: the patient as the offline cache holds it.
				ui.Screen screen = IwMobileApp.getInstance().isOfflineMode()
						? new app.evolution.AdmissionForm(admissionId.toString(), patientName(admissionId), null, true, 1, true, false, 0,
								qrCode > 0 ? Long.valueOf(qrCode) : null)
						: new AdmissionScreen(admissionId, agenda);
				screen.kb(new ui.Action(translate("TT_Back")) {
					@Override
					public void actionPerformed(events.ActionEvent evt) {
						PatientScreen.this.showBack();
					}
				});
				if (screen instanceof AdmissionScreen) {
					screen.setBackAction(parentRef);
				}
				screen.show();
			}
		};
		if (ui.Application.getInstance().getCurrentScreen() == this) {
			open.run();
		} else {
			pendingOpen = open;
		}
	}

	/** The name of an admission listed here (or in the offline cache's admissions), else "". */
	private String patientName(Long admissionId) {
		for (Record record : rowRecords.values()) {
			if (admissionId.toString().equals(text(record, "ID"))) {
				return text(record, "PATIENTNAME");
			}
		}
		Record record = IwMobileApp.getInstance().cachedAdmission(admissionId);
		return record != null ? text(record, "PATIENTNAME") : "";
	}

	/** The read of a patient's QR code by this professional (online to CAPADMQRCODEREAD). */
	private void recordQrCodeRead(Long admissionId, long qrCode) {
		long professionalId = IwMobileApp.getInstance().getActiveService().getUser().getIdProfessional();
		Date now = new Date();
		if (IwMobileApp.getInstance().isOfflineMode()) {
			OfflineCache.getInstance().addQrCodeRead(now.getTime(), admissionId.longValue(), professionalId, String.valueOf(qrCode), null, null);
			return;
		}
		try {
			Record read = new Record();
			read.add(new DataField("_NEWROW", "Integer", Integer.valueOf(1)));
			read.add(new DataField("_KEYNAME", "String", "ID"));
			read.add(new DataField("ID", "Long", null));
			read.add(new DataField("EVENTDATE", "Date", now));
			read.add(new DataField("IDADMISSION", "Long", admissionId));
			read.add(new DataField("IDPROFESSIONAL", "Long", Long.valueOf(professionalId)));
			read.add(new DataField("QRCODE", "Long", Long.valueOf(qrCode)));
			read.add(new DataField("QRCODECONTING", "Integer", Integer.valueOf(0)));
			RecordSet rsInput = new RecordSet();
			rsInput.add(read);
			ComponentFactory.saveRecords(new Session2(-1L, ""), "CAPADMQRCODEREAD", rsInput);
		} catch (ServiceException e) {
			MessageBox.show(MessageType.ERROR, DialogOptions.OK, "Leitura do QR-Code: " + ComponentFactory.formatError(e.getError()));
		}
	}

	private void chooseSector() {
		final ServiceSectorPanel sectorPanel = new ServiceSectorPanel("Pacientes por Setor");
		// "Pesquisar" and "Voltar" of the panel run its back command: it closes the panel
		sectorPanel.kb(new ui.Action(translate("TT_Back")) {
			@Override
			public void actionPerformed(events.ActionEvent evt) {
				sectorPanel.dispose();
			}
		});
		sectorPanel.show();
		if (sectorPanel.getSearchRequested() == 1) {
			loadPatients(sectorPanel.getSelectedSector());
		}
	}

	/** Lists the patients: of the sector idDepartment, or all (null); the QR screen keeps its one. */
	void loadPatients(String idDepartment) {
		listPanel.removeAll();
		rowRecords.clear();
		try {
			Map<String, RecordSet> result = idDepartment == null
					? IwMobileApp.getInstance().getActiveService().getAdmissions()
					: IwMobileApp.getInstance().getActiveService().findPatients(idDepartment);
			RecordSet admissions = result != null ? result.get("rsAdmissions") : null;
			if (admissions != null && requestedId != null) {
				admissions = ComponentFactory.filter(admissions, new DataField("ID", "Long", requestedId));
			}
			if (admissions != null) {
				for (Record record : admissions.records) {
					SelectableRow row = createRow(record);
					rowRecords.put(row, record);
					listPanel.add(row);
				}
			}
			if (rowRecords.isEmpty()) {
				listPanel.add(ComponentFactory.createLabel(false, translate("TT_Msg_No_Records"), ColorPalette.colorTeal));
			}
		} catch (ServiceException e) {
			MessageBox.show(MessageType.ERROR, DialogOptions.OK, "Pacientes: " + ComponentFactory.formatError(e.getError()));
		}
		listPanel.revalidate();
	}

	private SelectableRow createRow(Record record) {
		ui.Panel content = new ui.Panel(new layouts.BoxLayout(2));
		content.add(ComponentFactory.createLabel(true, text(record, "PATIENTNAME"), ColorPalette.colorForestGreen));
		content.add(ComponentFactory.createSmallLabel(false, "Nº " + text(record, "ID") + "   " + text(record, "ADDRESS"), ColorPalette.colorTeal));
		final SelectableRow row = new SelectableRow();
		row.add("Center", content);
		row.addActionListener(new events.ActionListener() {
			@Override
			public void actionPerformed(events.ActionEvent evt) {
				Record record = rowRecords.get(row);
				if (record != null) {
					openPatient(text(record, "ID"), -1L, null, false);
				}
			}
		});
		return row;
	}

	private static String text(Record record, String name) {
		DataField field = record.getField(name);
		return field != null && field.getValue() != null ? field.getValue().toString() : "";
	}
}
