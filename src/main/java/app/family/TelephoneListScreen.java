/*
 * Shows a screen listing one health provider's telephone numbers and lets the user dial them. The
 * constructor builds a border layout with a logo, a central list panel and a three-button bar,
 * then starts loadTelephones. loadTelephones puts a loading animation into the list panel and
 * sends a GetRecord query through queryPhones. The service callback fills the list from the
 * TELEPHONE field of the first returned record via parsePhoneEntries, and collects distinct
 * numbers in phoneNumbers for the call button. Dialing always goes through dialNumber, which
 * strips non-digits before passing the number on.
 */
package app.family;

import app.admission.StatusPanel;
import api.DataField;
import api.Record;
import api.RecordSet;
import api.ServiceCallback;
import api.ServiceError;
import api.Session2;
import app.model.ComponentFactory;
import app.model.ComponentFactory2;
import app.model.DialogOptions;
import app.model.MessageBox;
import app.model.MessageType;
import toast.Toast;

import com.iw.mobile.ColorPalette;
import com.iw.mobile.IwMobileApp;

import ui.Button2;
import ui.Stroke;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.StringTokenizer;

public class TelephoneListScreen extends StatusPanel {
    public static String TITLE = "HomeCare (Lista Telefones)";

    private Button2 callButton;
    private Button2 helpButton;
    private Button2 menuButton;
    /**
     * The instance created here is replaced by the constructor's cf argument, so the screen uses
     * whatever factory the caller passes in.
     */
    private ComponentFactory2 componentFactory = new ComponentFactory2();
    private Session2 serviceClient = null;
    /**
     * Must hold IDHEALTHPROVIDER as a Long; queryPhones casts it for the provider filter, and a
     * value of another type ends in its error path.
     */
    private HashMap<String, Object> params = null;
    /**
     * Created by initContent and then shared by showLoading, refreshScreen and populateList; it
     * stays null until initContent runs.
     */
    private ui.Panel listPanel = null;
    /**
     * Distinct numbers from the last non-empty result, each stored as both key and value; null
     * until populateList first finds records, and the call button does nothing while it is null or
     * empty.
     */
    private HashMap phoneNumbers = null;

    public TelephoneListScreen(Session2 serviceClient, ComponentFactory2 cf,
        HashMap<String, Object> params) {
        Bb(TITLE);
        this.serviceClient = serviceClient;
        this.componentFactory = cf;
        this.params = params;
        IwMobileApp.getInstance().showDebugMenu(this, 1);
        b9(false);

        // initContent has to run before onInitData: loading starts with showLoading, which uses
        // listPanel, and listPanel is only created in initContent.
        onInitEmpty();
        initContent();
        onInitData();
    }

    /**
     * Builds one row's content as a vertical box, with the type label on top and the number below;
     * normal and selected styles are set separately for the number and for the row.
     */
    private ui.Panel createPhoneRow(String label, String phoneNumber) {
        ui.Panel rowPanel = new ui.Panel(layouts.BoxLayout.u());
        // Header (type label)
        Button2 labelButton = ComponentFactory.createTypeLabel(false, label,
                ColorPalette.colorForestGreen);

        // Body (number)
        ui.Component numberButton = new Button2(phoneNumber);
        styles.Style numberStyle = numberButton.A2();
        numberStyle.S0(ui.Font.B(64, 0, 16));
        numberStyle.Q0(ColorPalette.colorTeal);
        numberStyle.d1(3, 3, 5, 5);
        styles.Style numberSelectedStyle = numberButton.t2();
        numberSelectedStyle.S0(ui.Font.B(64, 1, 16));
        numberSelectedStyle.Q0(graphics.Colors.d);
        numberSelectedStyle.d1(3, 3, 5, 5);
        rowPanel.d7(labelButton);
        rowPanel.d7(numberButton);
        styles.Style rowStyle = rowPanel.A2();
        Stroke stroke = new Stroke(2.0F, 2, 0, 1.0F);
        rowStyle.K0(styles.RoundRectBorder.J0().W0(0).X0(10).V0(stroke));
        rowStyle.G1((byte) 2);
        rowStyle.w1(0, 0, 0, 2);
        rowStyle.n1((byte) 2);
        rowStyle.d1(1, 1, 1, 1);
        rowStyle.C0(graphics.Colors.d);
        rowStyle.Q0(ColorPalette.colorTeal);
        rowStyle.I0(255);

        styles.Style rowSelectedStyle = rowPanel.t2();
        rowSelectedStyle.C0(ColorPalette.colorSteelBlue);
        rowSelectedStyle.Q0(graphics.Colors.d);
        rowSelectedStyle.I0(30);

        return rowPanel;
    }

    // Splits "label number|label number|..." into {label, number} pairs;
    // entries without a label get a numbered one.
    public static ArrayList<String[]> parsePhoneEntries(String raw) {
        // Example: "Casa 3333-1111|99887766" gives {"Casa","3333-1111"} and {"Telefone
        // 2","99887766"}; the counter advances for every entry, labelled or not, so a generated
        // label reflects the entry's position.
        ArrayList<String> parts = new ArrayList<>();
        // StringTokenizer skips empty tokens, so "a||b" or a trailing "|" adds no blank entries,
        // and an empty string gives an empty list.
        StringTokenizer st = new StringTokenizer(raw, "|");

        while (st.hasMoreTokens()) {
            parts.add(st.nextToken());
        }

        ArrayList<String[]> result = new ArrayList<>();
        int counter = 0;

        for (String part : parts) {
            counter++;
            String label;
            String number;

            // Only the first space splits: "Cel 11 9999" gives label "Cel" and number "11 9999",
            // and a leading space gives an empty label.
            if (part.indexOf(" ") > -1) {
                label = part.substring(0, part.indexOf(" "));
                number = part.substring((part.indexOf(" ") + 1), part.length());
            } else {
                label = "Telefone " + counter;
                number = part.substring(0, part.length());
            }

            result.add(new String[] { label, number });
        }

        return result;
    }

    /**
     * Keeps only characters that Character.isDigit accepts, e.g. "(11) 9999-0000" becomes
     * "1199990000"; text with no digits gives an empty string.
     */
    private String digitsOnly(String s) {
        StringBuilder sb = new StringBuilder();

        for (int i = 0; i < s.length(); i++) {
            if (Character.isDigit(s.charAt(i))) {
                sb.append(s.charAt(i));
            }
        }

        return sb.toString();
    }

    private void initContent() {
        // The list panel fills the center between the logo icon and the button bar, and its
        // reference is kept in listPanel for the later loading and refresh calls.
        ui.Panel container = Y9();
        container.V8(new layouts.BorderLayout());
        listPanel = createListPanel();
        container.j7("North",
            componentFactory.createIcon(Constants.getLogoIcon()));
        container.j7("Center", listPanel);
        container.j7("South", createButtonBar());
    }

    // Dials the number of a selected row.
    static void onPhoneSelected(TelephoneListScreen screen, String phoneNumber,
        events.ActionEvent event) {
        // The event is not used; a null or blank number reaches the information message in
        // dialNumber.
        screen.dialNumber(phoneNumber);
    }

    private void closeScreen() {
        this.U9().g(null);
    }

    private void onInitData() {
        loadTelephones();
    }

    private void onInitEmpty() {
    }

    /**
     * Called from both callback paths and from the queryPhones error path, so listPanel gets the
     * settings of createListPanel again whether or not rows arrive.
     */
    private void refreshScreen() {
        listPanel.B8();
        listPanel.v2().C0(graphics.Colors.a);
        listPanel.v2().I0(150);
        listPanel.b9(true);
        this.Y9().Q7();
        this.Y9().o();
    }

    private void loadTelephones() {
        // The response map is expected to hold the query result under "rsResult". onSuccess fills
        // the list and then separately checks for an empty result, so both steps can run for one
        // response.
        ServiceCallback callback = new ServiceCallback<Map<String, RecordSet>>() {
                @Override
                public void onError(ServiceError error) {
                    // On a service error only the formatted message is shown and refreshScreen
                    // runs; populateList is not called, so phoneNumbers keeps any earlier value.
                    MessageBox.show(MessageType.ATTENTION, DialogOptions.OK,
                        ComponentFactory.formatError(error));
                    refreshScreen();
                }

                @Override
                public void onSuccess(Map<String, RecordSet> response) {
                    RecordSet rsResult = (RecordSet) response.get("rsResult");

                    try {
                        // refreshScreen is applied before populateList appends the rows. An
                        // exception from either is caught here and shown as a query failure, and
                        // the empty-result check below still runs.
                        refreshScreen();
                        populateList(rsResult);
                    } catch (Exception e) {
                        MessageBox.show(MessageType.ERROR, DialogOptions.OK,
                            "Falha na consulta de telefones");
                        e.printStackTrace();
                    }

                    // A result with no records, or with a null TELEPHONE value on its first
                    // record, counts as empty: a translated no-records toast is shown and the
                    // screen is refreshed a second time. Failures of the toast itself are ignored.
                    if ((rsResult == null) || (rsResult.records.size() == 0) ||
                            (rsResult.records.get(0)
                                         .getField("TELEPHONE")
                                         .getValue() == null)) {
                        try {
                            Toast.makeText(IwMobileApp.getInstance().getPayload(),
                                IwMobileApp.getInstance().translate("TT_Msg_No_Records"),
                                0).show();
                        } catch (Exception e) {
                        }

                        refreshScreen();
                    }
                }
            };

        // The loading content goes into listPanel before the query starts, and the callback
        // refreshes the panel afterwards.
        showLoading();

        try {
            // The toast is only informative; any exception from it is ignored so the query still
            // starts.
            Toast.makeText(IwMobileApp.getInstance().getPayload(),
                "Buscando Dados Servidor ...", 1).show();
        } catch (Exception e) {
        }

        queryPhones(callback);
    }

    private void showHelp() {
        // Explains the call icon by showing the same glyph as the Ligar button next to its label.
        ui.Panel help = new ui.Panel(layouts.BoxLayout.u());
        int fontSize = 100;
        styles.Style s = styles.StyleFactory.j().g("Button");
        s.C0(graphics.Colors.d);
        s.Q0(ColorPalette.colorForestGreen);
        s.I0(0);
        ui.Icon iconCallArrow = ui.IconFactory.m0('\ue0b0', s)
                                           .c0(fontSize);
        help.i7(componentFactory.createIconLabel(iconCallArrow,
                "Ligar"));
        ui.Dialogs.Cc("Ajuda", help, new ui.Action("Ok"));
    }

    private void showLoading() {
        // An IOException while reading the animation resource is printed and skipped, so loading
        // goes on without the animation; the Q7 call after the try still runs.
        try {
            listPanel.B8();
            Y9().Q7();

            InputStream inStream = ui.Application.f0()
                                                     .m0(ui.Screen.class,
                    "/Running.gif");
            Button2 btnClose = new Button2(" ");
            widgets.GifPanel gifLoading = new widgets.GifPanel(util.IOUtils.i0(inStream, 1177720));
            listPanel.i7(layouts.BoxLayout.n(btnClose, gifLoading));
        } catch (IOException e) {
            System.out.println(e.getMessage());
        }

        this.Q7();
    }

    private void populateList(RecordSet rsResult) throws Exception {
        // Null or empty results return without touching phoneNumbers, so an earlier set of numbers
        // stays available to the call button.
        if ((rsResult == null) || (rsResult.records.size() == 0)) {
            return;
        }

        // A fresh map for each non-empty result drops numbers from earlier queries.
        phoneNumbers = new HashMap();

        Record rec = rsResult.records.get(0);

        // Only the first record is read; any further records are ignored.
        if (rec.getField("TELEPHONE").getValue() != null) {
            ArrayList values = parsePhoneEntries((String) rec.getField(
                        "TELEPHONE").getValue());

            for (Object value : values) {
                String label = ((String[]) value)[0];
                String phoneNumber = ((String[]) value)[1];
                widgets.SelectableRow rowPanel = createPhoneEntry(label,
                        phoneNumber);
                listPanel.d7(rowPanel);

                // Every entry gets a row, even a repeated number, but the map keeps each number
                // once: e.g. "A 1|B 1" yields two rows and one map entry.
                if (phoneNumbers.get(phoneNumber) == null) {
                    phoneNumbers.put(phoneNumber, phoneNumber);
                }
            }
        }

        this.Q7();
    }

    final void dialNumber(String phoneNumber) {
        // Null, empty or whitespace-only input shows the information message instead of being
        // passed on; a non-blank value without digits still passes on an empty string.
        if ((phoneNumber != null) && !"".equalsIgnoreCase(phoneNumber.trim())) {
            String dialPhone = digitsOnly(phoneNumber);
            ui.Application.f0().z(dialPhone);
        } else {
            MessageBox.show(MessageType.INFORMATION, DialogOptions.OK,
                "Não existe nenhum número cadastrado.");
        }
    }

    private ui.Panel createListPanel() {
        ui.Panel panel = new ui.Panel(new layouts.BoxLayout(2));
        panel.b9(true);
        panel.v2().C0(graphics.Colors.a);
        panel.v2().I0(150);

        return panel;
    }

    /**
     * Each row carries its own number through the listener built from this screen and that number,
     * so selecting a row acts on that row's number without consulting phoneNumbers.
     */
    private widgets.SelectableRow createPhoneEntry(String label, String phoneNumber) {
        widgets.SelectableRow rowPanel = new widgets.SelectableRow();

        styles.Style rowStyle = rowPanel.l1();
        Stroke stroke = new Stroke(2.0F, 2, 0, 1.0F);
        rowStyle.K0(styles.RoundRectBorder.J0().W0(0).X0(10).V0(stroke));
        rowStyle.G1((byte) 2);
        rowStyle.w1(1, 1, 1, 1);
        rowStyle.d1(5, 5, 1, 1);
        rowStyle.S0(ui.Font.B(64, 1, 0));

        rowStyle.C0(ColorPalette.colorSteelBlue);
        rowStyle.Q0(graphics.Colors.d);
        rowStyle.I0(150);

        rowPanel.e7("Center", this.createPhoneRow(label, phoneNumber));
        rowPanel.t(RefreshAndBackListener.of(this, phoneNumber));

        return rowPanel;
    }

    private ui.Panel createButtonBar() {
        // The grid has five columns, but only three buttons are added, in the order menu, call,
        // help.
        ui.Panel bar = new ui.Panel(new layouts.GridLayout(1, 5));

        bar.l1().d1(10, 10, 10, 10);
        menuButton = createMenuButton();
        callButton = createCallButton();
        helpButton = createHelpButton();

        bar.i7(menuButton);
        bar.i7(callButton);
        bar.i7(helpButton);

        return bar;
    }

    private Button2 createCallButton() {
        int fontSize = 100;
        styles.Style s = styles.StyleFactory.j().g("Button");
        s.C0(ColorPalette.colorForestGreen);
        s.Q0(ColorPalette.colorForestGreen);
        s.l0(4);
        ui.Icon icon = ui.IconFactory.m0('\ue0b0', s).c0(fontSize);
        Button2 btnCall = new Button2("Ligar", icon);
        btnCall.K7(2);
        styles.Style sn = btnCall.A2();
        sn.S0(ui.Font.B(64, 0, 8));
        sn.Q0(ColorPalette.colorForestGreen);
        sn.C0(graphics.Colors.a);

        styles.Style sh = btnCall.f2();
        sh.S0(ui.Font.B(64, 0, 8));
        sh.Q0(graphics.Colors.a);
        sh.C0(graphics.Colors.a);
        btnCall.i0(new events.ActionListener() {
                // Dials one of the loaded numbers, if any
                @Override
                public void actionPerformed(events.ActionEvent ev) {
                    String dialPhone = null;

                    // With several distinct numbers loaded, the number dialed follows HashMap
                    // iteration order, not the order of the rows; with none loaded, the press does
                    // nothing.
                    if ((phoneNumbers != null) && !phoneNumbers.isEmpty()) {
                        Iterator i = phoneNumbers.entrySet().iterator();

                        if (i.hasNext()) {
                            Map.Entry<Object, Object> entry = (Map.Entry<Object, Object>) i.next();
                            dialPhone = (String) entry.getValue();
                        }
                    }

                    if (dialPhone != null) {
                        dialNumber(dialPhone);
                    }
                }
            });

        return btnCall;
    }

    private Button2 createHelpButton() {
        int fontSize = 100;
        styles.Style s = styles.StyleFactory.j().g("Button");
        s.C0(ColorPalette.colorForestGreen);
        s.Q0(ColorPalette.colorForestGreen);
        s.l0(4);
        ui.Icon icon = ui.IconFactory.m0('\ue8fd', s).c0(fontSize);
        Button2 btnHelp = new Button2("Ajuda", icon);
        btnHelp.l1().l0(4);
        btnHelp.K7(2);
        styles.Style sn = btnHelp.A2();
        sn.S0(ui.Font.B(64, 0, 8));
        sn.Q0(ColorPalette.colorForestGreen);
        sn.C0(graphics.Colors.d);
        styles.Style sh = btnHelp.f2();
        sh.S0(ui.Font.B(64, 0, 8));
        sh.Q0(graphics.Colors.a);
        sh.C0(graphics.Colors.a);
        btnHelp.i0(new events.ActionListener() {
                @Override
                public void actionPerformed(events.ActionEvent ev) {
                    showHelp();
                }
            });

        return btnHelp;
    }

    private Button2 createMenuButton() {
        int fontSize = 100;
        styles.Style s = styles.StyleFactory.j().g("Button");
        s.C0(ColorPalette.colorForestGreen);
        s.Q0(ColorPalette.colorForestGreen);
        s.l0(4);
        ui.Icon icon = ui.IconFactory.m0('\ue88a', s).c0(fontSize);
        Button2 btnMenu = new Button2("Menu", icon);
        btnMenu.K7(2);
        styles.Style sn = btnMenu.A2();
        sn.S0(ui.Font.B(64, 0, 8));
        sn.Q0(ColorPalette.colorForestGreen);
        sn.C0(graphics.Colors.a);

        styles.Style sh = btnMenu.f2();
        sh.S0(ui.Font.B(64, 0, 8));
        sh.Q0(graphics.Colors.a);
        sh.C0(graphics.Colors.a);
        btnMenu.i0(new events.ActionListener() {
                @Override
                public void actionPerformed(events.ActionEvent ev) {
                    // The menu button leaves this screen through closeScreen.
                    closeScreen();
                }
            });

        return btnMenu;
    }

    public void queryPhones(ServiceCallback callback) {
        // Any exception while building the request or calling the service is reported here with an
        // error message and the screen is refreshed, and the callback is then not called from this
        // method. This includes a null params map or a non-Long IDHEALTHPROVIDER.
        try {
            // Requests from table GLBHEALTHPROVIDER an input record holding a String field with
            // "NAME" and "TELEPHONE", filtered on the ID equal to params IDHEALTHPROVIDER; the
            // callback reads the reply under "rsResult".
            DataField fldPhone = new DataField("NAME", "String",
                    "TELEPHONE");
            Record recInput = new Record();
            recInput.addField(fldPhone);

            RecordSet rsInput = new RecordSet();
            rsInput.addRecord(recInput);

            DataField fldProciderRole = new DataField("ID", "Long",
                    (Long) params.get("IDHEALTHPROVIDER"));
            Record recFilter = new Record();
            recFilter.addField(fldProciderRole);

            RecordSet rsFilter = new RecordSet();
            rsFilter.addRecord(recFilter);

            Map<String, Object> args = new HashMap<String, Object>();
            args.put("TableName", "GLBHEALTHPROVIDER");
            args.put("rsFilter", rsFilter);
            args.put("rsInput", rsInput);
            args.put("OrderBy", "");
            args.put("Security", 0);

            // The result and any service failure arrive through callback, whose onSuccess and
            // onError both end by refreshing the list.
            serviceClient.callService("BOGetDpcExec",
                "MtsGetExeDpcTable", "GetRecord", args,
                callback);
        } catch (Exception e) {
            MessageBox.show(MessageType.ERROR, DialogOptions.OK,
                "Falha na consulta de telefones");
            e.printStackTrace();
            refreshScreen();
        }
    }
}
