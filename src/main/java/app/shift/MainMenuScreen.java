package app.shift;

import api.DataField;
import api.Record;
import api.RecordSet;
import api.ServiceException;
import api.Session;
import api.Session2;

import app.admission.StatusPanel;
import app.model.DialogOptions;
import app.model.MessageBox;
import app.model.MessageType;
import app.pdf.SettingsHandler;
import app.pdf.StyledButton;
import com.iw.mobile.ColorPalette;
import h1.c0_2;
import h1.g_2;
import h1.h0_2;
import h1.n_2;
import h1.r_2;
import h1.t_2;
import h1.u_2;
import h1.x_2;
import h1.y_2;
import h1.z_2;

import java.util.HashMap;
import java.util.Map;

/**
 * Main menu: four action buttons stacked in the centre, with help and settings in a bordered bar
 * at the bottom.
 */
public class MainMenuScreen extends StatusPanel {
    private h0_2 settingsButton;
    private SettingsHandler settingsModel;
    private h0_2 helpButton;
    private HashMap configValues;

    
    // Layout
    r_2 menuPanel;
    
    g_2 shiftsButton;
    g_2 startCleanupButton;
    g_2 checklistButton;
    g_2 endCleanupButton;
    /**
     * Every service call here and every screen opened from this menu uses this one session.
     */
    Session2 session = new Session(-1L, "");

    
    
    /**
     * initComponents must run before buildLayout, because the layout adds the buttons it creates.
     * The configuration is fetched from the service at this point, while the screen is being
     * built.
     */
    public MainMenuScreen() {
        this.Bb(translate("TT_IwCare_App"));
        this.initComponents();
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
        this.settingsModel = new SettingsHandler();
    }
    
    
    /**
     * Fetches two named parameters, with one filter record per name. Only names the service
     * returns end up in the map. On a ServiceException an alert is shown and the map stays empty,
     * so both manual buttons then report that no address is defined.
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
                for (Record r : rs.records) {
                        // Names are matched ignoring case and stored under the upper-case keys the
                        // manual buttons look up.
                        if (r.getField("Name").asString().equalsIgnoreCase("IW_DOC_URL_CUSTOMER"))
                            conf.put("IW_DOC_URL_CUSTOMER", r.getField("ParamValue").asString());
                        
                        if (r.getField("Name").asString().equalsIgnoreCase("IW_CHANNEL_URL_CUSTOMER"))
                            conf.put("IW_CHANNEL_URL_CUSTOMER", r.getField("ParamValue").asString());
                    }
            }
        } catch (ServiceException se) {
            t_2.Kc("Alerta", se.getError().getText(), "OK", null);
        }
        
        return conf;
    }
    
    
    private void openManual() {
        try {
            // Captured before the manual is shown, so Back returns to the form that was current
            // when help was pressed.
            final z_2 me = u_2.f0().Q();
            t_2 md = this.createManualScreen();

            md.Ib();
            md.kb(new n_2(this.translate("TT_Back")){
                public void g(j1.a_2 e) {
                    me.Kb();
                    
                }
            });
            
        } catch(Exception ex) {
            MessageBox.show(MessageType.ERROR, DialogOptions.OK, ex.getMessage());
        }
    }
       
        
    private g_2 createEndCleanupButton() {
        StyledButton button = new StyledButton("Registrar Término da Limpeza");
        o1.g_2 style = button.l1();
        style.K0(o1.f_2.J0().W0(0).X0(0).V0(null)); // Remove espaçamentos
        style.C0(ColorPalette.colorTeal);
        style.Q0(g0.a_2.d);        
        // The four menu buttons share exactly this style. A change to one should be repeated in
        // the others to keep them uniform.
        style.I0(200);
        style.G1((byte) 2);
        style.w1(2, 2, 2, 2);
        style.n1((byte) 2);
        style.d1(1, 1, 1, 1);
        style.l0(4);
        style.S0(x_2.B(64, 1, 0));
        
        button.t(new j1.b_2(){
            private void openCleanup() {
                // Null means either that no shift is open or that the lookup failed. After a
                // failure the user sees the error and then this message as well.
                Long x = MainMenuScreen.this.findOpenShift();
                if (x == null) {
                    MessageBox.show(MessageType.INFORMATION, DialogOptions.OK, "Realize a entrada em um plantão antes de executar esta operação.");
                    return;
                }
                
                // False marks the end of cleanup. The start button passes true to the same screen.
                z_2 newScreen = new CleanupScreen(session, "Registrar Término da Limpeza", x, false);
                newScreen.kb(new n_2("Voltar"){
                    public void g(j1.a_2 e) {
                        MainMenuScreen.this.Kb();
                    }
                });
                newScreen.Ib();
            }
            
            public void g(j1.a_2 e) {
                this.openCleanup();
            }
             
        });
        
        return button;
    }
    
    
    private g_2 createStartCleanupButton() {
        StyledButton button = new StyledButton("Registrar Início da Limpeza");
        o1.g_2 style = button.l1();
        style.K0(o1.f_2.J0().W0(0).X0(0).V0(null)); // Remove espaçamentos
        style.C0(ColorPalette.colorTeal);
        style.Q0(g0.a_2.d);        
        style.I0(200);
        style.G1((byte) 2);
        style.w1(2, 2, 2, 2);
        style.n1((byte) 2);
        style.d1(1, 1, 1, 1);
        style.l0(4);
        style.S0(x_2.B(64, 1, 0));
        
        button.t(new j1.b_2(){
            private void openCleanup() {
                Long x = MainMenuScreen.this.findOpenShift();
                if (x == null) {
                    MessageBox.show(MessageType.INFORMATION, DialogOptions.OK, "Realize a entrada em um plantão antes de executar esta operação.");
                    return;
                }
                
                z_2 newScreen = new CleanupScreen(session, "Registrar Início da Limpeza", x, true);
                newScreen.kb(new n_2("Voltar"){
                    public void g(j1.a_2 e) {
                        MainMenuScreen.this.Kb();
                    }
                });
                newScreen.Ib();
            }
            
            public void g(j1.a_2 e) {
                this.openCleanup();
            }
             
        });
        
        return button;
    }
    
    
    private g_2 createChecklistButton() {
        StyledButton button = new StyledButton("Registrar CheckList");
        o1.g_2 style = button.l1();
        style.K0(o1.f_2.J0().W0(0).X0(0).V0(null)); // Remove espaçamentos
        style.C0(ColorPalette.colorTeal);
        style.Q0(g0.a_2.d);        
        style.I0(200);
        style.G1((byte) 2);
        style.w1(2, 2, 2, 2);
        style.n1((byte) 2);
        style.d1(1, 1, 1, 1);
        style.l0(4);
        style.S0(x_2.B(64, 1, 0));
        
        button.t(new j1.b_2(){
            private void openChecklist() {
                Long x = MainMenuScreen.this.findOpenShift();
                if (x == null) {
                    MessageBox.show(MessageType.INFORMATION, DialogOptions.OK, "Realize a entrada em um plantão antes de executar esta operação.");
                    return;
                }
                
                // An open shift is required here, but its id is not passed to the checklist
                // screen.
                z_2 newScreen = new CleaningActivitiesView(session, "Registrar CheckList");
                newScreen.kb(new n_2("Voltar"){
                    public void g(j1.a_2 e) {
                        MainMenuScreen.this.Kb();
                    }
                });
                newScreen.Ib();
            }
            
            public void g(j1.a_2 e) {
                this.openChecklist();
            }
             
        });
        
        return button;
    }
    
    
    private g_2 createShiftsButton() {
        StyledButton button = new StyledButton("Plantões do Profissional");
        o1.g_2 style = button.l1();
        style.K0(o1.f_2.J0().W0(0).X0(0).V0(null)); // Remove espaçamentos
        style.C0(ColorPalette.colorTeal);
        style.Q0(g0.a_2.d);        
        style.I0(200);
        style.G1((byte) 2);
        style.w1(2, 2, 2, 2);
        style.n1((byte) 2);
        style.d1(1, 1, 1, 1);
        style.l0(4);
        style.S0(x_2.B(64, 1, 0));
        
        button.t(new j1.b_2(){   
            private void openShifts() {                
                // No open shift is required for this screen.
                z_2 newScreen = new ShiftPanel(session, "Plantões do Profissional");
                newScreen.kb(new n_2("Voltar"){
                    public void g(j1.a_2 e) {
                        MainMenuScreen.this.Kb();
                    }
                });
                newScreen.Ib();
            }
            
            public void g(j1.a_2 e) {
                this.openShifts();
            }
             
        });
        
        return button;
    }
    

    /**
     * A new manual form is built each time help is pressed.
     */
    private t_2 createManualScreen() {
        final t_2 md = new t_2(m1.b_2.v());

        md.Bb("Manual Acme");
        StyledButton channel = new StyledButton("Canal Educacional");
        o1.g_2 s1 = channel.l1();
        s1.K0(o1.f_2.J0().W0(0).X0(0).V0(null)); // Remove espaçamentos
        s1.C0(ColorPalette.colorTeal);
        s1.Q0(g0.a_2.d);
        s1.I0(200);
        s1.G1((byte) 2);
        s1.w1(0, 0, 1, 1);
        s1.n1((byte) 2);
        s1.d1(2, 1, 3, 3);
        s1.l0(4);
        s1.S0(x_2.B(64, 1, 0));
                
        channel.t(new j1.b_2(){
            public void g(j1.a_2 e) {
                String url = null;
                if (MainMenuScreen.this.configValues.containsKey("IW_CHANNEL_URL_CUSTOMER"))
                    url = (String)MainMenuScreen.this.configValues.get("IW_CHANNEL_URL_CUSTOMER");
                    
                // A missing key, a null value and a blank value all give the same message.
                if (url == null || url.trim().length() == 0) {
                    MessageBox.show(MessageType.INFORMATION, DialogOptions.OK, "O endereço do canal não foi definido.");
                } else
                    u_2.f0().D(url);
            }
        });
        
        
        StyledButton docs = new StyledButton("Manual de Procedimentos");
        o1.g_2 s2 = docs.l1();
        app.allergy.K0(o1.f_2.J0().W0(0).X0(0).V0(null)); // Remove espaçamentos
        app.allergy.C0(ColorPalette.colorTeal);
        app.allergy.Q0(g0.a_2.d);
        app.allergy.I0(200);
        app.allergy.G1((byte) 2);
        s2.w1(0, 0, 1, 1);
        s2.n1((byte) 2);
        s2.d1(1, 4, 3, 3);
        s2.l0(4);
        app.allergy.S0(x_2.B(64, 1, 0));
        
        docs.t(new j1.b_2(){
            public void g(j1.a_2 e) {
                String url = null;
                if (MainMenuScreen.this.configValues.containsKey("IW_DOC_URL_CUSTOMER"))
                    url = (String)MainMenuScreen.this.configValues.get("IW_DOC_URL_CUSTOMER");
        
                if (url == null || url.trim().length() == 0)
                    MessageBox.show(MessageType.INFORMATION, DialogOptions.OK, "O endereço da página não foi definido.");
                else {
                    // The page opens only when this returns true. Null or false leaves the user
                    // without any message.
                    Boolean r = u_2.f0().p(url);
                    
                    if (r != null && r) {
                        try {   
                            u_2.f0().D(url); 
                        } catch(Exception ex) {
                            MessageBox.show(MessageType.INFORMATION, DialogOptions.OK, "Erro ao lançar a página: " + ex.getMessage()); 
                        }
                    }
                }
            }
        });
        
        
        StyledButton close = new StyledButton("Fechar");
        o1.g_2 s3 = close.l1();
        s3.K0(o1.f_2.J0().W0(0).X0(0).V0(null)); // Remove espaçamentos
        s3.C0(ColorPalette.colorTeal);
        s3.Q0(g0.a_2.d);
        s3.I0(200);
        s3.G1((byte) 2);
        s3.w1(0, 0, 1, 1);
        s3.n1((byte) 2);
        s3.d1(1, 2, 3, 3);
        s3.l0(4);
        s3.S0(x_2.B(64, 1, 0));
        close.C6(true);
        close.t(new j1.b_2(){
            public void g(j1.a_2 e) {
                md.E9();
            }
        });
        
        md.d7(channel);
        md.d7(docs);
        md.d7(close);
        
        return md;
    }
    

    private h0_2 createHelpButton() {
        o1.g_2 s = o1.j_2.j().g("Button");
        s.C0(ColorPalette.colorForestGreen);
        s.Q0(ColorPalette.colorForestGreen);
        s.l0(4);
        c0_2 icon = y_2.m0('\uE8FD', s).c0(100);
        h0_2 c = new h0_2("Ajuda", icon);
        c.l1().l0(4);
        c.K7(2);
        o1.g_2 fc = c.A2();
        fc.S0(x_2.B(64, 0, 8));
        fc.Q0(ColorPalette.colorForestGreen);
        fc.C0(g0.a_2.d);
        o1.g_2 pc = c.f2();
        pc.S0(x_2.B(64, 0, 8));
        pc.Q0(g0.a_2.a);
        pc.C0(g0.a_2.a);
        c.l1().l0(4);
        
        c.i0(new j1.b_2(){
            public void g(j1.a_2 e) {
                MainMenuScreen.this.openManual();
            }
        });
        return c;
    }
    
    private h0_2 createSettingsButton() {
        o1.g_2 s = o1.j_2.j().g("Button");
        s.C0(ColorPalette.colorForestGreen);
        s.Q0(ColorPalette.colorForestGreen);
        s.l0(4);
        c0_2 icon = y_2.m0('\uE8B8', s).c0(100);
        h0_2 c = new h0_2("Ajustes", icon);
        c.K7(2);
        o1.g_2 fc = c.A2();
        fc.S0(x_2.B(64, 0, 8));
        fc.Q0(ColorPalette.colorForestGreen);
        fc.C0(g0.a_2.a);
        o1.g_2 pc = c.f2();
        pc.S0(x_2.B(64, 0, 8));
        pc.Q0(g0.a_2.a);
        pc.C0(g0.a_2.a);
        c.l1().l0(4);
        
        c.i0(new j1.b_2(){
            public void g(j1.a_2 e) {
                // The action is fetched from the settings handler on every click rather than kept.
                j1.b_2 ac = MainMenuScreen.this.settingsModel.t8();
                ac.g(e);
            }
        });
        return c;
    }
    
    
    /**
     * Looks up the current user's shift item that has a realized start but no realized end. If
     * several match, ordering by ID makes the first row win. Returns null when none match or when
     * the call fails, after showing the error.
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
            // If rsResult is missing or empty, the result stays null.
            if (rs != null && rs.records.size() > 0)
                x = (Long)rs.records.get(0).getField("ID").getValue();
        } catch (ServiceException se) {
            MessageBox.show(MessageType.ERROR, DialogOptions.OK, se.getMessage());
        }
        
        return x;
    }

    
    private void buildLayout() {
        this.V8(new m1.a_2());
        
        this.menuPanel = new r_2(new m1.d_2(4, 1));
        this.menuPanel.l1().l0(4);
        this.menuPanel.l1().n1((byte) 2);
        this.menuPanel.l1().d1(12, 12, 3, 3);
        this.menuPanel.i7(this.shiftsButton);
        this.menuPanel.i7(this.startCleanupButton);
        this.menuPanel.i7(this.checklistButton);
        this.menuPanel.i7(this.endCleanupButton);
        
        r_2 p = new r_2(new m1.d_2(1, 4));
        o1.g_2 ps = p.l1();
        
        ps.n1((byte) 2);
        ps.d1(0, 1, 3, 3);
        
        r_2 pborda = new r_2(new m1.a_2());
        o1.g_2 pbs = pborda.l1();
        o1.a_2 cbb = o1.a_2.E(1, g0.a_2.a);
        o1.a_2 css = o1.a_2.p();
        pbs.K0(o1.a_2.i(cbb, css, css, css));
        pbs.n1((byte) 2);
        pbs.d1(0, 0, 3, 3);
        
        p.i7(this.helpButton);
        // The two blank buttons fill the middle slots, keeping help first and settings last in the
        // bar.
        p.i7(new h0_2(""));
        p.i7(new h0_2(""));
        p.i7(this.settingsButton);
        
        pborda.j7("Center", p);
        
        r_2 cp = new r_2(m1.b_2.s());
        cp.d7(this.menuPanel);
        
       this.j7("Center", cp);
       
       this.j7("South", pborda);
    }
    
    private void setupHooks() {
    }
}
