/*
 * Loads one admission and, if it names a health provider, that provider's record through the
 * session service. It then shows a screen with a logo, a header of patient and caretaker details,
 * an optional photo and an Entrar button that opens the main menu. The constructor runs initData
 * first, which fills admissionData and providerData. initData creates photoPanel only after the
 * admission is found with STATUS 1, and buildLayout and loadPhoto run only when photoPanel exists,
 * so a failed lookup leaves an error box and an unbuilt screen. The steps share admissionData,
 * providerData, personId and connection; buildLayout replaces connection with a session carrying
 * the admission's SHORTNAME, and the menu later reuses that session.
 */
package app.admission;

import api.DataField;
import api.ImageDownloader;
import api.Record;
import api.RecordSet;
import api.ServiceException;
import api.Session2;
import app.model.ComponentFactory;
import app.model.ComponentFactory2;
import app.model.DialogOptions;
import app.model.MessageBox;
import app.model.MessageType;
import app.prescription.Callback;
import app.prescription.MainMenuScreen;
import com.iw.mobile.IwMobileApp;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class PatientInfoPanel extends BaseScreen {
    /**
     * Public and not final, so other code can change the title that the constructor passes to Bb.
     */
    public static String PATIENT_INFO_TITLE = "Info Paciente";
    /**
     * Static, so every instance shares one logo; if loading fails in buildLayout, the previous
     * logo (or null on the first run) stays in place.
     */
    private static ui.Icon logoImage;
    private PhotoPanel photoPanel;
    private MainMenuScreen menuScreen;
    private ComponentFactory2 widgetFactory = new ComponentFactory2();
    private Session2 connection = null;
    /**
     * Holds every field of the GetAdmission record by name, plus the derived FULLADDRESS key.
     */
    private HashMap<String, Object> admissionData = null;
    private HashMap<String, Object> providerData = null;
    /**
     * Built by string concatenation, so a missing IDPERSON becomes the text "null"; fetchPhoto
     * uses it in the cached file name.
     */
    private String personId = null;
    private HashMap userInfo;
    private Long admissionNumber;
    private final Callback navigator;

    /**
     * The order is fixed: initData must fill admissionData and create photoPanel before
     * buildLayout reads them, and buildHeader must have placed photoPanel before loadPhoto fills
     * it.
     */
    public PatientInfoPanel(HashMap userInfo, Long admissionNumber, Callback navigator) {
        this.userInfo = userInfo;
        this.admissionNumber = admissionNumber;
        this.navigator = navigator;
        this.Bb(PATIENT_INFO_TITLE);
        this.b9(false);
        this.hook();
        this.initData();
        // photoPanel is still null only when initData threw before creating it: the admission was
        // not found, its status was not 1, or the service failed.
        if (this.photoPanel == null) {
            return;
        }
        this.buildLayout();
        this.loadPhoto();
    }

    /**
     * The button comes from createLabel, and a click on it opens the menu through showMenu.
     */
    private ui.Button createEnterButton() {
        ui.Button button = this.widgetFactory.createLabel("Entrar");
        button.t(new events.ActionListener() {
            @Override
            public void actionPerformed(events.ActionEvent event) {
                PatientInfoPanel.this.showMenu();
            }
        });
        return button;
    }

    private ui.Panel buildHeader() {
        ui.Panel panel = new ui.Panel(new layouts.BoxLayout(2));
        panel.b9(true);
        Integer admissionType = (Integer)this.admissionData.get("ADMISSIONTYPE");
        // Type 3 selects the resident label, and any other value or a missing type selects the
        // default. For example, admission 42 of type 3 gives "Nº Residente: 42".
        String numberLabel = admissionType != null && admissionType.intValue() == 3?"Nº Residente: ":"Nº Atendimento: ";
        String numberText = numberLabel + this.admissionNumber.toString();
        String patientCpf = (String)this.admissionData.get("IDNUMBER1");
        String caretakerCpf = (String)this.admissionData.get("KINSHIPIDNUMBER1");
        String motherName = (String)this.admissionData.get("MOTHERNAME");
        panel.i7(this.widgetFactory.createText(numberText));
        // NAME is concatenated without a null check, so a missing name shows as "null", while a
        // missing CPF or mother's name shows as empty text.
        String text = "Nome: " + (String)this.admissionData.get("NAME") + "\nCPF: " + (patientCpf == null?"":patientCpf) + "\nNome Mãe: " + (motherName == null?"":motherName);
        panel.i7(this.widgetFactory.createText(text));
        text = "Responsável: " + (String)this.admissionData.get("CARETAKERNAME") + "\nCPF: " + (caretakerCpf == null?"":caretakerCpf);
        panel.i7(this.widgetFactory.createText(text));
        // The address is shown only for types 1 and 2; case 1 falls through into case 2, and other
        // types add nothing.
        if(admissionType != null) {
            switch(admissionType.intValue()) {
            case 1:
            case 2:
                String address = (String)this.admissionData.get("FULLADDRESS");
                panel.i7(this.widgetFactory.createText("Endereço: " + address));
            }
        }

        // The photo panel is shown only when IDIMAGE is present, though loadPhoto still runs
        // either way.
        if(this.admissionData.get("IDIMAGE") != null) {
            panel.i7(this.photoPanel);
        }

        return panel;
    }

    private PhotoPanel createPhotoPanel() {
        return new PhotoPanel();
    }

    private void loadAdmission() throws ServiceException {
        try {
            // The map is replaced before the call, so an empty result leaves it empty, which
            // initData reports as "not found". A service failure is passed on to initData.
            this.admissionData = new HashMap();
            HashMap request = new HashMap();
            RecordSet input = new RecordSet();
            Record filterRecord = new Record();
            // The filter record carries the admission ID and FULL=1, and the request is sent with
            // an empty rsInput.
            filterRecord.add(new DataField("ID", "Long", this.admissionNumber));
            filterRecord.add(new DataField("FULL", "Integer", new Integer(1)));
            RecordSet filter = new RecordSet();
            filter.add(filterRecord);
            request.put("rsFilter", filter);
            request.put("rsInput", input);
            Map response = this.connection.execute("BOGetCapExec", "MtsGetExeCareProgram", "GetAdmission", request);
            RecordSet result = (RecordSet)response.get("rsResult");
            // Only the first record is read; with no records the map stays empty.
            if(result.records.size() > 0) {
                Record admission = (Record)result.records.get(0);
                String address = admission.getField("ADDRESS").stringValue();
                String complement = admission.getField("COMPLEMENT").stringValue();
                String district = admission.getField("DISTRICT").stringValue();
                String zipCode = admission.getField("ZIPCODE").stringValue();
                String city = admission.getField("CITY").stringValue();
                String state = admission.getField("STATE").stringValue();
                // Each part is joined by one space, and a missing part becomes empty text, so the
                // spaces remain. For example, the parts a, null, d, z, c, s give "a  d z c (s)".
                StringBuilder fullAddress = (new StringBuilder()).append(address == null?"":address).append(" ").append(complement == null?"":complement).append(" ").append(district == null?"":district).append(" ").append(zipCode == null?"":zipCode).append(" ").append(city == null?"":city).append(" ").append(state != null?"(" + state + ")":"");
                // FULLADDRESS is stored before the record fields are copied, so a record field of
                // the same name would replace it.
                this.admissionData.put("FULLADDRESS", fullAddress.toString());
                Iterator fields = admission.fields.iterator();

                while(fields.hasNext()) {
                    DataField field = (DataField)fields.next();
                    this.admissionData.put(field.getName(), field.getValue());
                }
            }
        } catch (ServiceException e) {
            e.printStackTrace();
            throw e;
        }

    }

    /**
     * Always resets providerData to an empty map first, even for a null id. Service errors are
     * printed and not rethrown, so the map may stay empty or partly filled.
     */
    private void loadProvider(Long providerId) {
        try {
            this.providerData = new HashMap();
            if(providerId == null) {
                return;
            }

            HashMap request = new HashMap();
            RecordSet input = new RecordSet();
            Record filterRecord = new Record();
            filterRecord.add(new DataField("ID", "Long", providerId));
            RecordSet filter = new RecordSet();
            filter.add(filterRecord);
            request.put("rsFilter", filter);
            request.put("rsInput", input);
            // Queries GLBHEALTHPROVIDER with the ID filter, keyed by the ID column.
            RecordSet result = ComponentFactory.queryRecordSet(this.connection, "GLBHEALTHPROVIDER", input, filter, "ID");
            if(result.records.size() > 0) {
                Record provider = (Record)result.records.get(0);
                Iterator fields = provider.fields.iterator();

                while(fields.hasNext()) {
                    DataField field = (DataField)fields.next();
                    this.providerData.put(field.getName(), field.getValue());
                }
            }
        } catch (ServiceException e) {
            e.getCode();
            e.printStackTrace();
        }

    }

    private void buildLayout() {
        // Replaces the session that initData opened with one that carries the admission's
        // SHORTNAME; showMenu later passes this session to the menu.
        this.connection = new Session2(this.admissionNumber, (String)this.admissionData.get("SHORTNAME"));
        String imageResource = "customerlogotype.gif";

        // With a LOGOTYPE value the name becomes "customerlogotype" plus that value plus ".gif",
        // so LOGOTYPE 7 gives "customerlogotype7.gif". Otherwise the default name is used.
        if (this.providerData != null && this.providerData.get("LOGOTYPE") != null) {
            imageResource = "customerlogotype";
            imageResource = imageResource + this.providerData.get("LOGOTYPE").toString();
            imageResource = imageResource + ".gif";
        }
        String logoUrl = IwMobileApp.getInstance().buildResourceUrl(this.connection, imageResource);

        try {
            storage.ResourceStream logoSource = new storage.ResourceStream(logoUrl);
            logoImage = ui.Icon.h(logoSource.f());
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The logo goes north, the header center and the Entrar button south.
        ui.Panel content = this.Y9();
        content.V8(new layouts.BorderLayout());
        content.j7("North", this.widgetFactory.createImage(logoImage));
        content.j7("Center", this.buildHeader());
        content.j7("South", this.createEnterButton());
    }

    private void loadPhoto() {
        // A missing IDIMAGE becomes the text "null", which setPhotoId cannot parse, so the default
        // icon is kept.
        this.photoPanel.setPhotoId("" + this.admissionData.get("IDIMAGE"));
    }

    private void initData() {
        // Opened with an empty short name, because the admission's SHORTNAME is not known until
        // loadAdmission returns.
        this.connection = new Session2(this.admissionNumber, "");

        try {
            this.loadAdmission();
            // An empty map means GetAdmission returned no record.
            if(this.admissionData.isEmpty()) {
                throw new Exception("Nr. Admissão " + this.admissionNumber + " não foi encontrada. Verifique as configurações da filial do paciente e se o profissional tem direito de acesso a esta.");
            }

            Integer status = (Integer)this.admissionData.get("STATUS");
            // Only a status of exactly 1 is accepted; a null status is rejected too.
            if(status == null || status.intValue() != 1) {
                throw new Exception("Nr. Admissão " + this.admissionNumber.longValue() + " não está em atendimento");
            }

            this.personId = "" + this.admissionData.get("IDPERSON");
            // photoPanel is created only after both checks pass, which is the condition the
            // constructor tests before building the layout.
            this.photoPanel = this.createPhotoPanel();
            Long providerId = (Long)this.admissionData.get("IDHEALTHPROVIDER");
            // Without a provider id, loadProvider is not called and providerData stays null, which
            // buildLayout checks for.
            if(providerId != null) {
                this.loadProvider(providerId);
            }
        } catch (ServiceException e) {
            MessageBox.show(MessageType.ERROR, DialogOptions.OK, "Inicialização MedApp: " + ComponentFactory.describeError(e.getCode()));
        } catch (Exception e) {
            e.printStackTrace();
            MessageBox.show(MessageType.ERROR, DialogOptions.OK, "Inicialização MedApp: " + e.getMessage());
        }

    }

    /**
     * Does nothing, though the constructor calls it before initData.
     */
    private void hook() {
    }

    /**
     * Creates the menu only once, with the session, user info and navigator held at the first
     * click, and reuses it on later clicks.
     */
    private void showMenu() {
        if(this.menuScreen == null) {
            this.menuScreen = new MainMenuScreen(this.connection, this.userInfo, this.navigator);
            ui.Action backCommand = new ui.Action("Voltar") {
                @Override
                public void g(events.ActionEvent event) {
                    PatientInfoPanel.this.Kb();
                }
            };
            ui.Action logoutCommand = new ui.Action("Logout") {
                @Override
                public void g(events.ActionEvent event) {
                    PatientInfoPanel.this.U9().g(null);
                }
            };
            this.menuScreen.kb(backCommand);
            this.menuScreen.setLogoutCommand(logoutCommand);
        }

        this.menuScreen.Ib();
    }

    /**
     * Returns null until Entrar has been pressed at least once.
     */
    public BaseScreen getMenu() {
        return this.menuScreen;
    }

    class PhotoPanel extends ui.Button2 {
        // -1 means the patient has no photo
        private long photoId = -1L;

        /**
         * Starts with the bundled default patient icon, so something shows before or without a
         * photo.
         */
        public PhotoPanel() {
            this.v2().l0(4);
            this.i(IwMobileApp.getInstance().getResourceFor("paciente_128x128.png"));
        }

        private void fetchPhoto(String imageId) {
            // The cache file name is derived from the admission number, personId and image id.
            String fileName = IwMobileApp.getInstance().imageName(PatientInfoPanel.this.admissionNumber.toString(), PatientInfoPanel.this.personId, imageId);
            storage.LocalCache cache = storage.LocalCache.h();
            // download only when the photo is not stored locally yet
            if(!cache.e(fileName)) {
                ImageDownloader downloader = new ImageDownloader();
                String serverUrl = IwMobileApp.getInstance().getConfig().getConnection().getServer().getUrl();
                // imageId always comes from photoId as decimal text, so this parse matches the
                // value that setPhotoId stored.
                String imageUrl = IwMobileApp.getInstance().getImageUrl(Long.parseLong(imageId));
                downloader.download(serverUrl, imageUrl, fileName, true);
            }

            try {
                // Any failure while reading or decoding the cached file is swallowed, which leaves
                // the current icon in place.
                final ui.Icon photo = ui.Icon.h(storage.LocalCache.h().a(fileName));
                // If C0() reports true the icon is set directly; otherwise it is wrapped in a
                // Runnable and handed to v0.
                if(ui.Application.f0().C0()) {
                    this.i(photo);
                } else {
                    Runnable showPhoto = new Runnable() {
                        @Override
                        public void run() {
                            PhotoPanel.this.i(photo);
                        }
                    };
                    ui.Application.f0().v0(showPhoto);
                }
            } catch (Exception e) {
            }

        }

        /**
         * A photoId of -1 resets the default icon; any other id goes through the cache or a
         * download.
         */
        private void showDefaultPhoto() {
            if(this.photoId == -1L) {
                this.i(IwMobileApp.getInstance().getResourceFor("paciente_128x128.png"));
            } else {
                this.fetchPhoto("" + this.photoId);
            }

        }

        /**
         * Text that does not parse as a long, such as "null", sets photoId to -1 and shows the
         * default icon, while "15" fetches image 15.
         */
        public void setPhotoId(String imageId) {
            try {
                this.photoId = Long.parseLong(imageId);
            } catch (Exception e) {
                this.photoId = -1L;
            }

            this.showDefaultPhoto();
        }
    }
}
