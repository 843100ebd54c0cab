/*
 * Displays one patient record's admission, shift, schedule and address fields as a column of
 * labels above a button bar. The constructor stores the record before initButtons and buildLayout
 * run, since buildPatientInfo reads its fields while building the labels and the navigation
 * listeners read it on click. initButtons must precede buildLayout, which adds the created buttons
 * to the bar. Menu delegates to the Action given to setListener, settings to a SettingsHandler,
 * and the navigation buttons pass the patient's geolocation and a joined address to openWaze.
 */
package app.admission;

import api.Record;
import api.Session2;
import app.model.ComponentFactory;
import app.model.DialogOptions;
import app.model.MessageBox;
import app.model.MessageType;
import app.pdf.SettingsHandler;
import app.prescription.Callback;
import com.iw.mobile.ColorPalette;
import com.iw.mobile.IwMobileApp;
import graphics.Colors;
import ui.Action;
import ui.Stroke;
import ui.Font;
import ui.Button2;
import ui.Dialogs;
import ui.Icon;
import ui.IconFactory;
import ui.Panel;
import events.ActionEvent;
import events.ActionListener;
import layouts.BorderLayout;
import layouts.GridLayout;
import layouts.BoxLayout;
import styles.Border;
import styles.Style;
import styles.RoundRectBorder;
import styles.StyleFactory;

import java.util.Date;

public class PatientPanel extends BaseScreen {

    /**
     * Each is built once by initButtons; buildLayout places menuButton, settingsButton and at most
     * one of navigateButton or wazeButton in the bar.
     */
    private Button2 menuButton;
    private Button2 mapButton;
    private Button2 navigateButton;
    private Button2 wazeButton;
    private Button2 settingsButton;
    /**
     * Created in initButtons before the settings button, and its getSettings() action is fetched
     * anew on every settings click.
     */
    private SettingsHandler settingsHelper;
    /**
     * Set through setListener and performed with a null event on each Menu click, so it has to be
     * set before the user can press Menu.
     */
    private Action listener;
    private Panel contentPanel;
    public final int noSelection = -1;

    /**
     * Starts at noSelection (-1) and is the value getSelection returns.
     */
    private int selection = -1;
    Session2 owner;
    private Callback dataSource;
    private Record patientRecord;

    public PatientPanel(Session2 owner, String title, Record rec, Callback ds) {
        super();
        setTitle(title);
        this.owner = owner;
        this.dataSource = ds;
        this.patientRecord = rec;
        IwMobileApp.getInstance().showDebugMenu(this, 1);
        setFocusable(false);
        initButtons();
        buildLayout();
        finishInit();
    }

    private Panel buildPatientInfo() {
        // PROGRAMMEDSTART and PROGRAMMEDEND must hold non-null Long values, read by Date(long) as
        // milliseconds since the epoch; a null fails when unboxed and any other type fails the
        // cast.
        String sDate = IwMobileApp.getInstance().formatDateTimeShort(new Date((Long) patientRecord.field("PROGRAMMEDSTART").value()));
        String eDate = IwMobileApp.getInstance().formatDateTimeShort(new Date((Long) patientRecord.field("PROGRAMMEDEND").value()));

        // Null address parts become empty strings, so the captions below end with nothing rather
        // than "null"; for example, a null ADDRESS gives "Rua : ". The ZIPCODE test is written the
        // other way round but gives the same result.
        String address = (patientRecord.field("ADDRESS").asString() == null ? "" : patientRecord.field("ADDRESS").asString());
        String compl = (patientRecord.field("COMPLEMENT").asString() == null ? "" : patientRecord.field("COMPLEMENT").asString());
        String dist = (patientRecord.field("DISTRICT").asString() == null ? "" : patientRecord.field("DISTRICT").asString());
        String city = (patientRecord.field("CITY").asString() == null ? "" : patientRecord.field("CITY").asString());
        String state = (patientRecord.field("STATE").asString() == null ? "" : patientRecord.field("STATE").asString());
        String zip = (patientRecord.field("ZIPCODE").asString() != null ? patientRecord.field("ZIPCODE").asString() : "");

        // IDADMISSION and SHORTNAME are not guarded, so a null asString() result is concatenated
        // as the text "null", following Java string concatenation.
        String caption1 = "Atendimento Nº: " + patientRecord.field("IDADMISSION").asString();
        String caption2 = "Paciente : " + patientRecord.field("SHORTNAME").asString();
        // IDSHIFTITEM must be a non-null Long, since toString is called on the cast value.
        String caption3 = "ID Plantão : " + ((Long) patientRecord.field("IDSHIFTITEM").value()).toString();
        String caption4 = "Início : " + sDate;
        String caption5 = "Término : " + eDate;
        String caption6 = "Rua : " + address;
        String caption7 = "Nro / Compl. : " + compl;
        String caption8 = "Bairro : " + dist;
        String caption9 = "Cidade : " + city;
        String caption10 = "Estado : " + state;
        String caption11 = "CEP : " + zip;

        // All eleven labels share the same creation flag and teal colour; their order here and in
        // the adds below fixes the top-to-bottom order of the captions.
        Button2 lb1 = ComponentFactory.createLabel(true, caption1, ColorPalette.colorTeal);
        Button2 lb2 = ComponentFactory.createLabel(true, caption2, ColorPalette.colorTeal);
        Button2 lb3 = ComponentFactory.createLabel(true, caption3, ColorPalette.colorTeal);
        Button2 lb4 = ComponentFactory.createLabel(true, caption4, ColorPalette.colorTeal);
        Button2 lb5 = ComponentFactory.createLabel(true, caption5, ColorPalette.colorTeal);
        Button2 lb6 = ComponentFactory.createLabel(true, caption6, ColorPalette.colorTeal);
        Button2 lb7 = ComponentFactory.createLabel(true, caption7, ColorPalette.colorTeal);
        Button2 lb8 = ComponentFactory.createLabel(true, caption8, ColorPalette.colorTeal);
        Button2 lb9 = ComponentFactory.createLabel(true, caption9, ColorPalette.colorTeal);
        Button2 lb10 = ComponentFactory.createLabel(true, caption10, ColorPalette.colorTeal);
        Button2 lb11 = ComponentFactory.createLabel(true, caption11, ColorPalette.colorTeal);

        Panel p = new Panel(BoxLayout.defaultLayout());

        p.add(lb1);
        p.add(lb2);
        p.add(lb3);
        p.add(lb4);
        p.add(lb5);
        p.add(lb6);
        p.add(lb7);
        p.add(lb8);
        p.add(lb9);
        p.add(lb10);
        p.add(lb11);

        // The label column is styled first; it is then wrapped, and the wrapper gets its own
        // rounded outline, colours and minimum height of 30.
        Style cpStyle = p.getStyle();
        cpStyle.setPadding(Border.none());
        cpStyle.setTextPosition((byte) 2);
        cpStyle.setMargins(0, 0, 1, 1);
        cpStyle.setBorder(Font.createBorder(64, 1, 0));
        cpStyle.setBackground(ColorPalette.colorTeal);

        Panel wrapper = BorderLayout.wrap(p);
        wrapper.setName("TextField");

        Style s = wrapper.getStyle();
        Stroke b = new Stroke(2f, 2, 0, 1f);
        // Radius 0 with arc 10 and the stroke above form the wrapper's rounded outline, which is
        // installed through setPadding.
        RoundRectBorder builder = RoundRectBorder.create().setRadius(0).setArc(10).setBorder(b);

        s.setPadding(builder);
        s.setAlignment((byte) 2);
        s.setInsets(1, 1, 1, 1);
        s.setForeground(ColorPalette.colorSteelBlue);
        s.setBackground(ColorPalette.colorTeal);
        s.setMinHeight(30);
        return wrapper;
    }

    /**
     * Builds navigateButton, which is added to the bar on iOS devices; its click handling matches
     * wazeButton's.
     */
    private Button2 createNavigateButton() {
        Style template = StyleFactory.shared().forName("Button");
        template.setForeground(ColorPalette.colorForestGreen);
        template.setBackground(ColorPalette.colorForestGreen);
        template.setGap(4);
        Icon icon = IwMobileApp.getInstance().getResourceFor("iw02_icones_navigate_72x72.png").toIcon(100);

        Button2 button = new Button2("Navegador", icon);
        button.setIconPosition(2);
        // Normal and selected states get the same border and light-gray text; only the background
        // changes, from forest green to light gray when selected.
        Style normal = button.getNormalStyle();
        normal.setBorder(Font.createBorder(64, 0, 8));
        normal.setBackground(ColorPalette.colorForestGreen);
        normal.setForeground(Colors.lightGray);
        Style selected = button.getSelectedStyle();
        selected.setBorder(Font.createBorder(64, 0, 8));
        selected.setBackground(Colors.lightGray);
        selected.setForeground(Colors.lightGray);
        button.getStyle().setGap(4);
        button.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent event) {
                String msg;
                // A non-null device code other than "." is shown in an OK/Cancel confirmation, and
                // declining it shows an information message and returns before anything is opened.
                // A null code or "." skips the confirmation.
                String dCode = IwMobileApp.getInstance().getDeviceCode();
                if (dCode != null && !dCode.equals(".")) {
                    if (!MessageBox.show(MessageType.CONFIRMATION, DialogOptions.OK_CANCEL, dCode)) {
                        msg = "Não foi possível executar a operação." + "\n" + "Acesso à localização geográfica não permitida pelo usuário.";
                        Dialogs.showMessage("Informação", msg, translate("TT_OK"), null);
                        return;
                    }

                }
                String fAddress = buildFullAddress();
                // Without a PATGEOLOCATION value only an information box appears. With one,
                // openWaze receives the location together with the space-joined address from
                // buildFullAddress.
                String pLocation = patientRecord.field("PATGEOLOCATION").asString();
                if (pLocation != null) {
                    IwMobileApp.getInstance().openWaze(pLocation, fAddress);
                } else {
                    MessageBox.show(MessageType.INFORMATION, DialogOptions.OK, "Paciente não possui geolocalização definida.");
                }

            }
        });
        return button;
    }

    private Button2 createMenuButton() {
        // Every factory method here writes the same colours and gap onto the "Button" style, and
        // the menu and settings icons are drawn from that style.
        Style template = StyleFactory.shared().forName("Button");
        template.setForeground(ColorPalette.colorForestGreen);
        template.setBackground(ColorPalette.colorForestGreen);
        template.setGap(4);
        Icon icon = IconFactory.iconFor('\ue88a', template).toIcon(100);

        Button2 button = new Button2("Menu", icon);
        button.setIconPosition(2);
        Style normal = button.getNormalStyle();
        normal.setBorder(Font.createBorder(64, 0, 8));
        normal.setBackground(ColorPalette.colorForestGreen);
        normal.setForeground(Colors.lightGray);
        Style selected = button.getSelectedStyle();
        selected.setBorder(Font.createBorder(64, 0, 8));
        selected.setBackground(Colors.lightGray);
        selected.setForeground(Colors.lightGray);
        button.getStyle().setGap(4);
        button.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent event) {
                listener.perform(null);
            }
        });
        return button;
    }

    private Button2 createSettingsButton() {
        Style template = StyleFactory.shared().forName("Button");
        template.setForeground(ColorPalette.colorForestGreen);
        template.setBackground(ColorPalette.colorForestGreen);
        template.setGap(4);
        Icon icon = IconFactory.iconFor('\ue8b8', template).toIcon(100);

        Button2 button = new Button2("Ajustes", icon);
        button.setIconPosition(2);
        Style normal = button.getNormalStyle();
        normal.setBorder(Font.createBorder(64, 0, 8));
        normal.setBackground(ColorPalette.colorForestGreen);
        normal.setForeground(Colors.lightGray);
        Style selected = button.getSelectedStyle();
        selected.setBorder(Font.createBorder(64, 0, 8));
        selected.setBackground(Colors.lightGray);
        selected.setForeground(Colors.lightGray);
        button.getStyle().setGap(4);
        button.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent event) {
                // The settings action is looked up through the helper at click time and receives
                // this click's event, whereas the menu action gets null.
                settingsHelper.getSettings().perform(event);
            }
        });
        return button;
    }

    private Button2 createMapButton() {
        Style template = StyleFactory.shared().forName("Button");
        template.setForeground(ColorPalette.colorForestGreen);
        template.setBackground(ColorPalette.colorForestGreen);
        template.setGap(4);
        Icon icon = IwMobileApp.getInstance().getResourceFor("GoogleMaps.png").toIcon(100);

        Button2 button = new Button2("Ver no mapa", icon);
        button.setIconPosition(2);
        Style normal = button.getNormalStyle();
        normal.setBorder(Font.createBorder(64, 0, 8));
        normal.setBackground(ColorPalette.colorForestGreen);
        normal.setForeground(Colors.lightGray);
        Style selected = button.getSelectedStyle();
        selected.setBorder(Font.createBorder(64, 0, 8));
        selected.setBackground(Colors.lightGray);
        selected.setForeground(Colors.lightGray);
        button.getStyle().setGap(4);
        button.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent event) {
            }
        });
        return button;
    }

    /**
     * Added to the bar on Android in place of navigateButton; its listener repeats the navigate
     * button's device-code confirmation and geolocation checks step for step.
     */
    private Button2 createWazeButton() {
        Style template = StyleFactory.shared().forName("Button");
        template.setForeground(ColorPalette.colorForestGreen);
        template.setBackground(ColorPalette.colorForestGreen);
        template.setGap(4);
        Icon icon = IwMobileApp.getInstance().getResourceFor("iw02-icones-waze-02.png").toIcon(100);

        Button2 button = new Button2("Waze", icon);
        button.setIconPosition(2);
        Style normal = button.getNormalStyle();
        normal.setBorder(Font.createBorder(64, 0, 8));
        normal.setBackground(ColorPalette.colorForestGreen);
        normal.setForeground(Colors.lightGray);
        Style selected = button.getSelectedStyle();
        selected.setBorder(Font.createBorder(64, 0, 8));
        selected.setBackground(Colors.lightGray);
        selected.setForeground(Colors.lightGray);
        button.getStyle().setGap(4);
        button.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent event) {
                String msg;
                String dCode = IwMobileApp.getInstance().getDeviceCode();
                if (dCode != null && !dCode.equals(".")) {
                    if (!MessageBox.show(MessageType.CONFIRMATION, DialogOptions.OK_CANCEL, dCode)) {
                        msg = "Não foi possível executar a operação." + "\n" + "Acesso à localização geográfica não permitida pelo usuário.";
                        Dialogs.showMessage("Informação", msg, translate("TT_OK"), null);
                        return;
                    }

                }
                String fAddress = buildFullAddress();
                String pLocation = patientRecord.field("PATGEOLOCATION").asString();
                if (pLocation != null) {
                    IwMobileApp.getInstance().openWaze(pLocation, fAddress);
                } else {
                    MessageBox.show(MessageType.INFORMATION, DialogOptions.OK, "Paciente não possui geolocalização definida.");
                }
            }
        });
        return button;
    }

    /**
     * Joins ADDRESS, DISTRICT and CITY in that order with single spaces, skipping null or empty
     * values. A space is added only once something has been appended, so the result never has
     * leading or doubled spaces. For example, ADDRESS "Main Street 10", DISTRICT "" and CITY
     * "Springfield" give "Main Street 10 Springfield", and all three empty give "". COMPLEMENT,
     * STATE and ZIPCODE are not included.
     */
    private String buildFullAddress() {
        StringBuilder sb = new StringBuilder();
        String[] keys = {"ADDRESS", "DISTRICT", "CITY"};
        for (String key : keys) {
            String value = patientRecord.field(key).asString();
            if (value != null && !value.isEmpty()) {
                if (sb.length() > 0) {
                    sb.append(' ');
                }
                sb.append(value);
            }
        }
        return sb.toString();
    }

    private void buildLayout() {
        // The patient info fills the screen's center, and the button bar fills its south edge.
        contentPanel = new Panel(BoxLayout.defaultLayout());
        contentPanel.setFocusable(false);
        contentPanel.setOpaque(true);
        Panel pInfo = buildPatientInfo();
        contentPanel.add(pInfo);
        // One row of four cells, filled left to right in the order of the addComponent calls.
        Panel p = new Panel(new GridLayout(1, 4));
        Style cpStyle1 = p.getStyle();
        cpStyle1.setAlignment((byte) 2);
        cpStyle1.setInsets(0, 1, 1, 1);
        Panel contentPanel2 = new Panel(new BorderLayout());
        Border lspacing = Border.line(1, Colors.lightGray);
        Border nspacing = Border.none();
        // Pads the bar with a one-pixel light-gray line in Border.of's first position and no
        // border in the other three.
        contentPanel2.getStyle().setPadding(Border.of(lspacing, nspacing, nspacing, nspacing));
        contentPanel2.getStyle().setAlignment((byte) 2);
        contentPanel2.getStyle().setInsets(0, 0, 1, 1);
        p.addComponent(menuButton);
        if (IwMobileApp.getInstance().isAndroid())
            ;
        // iOS gets navigateButton and Android gets wazeButton; on any other platform no navigation
        // button is added, so the bar holds three components.
        if (IwMobileApp.getInstance().isIosDevice()) {
            p.addComponent(navigateButton);
        } else {
            if (IwMobileApp.getInstance().isAndroid()) {
                p.addComponent(wazeButton);
            }
        }
        // An empty-text button fills a cell, so on iOS or Android the settings button lands in the
        // fourth and last cell.
        p.addComponent(new Button2(""));
        p.addComponent(settingsButton);

        contentPanel2.addToLayout("Center", p);

        setLayout(new BorderLayout());
        addToLayout("Center", contentPanel);
        addToLayout("South", contentPanel2);
    }

    private void finishInit() {
    }

    private void initButtons() {
        menuButton = createMenuButton();
        mapButton = createMapButton();
        navigateButton = createNavigateButton();
        wazeButton = createWazeButton();
        settingsHelper = new SettingsHandler();
        settingsButton = createSettingsButton();
    }

    public int getSelection() {
        return selection;
    }

    /**
     * Replaces the Action that Menu performs; it can be called after construction because the
     * listener reads the field at click time.
     */
    public void setListener(Action listener) {
        this.listener = listener;
    }
}
