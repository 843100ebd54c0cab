/*
 * Shows a patient's admission summary and controls entry to the full admission screen. The
 * constructor runs initialize, which loads the admission row, rejects missing or non-active
 * admissions, creates the photo panel and loads health-provider data. Only on success do
 * buildScreen and then loadPhoto run, in that order, because the info panel embeds the photo panel
 * and loadPhoto fills it. Failures show as message boxes and leave isInitialized false. The Entrar
 * button reruns checkAccess on each press before opening AdmissionScreen.
 */
package app.admission;

import api.ServiceException;
import api.DataField;
import api.ImageDownloader;
import api.Record;
import api.RecordSet;
import api.Session2;
import app.model.ComponentFactory;
import app.model.ComponentFactory2;
import app.model.DialogOptions;
import app.model.MessageBox;
import app.model.MessageType;
import com.iw.mobile.IwMobileApp;

import java.util.HashMap;
import java.util.Map;

public class PatientInfoScreen extends BaseScreen {

	private ComponentFactory2 widgetFactory = new ComponentFactory2();
	/**
	 * initialize opens this session with an empty name before the admission is known, and
	 * buildScreen replaces it with one named by SHORTNAME.
	 */
	private Session2 admission = null;

	private Long admissionId = null;
	/**
	 * Maps field name to value from the first GetAdmission row, plus the derived FULLADDRESS; an
	 * empty map means no row was found.
	 */
	private HashMap<String, Object> admissionData = null;

	public static String infoTitle = "Info Paciente";

	/**
	 * Only read when Entrar opens AdmissionScreen, so setBackAction affects any press made after
	 * it is called.
	 */
	private ui.Action backAction;
	private String personId = null;

	/**
	 * Created in initialize; buildScreen and loadPhoto run only after initialize has succeeded, so
	 * they can rely on it.
	 */
	private PatientPhotoPanel photoPanel;
	private boolean initialized = false;

	private static ui.Icon customerLogo;

	// ----------------------------------------------

	public PatientInfoScreen(Long admissionId) {
		this.admissionId = admissionId;

		this.Bb(infoTitle);
		this.b9(false);

		initDefaults();

		// buildScreen reads admissionData and photoPanel, so both it and loadPhoto are skipped
		// when initialization fails.
		this.initialized = this.initialize();
		if (this.initialized) {
			buildScreen();
			loadPhoto();
		}
	}

	// ----------------------------------------------
	private void initDefaults() {

	}

	/**
	 * The opened screen's Voltar action calls this screen's Kb, and the stored backAction is
	 * handed on to it.
	 */
	private void openAdmissionScreen() {

		final AdmissionScreen screen = new AdmissionScreen(admissionId, null);

		screen.kb(new ui.Action("Voltar") {

			@Override
			public void g(events.ActionEvent AE) {
				PatientInfoScreen.this.Kb();
			}
		});

		screen.setBackAction(backAction);
		screen.Ib();
	}

	/**
	 * Returns true or throws. The rule applies only when entry authorization is blocked: offline
	 * mode is refused outright, and online access needs a record for this professional with
	 * Authorized equal to 1.
	 */
	private boolean checkAccess(Long admissionId) throws Exception {
		// Com as regras de restrição de entrada habilitadas, verifica a
		// autorização do profissional para o atendimento.
		if (IwMobileApp.getInstance().isEntryAuthorizRuleBlocked()) {
			if (IwMobileApp.getInstance().isOfflineMode()) {
				throw new Exception("Entrada no modo off-line bloqueada por configuração de segurança.");
			} else {
				Record admissionRecord = IwMobileApp.getInstance()
						.findProfessionalAdmissionRecord(admissionId);

				if (admissionRecord == null) {
					throw new Exception(
							"Não existem visitas programadas para você nesse paciente. "
									+ "Acesso negado");
				}

				Integer authorized = (Integer) admissionRecord.getField("Authorized")
						.getValue();
				String errorMessage = admissionRecord.getField("Cause").getString();

				// A null or non-1 Authorized fails; the record's Cause is the message when
				// non-empty, e.g. Authorized 0 with an empty Cause gives the fixed default.
				if ((authorized == null) || (authorized != 1)) {
					if ((errorMessage == null) || errorMessage.isEmpty()) {
						throw new Exception("Não existem visitas programadas para você nesse "
										+ "paciente. Acesso negado");
					} else {
						throw new Exception(errorMessage);
					}
				}
			}
		}

		return true;
	}

	private ui.Button createEnterButton() {
		ui.Button enter = widgetFactory.createLabel("Entrar");

		enter.t(new events.ActionListener() {

			@Override
			public void actionPerformed(events.ActionEvent AE) {
				// Access is checked again on every press, and any exception, denials included, is
				// shown as an information box instead of propagating.
				try {
					if (checkAccess(admissionId)) {
						openAdmissionScreen();
					}

				} catch (Exception e) {
					MessageBox.show(MessageType.INFORMATION, DialogOptions.OK, e.getMessage());
				}
			}
		});

		return enter;
	}

	private ui.Panel createInfoPanel() {
		ui.Panel listPanel = new ui.Panel(new layouts.BoxLayout(2));
		listPanel.b9(true);

		Integer type = (Integer) admissionData.get("ADMISSIONTYPE");
		// ADMISSIONTYPE 3 labels the number as resident; any other value or null labels it as
		// attendance, e.g. type 3 and id 42 give Nº Residente: 42.
		String caption = (type != null && type == 3) ? ("Nº Residente: ") : ("Nº Atendimento: ");
		caption += admissionId.toString();

		String idNumber = (String) admissionData.get("IDNUMBER1");
		String kinshipIdNumber = (String) admissionData.get("KINSHIPIDNUMBER1");
		String motherName = (String) admissionData.get("MOTHERNAME");

		listPanel.i7(widgetFactory.createTextField(caption));

		caption = "Nome: " + ((String) admissionData.get("NAME"));

		// A null CPF or mother name prints as empty, while a null NAME is concatenated and shows
		// as null.
		caption += "\nCPF: " + ((idNumber == null) ? "" : idNumber);
		caption += "\nNome Mãe: " + ((motherName == null) ? "" : motherName);

		listPanel.i7(widgetFactory.createTextField(caption));

		caption = "Responsável: " + ((String) admissionData.get("CARETAKERNAME"));
		caption += "\nCPF: " + ((kinshipIdNumber == null) ? "" : kinshipIdNumber);

		listPanel.i7(widgetFactory.createTextField(caption));

		// The address line appears only for types 1 and 2, and the photo panel only when IDIMAGE
		// is present.
		if (type != null && (type == 1 || type == 2)) {
			caption = "Endereço: " + ((String) admissionData.get("FULLADDRESS"));
			listPanel.i7(widgetFactory.createTextField(caption));
		}

		if (admissionData.get("IDIMAGE") != null) {
			listPanel.i7(photoPanel);
		}

		return listPanel;

	}

	private PatientPhotoPanel createPhotoComponent() {
		return new PatientPhotoPanel();
	}

	/**
	 * Fills admissionData from the first row GetAdmission returns for this ID with FULL set to 1;
	 * later rows are ignored. Service errors are printed and rethrown so initialize can report
	 * them.
	 */
	@SuppressWarnings("unchecked")
	private void loadAdmission() throws ServiceException {
		RecordSet result;

		try {
			// Reset first, so zero rows leave an empty map, which initialize reports as not
			// found.
			this.admissionData = new HashMap<String, Object>();

			HashMap parameters = new HashMap();
			RecordSet rsInput = new RecordSet();
			Record filter = new Record();
			filter.add(new DataField("ID", "Long", admissionId));
			filter.add(new DataField("FULL", "Integer", new Integer(1)));
			RecordSet rsFilter = new RecordSet();
			rsFilter.add(filter);
			parameters.put("rsFilter", rsFilter);
			parameters.put("rsInput", rsInput);

			result = ((RecordSet) admission.invoke("BOGetCapExec", "MtsGetExeCareProgram", "GetAdmission", parameters).get("rsResult"));

			if (result.records.size() > 0) {
				Record rec = result.records.get(0);

				String address = rec.getField("ADDRESS").getString();
				String complement = rec.getField("COMPLEMENT").getString();
				String district = rec.getField("DISTRICT").getString();
				String zipCode = rec.getField("ZIPCODE").getString();
				String city = rec.getField("CITY").getString();
				String stateCode = rec.getField("STATE").getString();

				// Parts are joined by single spaces with nulls as empty strings, so gaps leave
				// double spaces; e.g. Rua A, null, Centro, null, Recife, PE gives Rua A  Centro
				// Recife (PE).
				address = ((address == null) ? "" : address) + " " + ((complement == null) ? "" : complement) + " " + ((district == null) ? "" : district) + " " + ((zipCode == null) ? "" : zipCode) + " " + ((city == null) ? "" : city) + " " + ((stateCode == null) ? "" : ("(" + stateCode + ")"));

				admissionData.put("FULLADDRESS", address);

				// Record fields are copied after FULLADDRESS is stored, so a returned field of
				// that name would replace the composed address.
				for (DataField df : rec.fields) {
					admissionData.put(df.getName(), df.getValue());
				}
			}

		} catch (ServiceException e) {
			e.getError();
			e.printStackTrace();
			throw e;
		}
	}

	/**
	 * Loads the first GLBHEALTHPROVIDER row with this ID into providerData. The map is reset first
	 * and service errors are only printed, so a failed or empty lookup leaves an empty map and the
	 * default logo is used.
	 */
	@SuppressWarnings("unchecked")
	private void loadHealthProvider(Long providerId) {
		RecordSet result;

		try {
			this.providerData = new HashMap<String, Object>();

			if (providerId == null) {
				return;
			}

			Map parameters = new HashMap();
			RecordSet rsInput = new RecordSet();
			Record filter = new Record();
			filter.add(new DataField("ID", "Long", providerId));
			RecordSet rsFilter = new RecordSet();
			rsFilter.add(filter);
			parameters.put("rsFilter", rsFilter);
			parameters.put("rsInput", rsInput);

			result = ComponentFactory.queryTable(admission, "GLBHEALTHPROVIDER", rsInput, rsFilter, "ID");

			if (result.records.size() > 0) {
				Record rec = result.records.get(0);
				for (DataField df : rec.fields) {
					providerData.put(df.getName(), df.getValue());
				}
			}

		} catch (ServiceException e) {
			e.getError();
			e.printStackTrace();
		}
	}

	private void buildScreen() {
		this.admission = new Session2(admissionId, (String) admissionData.get("SHORTNAME"));
		// A LOGOTYPE value is inserted into the resource name, e.g. 7 gives customerlogotype7.gif;
		// without provider data or LOGOTYPE the plain customerlogotype.gif is used.
		String logotypeID = (providerData != null && providerData.get("LOGOTYPE") != null) ? "customerlogotype" + providerData.get("LOGOTYPE").toString() + ".gif" : "customerlogotype.gif";

		String logotypeURL = IwMobileApp.getInstance().buildResourceUrl(admission, logotypeID);

		try {
			// customerLogo is static and load errors are only printed, so a failure keeps whatever
			// an earlier screen loaded, or null if none did.
			customerLogo = ui.Icon.h(new storage.ResourceStream(logotypeURL).f());

		} catch (Exception e) {
			e.printStackTrace();
		}

		ui.Panel screen = Y9();
		screen.V8(new layouts.BorderLayout());

		screen.j7("North", this.widgetFactory.createIcon(customerLogo));
		screen.j7("Center", createInfoPanel());
		screen.j7("South", createEnterButton());
	}

	private void loadPhoto() {
		// A missing IDIMAGE becomes the string null, which setPhotoId cannot parse, so the
		// placeholder is shown.
		photoPanel.setPhotoId("" + admissionData.get("IDIMAGE"));
	}

	private boolean initialize() {
		boolean status = false;

		// loadAdmission needs a session to invoke the service, but SHORTNAME is not known until it
		// returns.
		this.admission = new Session2(this.admissionId, "");

		try {
			this.loadAdmission();

			// Empty means no matching admission.
			if (this.admissionData.size() == 0) {
				throw new Exception("Nr. Admissão " + this.admissionId.longValue()
						+ " não foi encontrada. Verifique as configurações da filial do paciente e se "
						+ "o profissional tem direito de acesso a esta.");

			} else {
				Integer admissionStatus = (Integer) this.admissionData.get("STATUS");
				// Only STATUS 1 is accepted; null or any other value rejects the admission.
				if ((admissionStatus == null) || (admissionStatus != 1)) {
					throw new Exception("Nr. Admissão " + this.admissionId.longValue()
							+ " não está em atendimento");
				}
			}
			// Concatenation yields the string null when IDPERSON is absent; the value becomes part
			// of the cached photo's file name.
			this.personId = this.admissionData.get("IDPERSON") + "";

			this.photoPanel = this.createPhotoComponent();

			Long providerId = (Long) this.admissionData.get("IDHEALTHPROVIDER");

			if (providerId != null) {
				this.loadHealthProvider(providerId);
			}

			status = true;

		} catch (ServiceException e) {
			MessageBox.show(MessageType.ERROR, DialogOptions.OK, "Inicialização IWMobile: " + ComponentFactory.formatError(e.getError()));
		} catch (Exception e) {
			e.printStackTrace();
			MessageBox.show(MessageType.ERROR, DialogOptions.OK, "Inicialização IWMobile: " + e.getMessage());
		}

		return status;
	}

	public void setBackAction(ui.Action back) {
		this.backAction = back;
	}

	public boolean isInitialized() {
		return this.initialized;
	}

	// ----------------------------------------------
	// Classes adicionais
	// ----------------------------------------------

	private HashMap<String, Object> providerData = null;

	/**
	 * Button showing the patient photo, starting with the bundled placeholder until setPhotoId
	 * supplies a numeric id.
	 */
	class PatientPhotoPanel extends ui.Button2 {

		public PatientPhotoPanel() {
			super();
			this.v2().l0(4);

			this.i(IwMobileApp.getInstance().getResourceFor("paciente_128x128.png"));
		}

		private long photoId = -1;

		/**
		 * Resolves the photo through a local cache keyed by admission id, person id and photo id,
		 * downloading from the active server only when the cache lacks that name.
		 */
		private void loadPhotoFile(String id) {
			IwMobileApp app = IwMobileApp.getInstance();
			String expectedImageName = app.imageName(admissionId.toString(), personId, id);

			if (!storage.LocalCache.h().e(expectedImageName)) {
				ImageDownloader downloader = new ImageDownloader();
				downloader.download(app.getActiveService().getUserProfile().getServer().getAddress(),
						app.buildEvaluationUrl(Long.parseLong(id)), expectedImageName, true);
			}

			try {
				final ui.Icon photoIcon = ui.Icon.h(storage.LocalCache.h().a(expectedImageName));
				// When ui.Application.f0().C0() is true the icon is set directly; otherwise a
				// Runnable passed to v0 sets it. Any failure building the icon is swallowed and
				// the previous icon stays.
				if (ui.Application.f0().C0()) {
					i(photoIcon);
				} else {
					Runnable changeIconInMainThread = new Runnable() {
						@Override
						public void run() {
							PatientPhotoPanel.this.i(photoIcon);
						}
					};
					ui.Application.f0().v0(changeIconInMainThread);
				}
			} catch (Exception e) {
			}
		}

		private void refreshPhoto() {
			if (this.photoId == -1) {
				this.i(IwMobileApp.getInstance().getResourceFor("paciente_128x128.png"));
			} else {
				String expectedFileId = "" + this.photoId;
				this.loadPhotoFile(expectedFileId);
			}
		}

		public void setPhotoId(String id) {
			// Unparseable ids, including null or text, become the -1 no-photo marker instead of
			// throwing.
			try {
				this.photoId = Long.parseLong(id);
			} catch (Exception e) {
				this.photoId = -1;
			}

			this.refreshPhoto();
		}
	}

}
