/*
 * Screen for creating or acting on one family exception record, built around a
 * FamilyExceptionRecord that either comes from the caller or is created here from params. The
 * constructor stores its arguments and then builds the layout. createDetailPanel runs before
 * createButtonPanel because it may create the record whose ID and WRITEOFFDATE decide which action
 * buttons appear. Each action button hands off to a record method and, on success, runs
 * U9().g(null), the same call closeForm makes. Classification lists come from GLBFAMILYCLASSIF and
 * are kept in a static cache shared by all instances until clearCache.
 */
package app.family;

import app.model.ComponentFactory;
import app.model.ComponentFactory2;

import api.Session2;
import api.Session2;
import api.RecordSet;
import api.Record;
import api.DataField;

import app.admission.StatusPanel;
import app.model.CacheManager;

import com.iw.mobile.ColorPalette;
import com.iw.mobile.IwMobileApp;

import ui.Button2;
import ui.Icon;
import ui.IconFactory;
import ui.Font;
import ui.Panel;
import ui.Action;

import styles.Style;
import styles.StyleFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class FamilyPanel extends StatusPanel {

    public static String TITLE = "IwFamily (Edição Registro)";
    /**
     * Keyed by the ADMISSIONTYPE value from params, and each value maps a classification ID to its
     * NAME. Being static, entries outlive any one panel until clearCache swaps in a new map.
     */
    private static HashMap<Integer, HashMap> classifCache = new HashMap<>();
    private Button2 evolveButton;
    private Button2 downloadButton;
    private Button2 backButton;
    private Button2 sendButton;
    private Button2 reopenButton;
    private Panel detailPanel;
    private Button2 refreshButton;
    private Button2 menuButton;

    private ComponentFactory2 uiFactory = new ComponentFactory2();
    private Session2 connection = null;
    private HashMap<String, Object> params = null;
    /**
     * Set only after a successful submit. Callers read it through isSent to tell whether the
     * record was sent before the screen closed.
     */
    private boolean sent = false;
    private ArrayList<FamilyExceptionRecord> families = new ArrayList<>();
    /**
     * Stays null until setCloseListener is called, and goToMenu calls it, so the Menu button needs
     * a listener set first.
     */
    private Action closeListener = null;

    /**
     * May be null on entry, in which case createDetailPanel replaces it with a new record. After
     * buildLayout every method sees a non-null family.
     */
    private FamilyExceptionRecord family;

    public FamilyPanel(Session2 connection, ComponentFactory2 uiFactory, HashMap<String, Object> params, FamilyExceptionRecord family) {

        Bb(TITLE);

        this.connection = connection;
        this.uiFactory = uiFactory;
        this.params = params;
        this.family = family;

        IwMobileApp.getInstance().showDebugMenu(this, 1);
        b9(false);

        // buildLayout reads connection, params and family, which must be assigned above before it
        // runs.
        this.initState();
        this.buildLayout();
        this.initEvents();

    }

    private Button2 createSendButton() {

        Style style = StyleFactory.j().g("Button");
        style.C0(ColorPalette.colorForestGreen);
        style.Q0(ColorPalette.colorForestGreen);
        style.l0(4);

        Icon icon = IconFactory.m0('\ue163', style).c0(100);

        Button2 bten = new Button2("Enviar", icon);

        bten.K7(2);

        Style style2 = bten.A2();
        style2.S0(Font.B(64, 0, 8));
        style2.Q0(ColorPalette.colorForestGreen);
        style2.C0(graphics.Colors.a);

        Style style3 = bten.f2();
        style3.S0(Font.B(64, 0, 8));
        style3.Q0(graphics.Colors.a);
        style3.C0(graphics.Colors.a);

        bten.l1().n1((byte) 2);
        bten.l1().d1(0, 0, 2, 2);

        bten.i0(new events.ActionListener() {
            public void actionPerformed(events.ActionEvent e) {
                // On success the collapsed view of the submitted record is added to the detail
                // panel and sent is set before closing. A false result leaves the form open.
                boolean result = family.submitException();

                if (result) {
                    sent = true;
                    detailPanel.i7(family.buildCollapsedPanel());

                    closeForm();
                }
            }
        });

        return bten;
    }

    private Button2 createDownloadButton() {

        Style style = StyleFactory.j().g("Button");
        style.C0(ColorPalette.colorForestGreen);
        style.Q0(ColorPalette.colorForestGreen);
        style.l0(4);

        Icon icon = IconFactory.m0('\ue876', style).c0(100);

        Button2 bten = new Button2("Baixar", icon);

        bten.K7(2);

        Style style2 = bten.A2();
        style2.S0(Font.B(64, 0, 8));
        style2.Q0(ColorPalette.colorForestGreen);
        style2.C0(graphics.Colors.a);

        Style style3 = bten.f2();
        style3.S0(Font.B(64, 0, 8));
        style3.Q0(graphics.Colors.a);
        style3.C0(graphics.Colors.a);

        bten.l1().n1((byte) 2);
        bten.l1().d1(0, 0, 2, 2);

        bten.i0(new events.ActionListener() {
            public void actionPerformed(events.ActionEvent e) {
                // writeOff's boolean decides whether the screen is left; on false it stays open.
                boolean result = family.writeOff();

                if (result) {
                    U9().g(null);
                }
            }
        });

        return bten;
    }

    // Classifications per admission type, cached across instances
    private HashMap loadAdmissionTypes() {

        // Returns null in three cases, none of which is cached, so the next call tries again:
        // params has no ADMISSIONTYPE, the value is not an Integer (the cast fails inside the
        // try), or the query throws.
        HashMap map = null;

        try {

            Integer admissiontype = (Integer) params.get("ADMISSIONTYPE");

            if (admissiontype == null) {
                return map;
            }

            // A cached map is reused without querying. For example, a second panel for admission
            // type 3 gets the map the first one loaded.
            map = classifCache.get(admissiontype);

            if (map != null) {
                return map;
            }

            RecordSet rsfilter = new RecordSet();
            Record rfilter = new Record();
            rfilter.a(new DataField("ADMISSIONTYPE", "Integer", admissiontype));
            rsfilter.a(rfilter);

            RecordSet rs = ComponentFactory.selectRecords(connection, "GLBFAMILYCLASSIF", ComponentFactory.fieldList("ID", "NAME"), rsfilter, "NAME");

            map = new HashMap<>();

            for (Record r : rs.a) {

                // Because this is a HashMap put, a repeated ID keeps the NAME of the last row
                // read.
                map.put(r.c("ID").q(), r.c("NAME").k());

            }

            // The map is cached only after the whole result set was read, so a failure partway
            // through caches nothing.
            classifCache.put(admissiontype, map);

        } catch (Exception e) {
            e.printStackTrace();
            map = null;
        }

        return map;
    }

    public static String translateLabel(Session2 connection, String fieldName) {

        // A translation equal to the key itself counts as missing. Untranslated "familyResponse"
        // matches the second branch case-insensitively and becomes "Resposta". Untranslated
        // "patientName" falls to the else and becomes "PATIENTNAME".
        String value = CacheManager.translate(connection, fieldName);

        if (value == null || value.equals(fieldName)) {
            if ("FAMILYRESPONSEDATE".equalsIgnoreCase(fieldName)) {
                value = "Encerramento";
            } else if ("FAMILYRESPONSE".equalsIgnoreCase(fieldName)) {
                value = "Resposta";
            } else {
                value = fieldName.toUpperCase();
            }
        }

        return value;
    }

    private void buildLayout() {

        Panel formPanel = Y9();
        formPanel.V8(new layouts.BorderLayout());
        // Must run before createButtonPanel, which calls family.getId() and needs the record this
        // may create when none was passed in.
        detailPanel = createDetailPanel();
        formPanel.j7("North", uiFactory.createIcon(FamilyInfoScreen.getLogo()));
        formPanel.j7("Center", detailPanel);
        formPanel.j7("South", createButtonPanel());
    }

    private void goToMenu() {

        // Throws NullPointerException if setCloseListener was never called.
        closeListener.g(null);

    }

    private void initEvents() {

    }

    private void initState() {

    }

    private void closeForm() {

        U9().g(null);
    }

    public static void clearCache() {

        classifCache = new HashMap<>();
    }

    private Panel createDetailPanel() {

        Panel detailsPanel = new Panel(new layouts.BoxLayout(2));

        detailsPanel.b9(true);
        detailsPanel.v2().C0(graphics.Colors.a);
        detailsPanel.v2().I0(150);

        if (family != null) {

            detailsPanel.i7(family.buildExpandedPanel());

        } else {
            // A new record starts with a null third argument and the screen's params. The three
            // inputs below are bound to this record's columns, so Enviar later submits what was
            // entered there.
            family = new FamilyExceptionRecord(connection, uiFactory, null, params);

            detailsPanel.i7(uiFactory.createTextBox(family.getLabel("PATIENTNAME"), family.getColumn("PATIENTNAME"), false));
            // loadAdmissionTypes may return null, which is then passed as the options map.
            detailsPanel.i7(uiFactory.createEntryFormWithMap(connection, family.getLabel("IDFAMILYCLASSIF"), family.getColumn("IDFAMILYCLASSIF"), loadAdmissionTypes(), true));
            detailsPanel.i7(uiFactory.createEditField(family.getLabel("DESCRIPTION"), family.getColumn("DESCRIPTION"), true));

        }

        return detailsPanel;
    }

    private Panel createButtonPanel() {

        // All seven buttons are built every time, and only the ones chosen below are added.
        refreshButton = createRefreshButton();
        menuButton = createMenuButton();
        evolveButton = createEvolveButton();
        downloadButton = createDownloadButton();
        reopenButton = createReopenButton();
        sendButton = createSendButton();
        backButton = createBackButton();
        boolean excepEditEnabled;
        Panel buttonsPanel = new Panel(new layouts.FlowLayout(4));

        // Edit actions on existing records need system parameter CAP_IWFAMILY_ENABLE_EXCEP_EDT to
        // equal "1"; it defaults to "0".
        excepEditEnabled = "1".equals(CacheManager.getSystemParameter(connection, "CAP_IWFAMILY_ENABLE_EXCEP_EDT", "0"));

        buttonsPanel.i7(menuButton);
        // The buttons shown depend on the record. A record without an ID gets Menu, Enviar,
        // Voltar. An existing one with edits enabled and no WRITEOFFDATE gets Menu, Evoluir if
        // enabled, Baixar, Voltar, Atualizar. With WRITEOFFDATE set it gets Menu, Reabrir, Voltar,
        // Atualizar. With edits disabled it gets only Menu, Voltar, Atualizar.
        if (family.getId() == null) {
            buttonsPanel.i7(sendButton);
        } else if (excepEditEnabled) {

            if (family.getValue("WRITEOFFDATE") == null) {

                // Evoluir appears only when CAP_EXCEPTION_ANALITIC is "1". Any other value,
                // including the default "0", hides it.
                String isAnalitic = "1".equals(CacheManager.getSystemParameter(connection, "CAP_EXCEPTION_ANALITIC", "0")) ? "1" : "0";
                if (isAnalitic.equals("1")) {
                    buttonsPanel.i7(evolveButton);
                }
                buttonsPanel.i7(downloadButton);
            } else {
                buttonsPanel.i7(reopenButton);
            }
        }

        buttonsPanel.i7(backButton);

        if (family.getId() != null) {
            buttonsPanel.i7(refreshButton);
        }
        return buttonsPanel;
    }

    private Button2 createEvolveButton() {

        Style style = StyleFactory.j().g("Button");
        style.C0(ColorPalette.colorForestGreen);
        style.Q0(ColorPalette.colorForestGreen);
        style.l0(4);

        Icon icon = IconFactory.m0('\ue745', style).c0(100);

        Button2 bten = new Button2("Evoluir", icon);

        bten.K7(2);

        Style style2 = bten.A2();
        style2.S0(Font.B(64, 0, 8));
        style2.Q0(ColorPalette.colorForestGreen);
        style2.C0(graphics.Colors.a);

        Style style3 = bten.f2();
        style3.S0(Font.B(64, 0, 8));
        style3.Q0(graphics.Colors.a);
        style3.C0(graphics.Colors.a);

        bten.l1().n1((byte) 2);
        bten.l1().d1(0, 0, 2, 2);

        bten.i0(new events.ActionListener() {
            public void actionPerformed(events.ActionEvent e) {
                boolean result = family.saveEvolution();

                if (result) {
                    U9().g(null);
                }
            }
        });

        return bten;
    }

    private Button2 createMenuButton() {

        Style style = StyleFactory.j().g("Button");
        style.C0(ColorPalette.colorForestGreen);
        style.Q0(ColorPalette.colorForestGreen);
        style.l0(4);

        Icon icon = IconFactory.m0('\ue88a', style).c0(100);

        Button2 bten = new Button2("Menu", icon);

        bten.K7(2);

        Style style2 = bten.A2();
        style2.S0(Font.B(64, 0, 8));
        style2.Q0(ColorPalette.colorForestGreen);
        style2.C0(graphics.Colors.a);

        Style style3 = bten.f2();
        style3.S0(Font.B(64, 0, 8));
        style3.Q0(graphics.Colors.a);
        style3.C0(graphics.Colors.a);

        bten.l1().n1((byte) 2);
        // Menu and refresh pass d1 values that differ from the (0, 0, 2, 2) used by the other
        // buttons.
        bten.l1().d1(0, 0, 1, 2);

        bten.i0(new events.ActionListener() {
            public void actionPerformed(events.ActionEvent e) {
                goToMenu();
            }
        });

        return bten;
    }

    private Button2 createRefreshButton() {

        Style style = StyleFactory.j().g("Button");
        style.C0(ColorPalette.colorForestGreen);
        style.Q0(ColorPalette.colorForestGreen);
        style.l0(4);

        Icon icon = IconFactory.m0('\ue5d5', style).c0(100);

        Button2 bten = new Button2("Atualizar", icon);

        bten.K7(2);

        Style style2 = bten.A2();
        style2.S0(Font.B(64, 0, 8));
        style2.Q0(ColorPalette.colorForestGreen);
        style2.C0(graphics.Colors.a);

        Style style3 = bten.f2();
        style3.S0(Font.B(64, 0, 8));
        style3.Q0(graphics.Colors.a);
        style3.C0(graphics.Colors.a);

        bten.l1().n1((byte) 2);
        bten.l1().d1(0, 0, 2, 1);

        bten.i0(new events.ActionListener() {
            public void actionPerformed(events.ActionEvent e) {

                // The button is added only when an ID exists, and this check also guards the
                // reload.
                if (family.getId() != null) {
                    reloadFamily();
                    detailPanel.B8();
                    // The expanded panel is built after reloadFamily, so it shows the values just
                    // copied into family.
                    detailPanel.i7(family.buildExpandedPanel());

                    Y9().Q7();
                }

            }
        });

        return bten;
    }

    private Button2 createReopenButton() {

        Style style = StyleFactory.j().g("Button");
        style.C0(ColorPalette.colorForestGreen);
        style.Q0(ColorPalette.colorForestGreen);
        style.l0(4);

        Icon icon = IconFactory.m0((char) 0xF1CE, style).c0(100);

        Button2 bten = new Button2("Reabrir", icon);

        bten.K7(2);

        Style style2 = bten.A2();
        style2.S0(Font.B(64, 0, 8));
        style2.Q0(ColorPalette.colorForestGreen);
        style2.C0(graphics.Colors.a);

        Style style3 = bten.f2();
        style3.S0(Font.B(64, 0, 8));
        style3.Q0(graphics.Colors.a);
        style3.C0(graphics.Colors.a);

        bten.l1().n1((byte) 2);
        bten.l1().d1(0, 0, 2, 2);

        bten.i0(new events.ActionListener() {
            public void actionPerformed(events.ActionEvent e) {
                boolean result = family.reverseWriteOff();

                if (result) {
                    U9().g(null);
                }
            }
        });

        return bten;
    }

    private Button2 createBackButton() {

        Style style = StyleFactory.j().g("Button");
        style.C0(ColorPalette.colorForestGreen);
        style.Q0(ColorPalette.colorForestGreen);
        style.l0(4);

        Icon icon = IconFactory.m0('\ue5c4', style).c0(100);

        Button2 bten = new Button2("Voltar", icon);

        bten.K7(2);

        Style style2 = bten.A2();
        style2.S0(Font.B(64, 0, 8));
        style2.Q0(ColorPalette.colorForestGreen);
        style2.C0(graphics.Colors.a);

        Style style3 = bten.f2();
        style3.S0(Font.B(64, 0, 8));
        style3.Q0(graphics.Colors.a);
        style3.C0(graphics.Colors.a);

        bten.l1().n1((byte) 2);
        bten.l1().d1(0, 0, 2, 2);

        bten.i0(new events.ActionListener() {
            public void actionPerformed(events.ActionEvent e) {
                closeForm();
            }
        });

        return bten;
    }

    public void reloadFamily() {

        try {
            RecordSet rsfilter = new RecordSet();
            Record rfilter = new Record();
            rsfilter.a(rfilter);
            // The filter is a single record holding the current ID as a Long field.
            rfilter.a(new DataField("ID", "Long", family.getId()));

            Map<String, Object> params = new HashMap<>();
            params.put("rsInput", new RecordSet());
            params.put("rsFilter", rsfilter);

            // The service is called with an empty rsInput and the ID filter, and the record set is
            // read from the rsResult entry of the returned map.
            RecordSet rs = (RecordSet) connection.b("BOGetCapExec", "NetGetExeCareProgram", "GetException", params).get("rsResult");

            // Only an exact single match is applied; zero or several rows leave family untouched.
            if (rs.a.size() == 1) {

                Record r = rs.a.get(0);

                for (DataField f : r.a) {

                    // Copies each returned field by name onto family, overwriting any value
                    // already held.
                    family.setValue(f.g(), f.q());

                }
            }

        } catch (Exception e) {

        }
    }

    public FamilyExceptionRecord getFamily() {
        // Returns the record created in createDetailPanel when none was passed to the constructor.
        return family;
    }

    public boolean isSent() {
        return sent;
    }

    public void setCloseListener(Action closeListener) {
        this.closeListener = closeListener;
    }

}
