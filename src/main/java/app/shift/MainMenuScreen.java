/*
 * Main menu with four action buttons stacked in a grid and a bottom bar holding help and settings
 * buttons. The constructor runs initComponents, then buildLayout, then setupHooks. initComponents
 * reads two customer URLs from a parameter table into configValues and creates the buttons. The
 * cleanup and checklist buttons first call findOpenShift, which asks the backend for the current
 * user's shift item that has started but not ended, and they refuse to open without one. The
 * shifts button opens its screen directly. Every sub-screen gets a "Voltar" action pointing back
 * to this menu, and help opens a dialog whose buttons use the URLs cached in configValues.
 */
package app.shift;

import api.DataField;
import api.Record;
import api.RecordSet;
import api.ServiceException;
import api.Session2;
import api.Session2;

import app.admission.StatusPanel;
import app.model.DialogOptions;
import app.model.MessageBox;
import app.model.MessageType;
import app.pdf.SettingsHandler;
import app.pdf.StyledButton;
import com.iw.mobile.ColorPalette;
import ui.Icon;
import ui.Button;
import ui.Button2;
import ui.Action;
import ui.Panel;
import ui.Dialogs;
import ui.Application;
import ui.Font;
import ui.IconFactory;
import ui.Screen;

import java.util.HashMap;
import java.util.Map;

public class MainMenuScreen extends StatusPanel {
    private Button2 settingsButton;
    private SettingsHandler settingsModel;
    private Button2 helpButton;
    /**
     * Filled once at construction and never reloaded. A key is present only if its parameter came
     * back from the query, so a missing or failed lookup leaves the URL buttons showing their "not
     * defined" messages.
     */
    private HashMap configValues;

    
    // Layout
    Panel menuPanel;
    
    Button shiftsButton;
    Button startCleanupButton;
    Button checklistButton;
    Button endCleanupButton;
    /**
     * One session object serves the parameter query and the shift lookup, and is handed to every
     * sub-screen.
     */
    Session2 session = new Session2(-1L, "");

    
    
    public MainMenuScreen() {
        this.Bb(translate("TT_IwCare_App"));
        this.initComponents();
        // Must run after initComponents, because it adds the button fields to the panels and would
        // otherwise add nulls.
        this.buildLayout();
        this.setupHooks();
    }
    
    
    private void initComponents() {
        this.configValues = this.loadConfig();
        
        this.shiftsButton = this.createShiftsButton();
        this.startCleanupButton = this.createStartCleanupButton();
        this.checklistButton = this.createChecklistButton();
        this.endCleanupButton = this.createEndCleanupButton();
        this.helpButton = this.createHelpButton();
        this.settingsButton = this.createSettingsButton();
        // Created after settingsButton, which is fine because that button's listener reads
        // settingsModel only when clicked.
        this.settingsModel = new SettingsHandler();
    }
    
    
    /**
     * Builds a filter record set with one record per wanted NAME and runs a GetRecord on
     * IFRPARAMETER ordered by NAME. It then copies each matching ParamValue into a fresh map. If
     * the service throws, the alert is shown and an empty map is returned.
     */
    private HashMap loadConfig() {
        HashMap conf = new HashMap();
        RecordSet data = new RecordSet();
        DataField f1 = new DataField("NAME", "String", "IW_DOC_URL_CUSTOMER");
        DataField f2 = new DataField("NAME", "String", "IW_CHANNEL_URL_CUSTOMER");

        Record r1 = new Record();
        r1.addField(f1);
        
        Record r2 = new Record();
        r2.addField(f2);
        
        data.addRecord(r1);
        data.addRecord(r2);
        
        Map<String, Object> params = new HashMap<>();
        params.put("TableName", "IFRPARAMETER");
        params.put("rsFilter", data);
        params.put("rsInput", new RecordSet());
        params.put("OrderBy", "NAME");
        params.put("Security", 0);
        
        
        try {
            Map output = this.session.execute("BOGetDpcExec", "MtsGetExeDpcTable", "GetRecord", params);
            RecordSet rs = (RecordSet)output.get("rsResult");
            
            if (rs != null) {
                // Both names are tested against every record, ignoring case. If two records share
                // a name, the later one's value overwrites the earlier one.
                for (Record r : rs.records) {
                        if (r.getField("Name").asString().equalsIgnoreCase("IW_DOC_URL_CUSTOMER"))
                            conf.put("IW_DOC_URL_CUSTOMER", r.getField("ParamValue").asString());
                        
                        if (r.getField("Name").asString().equalsIgnoreCase("IW_CHANNEL_URL_CUSTOMER"))
                            conf.put("IW_CHANNEL_URL_CUSTOMER", r.getField("ParamValue").asString());
                    }
            }
        } catch (ServiceException se) {
            Dialogs.Kc("Alerta", se.getError().getText(), "OK", null);
        }
        
        return conf;
    }
    
    
    private void openManual() {
        try {
            // The current screen is captured before the dialog is shown, so the back action
            // returns to the screen that was active when help was pressed.
            final Screen me = Application.f0().Q();
            Dialogs md = this.createManualScreen();

            md.Ib();
            md.kb(new Action(this.translate("TT_Back")){
                public void g(events.ActionEvent e) {
                    me.Kb();
                    
                }
            });
            
        } catch(Exception ex) {
            // Any exception while building or showing the manual dialog becomes an error message
            // instead of escaping the listener.
            MessageBox.show(MessageType.ERROR, DialogOptions.OK, ex.getMessage());
        }
    }
       
        
    /**
     * Same styling and shift check as the start button; only the title and the final false
     * argument to CleanupScreen differ.
     */
    private Button createEndCleanupButton() {
        StyledButton button = new StyledButton("Registrar Término da Limpeza");
        styles.Style style = button.l1();
        style.K0(styles.RoundRectBorder.J0().W0(0).X0(0).V0(null)); // Remove espaçamentos
        style.C0(ColorPalette.colorTeal);
        style.Q0(graphics.Colors.d);        
        style.I0(200);
        style.G1((byte) 2);
        style.w1(2, 2, 2, 2);
        style.n1((byte) 2);
        style.d1(1, 1, 1, 1);
        style.l0(4);
        style.S0(Font.B(64, 1, 0));
        
        button.t(new events.ActionListener(){
            private void openCleanup() {
                // The open shift is looked up at click time, so entering a shift from the shifts
                // screen takes effect without rebuilding this menu.
                Long x = MainMenuScreen.this.findOpenShift();
                if (x == null) {
                    MessageBox.show(MessageType.INFORMATION, DialogOptions.OK, "Realize a entrada em um plantão antes de executar esta operação.");
                    return;
                }
                
                // The shift id found above is passed on, and the boolean tells CleanupScreen this
                // is the end registration (true is used for the start).
                Screen newScreen = new CleanupScreen(session, "Registrar Término da Limpeza", x, false);
                newScreen.kb(new Action("Voltar"){
                    public void g(events.ActionEvent e) {
                        // The back action always targets this menu instance, not whichever screen
                        // happened to be current.
                        MainMenuScreen.this.Kb();
                    }
                });
                newScreen.Ib();
            }
            
            public void actionPerformed(events.ActionEvent e) {
                this.openCleanup();
            }
             
        });
        
        return button;
    }
    
    
    /**
     * Same as the end button except the title and the true flag passed to CleanupScreen.
     */
    private Button createStartCleanupButton() {
        StyledButton button = new StyledButton("Registrar Início da Limpeza");
        styles.Style style = button.l1();
        style.K0(styles.RoundRectBorder.J0().W0(0).X0(0).V0(null)); // Remove espaçamentos
        style.C0(ColorPalette.colorTeal);
        style.Q0(graphics.Colors.d);        
        style.I0(200);
        style.G1((byte) 2);
        style.w1(2, 2, 2, 2);
        style.n1((byte) 2);
        style.d1(1, 1, 1, 1);
        style.l0(4);
        style.S0(Font.B(64, 1, 0));
        
        button.t(new events.ActionListener(){
            private void openCleanup() {
                Long x = MainMenuScreen.this.findOpenShift();
                if (x == null) {
                    MessageBox.show(MessageType.INFORMATION, DialogOptions.OK, "Realize a entrada em um plantão antes de executar esta operação.");
                    return;
                }
                
                Screen newScreen = new CleanupScreen(session, "Registrar Início da Limpeza", x, true);
                newScreen.kb(new Action("Voltar"){
                    public void g(events.ActionEvent e) {
                        MainMenuScreen.this.Kb();
                    }
                });
                newScreen.Ib();
            }
            
            public void actionPerformed(events.ActionEvent e) {
                this.openCleanup();
            }
             
        });
        
        return button;
    }
    
    
    /**
     * Requires an open shift just like the cleanup buttons, but CleaningActivitiesView receives
     * only the session and title, not the shift id.
     */
    private Button createChecklistButton() {
        StyledButton button = new StyledButton("Registrar CheckList");
        styles.Style style = button.l1();
        style.K0(styles.RoundRectBorder.J0().W0(0).X0(0).V0(null)); // Remove espaçamentos
        style.C0(ColorPalette.colorTeal);
        style.Q0(graphics.Colors.d);        
        style.I0(200);
        style.G1((byte) 2);
        style.w1(2, 2, 2, 2);
        style.n1((byte) 2);
        style.d1(1, 1, 1, 1);
        style.l0(4);
        style.S0(Font.B(64, 1, 0));
        
        button.t(new events.ActionListener(){
            private void openChecklist() {
                Long x = MainMenuScreen.this.findOpenShift();
                if (x == null) {
                    MessageBox.show(MessageType.INFORMATION, DialogOptions.OK, "Realize a entrada em um plantão antes de executar esta operação.");
                    return;
                }
                
                Screen newScreen = new CleaningActivitiesView(session, "Registrar CheckList");
                newScreen.kb(new Action("Voltar"){
                    public void g(events.ActionEvent e) {
                        MainMenuScreen.this.Kb();
                    }
                });
                newScreen.Ib();
            }
            
            public void actionPerformed(events.ActionEvent e) {
                this.openChecklist();
            }
             
        });
        
        return button;
    }
    
    
    /**
     * Unlike the other three menu buttons, this one opens its screen without checking for an open
     * shift.
     */
    private Button createShiftsButton() {
        StyledButton button = new StyledButton("Plantões do Profissional");
        styles.Style style = button.l1();
        style.K0(styles.RoundRectBorder.J0().W0(0).X0(0).V0(null)); // Remove espaçamentos
        style.C0(ColorPalette.colorTeal);
        style.Q0(graphics.Colors.d);        
        style.I0(200);
        style.G1((byte) 2);
        style.w1(2, 2, 2, 2);
        style.n1((byte) 2);
        style.d1(1, 1, 1, 1);
        style.l0(4);
        style.S0(Font.B(64, 1, 0));
        
        button.t(new events.ActionListener(){   
            private void openShifts() {                
                Screen newScreen = new ShiftPanel(session, "Plantões do Profissional");
                newScreen.kb(new Action("Voltar"){
                    public void g(events.ActionEvent e) {
                        MainMenuScreen.this.Kb();
                    }
                });
                newScreen.Ib();
            }
            
            public void actionPerformed(events.ActionEvent e) {
                this.openShifts();
            }
             
        });
        
        return button;
    }
    

    /**
     * Builds a vertical dialog with three buttons. Channel opens its URL directly. Docs opens its
     * URL only after Application.f0().p(url) returns true. Close acts on the dialog itself through
     * md, which is why md is final.
     */
    private Dialogs createManualScreen() {
        final Dialogs md = new Dialogs(layouts.BoxLayout.v());

        md.Bb("Manual Acme");
        StyledButton channel = new StyledButton("Canal Educacional");
        styles.Style s1 = channel.l1();
        s1.K0(styles.RoundRectBorder.J0().W0(0).X0(0).V0(null)); // Remove espaçamentos
        s1.C0(ColorPalette.colorTeal);
        s1.Q0(graphics.Colors.d);
        s1.I0(200);
        s1.G1((byte) 2);
        s1.w1(0, 0, 1, 1);
        s1.n1((byte) 2);
        s1.d1(2, 1, 3, 3);
        s1.l0(4);
        s1.S0(Font.B(64, 1, 0));
                
        channel.t(new events.ActionListener(){
            public void actionPerformed(events.ActionEvent e) {
                String url = null;
                // The key can be absent if the parameter was missing or loadConfig failed. Null,
                // empty or whitespace-only values all lead to the message.
                if (MainMenuScreen.this.configValues.containsKey("IW_CHANNEL_URL_CUSTOMER"))
                    url = (String)MainMenuScreen.this.configValues.get("IW_CHANNEL_URL_CUSTOMER");
                    
                if (url == null || url.trim().length() == 0) {
                    MessageBox.show(MessageType.INFORMATION, DialogOptions.OK, "O endereço do canal não foi definido.");
                } else
                    Application.f0().D(url);
            }
        });
        
        
        StyledButton docs = new StyledButton("Manual de Procedimentos");
        styles.Style s2 = docs.l1();
        s2.K0(styles.RoundRectBorder.J0().W0(0).X0(0).V0(null)); // Remove espaçamentos
        s2.C0(ColorPalette.colorTeal);
        s2.Q0(graphics.Colors.d);
        s2.I0(200);
        s2.G1((byte) 2);
        s2.w1(0, 0, 1, 1);
        s2.n1((byte) 2);
        s2.d1(1, 4, 3, 3);
        s2.l0(4);
        s2.S0(Font.B(64, 1, 0));
        
        docs.t(new events.ActionListener(){
            public void actionPerformed(events.ActionEvent e) {
                String url = null;
                if (MainMenuScreen.this.configValues.containsKey("IW_DOC_URL_CUSTOMER"))
                    url = (String)MainMenuScreen.this.configValues.get("IW_DOC_URL_CUSTOMER");
        
                if (url == null || url.trim().length() == 0)
                    MessageBox.show(MessageType.INFORMATION, DialogOptions.OK, "O endereço da página não foi definido.");
                else {
                    // A null result is treated like false: nothing opens and no message is shown.
                    Boolean r = Application.f0().p(url);
                    
                    if (r != null && r) {
                        // Only failures from the launch itself are caught here and reported with
                        // the exception message.
                        try {   
                            Application.f0().D(url); 
                        } catch(Exception ex) {
                            MessageBox.show(MessageType.INFORMATION, DialogOptions.OK, "Erro ao lançar a página: " + ex.getMessage()); 
                        }
                    }
                }
            }
        });
        
        
        StyledButton close = new StyledButton("Fechar");
        styles.Style s3 = close.l1();
        s3.K0(styles.RoundRectBorder.J0().W0(0).X0(0).V0(null)); // Remove espaçamentos
        s3.C0(ColorPalette.colorTeal);
        s3.Q0(graphics.Colors.d);
        s3.I0(200);
        s3.G1((byte) 2);
        s3.w1(0, 0, 1, 1);
        s3.n1((byte) 2);
        s3.d1(1, 2, 3, 3);
        s3.l0(4);
        s3.S0(Font.B(64, 1, 0));
        close.C6(true);
        close.t(new events.ActionListener(){
            public void actionPerformed(events.ActionEvent e) {
                md.E9();
            }
        });
        
        md.d7(channel);
        md.d7(docs);
        md.d7(close);
        
        return md;
    }
    

    /**
     * Icon-and-label button whose click delegates to openManual.
     */
    private Button2 createHelpButton() {
        styles.Style s = styles.StyleFactory.j().g("Button");
        s.C0(ColorPalette.colorForestGreen);
        s.Q0(ColorPalette.colorForestGreen);
        s.l0(4);
        Icon icon = IconFactory.m0('\uE8FD', s).c0(100);
        Button2 c = new Button2("Ajuda", icon);
        c.l1().l0(4);
        c.K7(2);
        styles.Style fc = c.A2();
        fc.S0(Font.B(64, 0, 8));
        fc.Q0(ColorPalette.colorForestGreen);
        fc.C0(graphics.Colors.d);
        styles.Style pc = c.f2();
        pc.S0(Font.B(64, 0, 8));
        pc.Q0(graphics.Colors.a);
        pc.C0(graphics.Colors.a);
        c.l1().l0(4);
        
        c.i0(new events.ActionListener(){
            public void actionPerformed(events.ActionEvent e) {
                MainMenuScreen.this.openManual();
            }
        });
        return c;
    }
    
    /**
     * Each click asks settingsModel for a listener through t8() and forwards the same event to it,
     * so the settings behaviour lives entirely in SettingsHandler.
     */
    private Button2 createSettingsButton() {
        styles.Style s = styles.StyleFactory.j().g("Button");
        s.C0(ColorPalette.colorForestGreen);
        s.Q0(ColorPalette.colorForestGreen);
        s.l0(4);
        Icon icon = IconFactory.m0('\uE8B8', s).c0(100);
        Button2 c = new Button2("Ajustes", icon);
        c.K7(2);
        styles.Style fc = c.A2();
        fc.S0(Font.B(64, 0, 8));
        fc.Q0(ColorPalette.colorForestGreen);
        fc.C0(graphics.Colors.a);
        styles.Style pc = c.f2();
        pc.S0(Font.B(64, 0, 8));
        pc.Q0(graphics.Colors.a);
        pc.C0(graphics.Colors.a);
        c.l1().l0(4);
        
        c.i0(new events.ActionListener(){
            public void actionPerformed(events.ActionEvent e) {
                events.ActionListener ac = MainMenuScreen.this.settingsModel.t8();
                ac.g(e);
            }
        });
        return c;
    }
    
    
    /**
     * Sends a single WHERE filter for CAPSHIFTITEM ordered by ID and returns the first row's ID,
     * or null when there is no row or the service fails, after showing the error. For user id 42
     * the condition reads "idprofessional = 42 and profrealizedstart is not null and
     * profrealizedend is null". If several shifts match, the ID ordering makes the first row the
     * one returned.
     */
    private Long findOpenShift() {
        Long x = null;
        String condition = "idprofessional = " + this.session.getUserId() + " and profrealizedstart is not null and profrealizedend is null";
        RecordSet o1 = new RecordSet();
        DataField f1 = new DataField("WHERE", "String", condition);
        Record r1 = new Record();
        r1.addField(f1);
        o1.addRecord(r1);

        Map<String, Object> params = new HashMap<>();
        params.put("TableName", "CAPSHIFTITEM");
        params.put("rsFilter", o1);
        params.put("rsInput", new RecordSet());
        params.put("OrderBy", "ID");
        params.put("Security", 0);

        try {
            Map output = this.session.execute("BOGetDpcExec", "MtsGetExeDpcTable", "GetRecord", params);
            RecordSet rs = (RecordSet)output.get("rsResult");
            // The ID value is cast straight to Long, so the field must hold a Long for this to
            // succeed.
            if (rs != null && rs.records.size() > 0)
                x = (Long)rs.records.get(0).getField("ID").getValue();
        } catch (ServiceException se) {
            MessageBox.show(MessageType.ERROR, DialogOptions.OK, se.getMessage());
        }
        
        return x;
    }

    
    private void buildLayout() {
        this.V8(new layouts.BorderLayout());
        
        // Four rows, one column: the menu buttons appear top to bottom in the order they are added
        // below.
        this.menuPanel = new Panel(new layouts.GridLayout(4, 1));
        this.menuPanel.l1().l0(4);
        this.menuPanel.l1().n1((byte) 2);
        this.menuPanel.l1().d1(12, 12, 3, 3);
        this.menuPanel.i7(this.shiftsButton);
        this.menuPanel.i7(this.startCleanupButton);
        this.menuPanel.i7(this.checklistButton);
        this.menuPanel.i7(this.endCleanupButton);
        
        Panel p = new Panel(new layouts.GridLayout(1, 4));
        styles.Style ps = p.l1();
        
        ps.n1((byte) 2);
        ps.d1(0, 1, 3, 3);
        
        Panel pborda = new Panel(new layouts.BorderLayout());
        styles.Style pbs = pborda.l1();
        styles.Border cbb = styles.Border.E(1, graphics.Colors.a);
        styles.Border css = styles.Border.p();
        pbs.K0(styles.Border.i(cbb, css, css, css));
        pbs.n1((byte) 2);
        pbs.d1(0, 0, 3, 3);
        
        p.i7(this.helpButton);
        // Two empty-label buttons fill the middle cells of the 1x4 grid, so help and settings land
        // in the outer cells.
        p.i7(new Button2(""));
        p.i7(new Button2(""));
        p.i7(this.settingsButton);
        
        pborda.j7("Center", p);
        
        Panel cp = new Panel(layouts.BoxLayout.s());
        cp.d7(this.menuPanel);
        
       this.j7("Center", cp);
       
       this.j7("South", pborda);
    }
    
    private void setupHooks() {
    }
}
