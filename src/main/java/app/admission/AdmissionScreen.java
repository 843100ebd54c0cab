// The screen of one patient in care (an admission), opened by "Entrar" of PatientInfoScreen and by
// the patient lists (PatientScreen, Handlers): the admission's data and what can be done for it.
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
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * The patient's data read from the server (GetAdmission) and the patient's screens: the summary
 * sheet, the patient photo, the prescriptions (for a user who may prescribe) and, for a visit of
 * the schedule, the consult scheduling of that visit.
 * The action given to setBackAction (the logout of the list or menu that opened it) is offered in
 * the screen's menu; the back command (kb) returns to the opener.
 */
public class AdmissionScreen extends StatusPanel {
	private final Long admissionId;
	/** The schedule entry the patient was opened from (IDAGENDA, SCHEDULEDATE ...), or null. */
	private final Record agenda;
	private final Session2 session;
	private final Map<String, Object> admissionData = new HashMap<String, Object>();
	private final ui.Panel infoPanel = new ui.Panel(new layouts.BoxLayout(2));
	private final ui.Panel buttonPanel = new ui.Panel(new layouts.GridLayout(2, 2));

	public AdmissionScreen(Long admissionId, Record agenda) {
		super("Atendimento " + admissionId);
		this.admissionId = admissionId;
		this.agenda = agenda;
		this.session = new Session2(admissionId.longValue(), "");
		IwMobileApp.getInstance().showDebugMenu(this, 1);
		infoPanel.setScrollableY(true);
		setLayout(new layouts.BorderLayout());
		add("Center", infoPanel);
		add("South", buttonPanel);
		if (loadAdmission()) {
			buildInfo();
			buildButtons();
		}
	}

	/** The logout action of the opener, offered in this screen's menu. */
	@Override
	public void setBackAction(ui.Action logout) {
		if (logout != null) {
			getToolbar().addCommandToOverflowMenu(logout);
		}
	}

	public Long getAdmissionId() {
		return admissionId;
	}

	/** Reads the admission (GetAdmission by ID); false, after a message, when it is not found. */
	private boolean loadAdmission() {
		try {
			Record filter = new Record();
			filter.add(new DataField("ID", "Long", admissionId));
			filter.add(new DataField("FULL", "Integer", Integer.valueOf(1)));
			RecordSet rsFilter = new RecordSet();
			rsFilter.add(filter);
			Map<String, Object> parameters = new HashMap<String, Object>();
			parameters.put("rsFilter", rsFilter);
			parameters.put("rsInput", new RecordSet());
			RecordSet result = (RecordSet) session.execute("BOGetCapExec", "MtsGetExeCareProgram", "GetAdmission", parameters).get("rsResult");
			if (result == null || result.records.isEmpty()) {
				infoPanel.add(ComponentFactory.createLabel(true, "Atendimento " + admissionId + " não encontrado.", ColorPalette.colorRed));
				return false;
			}
			for (DataField field : result.records.get(0).fields) {
				admissionData.put(field.getName().toUpperCase(), field.getValue());
			}
			return true;
		} catch (ServiceException e) {
			MessageBox.show(MessageType.ERROR, DialogOptions.OK, "Atendimento: " + ComponentFactory.formatError(e.getError()));
			return false;
		}
	}

	private void buildInfo() {
		String name = text("NAME").length() > 0 ? text("NAME") : text("PATIENTNAME");
		setTitle(text("SHORTNAME").length() > 0 ? text("SHORTNAME") : name);
		infoPanel.add(ComponentFactory.createLabel(true, name, ColorPalette.colorForestGreen));
		infoPanel.add(ComponentFactory.createSmallLabel(false, "Nº Atendimento: " + admissionId, ColorPalette.colorTeal));
		String address = (text("ADDRESS") + " " + text("COMPLEMENT") + " " + text("DISTRICT") + " " + text("CITY")
				+ (text("STATE").length() > 0 ? " (" + text("STATE") + ")" : "")).trim();
		if (address.length() > 0) {
			infoPanel.add(ComponentFactory.createSmallLabel(false, "Endereço: " + address, ColorPalette.colorTeal));
		}
		if (agenda != null && agenda.getField("SCHEDULEDATE") != null && agenda.getField("SCHEDULEDATE").getValue() instanceof Date) {
			infoPanel.add(ComponentFactory.createSmallLabel(false, "Visita: "
					+ IwMobileApp.getInstance().formatDateTime((Date) agenda.getField("SCHEDULEDATE").getValue()), ColorPalette.colorTeal));
		}
	}

	private void buildButtons() {
		ui.Button summary = new ui.Button(translate("TT_Summary_Record"));
		summary.addActionListener(new events.ActionListener() {
			@Override
			public void actionPerformed(events.ActionEvent evt) {
				open(new SummaryRecordScreen(admissionId.longValue(), IwMobileApp.getInstance().isOfflineMode()));
			}
		});
		buttonPanel.add(summary);

		ui.Button photo = new ui.Button("Foto");
		photo.addActionListener(new events.ActionListener() {
			@Override
			public void actionPerformed(events.ActionEvent evt) {
				String patientId = text("IDPATIENT").length() > 0 ? text("IDPATIENT") : text("IDPERSON");
				open(new PatientPhotoScreen(patientId, text("NAME").length() > 0 ? text("NAME") : text("PATIENTNAME"), patientId));
			}
		});
		buttonPanel.add(photo);

		// The prescriptions of the patient (app.prescription2), for a user who may prescribe.
		if (IwMobileApp.getInstance().getActiveService().getSession().getUser().isEnabled()) {
			ui.Button prescriptions = new ui.Button("Prescrição");
			prescriptions.addActionListener(new events.ActionListener() {
				@Override
				public void actionPerformed(events.ActionEvent evt) {
					open(new app.prescription2.PrescriptionPanel(new Session2(admissionId.longValue(),
							text("NAME").length() > 0 ? text("NAME") : text("PATIENTNAME"))));
				}
			});
			buttonPanel.add(prescriptions);
		}

		// A visit of the schedule can get more visits (consults) when the profile may add agenda.
		if (agenda != null && agenda.getField("IDAGENDA") != null
				&& IwMobileApp.getInstance().getActiveService().getUserData().canAddAgenda()) {
			ui.Button consults = new ui.Button(translate("TT_AddAgenda"));
			consults.addActionListener(new events.ActionListener() {
				@Override
				public void actionPerformed(events.ActionEvent evt) {
					Object date = agenda.getField("SCHEDULEDATE") != null ? agenda.getField("SCHEDULEDATE").getValue() : null;
					open(new ConsultSchedulePanel(((Number) agenda.getField("IDAGENDA").getValue()).longValue(),
							date instanceof Date ? (Date) date : new Date()));
				}
			});
			buttonPanel.add(consults);
		}

		// The patient's care screens (app/equipment, gas, delivery, attachment, allergy), each for the
		// users whose login flags (BRule...) allow it; the allergies and medicines are the record's own.
		final Session2 patient = new Session2(admissionId.longValue(), text("NAME").length() > 0 ? text("NAME") : text("PATIENTNAME"));
		app.model.UserSession rules = IwMobileApp.getInstance().getActiveService().getUserData();
		addCareButton(rules.canViewEquipments(), "Equipamentos", () -> new app.equipment.RentalScreen(patient, "Equipamentos"));
		addCareButton(rules.canViewEquipmentKits(), "Materiais Descartáveis", () -> new app.equipment.RentalMaterialsPanel(patient, "Materiais Descartáveis"));
		addCareButton(rules.canViewGasRecharge(), "Recarga de Gases", () -> new app.gas.RechargeScreen(patient, "Recarga de Gases"));
		addCareButton(rules.canViewMatMedConsumption(), "Consumo de Kit", () -> new app.delivery.MaterialKitPanel(patient, "Consumo de Kit"));
		addCareButton(rules.canDoMatDeliveryProtocol(), "Entrega Mat/Med", () -> new app.delivery.DeliveryRegistrationScreen(patient, "Entrega Mat/Med"));
		addCareButton(rules.canViewTestRequest(), "Exames", () -> new app.attachment.AttachmentScreen(patient, "Exames"));
		addCareButton(true, "Alergias", () -> new app.allergy.AllergyPanel(patient, "Alergias", patient.getPatientName()));
		addCareButton(true, "Medicamentos em Uso", () -> new app.allergy.MedicamentsInUsePanel(patient, "Medicamentos em Uso"));
		addCareButton(IwMobileApp.getInstance().isTelephoneEditionBlocked(), "Telefones", () -> new app.allergy.TelephoneEditor(patient, "Editar Telefones"));
	}

	/** A button of buttonPanel (when shown) that opens the screen made by screen. */
	private void addCareButton(boolean shown, String label, final java.util.function.Supplier<ui.Screen> screen) {
		if (shown) {
			ui.Button button = new ui.Button(label);
			button.addActionListener(evt -> open(screen.get()));
			buttonPanel.add(button);
		}
	}

	/** Shows a screen of this patient; its back command returns here. */
	private void open(ui.Screen screen) {
		screen.kb(new ui.Action(translate("TT_Back")) {
			@Override
			public void actionPerformed(events.ActionEvent evt) {
				AdmissionScreen.this.showBack();
			}
		});
		screen.show();
	}

	private String text(String name) {
		Object value = admissionData.get(name);
		return value != null ? value.toString().trim() : "";
	}
}
