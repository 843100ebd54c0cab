/*
 * Shows a screen for digitally signing, or verifying the signature of, a prescription document
 * (with case 1 branches for an evolution), and talks to the BOSetDigitalSign service through the
 * session. The constructor reads settings and builds the panels and buttons. Then loadState finds
 * the signature record and the responsible professional, creates a signature record when none
 * exists, and reads that record's pendency details. buildLayout then fills the top panel through
 * refreshFields. Sign and Verify both go through executeSignOperation, which calls SignDocument
 * and then reruns loadState, after which the handler calls refreshFields. State passes between
 * these methods through fields such as digitalSignId, signPendency, signMode and certificateMode.
 */
package app.prescription2;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import api.DataField;
import api.Record;
import api.RecordSet;
import api.ServiceException;
import api.Session2;
import app.admission.BaseScreen;
import app.admission.PinEntryScreen;
import app.model.CacheManager;
import app.model.ComponentFactory;
import app.model.ComponentFactory2;
import app.model.DialogOptions;
import app.model.MessageBox;
import app.model.MessageType;
import app.model.SettingsPanel;
import com.codename1.util.Base64;
import com.iw.mobile.IwMobileApp;
import ui.Button;
import ui.Action;
import ui.Panel;
import ui.TextArea;
import events.ActionEvent;
import events.ActionListener;

public class PrescriptionSignDialog extends BaseScreen {
    /**
     * Id of the GLBDIGITALSIGN record; it stays null until loadState reads it from the
     * prescription row or createSignRecord gets a new one from the service.
     */
    private Long digitalSignId;
    private Button signButton;
    private Button verifyButton;
    private Button viewButton;
    private Button exitButton;
    private ComponentFactory2 formBuilder = new ComponentFactory2();
    private Long recordId = null;
    private Long complementaryId = null;
    private Long pdfDocId = null;
    private Session2 session = null;
    private String contextTitle = "Prescrição";
    private FormConfig document = null;
    /**
     * Pendency code from GLBDIGITALSIGN; loadState treats 1, 2 and 0 as separate cases, and
     * isSignPending reports the case of 1.
     */
    private Integer signPendency = new Integer(0);
    private String pendencyDesc = null;
    private Date signDate = null;
    private Long professionalId = null;
    private String professionalName = null;
    private String professionalCpf = null;
    private TextArea pinField = new TextArea();
    private Panel topPanel = null;
    private Panel bottomPanel = null;
    private boolean pinEnabled = true;
    /**
     * Holds the full GLB_DIGITAL_SIGN_URL parameter, or only the provider name when the value
     * starts with "1|". It is compared against SOASU and DINAMO to choose PIN handling and
     * messages.
     */
    private String signMode = null;
    /**
     * Set only by executeSignOperation from the service's URL field, so openPreview gets null
     * before any sign or verify has run.
     */
    private String signUrl = null;
    /**
     * The constructor sets 2 when no complementary id is given and 3 otherwise; it picks the table
     * used for lookup and creation.
     */
    private int signContext = 2;
    private Integer signType = 0;
    private boolean signatureApplied = true;
    private boolean openUrlAfterSign = false;
    /**
     * Copied from the professional's DIGITALSIGN column; only 1 and 2 count as a configured
     * certificate when loadState sets up the sign button.
     */
    private int certificateMode = 0;
    private boolean sessionPinEnabled = false;
    private boolean verifyPending = false;
    private boolean digitalSignEnabled = true;
    /**
     * Bound to the password field built in refreshFields, so signDocument reads the PIN the user
     * typed from here.
     */
    private DataField pinParam = null;

    public PrescriptionSignDialog(Session2 session, FormConfig config, Long id,
	    Long pdfDocId) throws Exception {
	super();
	this.Bb("Assinatura Digital");
	this.session = session;
	// Example: a null id gives context 2 with table CAPPRESCRIPTION, and a non-null id gives
	// context 3 with table CAPPRESCRIPEDITION.
	this.signContext = (id == null ? 2 : 3);
	this.document = config;
	this.recordId = config.getId();
	this.complementaryId = id;
	this.pdfDocId = pdfDocId;

	IwMobileApp.getInstance().attachScreen(this, 1);

	this.b9(false);

	// Must run before loadState, because it builds the panels and buttons that loadState calls on;
	// buildLayout comes after so the panel shows the loaded state.
	loadSettings();

	loadState(this.recordId, this.complementaryId, this.pdfDocId);

	// Build UI components here
	buildLayout();

	afterInit();
    }

    /**
     * Opens the service-supplied URL in a browser whose back action calls Kb. The title is built
     * like "Prescrição:42 (7)" when a complementary id exists.
     */
    private void openPreview(ActionEvent event) {
	String backTitle = this.translate("TT_Back");
	Action goBack = new Action(backTitle) {
	    @Override
	    public void g(ActionEvent event) {
		PrescriptionSignDialog.this.Kb();
	    }
	};

	String title = this.contextTitle + ":" + this.recordId;
	if (this.complementaryId != null) {
	    title += " (" + this.complementaryId + ")";
	}

	ComponentFactory.showBrowser(title, this.signUrl, goBack);
    }

    /**
     * Takes the PIN from pinParam and the CPF as alias. The finally block clears pinField and
     * redraws the top panel so it shows the state that executeSignOperation reloaded.
     */
    private void signDocument(ActionEvent event) {
	try {
	    executeSignOperation(this.digitalSignId, this.pinParam.getString(),
		    this.professionalCpf, "Sign");
	} catch (Exception e) {
	    MessageBox.show(MessageType.ERROR, DialogOptions.OK,
		    "Erro efetuando assinatura: " + e.getMessage());
	} finally {
	    this.pinField.p8("");
	    this.refreshFields();
	}
    }

    /**
     * Unlike signing, this reads the PIN from pinField's B7 rather than pinParam.
     * executeSignOperation checks for an empty PIN only on Sign, so Verify is sent whatever this
     * holds.
     */
    private void verifySignature(ActionEvent event) {
	try {
	    executeSignOperation(this.digitalSignId,
		    new String(this.pinField.B7()), this.professionalCpf,
		    "Verify");
	} catch (Exception e) {
	    MessageBox.show(MessageType.ERROR, DialogOptions.OK,
		    "Erro verificação assinatura: " + e.getMessage());
	} finally {
	    this.pinField.p8("");
	    this.refreshFields();
	}
    }

    /**
     * Reached only from createSignRecord's case 1. It returns the ID in the first rsResult record,
     * so an empty result throws IndexOutOfBoundsException.
     */
    private Long addEvolutionDoc(Long id) throws ServiceException {
	RecordSet params = new RecordSet();
	Record inputRecord = new Record();
	inputRecord.add(new DataField("IDEVOLUTION", "String", id));
	inputRecord.add(
		new DataField("IDPROFESSIONAL", "String", this.professionalId));
	inputRecord.add(new DataField("DIGITALSIGNMODE", "String",
		Integer.valueOf(this.certificateMode)));
	params.add(inputRecord);

	Map<String, Object> serviceParams = new HashMap<>();
	serviceParams.put("rsInput", new RecordSet());
	Map<String, Object> result = this.session.execute("BOSetJavaExec", "BOSetDigitalSign",
		"AddEvolHtmlDoc", serviceParams);
	RecordSet rs = (RecordSet) result.get("rsResult");
	return (Long) rs.records.get(0).getField("ID").getValue();
    }

    /**
     * Creates a record only when none is known yet, so loadState can rerun after every operation
     * without making a new signature record each time.
     */
    private void createSignRecord() throws Exception {
	boolean needsNew = (digitalSignId == null);

	switch (signContext) {
	case 1:
	    if (needsNew) {
		digitalSignId = addEvolutionDoc(recordId);
	    }
	    break;

	case 2:
	case 3:
	    if (needsNew) {
		digitalSignId = addPrescriptionPdfDoc(recordId, complementaryId,
			pdfDocId);
	    }
	    break;
	}
    }

    private Long addPrescriptionPdfDoc(Long prescriptionId, Long complementId,
	    Long pdfDocId) throws Exception {
	// Example: ADMISSIONTYPE 0 gives TYPE 3; any other value, or a missing one, keeps TYPE 1.
	Integer type = (Integer) document.getAttributes().get("ADMISSIONTYPE");
	int docType = 1;

	if (type != null && type.intValue() == 0) {
	    docType = 3;
	}

	String tab = "CAPPRESCRIPTION";

	// Context 3 (complementary edition) writes against CAPPRESCRIPEDITION instead of
	// CAPPRESCRIPTION.
	if (this.signContext != 2) {
	    tab = "CAPPRESCRIPEDITION";
	}

	RecordSet params = new RecordSet();
	Record inputRecord = new Record();
	inputRecord.add(new DataField("IDPRESCRIPTION", "Long", prescriptionId));
	inputRecord
		.add(new DataField("IDCOMPLEMENTARY", "Long", complementId));
	inputRecord.add(new DataField("IDPDFDOC", "Long", pdfDocId));
	inputRecord.add(
		new DataField("IDADMISSION", "Long", Long.valueOf(this.session.getAdmissionId())));
	inputRecord.add(new DataField("IDHEALTHPROVIDER", "Long",
		(Long) this.document.getAttributes().get("IDHEALTHPROVIDER")));
	inputRecord.add(new DataField("TYPE", "Integer", Integer.valueOf(docType)));
	inputRecord.add(new DataField("TABLE", "String", tab));
	inputRecord
		.add(new DataField("IDPROFESSIONAL", "Long", this.professionalId));
	inputRecord.add(new DataField("DIGITALSIGNMODE", "Integer",
		Integer.valueOf(this.certificateMode)));
	params.add(inputRecord);

	Map<String, Object> serviceParams = new HashMap<>();
	serviceParams.put("rsInput", params);
	Map<String, Object> result = this.session.execute("BOSetJavaExec", "BOSetDigitalSign",
		"addPrescPdfDoc", serviceParams);
	// The new signature id is the ID of the first rsResult record; an empty result throws.
	RecordSet rs = (RecordSet) result.get("rsResult");
	return (Long) rs.records.get(0).getField("ID").getValue();
    }

    /**
     * Only builds the container; refreshFields empties it with B8 and fills it again on every
     * refresh.
     */
    private Panel buildTopPanel() {
	Panel container = new Panel(layouts.BoxLayout.u());
	container.l1().I0(255);
	container.b9(true);
	return container;
    }

    /**
     * The buttons are created and wired here but not added. updateButtons decides which of them go
     * into the panel after loadState has set them up.
     */
    private Panel buildBottomPanel() {
	Panel panel = new Panel();
	panel.l1().I0(255);
	panel.V8(new layouts.FlowLayout(4));
	panel.l1().K0(styles.Border.c());
	this.signButton = this.formBuilder.createButton("Assinar");
	this.signButton.t(new ActionListener() {
	    @Override
	    public void actionPerformed(ActionEvent event) {
		PrescriptionSignDialog.this.signDocument(event);
	    }
	});
	this.verifyButton = this.formBuilder.createButton("Verificar");
	this.verifyButton.t(new ActionListener() {
	    @Override
	    public void actionPerformed(ActionEvent event) {
		PrescriptionSignDialog.this.verifySignature(event);
	    }
	});
	this.viewButton = this.formBuilder.createButton("Visualizar");
	this.viewButton.t(new ActionListener() {
	    @Override
	    public void actionPerformed(ActionEvent event) {
		PrescriptionSignDialog.this.openPreview(event);
	    }
	});
	this.exitButton = this.formBuilder.createButton("Sair");
	this.exitButton.t(new ActionListener() {
	    @Override
	    public void actionPerformed(ActionEvent event) {
		PrescriptionSignDialog.this.E9();
	    }
	});

	return panel;
    }

    /**
     * Looks up the signature id and the professional for one row, choosing the table by context;
     * any other context leaves tab and field null.
     */
    private RecordSet loadSignRecords(Long id, int contextType)
	    throws Exception {
	String tab = null;
	String profField = "IDPROFESSIONAL";

	switch (contextType) {
	case 1:
	    tab = "CAPEVOLUTION";
	    break;

	case 2:
	    tab = "CAPPRESCRIPTION";
	    // loadState reads this result by IDPROFESSIONAL in every context, so in context 2 this
	    // combined entry is what it reads under that name.
	    profField = "IDPROFMEDICAL " + profField;
	    break;

	case 3:
	    tab = "CAPPRESCRIPEDITION";
	    break;

	default:
	    tab = null;
	    profField = null;
	    break;
	}

	RecordSet params = new RecordSet();
	Record keyRecord = new Record();
	keyRecord.add(new DataField("ID", "Long", id));
	params.add(keyRecord);

	Object fields;

	// Only the prescription table is asked for the ORIG columns. loadState checks hasField before
	// reading them, because other contexts lack them.
	if (contextType == 2) {
	    fields = ComponentFactory.fields(profField, "IDDIGITALSIGN",
		    "IDPROFMEDICALORIG", "IDDIGITALSIGNORIG");
	} else {
	    fields = ComponentFactory.fields(profField, "IDDIGITALSIGN");
	}

	return ComponentFactory.select(this.session, tab, (RecordSet) fields,
		params, null);
    }

    /**
     * Reads pendency, type, date and the signing time, subject and hash from GLBDIGITALSIGN for
     * the given signature id.
     */
    private RecordSet loadSignDetails(Long signId) throws Exception {
	RecordSet params = new RecordSet();
	Record keyRecord = new Record();
	keyRecord.add(new DataField("ID", "Long", signId));
	params.add(keyRecord);
	RecordSet fields = ComponentFactory.fields("SIGNPENDENCY", "SIGNPENDENCYDESC",
		"SIGNTYPE", "DIGITALSIGNDATE", "SUBJECT", "SIGNINGTIME",
		"HASH");
	new Record();
	return ComponentFactory.select(this.session, "GLBDIGITALSIGN", fields, params,
		"ID");
    }

    /**
     * Joins person and professional rows to get the name, CPF (IDNUMBER1) and certificate mode. It
     * takes the first row, so a professional with no match throws IndexOutOfBoundsException.
     */
    private Record loadProfessional(Long professionalId) throws Exception {
	String whereClause = " WHERE A.ID=" + professionalId;
	String sql = "SELECT A.ID, A.NAME, A.IDNUMBER1, B.DIGITALSIGN FROM GLBPERSON A, GLBPROFESSIONAL B"
		+ whereClause + " AND A.ID=B.IDPERSON";
	return ComponentFactory.query(this.session, sql).records.get(0);
    }

    private void buildLayout() {
	this.V8(new layouts.BorderLayout());
	refreshFields();
	this.e7("Center", topPanel);
	this.e7("South", bottomPanel);
	Y9().Q7();
    }

    private void afterInit() {
    }

    private void loadSettings() throws Exception {
	this.digitalSignEnabled = IwMobileApp.getInstance().getContext().getUser()
		.getProfile().isDigitalSignEnabled();
	this.pinParam = new DataField("PIN", "String", "");
	this.sessionPinEnabled = "1"
		.equals(CacheManager.getSystemParameterOrDefault("GLB_DIGITAL_SIGN_SESSION_PIN",
			"."));
	this.topPanel = buildTopPanel();
	this.bottomPanel = buildBottomPanel();
	this.signUrl = null;
    }

    /**
     * Rebuilds the button bar from scratch. Sign and verify are added only when both n3 and L3
     * report true, view only when L3 does, and exit always.
     */
    private void updateButtons() {
	this.bottomPanel.B8();
	if (this.signButton.n3() && this.signButton.L3()) {
	    this.bottomPanel.d7(this.signButton);
	}
	if (this.verifyButton.n3() && this.verifyButton.L3()) {
	    this.bottomPanel.d7(this.verifyButton);
	}
	if (this.viewButton.L3()) {
	    this.bottomPanel.d7(this.viewButton);
	}
	this.bottomPanel.d7(this.exitButton);
    }

    /**
     * Rebuilds the info, description, professional and PIN fields from the loaded fields. Example
     * info text: "Prescrição: 42\nAssinatura Digital: 7\nData requisição: …\nStatus: …", where
     * Status comes from the K_GLB_DIGITAL_SIGN constant for signPendency.
     */
    private void refreshFields() {
	this.topPanel.B8();

	String statusDescription = CacheManager.getConstantValue(this.session,
		"K_GLB_DIGITAL_SIGN", this.signPendency);

	// recordId is dereferenced here, so the config must supply a non-null id.
	DataField infoField = new DataField("ID", "String",
		this.contextTitle + ": " + this.recordId.toString() + "\n"
			+ "Assinatura Digital: "
			+ (this.digitalSignId == null ? ""
				: this.digitalSignId.toString())
			+ "\n" + "Data requisição: "
			+ (this.signDate == null ? ""
				: ComponentFactory.formatDate(this.signDate))
			+ "\n" + "Status: "
			+ (statusDescription == null ? "" : statusDescription));

	SettingsPanel infoPanel = this.formBuilder.createTextArea("ID", infoField, false);

	SettingsPanel descPanel = this.formBuilder.createTextArea("Descrição:",
		new DataField("f", "String",
			this.pendencyDesc == null ? "" : this.pendencyDesc),
		false);
	SettingsPanel profPanel = this.formBuilder.createTextField("Profissional:", false,
		new DataField("f", "String",
			this.professionalName == null ? ""
				: this.professionalName));

	String pinValue = null;

	// With the session PIN option on and a PIN cached by PinEntryScreen, the field is prefilled;
	// otherwise it is reset to an empty string on every refresh.
	if ((this.sessionPinEnabled) && (PinEntryScreen.getPin() != null)) {
	    pinValue = PinEntryScreen.getPin();
	}

	this.pinParam.setValue(pinValue != null ? pinValue : "");
	SettingsPanel pinPanel = this.formBuilder.createPasswordField("Pin:",
		(!this.signButton.n3()) || (!this.signButton.L3()) ? false : true,
		this.pinParam);

	this.topPanel.d7(infoPanel);
	this.topPanel.d7(descPanel);
	this.topPanel.d7(profPanel);

	// The PIN field is shown only for a known sign mode other than SOASU, and only when the user's
	// profile enables digital signing.
	if ((this.signMode != null)
		&& (!"SOASU".equalsIgnoreCase(this.signMode))
		&& (this.digitalSignEnabled)) {
	    this.topPanel.d7(pinPanel);
	}

	Y9().Q7();
    }

    /**
     * Rereads all signing state from the server and sets up the buttons. It is called by the
     * constructor and again after every sign or verify attempt.
     */
    private void loadState(Long recordId, Long complementaryId,
	    Long pdfDocId) throws Exception {
	this.signMode = CacheManager.getSystemParameter(this.session, "GLB_DIGITAL_SIGN_URL",
		".");

	// a "1|" prefix is followed by the signing provider name up to the next '|'
	if (this.signMode.startsWith("1|")) {
	    // Example: "1|ABC|rest" becomes "ABC". The value needs a second '|' after the prefix,
	    // since indexOf returning -1 would make substring throw.
	    this.signMode = this.signMode.substring(2);
	    this.signMode = this.signMode.substring(0, this.signMode.indexOf("|"));

	    if ("SOASU".equalsIgnoreCase(this.signMode)) {
		this.verifyButton.C6(false);
		this.pinEnabled = false;
	    }
	}

	switch (this.signContext) {
	case 1:
	    this.contextTitle = "Evolução";
	    break;

	case 2:
	case 3:
	    this.contextTitle = "Prescrição";
	    break;

	default:
	    throw new Exception("Contexto de assinatura digital inválido");
	}

	// Both buttons get B5(false) first, so each reload starts from the same state before the
	// pendency switch below changes it.
	this.signButton.B5(false);
	this.verifyButton.B5(false);
	this.recordId = recordId;
	this.complementaryId = complementaryId;
	this.pdfDocId = pdfDocId;
	this.professionalId = this.session.getProfessionalId();

	if (this.professionalId == null) {
	    throw new Exception("Usuário não é profissional");
	}

	this.signPendency = new Integer(0);
	this.pendencyDesc = null;
	Long professionalIdParam = null;
	this.certificateMode = 0;

	// A complementary id takes precedence, matching the context-3 table used in loadSignRecords.
	Long idToLoad = (complementaryId != null) ? complementaryId : recordId;
	RecordSet recordSet = loadSignRecords(idToLoad, this.signContext);

	if ((recordSet != null) && (recordSet.records.size() > 0)) {
	    this.digitalSignId = (Long) recordSet.records.get(0).getField("IDDIGITALSIGN")
		    .getValue();
	    // When an ORIG signature exists it replaces IDDIGITALSIGN, just as IDPROFMEDICALORIG below
	    // replaces the professional.
	    if (ComponentFactory.hasField(recordSet, "IDDIGITALSIGNORIG")) {
		Long origSignId = (Long) recordSet.records.get(0)
			.getField("IDDIGITALSIGNORIG").getValue();
		if (origSignId != null) {
		    this.digitalSignId = origSignId;
		}
	    }
	    professionalIdParam = (Long) recordSet.records.get(0)
		    .getField("IDPROFESSIONAL").getValue();
	    if ((ComponentFactory.hasField(recordSet, "IDPROFMEDICALORIG")) && (recordSet.records.get(0)
		    .getField("IDPROFMEDICALORIG").getValue() != null)) {
		professionalIdParam = (Long) recordSet.records.get(0)
			.getField("IDPROFMEDICALORIG").getValue();
	    }
	}

	if (professionalIdParam != null) {
	    Record professionalRecord = loadProfessional(professionalIdParam);
	    this.professionalName = professionalRecord.getField("NAME").getString();
	    this.professionalCpf = professionalRecord.getField("IDNUMBER1").getString();
	    if (professionalRecord.getField("DIGITALSIGN").getValue() != null) {
		this.certificateMode = ((Integer) professionalRecord
			.getField("DIGITALSIGN").getValue()).intValue();
	    }
	    if (this.professionalCpf == null) {
		throw new Exception("Usuário não possui CPF cadastrado");
	    }
	    // A mode outside 1..2 only warns; the sign button condition below still excludes it.
	    if ((this.certificateMode <= 0) || (this.certificateMode > 2)) {
		MessageBox.show(MessageType.ATTENTION, DialogOptions.OK,
			"Usuário não possui certificado digital configurado");
	    }
	}

	String showUrlParam = CacheManager.getSystemParameter(this.session,
		"GLB_DIGITAL_SIGN_SHOW_URL", "0");
	this.viewButton.C6(("1".equals(showUrlParam)));

	// Signing needs a CPF, a certificate mode of 1 or 2, and the logged-in professional being the
	// one on the record. When no record was found, professionalIdParam is null and equals gives
	// false.
	this.signButton.C6((this.professionalCpf != null)
		&& (this.professionalId.equals(professionalIdParam))
		&& (this.certificateMode == 1 || this.certificateMode == 2));
	this.signButton.B5(true);
	this.verifyButton.B5(false);

	// A ServiceException shows its formatted details before being rethrown; any other exception
	// shows its message. Both abort loadState, which in turn aborts the constructor.
	if (this.signButton.L3()) {
	    try {
		createSignRecord();
	    } catch (ServiceException e) {
		MessageBox.show(MessageType.ERROR, DialogOptions.OK,
			"Erro geração registro assinatura digital: "
				+ ComponentFactory.formatDetails(e.getDetails()));
		throw e;
	    } catch (Exception e) {
		MessageBox.show(MessageType.ERROR, DialogOptions.OK,
			"Erro geração registro assinatura digital: "
				+ e.getMessage());
		throw e;
	    }
	}

	if (this.digitalSignId != null) {
	    RecordSet signDetailsSet = loadSignDetails(this.digitalSignId);

	    if (signDetailsSet.records.size() > 0) {
		this.signType = (Integer) signDetailsSet.records.get(0).getField("SIGNTYPE")
			.getValue();
		this.signDate = (Date) signDetailsSet.records.get(0)
			.getField("DIGITALSIGNDATE").getValue();
		// Null SIGNTYPE and SIGNPENDENCY are treated as 0 so the intValue calls below cannot
		// throw.
		if (this.signType == null) {
		    this.signType = 0;
		}
		this.signPendency = (Integer) signDetailsSet.records.get(0)
			.getField("SIGNPENDENCY").getValue();
		if (this.signPendency == null) {
		    this.signPendency = 0;
		}
		this.pendencyDesc = signDetailsSet.records.get(0)
			.getField("SIGNPENDENCYDESC").getString();
		String subj = signDetailsSet.records.get(0).getField("SUBJECT").getString();
		String time = signDetailsSet.records.get(0).getField("SIGNINGTIME").getString();
		String hash = signDetailsSet.records.get(0).getField("HASH").getString();
		if ((this.signMode != null)
			&& (!"SOASU".equalsIgnoreCase(this.signMode))) {
		    // Only for pendency 1 outside SOASU mode, the signing time, subject and hash are
		    // appended after a blank line, with a marker when SIGNTYPE is 2.
		    if (this.signPendency.intValue() == 1) {
			this.pendencyDesc = (this.pendencyDesc == null ? ""
				: this.pendencyDesc) + "\n\n";
			this.pendencyDesc += (time == null ? "" : time + "\n");
			this.pendencyDesc += (subj == null ? "" : subj + "\n");
			this.pendencyDesc += (hash == null ? "" : hash);
			this.pendencyDesc += ((this.signType
				.intValue() == 2)
					? "\nPDF+SIGN (ATTACHED)" : "");
		    }
		}
	    }

	    // Pendency 1 passes false to the sign button's B5 and true to verify's. Pendency 2 in
	    // SOASU mode passes false to the sign button's C6. Any other code leaves the buttons as
	    // set above.
	    switch (this.signPendency.intValue()) {
	    case 1:
		this.signatureApplied = false;
		this.signButton.B5(false);
		this.verifyButton.B5(true);
		break;

	    case 2:
		this.signatureApplied = true;
		if ("SOASU".equalsIgnoreCase(this.signMode)) {
		    this.signButton.C6(false);
		}
		break;

	    case 0:
		this.signatureApplied = true;
		break;

	    default:
		break;
	    }
	}

	updateButtons();

	// With a cached session PIN and the sign button available, signing starts at once without user
	// input.
	if (this.signButton.L3() && this.signButton.n3()
		&& this.sessionPinEnabled && (PinEntryScreen.getPin() != null)) {
	    this.pinParam.setValue(PinEntryScreen.getPin());
	    this.signDocument(null);
	}
    }

    /**
     * Sends one Sign or Verify request to SignDocument. It reports the outcome with message boxes
     * instead of throwing, and always reloads state in its finally block.
     */
    private void executeSignOperation(Long signId, String pin,
	    String subjectIdentifier, String operation) {
	// Rereads the parameter here instead of using the field, so a change to the cached parameter
	// is seen on each call.
	boolean sessionPinEnabled = "1".equals(
		CacheManager.getSystemParameterOrDefault("GLB_DIGITAL_SIGN_SESSION_PIN", "."));

	try {
	    // Only Sign with PIN handling on stops early for an empty or blank PIN; this shows message
	    // 6054 with "Pin" and calls f5 on pinField instead of contacting the service.
	    if (this.pinEnabled && this.digitalSignEnabled
		    && "Sign".equals(operation)
		    && (pin == null || pin.trim().length() == 0)) {
		MessageBox.showMessageWithArg(MessageType.INFORMATION, DialogOptions.OK,
			6054, "Pin");
		this.pinField.f5();
	    } else {
		String hashedPin = null;

		// With PIN handling off, userPIN is sent as null. With it on, a null pin here would throw
		// NullPointerException, which the generic catch reports.
		if (this.pinEnabled && this.digitalSignEnabled) {
		    // DINAMO sends the trimmed PIN as it is. Every other mode sends the result of Base64.encode
		    // on the PIN's bytes.
		    if ("DINAMO".equals(this.signMode)) {
			hashedPin = pin.trim();
		    } else {
			// getBytes uses the platform default charset, so a non-ASCII PIN encodes as that
			// charset's bytes.
			hashedPin = Base64.encode(pin.getBytes());
		    }
		}

		RecordSet params = new RecordSet();
		Record signRecord = new Record();
		params.add(signRecord);
		signRecord.add(new DataField("ID", "String", signId));
		signRecord.add(new DataField("IDProfessional", "Long",
			this.professionalId));
		signRecord.add(
			new DataField("IDReference", "Long", this.recordId));
		signRecord.add(new DataField("userPIN", "String", hashedPin));
		signRecord.add(
			new DataField("alias", "String", subjectIdentifier));
		signRecord
			.add(new DataField("operation", "String", operation));
		signRecord.add(new DataField("DIGITALSIGNMODE", "Integer",
			Integer.valueOf(this.certificateMode)));

		Map<String, Object> serviceParams = new HashMap<>();
		serviceParams.put("rsInput", params);
		Map<String, Object> result = this.session.execute("BOSetJavaExec", "BOSetDigitalSign",
			"SignDocument", serviceParams);
		RecordSet rs = (RecordSet) result.get("rsResult");
		this.signUrl = null;
		Integer status = 0;

		if ((rs != null) && (rs.records.size() > 0)) {
		    if (ComponentFactory.hasField(rs, "URL")) {
			this.signUrl = rs.records.get(0).getField("URL").getString();
		    }
		    if (ComponentFactory.hasField(rs, "STATUSID")) {
			String val = rs.records.get(0).getField("STATUSID").getString();
			// A non-numeric STATUSID throws NumberFormatException, which the generic catch below
			// turns into the plain failure message.
			status = val != null ? Integer.parseInt(val) : null;
			if (status == null) {
			    status = 0;
			}
		    }
		}

		// The PIN is cached for the session only after the call returned without an exception.
		// Message 1152 is used only for status 0 in SOASU mode, and 1145 for every other Sign
		// result.
		if ("Sign".equalsIgnoreCase(operation)) {
		    if (sessionPinEnabled) {
			PinEntryScreen.setPin(pin);
		    }
		    if ((status.intValue() == 0)
			    && "SOASU".equalsIgnoreCase(this.signMode)) {
			MessageBox.showMessage(MessageType.INFORMATION, DialogOptions.OK,
				1152);
		    } else {
			MessageBox.showMessage(MessageType.INFORMATION, DialogOptions.OK,
				1145);
		    }

		    // Runs only when openUrlAfterSign is set and the service returned a URL; it opens the
		    // URL, then calls E9.
		    if (this.openUrlAfterSign && this.signUrl != null) {
			String backTitle = this.translate("TT_Back");
			Action goBack = new Action(backTitle) {
			    @Override
			    public void g(ActionEvent event) {
				PrescriptionSignDialog.this.Kb();
			    }
			};

			String previewTitle = this.contextTitle + ":"
				+ this.recordId;
			if (this.complementaryId != null) {
			    previewTitle += " (" + this.complementaryId + ")";
			}

			ComponentFactory.showBrowser(previewTitle, this.signUrl, goBack);
			this.E9();
		    }
		} else {
		    MessageBox.showMessage(MessageType.INFORMATION, DialogOptions.OK,
			    1146);
		}
	    }
	} catch (ServiceException ex) {
	    MessageBox.show(MessageType.ERROR, DialogOptions.OK,
		    "Falha na rotina <" + operation + ">:"
			    + ComponentFactory.formatDetails(ex.getDetails()));
	    // After a failed Sign with the session PIN option on, the cached PIN is cleared.
	    if (("Sign".equalsIgnoreCase(operation)) && (sessionPinEnabled)) {
		PinEntryScreen.clearPin();
	    }
	} catch (Exception ex) {
	    MessageBox.show(MessageType.ERROR, DialogOptions.OK,
		    "Falha na rotina <" + operation + ">");
	    if (("Sign".equalsIgnoreCase(operation)) && (sessionPinEnabled)) {
		PinEntryScreen.clearPin();
	    }
	} finally {
	    // Errors from the reload are printed and not rethrown, so signDocument's and
	    // verifySignature's finally blocks still refresh the fields.
	    try {
		loadState(this.recordId, this.complementaryId, this.pdfDocId);
	    } catch (Exception ex) {
		ex.printStackTrace();
	    }
	}
    }

    public Long getDigitalSignId() {
	return this.digitalSignId;
    }

    /**
     * True exactly when signPendency is 1, the case in which loadState appends signing details to
     * the description.
     */
    public boolean isSignPending() {
	return (this.signPendency.intValue() == 1);
    }
}
