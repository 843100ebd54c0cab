/*
 * Lists prescriptions as selectable rows and, when asked, fetches a server-rendered HTML preview
 * of one prescription and opens it on a new screen. The constructor creates the settings header,
 * then the layout, then the rows, in that order, because buildUi places headerPanel and
 * fillPrescriptionItems fills contentPanel. Each row's action is built by PatientActionForwarder
 * from the prescription id, the patient name and a mode of 1 for nurse prescriptions or 0
 * otherwise; showPreview takes the same kind of mode and picks one of two service methods with it.
 * Errors reported by the service go to the Callback, while empty results and local exceptions
 * appear in message boxes.
 */
package app.prescription;

import api.DataField;
import api.Record;
import api.RecordSet;
import api.ServiceCallback;
import api.ServiceError;
import api.Session2;
import app.admission.StatusPanel;
import app.model.ComponentFactory;
import app.model.DialogOptions;
import app.model.MessageBox;
import app.model.MessageType;
import app.pdf.SettingsHandler;
import app.prescription2.PrescriptionHtmlView;
import com.iw.mobile.IwMobileApp;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import ui.Action;
import ui.Icon;
import ui.IconFactory;
import ui.Panel;
import ui.Screen;
import widgets.SelectableRow;
import layouts.BorderLayout;
import layouts.BoxLayout;
import toast.Toast;

public class PrescriptionPreviewPanel extends StatusPanel {

    /**
     * Assigned by createHeader, which the constructor runs before buildUi, so the component
     * already exists when buildUi puts it in the east slot of the bottom container.
     */
    private app.pdf.SettingsHandler headerPanel;
    /**
     * Vertical box holding one row per prescription; buildUi must create it before
     * fillPrescriptionItems clears and refills it.
     */
    private ui.Panel contentPanel;
    private int accentColor = 39168;
    private int highlightColor = 16747520;
    /**
     * Session that runs the preview service; it is also handed on to the HTML view screen.
     */
    Session2 server;
    /**
     * Receives service failures from requestPreview as one message that names the service method
     * that failed.
     */
    private Callback callback;
    /**
     * Source records for the row list; each needs IDPRESCRIPTION, PRESCRSTARTDATE and
     * PRESCRENDDATE as Long values for the casts and date conversions in fillPrescriptionItems.
     */
    private RecordSet prescriptions;

    /**
     * The panel stays hidden while createHeader, buildUi and loadInitialData run; swapping those
     * calls would leave headerPanel or contentPanel null when it is first used.
     */
    public PrescriptionPreviewPanel(Session2 server, String title, RecordSet prescriptions, Callback callback) {
        super.setTitle(title);
        this.server = server;
        this.callback = callback;
        this.prescriptions = prescriptions;
        IwMobileApp iwMobileApp = IwMobileApp.getInstance();
        iwMobileApp.showDebugMenu(this, 1);

        setVisible(false);
        createHeader();
        buildUi();
        loadInitialData();
    }

    /**
     * Fallback page shown when the service returns a row whose HTML field is null; the markup is
     * fixed and holds a single red bold error sentence.
     */
    private String failureHtml() {
        StringBuilder htmlBuilder = new StringBuilder();
        htmlBuilder.append("<html lang=\"en\">\n");
        htmlBuilder.append(" <head>\n");
        htmlBuilder.append("  <meta charset=\"utf-8\">\n");
        htmlBuilder.append(" </head>\n");
        htmlBuilder.append(" <body >\n");
        htmlBuilder.append(" <p> <b> <font size=\"3\" color=\"red\">FALHA AO TENTAR OBTER VISUALIZAÇÃO DA PRESCRIÇÃO </font> </b>\n");
        htmlBuilder.append("</body>\n");
        htmlBuilder.append("</html>");
        return htmlBuilder.toString();
    }

    /**
     * Rows go in the centre of a border layout, and the south holds a container with an empty
     * filler panel in its centre and headerPanel on its east side; contentPanel is visible but
     * disabled.
     */
    private void buildUi() {
        this.contentPanel = new Panel(BoxLayout.create());
        this.contentPanel.setVisible(true);
        this.contentPanel.setEnabled(false);
        Panel headerContainer = new Panel(new BorderLayout());
        headerContainer.add("Center", new Panel(new BorderLayout()));
        headerContainer.add("East", this.headerPanel);
        setLayout(new BorderLayout());
        add("Center", this.contentPanel);
        add("South", headerContainer);
    }

    /**
     * Any exception message from the initial fill is shown in an error box instead of leaving the
     * constructor.
     */
    private void loadInitialData() {
        try {
            fillPrescriptionItems();
        } catch (Exception ex) {
            MessageBox.show(MessageType.ERROR, DialogOptions.OK, ex.getMessage());
        }
    }

    private void createHeader() {
        this.headerPanel = new SettingsHandler();
    }

    /**
     * A mode of 0 requests the standard print preview and any other value the nurse variant;
     * exceptions thrown while the request is built or sent get a Portuguese error prefix, while
     * failures the service reports later go to the callback.
     */
    final void showPreview(long prescriptionId, String title, int mode) {
        try {
            requestPreview(prescriptionId, title, mode);
        } catch (Exception ex) {
            MessageBox.show(MessageType.ERROR, DialogOptions.OK, "Erro ao visualizar a prescrição.\n" + ex.getMessage());
        }
    }

    /**
     * Sends a one-record filter set holding IDPRESCRIPTION and a null ITEM together with an empty
     * rsInput, and handles the reply asynchronously in the anonymous ServiceCallback.
     */
    private void requestPreview(long prescriptionId, String title, int mode) throws Exception {
        Map<String, Object> params = new HashMap();
        DataField idField = new DataField("IDPRESCRIPTION", "Long", Long.valueOf(prescriptionId));
        DataField itemField = new DataField("ITEM", "Integer", null);
        Record filterRecord = new Record();
        filterRecord.add(idField);
        filterRecord.add(itemField);
        RecordSet filterSet = new RecordSet();
        filterSet.add(filterRecord);
        params.put("rsInput", new RecordSet());
        params.put("rsFilter", filterSet);
        // onError rebuilds the full method name from mode so that the message matches the call
        // made below; onSuccess reads only the first row of rsResult.
        ServiceCallback serviceCallback = new ServiceCallback<Map<String, RecordSet>>() {
            @Override
            public void onError(ServiceError error) {
                String method = "BOGetJavaExec.BOGetPrescriptionMobile.";
                if (mode == 0) {
                    method = method + "GetPrintPreviewHTML";
                } else {
                    method = method + "GetNursePrintPreviewHTML";
                }
                callback.onError("PrescriptionPreview error: " + method + " - " + ComponentFactory.describe(error));
            }

            @Override
            public void onSuccess(Map<String, RecordSet> results) {
                RecordSet resultSet = (RecordSet) results.get("rsResult");
                // An empty rsResult shows an error box and opens no screen.
                if (resultSet.records.size() > 0) {
                    Record record = (Record) resultSet.records.get(0);
                    String html = record.getField("HTML").asString();
                    // A null HTML field still opens the viewer, with failureHtml in its place.
                    if (html == null) {
                        html = failureHtml();
                    }
                    // The current screen is captured before the new one is shown, so the back
                    // action returns to whatever screen was active when the reply arrived.
                    final Screen previous = ui.Application.getInstance().getCurrentScreen();
                    // For example prescription 42 with title "Alta" gets the heading "ID: 42
                    // Alta".
                    Screen htmlScreen = new PrescriptionHtmlView(server, "ID: " + prescriptionId + " " + title, null, null, html);
                    htmlScreen.show();
                    String backLabel = PrescriptionPreviewPanel.this.translate("TT_Back");
                    htmlScreen.setBackAction(new Action(backLabel) {
                        @Override
                        public void actionPerformed(events.ActionEvent event) {
                            previous.showBack();
                        }
                    });
                } else {
                    MessageBox.show(MessageType.ERROR, DialogOptions.OK, "Erro ao obter visualização da prescrição.");
                }
            }
        };
        // Both branches call the same service object with the same parameters and callback; only
        // the method name differs, and every mode other than 0 selects the nurse preview.
        if (mode == 0) {
            this.server.execute("BOGetJavaExec", "BOGetPrescriptionMobile", "GetPrintPreviewHTML", params, serviceCallback);
        } else {
            this.server.execute("BOGetJavaExec", "BOGetPrescriptionMobile", "GetNursePrintPreviewHTML", params, serviceCallback);
        }
        // The toast is shown only while the app reports itself online, and a failure to show it is
        // ignored so it cannot affect the request already sent.
        if (IwMobileApp.getInstance().isOnline()) {
            try {
                Toast.makeText(IwMobileApp.getInstance().getPayload(), "Buscando dados do servidor ...", 1).show();
            } catch (Exception ex) {
            }
        }
    }

    /**
     * Clears contentPanel, adds one four-line SelectableRow per record and refreshes the screen
     * once at the end. An exception such as a null date field, which fails when unboxed into
     * setTime, stops the loop, keeps the rows already added, skips the refresh and shows the
     * message.
     */
    public void fillPrescriptionItems() {
        try {
            this.contentPanel.removeAll();
            this.contentPanel.revalidate();
            if (this.prescriptions.records.size() > 0) {
                for (Record prescription : prescriptions.records) {
                    SelectableRow row = new SelectableRow();
                    Icon medIcon = IconFactory.createIcon((char) 58847, row.getStyle());
                    Icon icon = medIcon.scaleTo(medIcon.getWidth(), medIcon.getHeight());
                    row.setIcon(icon);
                    styles.Border border = styles.Border.border(1, graphics.Colors.lightGray);
                    // One of the four margin sides gets a one-pixel light gray border and the
                    // others none, which separates each row from the next.
                    row.getStyle().setMargin(styles.Border.of(styles.Border.none(), border, styles.Border.none(), styles.Border.none()));
                    // Any PRESCRTYPE other than the string "0" counts as a nurse prescription;
                    // that choice selects the label prefixes, the name and registration fields
                    // read below, and the mode passed to the row action.
                    boolean isNurse = !prescription.getField("PRESCRTYPE").asString().equals("0");
                    String professionalPrefix;
                    String registrationPrefix;
                    String professionalNameField;
                    String registrationNumberField;
                    if (!isNurse) {
                        professionalPrefix = "Médico(a): ";
                        registrationPrefix = "CRM: ";
                        professionalNameField = "MEDICALNAME";
                        registrationNumberField = "MEDICALREGNUMBER";
                    } else {
                        professionalPrefix = "Enfermeiro(a): ";
                        registrationPrefix = "COREN: ";
                        professionalNameField = "NURSENAME";
                        registrationNumberField = "NURSEREGNUMBER";
                    }
                    // IDPRESCRIPTION must be a Long; its text form serves as the displayed id, the
                    // row id and the forwarder argument.
                    String prescriptionId = ((Long) prescription.getField("IDPRESCRIPTION").getValue()).toString();
                    Long startTimestamp = (Long) prescription.getField("PRESCRSTARTDATE").getValue();
                    Date startDate = new Date();
                    startDate.setTime(startTimestamp);
                    IwMobileApp app = IwMobileApp.getInstance();
                    String formattedStart = app.formatDate(startDate);

                    Long endTimestamp = (Long) prescription.getField("PRESCRENDDATE").getValue();
                    Date endDate = new Date();
                    endDate.setTime(endTimestamp);
                    String formattedEnd = IwMobileApp.getInstance().formatDate(endDate);
                    String providerName = prescription.getField(professionalNameField).asString();
                    String placeholder = " - ";
                    // A null name or registration number is shown as " - "; for example a nurse
                    // row with NURSENAME null and NURSEREGNUMBER 123 gives "Enfermeiro(a):  -
                    // COREN: 123".
                    String professionalName = providerName == null ? placeholder : prescription.getField(professionalNameField).asString();
                    String professionalRegistration = prescription.getField(registrationNumberField).asString() != null ? prescription.getField(registrationNumberField).asString() : placeholder;
                    String patientName = prescription.getField("PATIENTNAME").asString();
                    String patientLine = "Paciente: " + patientName;
                    String idLine = "ID Prescrição: " + prescriptionId;
                    String periodLine = "Vigência de " + formattedStart + " até " + formattedEnd;
                    String professionalLine = professionalPrefix + professionalName + "  " + registrationPrefix + professionalRegistration;

                    row.setLine1(patientLine);
                    row.setLine2(idLine);
                    row.setLine3(periodLine);
                    row.setLine4(professionalLine);
                    row.setId(prescriptionId);
                    this.contentPanel.add(row);
                    // The forwarder receives this panel, the id as text, the patient name, and 1
                    // for nurse rows or 0 otherwise, which matches the mode values requestPreview
                    // uses.
                    row.setAction(PatientActionForwarder.create(this, prescriptionId, patientName, isNurse ? 1 : 0));
                }
            }

            // Runs after the loop even when there are no prescriptions, so a cleared list is
            // redrawn as well.
            getScreen().refresh();
        } catch (Exception ex) {
            MessageBox.show(MessageType.ERROR, DialogOptions.OK, ex.getMessage());
        }
    }
}
