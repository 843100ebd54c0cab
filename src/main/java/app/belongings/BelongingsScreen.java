/*
 * Shows the belongings recorded for one admission as selectable rows and lets the user act on the
 * selection. Depending on mode, the action is sending items to the family or to the resident,
 * switching their location, or opening the occurrence list. The constructor builds the buttons,
 * then the layout that places them, then calls init, which starts loadRecords; the server reply
 * reaches showRows through a ServiceCallback. showRows builds one panel per record via buildRows
 * and buildRowPanel, wraps each in a SelectableRow and records the pairing in rowRecords, which
 * getSelectedRecords reads back. The listener on each row runs updateSelectionState to restyle the
 * buttons, and each successful update calls loadRecords again so the list matches the server.
 */
package app.belongings;

import api.DataField;
import api.ImageDownloader;
import api.Record;
import api.RecordSet;
import api.ServiceCallback;
import api.ServiceError;
import api.ServiceException;
import api.Session2;
import app.admission.StatusPanel;
import app.admission.TextEditPanel;
import app.model.CacheManager;
import app.model.ComponentFactory;
import app.model.DialogOptions;
import app.model.MessageBox;
import app.model.MessageType;
import app.pdf.SettingsHandler;
import app.pdf.StyledButton;
import com.iw.mobile.ColorPalette;
import com.iw.mobile.IwMobileApp;
import graphics.Colors;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class BelongingsScreen extends StatusPanel
{
    /**
     * Order matters: mode is stored before createButtons because buildActionButton picks the label
     * from it. createButtons must run before buildLayout, which places actionButton, imagesButton,
     * backButton and settingsButton. init comes last because loadRecords clears rows and calls
     * updateSelectionState, which need both the layout and the buttons.
     */
    public BelongingsScreen(Session2 connection, String title, ui.ComponentHost admContent, Long IDADMISSION, int mode)
    {
        super();
        this.Bb(title);
        this.Eb(config.CommonTransitions.n());
        this.Fb(config.CommonTransitions.n());
        this.connection = connection;
        this.admSummary = admContent;
        this.IDADMISSION = IDADMISSION;
        this.mode = mode;
        IwMobileApp.getInstance().showDebugMenu(this, 1);
        b9(false);
        createButtons();
        buildLayout();
        init();
    }

    /**
     * Replaces rowRecords with a fresh map and starts the first load; an exception thrown while
     * loadRecords runs is shown in an error dialog, while failures reported by the service go to
     * the callback's onError.
     */
    private void init()
    {
        try
        {
            rowRecords = new LinkedHashMap();
            loadRecords();
        }
        catch (Exception E)
        {
            MessageBox.show(MessageType.ERROR, DialogOptions.OK, E.getMessage());
        }
    }

    /**
     * The top area (field action) holds detail, a ComponentHost around the first child of
     * admSummary, above a spacer. rows fills the centre. The bottom main panel stacks a local
     * panel holding actionButton over a three-cell grid with the images, back and settings
     * buttons.
     */
    private void buildLayout()
    {
        this.detail = new ui.ComponentHost(this.admSummary.V7(0));
        this.detail.l1().n1((byte)2);
        this.detail.l1().d1(1, 0, 1, 1);
        this.action = new ui.Panel(new layouts.BorderLayout());
        this.action.e7("Center", this.detail);
        this.action.e7("South", ComponentFactory.createSpacer());
        this.action.a9(false);
        this.action.b9(false);

        this.rows = new ui.Panel(layouts.BoxLayout.u());
        this.rows.b9(true);
        this.rows.a9(false);
        this.rows.l1().n1((byte)2);
        this.rows.l1().d1(0, 0, 0, 0);

        styles.Border bS = styles.Border.E(2, Colors.lightGray);
        styles.Border bI = styles.Border.p();
        ui.Panel main = new ui.Panel(new layouts.BorderLayout());
        main.l1().n1((byte)2);
        main.l1().d1(1, 0, 0, 0);
        // This local action shadows the field of the same name: it carries actionButton and goes
        // into main, while this.action with the detail goes to the top of the screen.
        ui.Panel action = new ui.Panel(new layouts.BorderLayout());
        action.l1().n1((byte)2);
        action.l1().d1(0, 0, 0, 0);
        action.e7("North", ComponentFactory.createSpacer());
        action.e7("Center", this.actionButton);
        ui.Panel com = new ui.Panel(new layouts.GridLayout(1, 3));
        com.l1().K0(styles.Border.i(bS, bI, bI, bI));
        com.l1().n1((byte)2);
        com.l1().d1(1, 1, 0, 0);
        com.i7(this.imagesButton);
        com.i7(this.backButton);
        com.i7(this.settingsButton);
        main.j7("North", action);
        main.j7("Center", com);
        V8(new layouts.BorderLayout());
        j7("North", this.action);
        j7("Center", this.rows);
        j7("South", main);
    }

    /**
     * Starts the button with unselectedIcon; the row click handler in showRows swaps between
     * selectedIcon and unselectedIcon. The wrapper panel is handed to detailBtn.X5 before being
     * returned for the caller to add to the row.
     */
    private ui.Panel buildDetailLayout(ui.Button2 detailBtn)
    {
        detailBtn.i(unselectedIcon);
        detailBtn.K7(1);
        detailBtn.l1().S0(ui.Font.B(64, 4, 8));
        detailBtn.l1().n1((byte)2);
        detailBtn.l1().d1(0,0,0,3);
        detailBtn.l1().l0(0);
        
        ui.Panel action = layouts.BorderLayout.n(null, detailBtn, null);
        action.l1().n1((byte)2);
        action.l1().d1(0,0,5,5);
        detailBtn.X5(action);

        return action;
    }

    /**
     * Builds a glyph icon from the given character using the shared Button style tinted forest
     * green; the field initializers use it for the two detail-button icons.
     */
    private ui.Icon makeIconButton(char font)
    {
        styles.Style ico = styles.StyleFactory.j().g("Button");
        ico.C0(ColorPalette.colorForestGreen);
        ico.Q0(ColorPalette.colorForestGreen);
        ico.l0(4);
        return ui.IconFactory.m0(font, ico);
    }

    /**
     * Label and glyph follow mode; for example, mode 2 gives "Alterar Localização". A mode outside
     * 0 to 3 keeps the empty label and the default glyph 59527, and a click then does nothing.
     * updateActionButton repeats the same mode-to-glyph table, so both switches must change
     * together.
     */
    private  StyledButton buildActionButton()
    {
        String G = ""; int U = 59527;
        switch (this.mode)
        {
            case 0: //family
                G = "Enviar à Família";     U = 61858;  break;
            case 1: //resident
                G = "Enviar ao Residente";  U = 59389;  break;
            case 2: //location
                G = "Alterar Localização";  U = 59521;  break;
            case 3: //occurrence
                G = "Exibir Ocorrências";   U = 57345;  break;
        }

    	styles.Style ico = styles.StyleFactory.j().g("Button");
    	ico.Q0(Colors.white);
    	ico.C0(ColorPalette.colorTeal);
    	ico.l0(4);
        ui.Icon icon = ui.IconFactory.m0((char)U, ico).c0(100);
        StyledButton B = new StyledButton(G, icon);
        styles.Style S = B.l1();
        ui.Stroke border = new ui.Stroke(2.0F, 2, 0, 1.0F);
        S.K0(styles.RoundRectBorder.J0().W0(0).X0(10).V0(border));
        S.Q0(Colors.gray);
        S.C0(Colors.gray);
        S.I0(220);
        S.G1((byte)2);
        S.w1(1, 1, 1, 1);
        S.n1((byte)2);
        S.d1(0, 1, 1, 1);
        S.l0(4);
        S.S0(ui.Font.B(64, 1, 0));
        // The handler switches on the final field mode, so the operation run by this button is
        // fixed for the life of the screen.
        B.t(new events.ActionListener()
        {
        	@Override
        	public void actionPerformed(events.ActionEvent e)
        	{
        		switch (mode)
                {
                    case 0: //family
                        sendToFamily();
                        break;
                    case 1: //resident
                        sendToResident();
                        break;
                    case 2: //location
                        changeLocation();
                        break;
                    case 3: //occurrence
                		showOccurrences();
                        break;
                }
        	}
        });
        return B;
    }

    /**
     * Same green icon and text styling as the images and settings buttons; the handler looks the
     * screen up at click time instead of capturing one here.
     */
    private ui.Button2 buildBackButton()
    {
        styles.Style sty = styles.StyleFactory.j().g("Button");
        sty.C0(ColorPalette.colorForestGreen);
        sty.Q0(ColorPalette.colorForestGreen);
        sty.l0(4);
    	ui.Icon icon = ui.IconFactory.m0((char) 58820, sty).c0(100);
        ui.Button2 btn = new ui.Button2("Voltar", icon);
        btn.l1().l0(4);
        btn.K7(2);
        styles.Style s1 = btn.A2();
        s1.S0(ui.Font.B(64, 0, 8));
        s1.Q0(ColorPalette.colorForestGreen);
        s1.C0(Colors.white);
        styles.Style s2 = btn.f2();
        s2.S0(ui.Font.B(64, 0, 8));
        s2.Q0(Colors.lightGray);
        s2.C0(Colors.lightGray);
        btn.l1().n1((byte)2);
        btn.l1().d1(0,0,0,1);
        btn.l1().l0(4);
        btn.i0(new events.ActionListener()
        {
            @Override
            public void actionPerformed(events.ActionEvent e)
            {
                ui.Screen CRT = ui.Application.f0().Q();
                CRT.U9().g(null);
            }
        });
        return btn;
    }

    /**
     * Styled like the other footer buttons; a click opens showHelp.
     */
    private ui.Button2 buildHelpButton()
    {
        styles.Style sty = styles.StyleFactory.j().g("Button");
        sty.C0(ColorPalette.colorForestGreen);
        sty.Q0(ColorPalette.colorForestGreen);
        sty.l0(4);
        ui.Icon icon = ui.IconFactory.m0((char) 59645, sty).c0(100);
        ui.Button2 btn = new ui.Button2("Ajuda", icon);
        btn.l1().l0(4);
        btn.K7(2);
        styles.Style s1 = btn.A2();
        s1.S0(ui.Font.B(64, 0, 8));
        s1.Q0(ColorPalette.colorForestGreen);
        s1.C0(Colors.white);
        styles.Style s2 = btn.f2();
        s2.S0(ui.Font.B(64, 0, 8));
        s2.Q0(Colors.lightGray);
        s2.C0(Colors.lightGray);
        btn.i0(new events.ActionListener()
        {
            @Override
            public void actionPerformed(events.ActionEvent e)
            {
            	showHelp();
            }
        });
        return btn;
    }

    /**
     * The button starts with B5(false) and an icon redrawn through ComponentFactory.withIcon from
     * n3(). updateSelectionState repeats this pair as B5(count == 1) on every selection change.
     */
    private ui.Button2 buildImagesButton()
    {
    	styles.Style sty = styles.StyleFactory.j().g("Button");
        sty.C0(ColorPalette.colorForestGreen);
        sty.Q0(ColorPalette.colorForestGreen);
        sty.l0(4);
        ui.Icon icon = ui.IconFactory.m0((char) 58387, sty).c0(100);
        ui.Button2 btn = new ui.Button2("Imagens", icon);
        btn.K7(2);
        btn.l1().l0(4);
        styles.Style s1 = btn.A2();
        s1.S0(ui.Font.B(64, 0, 8));
        s1.Q0(ColorPalette.colorForestGreen);
        s1.C0(Colors.white);
        styles.Style s2 = btn.f2();
        s2.S0(ui.Font.B(64, 0, 8));
        s2.Q0(Colors.lightGray);
        s2.C0(Colors.lightGray);
        styles.Style s4 = btn.v1();
        s4.S0(ui.Font.B(64, 0, 8));
        s4.Q0(Colors.lightGray);
        s4.C0(Colors.lightGray);
        btn.l1().n1((byte)2);
        btn.l1().d1(1,1,1,1);
        btn.l1().l0(4);
        btn.i0(new events.ActionListener()
        {
            @Override
            public void actionPerformed(events.ActionEvent e)
            {
                showImages();
            }
        });
        btn.B5(false);
        btn.i(ComponentFactory.withIcon(btn.n3(), '\ue413'));
        return btn;
    }

    /**
     * settings is assigned in createButtons after this button is built; the handler reads the
     * field only when clicked, so it is set by then.
     */
    private ui.Button2 buildSettingsButton()
    {
    	styles.Style sty = styles.StyleFactory.j().g("Button");
        sty.C0(ColorPalette.colorForestGreen);
        sty.Q0(ColorPalette.colorForestGreen);
        sty.l0(4);
        ui.Icon icon = ui.IconFactory.m0((char) 59576, sty).c0(100);
        ui.Button2 btn = new ui.Button2("Ajustes", icon);
        btn.K7(2);
        styles.Style s1 = btn.A2();
        s1.S0(ui.Font.B(64, 0, 8));
        s1.Q0(ColorPalette.colorForestGreen);
        s1.C0(Colors.lightGray);
        styles.Style s2 = btn.f2();
        s2.S0(ui.Font.B(64, 0, 8));
        s2.Q0(Colors.lightGray);
        s2.C0(Colors.lightGray);
        btn.l1().l0(4);
        btn.i0(new events.ActionListener()
        {
            @Override
            public void actionPerformed(events.ActionEvent evt)
            {
                settings.t8().g(evt);
            }
        });
        return btn;
    }

    /**
     * Lays out three labels for the record beside an optional image. The casts expect ID and
     * SCBelongings to hold Long and LOCATION and STATUS to hold Integer; any other type throws
     * ClassCastException, which buildRows catches and reports.
     */
    private ui.Panel buildRowPanel(Record belongings) throws Exception
    {
        Long ID = (Long)belongings.field("ID").getValue();
        Long SCBelongings = (Long)belongings.field("SCBelongings").getValue();
        Integer LOCATION = (Integer)belongings.field("LOCATION").getValue();
        Integer STATUS = (Integer)belongings.field("STATUS").getValue();
        String SCBELONGINGSNAME = belongings.field("SCBELONGINGSNAME").asString();
        String DESC = belongings.field("DESCRIPTION").asString();
        // The status text comes from the cached constant table K_CAP_BELONGINGS_STATUS and is
        // wrapped in parentheses; a null STATUS gives an empty string.
        String T = STATUS != null ? "(" + CacheManager.getConstantValue(this.connection, "K_CAP_BELONGINGS_STATUS", STATUS) + ")" : "";
        ui.Panel imgPanel = null;

        // Any failure building the image leaves imgPanel null, so the row is still shown without a
        // picture.
        try {imgPanel = buildImagePanel(belongings);} catch (Exception E){};

        ui.Panel P = new ui.Panel(layouts.BoxLayout.u());
        P.l1().n1((byte)2);
        P.l1().d1(1, 0, 1, 1);

        widgets.SpanLabel nome = new widgets.SpanLabel(SCBELONGINGSNAME);
        nome.l1().n1((byte)2);
        nome.l1().d1(0, 2, 1, 1);
        nome.l9().S0( ui.Font.B(64, 1, 0) );
        // For all three labels, these colors are replaced by the status branch below, so the
        // visible colors come from that branch.
        nome.l9().Q0(ColorPalette.colorForestGreen);
        nome.l9().C0(Colors.lightGray);

        widgets.SpanLabel desc = new widgets.SpanLabel(DESC);
        desc.l1().n1((byte)2);
        desc.l1().d1(0, 0, 1, 1);
        desc.l9().S0( ui.Font.B(64, 1, 8) );
        desc.l9().Q0(ColorPalette.colorForestGreen);
        desc.l9().C0(Colors.lightGray);

        // Example: ID 12, SCBelongings 5 and a null STATUS give "ID: 12   Cód. QW: 5   ", with the
        // trailing spaces kept.
        widgets.SpanLabel id = new widgets.SpanLabel("ID: " + ID + "   Cód. QW: " + SCBelongings + "   " + T);
        id.l1().n1((byte)2);
        id.l1().d1(0, 0, 1, 1);
        id.l9().S0( ui.Font.B(64, 1, 8) );
        id.l9().Q0(ColorPalette.colorNavy);
        id.l9().C0(Colors.white);

        // STATUS 2 or above switches all three labels to light gray; a null STATUS, or a STATUS of
        // 1 or less, gets the green and navy scheme.
        if (STATUS != null && STATUS > 1)
        {
            nome.l9().Q0(Colors.lightGray);
            nome.l9().C0(Colors.white);
            id.l9().Q0(Colors.lightGray);
            id.l9().C0(Colors.white);
            desc.l9().Q0(Colors.lightGray);
            desc.l9().C0(Colors.white);
        }
        else
        {
            nome.l9().Q0(ColorPalette.colorForestGreen);
            nome.l9().C0(Colors.white);
            id.l9().Q0(ColorPalette.colorNavy);
            id.l9().C0(Colors.white);
            desc.l9().Q0(ColorPalette.colorForestGreen);
            desc.l9().C0(Colors.white);
        }

        ui.Panel textPanel = new ui.Panel(layouts.BoxLayout.u());
        textPanel.d7(nome);
        textPanel.d7(desc);
        textPanel.d7(id);

        P.d7(layouts.BorderLayout.n(textPanel, null, imgPanel));

        return P;
    }

    /**
     * Returns an empty BorderLayout panel when IDIMAGEMAIN is null; otherwise buildImage supplies
     * the centre button, which falls back to a placeholder icon by itself.
     */
    private ui.Panel buildImagePanel(Record belongings)
    {
        ui.Panel p = new ui.Panel(new layouts.BorderLayout());
        Long ID = (Long)belongings.field("ID").getValue();
        Long IDIMAGEMAIN = (Long)belongings.field("IDIMAGEMAIN").getValue();
        if (IDIMAGEMAIN != null) p.e7("Center", buildImage(ID,IDIMAGEMAIN));
        return p;
    }

    /**
     * Prefers the ERROR field over ERROR_ and reads it from the first record only; callers use it
     * only after hasError found one of the two, so r is non-null there.
     */
    private String errorMessage(RecordSet r)
    {
        if (r != null && ComponentFactory.hasField(r, "ERROR")) return r.records.get(0).field("ERROR").asString();
        if (ComponentFactory.hasField(r, "ERROR_")) return r.records.get(0).field("ERROR_").asString();
        else return null;
    }

    /**
     * Returns a ComponentHost around the copy panel that buildRows stored in rowsById for the
     * first selected record's ID. It reads records.get(0), so the caller must first check that
     * something is selected, as showOccurrences does.
     */
    private ui.ComponentHost getSelectedRowView()
    {
    	RecordSet selectedRecords = this.getSelectedRecords();
    	Long ID = (Long)selectedRecords.records.get(0).field("ID").getValue();
    	ui.Panel row = rowsById.get(ID);
    	return new ui.ComponentHost(row);
    }

    /**
     * A null result counts as no error; callers then check separately for an empty result and for
     * a STATUS of OK.
     */
    private boolean hasError(RecordSet result)
    {
        return result != null && (ComponentFactory.hasField(result, "ERROR") || ComponentFactory.hasField(result, "ERROR_"));
    }

    /**
     * Flips the location of the selected items, which must all share one location. Each record
     * gets the opposite LOCATION, EXCEPTIONTYPE 7 and a description naming the direction, time and
     * user. The description pairs 0 with 'Residente' and 1 with 'Família'.
     */
    private void changeLocation()
    {
        try
        {
            RecordSet rs = this.getSelectedRecords();

            if (rs.records.isEmpty())
            {
                MessageBox.show(MessageType.INFORMATION, DialogOptions.OK, "Selecione pelo menos um item para esta operação ...");
                return;
            }

            Date D = new Date();
            String T = IwMobileApp.getInstance().formatDateTimeShort(D);
            RecordSet input = new RecordSet();

            //check for like locations
            Integer LO = (Integer) rs.records.get(0).field("LOCATION").getValue();
            // Validation and building share this loop: a mismatch returns before anything is sent,
            // discarding the records already added to input. A null LOCATION makes intValue throw
            // NullPointerException, which the catch reports with the generic message.
            for (Record r : rs.records)
            {
                Integer LX = (Integer) r.field("LOCATION").getValue();
                if (LO.intValue() != LX.intValue())
                {
                    MessageBox.show(MessageType.INFORMATION, DialogOptions.OK, "Selecione apenas itens de mesma localização.");
                    return;
                }
                String TP = LO == 0 ? "\'Residente\' para \'Família\'" : "\'Família\' para \'Residente\'";

                DataField rp0 = new DataField("ID", "Long", (Long) r.field("ID").getValue());
                // Example: with LO 0 every record is written with LOCATION 1; with any other value
                // it is written with LOCATION 0.
                DataField rp1 = new DataField("LOCATION", "Integer", LO == 0 ? 1 : 0);
             	DataField rp2 = new DataField("EXCEPTIONTYPE", "Integer", 7);

            	String M = this.connection.getUserName();
            	DataField rp3 = new DataField("DESCRIPTION", "String", "Registro de correção de localização de " + TP + " em " + T + " por " + M);

                Record record = new Record();
                record.addField(rp0);
                record.addField(rp1);
                record.addField(rp2);
                record.addField(rp3);
                input.add(record);
            }

            // The confirmation comes after validation, so the user is asked only once every
            // selected item is known to share one location.
            if (LO == 0)
            {
                if (!MessageBox.show(MessageType.CONFIRMATION, DialogOptions.YES_NO, "Os itens selecionados estão marcados como localização = \'Residente\' e serão alterados para localização = \'Família\'. Deseja prosseguir com a operação ?")) return;
            }
            else
            {
                if (!MessageBox.show(MessageType.CONFIRMATION, DialogOptions.YES_NO, "Os itens selecionados estão marcados como localização = \'Família\' e serão alterados para localização = \'Residente\'. Deseja prosseguir com a operação ?")) return;
            }

            // The reply is checked in order: an ERROR or ERROR_ field, then an empty result, then
            // the first record's STATUS, which must equal OK ignoring case ("ok" passes). Any
            // failure throws and ends in the catch below.
            RecordSet r = (RecordSet) IwMobileApp.getInstance().getActiveService().execute(input).get("rsResult");
            if (this.hasError(r))
                throw new Exception("Erro no registro correção de localização.\n\n" + this.errorMessage(r));
            else if (r.records.isEmpty())
                throw new Exception("{Erro desconhecido}");
            else if (r.records.get(0).field("STATUS") == null || !r.records.get(0).field("STATUS").asString().equalsIgnoreCase("OK"))
                throw new Exception("{Erro desconhecido}");

            // Reloading clears and rebuilds rows, so the selection is dropped and the changed
            // items reappear with their new data.
            MessageBox.show(MessageType.INFORMATION, DialogOptions.OK, "Operação concluida!");
            this.loadRecords();
        }
        catch (Exception E)
        {
            // Service errors are reduced to their distinct translations. A single one is shown as
            // is. With several, each line containing "bad request" in any case is dropped and the
            // rest each end in a newline, so ["Bad Request", "Item X"] gives "Item X\n". With
            // none, the generic text is used.
            if (E instanceof ServiceException)
            {
                ArrayList<String> lst = this.extractErrors((ServiceException)E);
                String msg = "";
                if (lst.size() == 1)
                    msg = lst.get(0);
                else if (lst.size() > 1)
                {
                    StringBuilder sb = new StringBuilder();
                    for (String l : lst)
                    {
                        if (!l.toLowerCase().contains("bad request"))
                        {
                            sb.append(l);
                            sb.append("\n");
                        }
                    }
                    msg = sb.toString();
                }
                else
                {
                    msg = "Erro no registro correção de localização. " + "{Erro desconhecido}";
                }
                MessageBox.show(MessageType.ERROR, DialogOptions.OK, "Erro no registro correção de localização.\n" + msg);
            }
            else
            {
                MessageBox.show(MessageType.ERROR, DialogOptions.OK, "Erro no registro correção de localização.\n" + E.getMessage());
            }
        }
    }

    /**
     * Sends every selected item to the family: each gets LOCATION 1, EXCEPTIONTYPE 0 and a
     * description with time and user. Mode 0 lists items with the LOCATION 0 filter, so after the
     * reload at the end, the sent items no longer match that filter.
     */
    private void sendToFamily()
    {
        try
        {
            RecordSet rs = this.getSelectedRecords();

            if (rs.records.isEmpty())
            {
                MessageBox.show(MessageType.INFORMATION, DialogOptions.OK, "Selecione pelo menos um item para esta operação ...");
                return;
            }

            // Unlike changeLocation, the confirmation comes before the records are built, because
            // no per-item check is needed.
            if (!MessageBox.show(MessageType.CONFIRMATION, DialogOptions.YES_NO, "Confirmar envio à família ?")) return;

            Date D = new Date();
            String T = IwMobileApp.getInstance().formatDateTimeShort(D);
            RecordSet input = new RecordSet();
            for (Record r : rs.records)
            {
                DataField rp0 = new DataField("ID", "Long", (Long) r.field("ID").getValue());
            	DataField rp1 = new DataField("LOCATION", "Integer", 1);
            	DataField rp2 = new DataField("EXCEPTIONTYPE", "Integer", 0);

            	String M = this.connection.getUserName();
            	DataField rp3 = new DataField("DESCRIPTION", "String", "Registro de envio à família em " + T + " por " + M);

                Record record = new Record();
                record.addField(rp0);
                record.addField(rp1);
                record.addField(rp2);
                record.addField(rp3);
                input.add(record);
            }

            // Same reply checks and error reporting as changeLocation, with messages specific to
            // the family.
            RecordSet r = (RecordSet) IwMobileApp.getInstance().getActiveService().execute(input).get("rsResult");
            if (this.hasError(r))
                throw new Exception("Erro no registro de envio de pertences à família.\n\n" + this.errorMessage(r));
            else if (r.records.isEmpty())
                throw new Exception("{Erro desconhecido}");
            else if (r.records.get(0).field("STATUS") == null || !r.records.get(0).field("STATUS").asString().equalsIgnoreCase("OK"))
                throw new Exception("{Erro desconhecido}");

            MessageBox.show(MessageType.INFORMATION, DialogOptions.OK, "Operação concluida!");
            this.loadRecords();
        }
        catch (Exception E)
        {
            if (E instanceof ServiceException)
            {
                ArrayList<String> lst = this.extractErrors((ServiceException)E);
                String msg = "";
                if (lst.size() == 1)
                    msg = lst.get(0);
                else if (lst.size() > 1)
                {
                    StringBuilder sb = new StringBuilder();
                    for (String l : lst)
                    {
                        if (!l.toLowerCase().contains("bad request"))
                        {
                            sb.append(l);
                            sb.append("\n");
                        }
                    }
                    msg = sb.toString();
                }
                else
                {
                    msg = "Erro no registro de envio de pertences à família. " + "{Erro desconhecido}";
                }
                MessageBox.show(MessageType.ERROR, DialogOptions.OK, "Erro no registro de envio de pertences à família.\n" + msg);
            }
            else
            {
                MessageBox.show(MessageType.ERROR, DialogOptions.OK, "Erro no registro de envio de pertences à família.\n" + E.getMessage());
            }
        }
    }

    /**
     * Mirrors sendToFamily for mode 1: it writes LOCATION 0 and EXCEPTIONTYPE 1, while loadRecords
     * filters on LOCATION 1 in this mode, so sent items leave that filter after the reload.
     */
    private void sendToResident()
    {
        try
        {
            RecordSet rs = this.getSelectedRecords();
            if (rs.records.isEmpty())
            {
                MessageBox.show(MessageType.INFORMATION, DialogOptions.OK, "Selecione pelo menos um item para esta operação ...");
                return;
            }

            if (!MessageBox.show(MessageType.CONFIRMATION, DialogOptions.YES_NO, "Confirmar envio ao residente ?")) return;

            Date D = new Date();
            String T = IwMobileApp.getInstance().formatDateTimeShort(D);
            RecordSet input = new RecordSet();
            for (Record r : rs.records)
            {
                DataField rp0 = new DataField("ID", "Long", (Long) r.field("ID").getValue());
                DataField rp1 = new DataField("LOCATION", "Integer", 0);
            	DataField rp2 = new DataField("EXCEPTIONTYPE", "Integer", 1);

            	String M = this.connection.getUserName();
            	DataField rp3 = new DataField("DESCRIPTION", "String", "Registro de envio de pertences ao residente em " + T + " por " + M);

                Record record = new Record();
                record.addField(rp0);
                record.addField(rp1);
                record.addField(rp2);
                record.addField(rp3);
                input.add(record);
            }

            RecordSet r = (RecordSet) IwMobileApp.getInstance().getActiveService().execute(input).get("rsResult");
            if (this.hasError(r))
                throw new Exception("Erro no registro de envio de pertences ao residente.\n\n" + this.errorMessage(r));
            else if (r.records.isEmpty())
                throw new Exception("{Erro desconhecido}");
            else if (r.records.get(0).field("STATUS") == null || !r.records.get(0).field("STATUS").asString().equalsIgnoreCase("OK"))
                throw new Exception("{Erro desconhecido}");

            MessageBox.show(MessageType.INFORMATION, DialogOptions.OK, "Operação concluida!");
            this.loadRecords();
        }
        catch (Exception E)
        {
            if (E instanceof ServiceException)
            {
                ArrayList<String> lst = this.extractErrors((ServiceException)E);
                String msg = "";
                if (lst.size() == 1)
                    msg = lst.get(0);
                else if (lst.size() > 1)
                {
                    StringBuilder sb = new StringBuilder();
                    for (String l : lst)
                    {
                        if (!l.toLowerCase().contains("bad request"))
                        {
                            sb.append(l);
                            sb.append("\n");
                        }
                    }
                    msg = sb.toString();
                }
                else
                {
                    msg = "Erro no registro de envio de pertences ao residente. " + "{Erro desconhecido}";
                }
                MessageBox.show(MessageType.ERROR, DialogOptions.OK, "Erro no registro de envio de pertences ao residente.\n" + msg);
            }
            else
            {
                MessageBox.show(MessageType.ERROR, DialogOptions.OK, "Erro no registro de envio de pertences ao residente.\n" + E.getMessage());
            }
        }
    }

    /**
     * Redraws only the action button's icon: white on teal when enabled is true, light gray
     * otherwise. The glyph table must match the one in buildActionButton, with 59527 for modes
     * outside 0 to 3.
     */
    private void updateActionButton(boolean enabled)
    {
        int U = 59527;
        switch (this.mode)
        {
            case 0:  //family
                U = 61858;  break;
            case 1:  //resident
                U = 59389;  break;
            case 2:  //location
                U = 59521;  break;
            case 3:  //occurrence
                U = 57345;  break;
        }

        styles.Style ico = styles.StyleFactory.j().g("Button");
        ico.Q0(enabled ? Colors.white : Colors.lightGray);
        ico.C0(enabled ? ColorPalette.colorTeal : Colors.lightGray);
        ico.l0(4);

        ui.Icon icon = ui.IconFactory.m0((char)U, ico).c0(100);
        this.actionButton.i(icon);
        this.actionButton.o();
    }

    /**
     * Opens BelongingsExceptionPanel for the selected record, passing the shared detail host and a
     * restyled host around that record's copy panel from rowsById. In mode 3 getSelectedRecords
     * returns at most one record, so records.get(0) is the row the user picked.
     */
    private void showOccurrences()
    {
        try
        {
        	// CRT is captured before NXT.Ib() runs, and the back action added with kb calls
        	// CRT.Kb() on that captured screen.
        	ui.Screen CRT = ui.Application.f0().Q();
        	
        	RecordSet selectedRecords = this.getSelectedRecords();
        	
        	if (!selectedRecords.records.isEmpty()) {
        		ui.ComponentHost row = this.getSelectedRowView();
        		styles.Style style = row.l1();
        		style.n1((byte) 2);
                style.d1(1, 2, 1, 0);

        		ui.Screen NXT = new BelongingsExceptionPanel(this.connection, "Lista de Ocorrências", this.detail, row, this.getSelectedRecords().records.get(0));
        		NXT.Ib();
		    	String TTLKEY = translate("TT_Back");
		    	NXT.kb(new ui.Action(TTLKEY)
		    	{
		            @Override
		            public void g(events.ActionEvent evt)
		            {
		            	CRT.Kb();
		            }
		        });
        	}
        	else
        		MessageBox.show(MessageType.INFORMATION, DialogOptions.OK, "Selecione um item para esta operação ...");
        }
        catch (Exception e)
        {
            MessageBox.show(MessageType.ERROR, DialogOptions.OK, e.getMessage());
        }
    }

    /**
     * Opens TextEditPanel titled Ajuda with the same back-action pattern as showOccurrences and
     * showImages; any exception while building it is shown in an error dialog.
     */
    private void showHelp()
    {
        try
        {
        	ui.Screen CRT = ui.Application.f0().Q();

			ui.Screen NXT = new TextEditPanel(this.connection, "Ajuda");
        	NXT.Ib();
        	String TTLKEY = translate("TT_Back");
        	NXT.kb(new ui.Action(TTLKEY)
        	{
                @Override
                public void g(events.ActionEvent evt)
                {
                	CRT.Kb();
                }
            });
        }
        catch (Exception e)
        {
            MessageBox.show(MessageType.ERROR, DialogOptions.OK, e.getMessage());
        }
    }

    /**
     * Replaces the row list with a placeholder built from the /Running.gif resource. A failed read
     * only prints the message, and o() runs either way.
     */
    private void showLoading()
    {
        try
        {
            rows.B8();
            InputStream in = ui.Application.f0().m0(ui.Screen.class, "/Running.gif");
            ui.Panel gif = layouts.BoxLayout.n(new ui.Button2(" "), new widgets.GifPanel(util.IOUtils.i0(in, 1177720)));
            rows.i7(gif);
        }
        catch (IOException e)
        {
            System.out.println(e.getMessage());
        }
        o();
    }

    /**
     * Clears rows, rowRecords and the button state, then asks the server for this admission's
     * belongings with STATUS 1. Mode 0 adds LOCATION 0 and mode 1 adds LOCATION 1; modes 2 and 3
     * leave LOCATION out of the filter.
     */
    private void loadRecords()
    {
        rows.B8();
        rows.o();
        rowRecords.clear();
        // Called right after the rows are cleared, so the count is 0 and the buttons are reset
        // before any data arrives.
        updateSelectionState();
        Record rp0 = new Record();
        DataField rp1 = new DataField("IDADMISSION", "Long", this.IDADMISSION);
        DataField rp2 = new DataField("STATUS", "Integer", 1);
        rp0.addField(rp1);
        rp0.addField(rp2);
        if (this.mode == 0)
        {
            DataField rp3 = new DataField("LOCATION", "Integer", 0);
            rp0.addField(rp3);
        }
        else if (this.mode == 1)
        {
            DataField rp3 = new DataField("LOCATION", "Integer", 1);
            rp0.addField(rp3);
        }

        RecordSet rsFilter = new RecordSet();
        rsFilter.add(rp0);
        // Parameters for the GetRecordSql request: the filter record goes in rsFilter, and rsInput
        // is left empty.
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("ID", 0L);
        params.put("FormID", 172L);
        params.put("KeyIndex", -1208);
        params.put("rsFilter", rsFilter);
        params.put("rsInput", new RecordSet());

        // onError clears rows and rsearchResult. onSuccess keeps the whole map, but only a
        // non-empty rsResult reaches resultSet and showRows; otherwise the list is cleared. Both
        // paths end with Y9().Q7().
        ServiceCallback callback = new ServiceCallback<Map<String, RecordSet>>()
        {
            @Override
            public void onError(ServiceError error)
            {
                MessageBox.show(MessageType.ERROR, DialogOptions.OK, error.getTitle() + "\n" + error.getDetail());
                rsearchResult = null;
                rows.B8();
                Y9().Q7();
            }

            @Override
            public void onSuccess(Map<String, RecordSet> result)
            {
                rsearchResult = result;
                if (rsearchResult != null && rsearchResult.get("rsResult") != null && !rsearchResult.get("rsResult").records.isEmpty())
                {
                	resultSet = rsearchResult.get("rsResult");
                	showRows(resultSet);
                }
                else
                {
                	rows.B8();
                }

                Y9().Q7();
            }
        };
        // showLoading runs before the request; both callback paths call rows.B8() again, either
        // directly or through showRows and buildRows.
        showLoading();
        boolean F = this.connection.isOnline();
        try
        {
            // The toast text only reports whether the session is online; any failure to show it is
            // ignored, so the request is still sent.
            if (F)
                toast.Toast.b(IwMobileApp.getInstance().getPayload(), "Buscando Dados Servidor ...", 0).c();
            else
                toast.Toast.b(IwMobileApp.getInstance().getPayload(), "Dados buscados do Cache ...", 0).c();
        }
        catch (Exception Ex) {}

        connection.request("BOGetDpcExec", "MtsGetExeDpcTable", "GetRecordSql", params, callback);
    }

    /**
     * Only widgets.SelectableRow children of rows count, in display order. The result is never null and may be
     * empty. In mode 3 at most one record is returned, even if more rows are selected.
     */
    public RecordSet getSelectedRecords()
    {
        RecordSet records = new RecordSet();

        if (this.mode == 3) //occurrences: only the first selected row
        {
            for (int i = 0; i < rows.X7(); i++)
            {
                ui.Component c = rows.V7(i);
                if (c instanceof widgets.SelectableRow)
                {
                	widgets.SelectableRow selectable = (widgets.SelectableRow) c;
                    if (selectable.u9())
                    {
                        // rowRecords is keyed by the same SelectableRow instances that showRows
                        // added to rows, so each selected row maps back to its record.
                        records.add((Record) rowRecords.get(selectable));
                        break;
                    }
                }
            }
        }
        else
        {
        	for (int i = 0; i < rows.X7(); i++)
            {
                ui.Component c = rows.V7(i);
                if (c instanceof widgets.SelectableRow)
                {
                	widgets.SelectableRow selectable = (widgets.SelectableRow) c;
                    if (selectable.u9())
                    {
                        records.add((Record) rowRecords.get(selectable));
                    }
                }
            }
        }
        return records;
    }

    /**
     * getSelectedRecords never returns null, so when more than one row is selected, the message
     * asks for one item at a time.
     */
    private void showImages()
    {
    	RecordSet selectedRecords = this.getSelectedRecords();
        if (selectedRecords == null || selectedRecords.records.size() > 1)
        {
            MessageBox.show(MessageType.INFORMATION, DialogOptions.OK, "Selecione um pertence " + (selectedRecords == null ? "" : "por vez ") + "para ver as imagens.");
        }
		else
		{
			// The detail panel is wrapped in a new ui.ComponentHost around the first child of this.detail,
			// so the style changes below don't touch this.detail.
			ui.Screen CRT = ui.Application.f0().Q();
    		ui.ComponentHost detail = new ui.ComponentHost(this.detail.V7(0));
			
			styles.Style style= detail.l1();
			style.n1((byte) 2);
			style.d1(1, 0, 1, 1);
			
    		ui.Screen NXT = new BelongingImagePanel(this.connection, "Imagens do pertence", detail, selectedRecords.records.get(0), false);
    		NXT.Ib();
        	// Back action follows the same captured-CRT pattern as showOccurrences.
        	String TTLKEY = translate("TT_Back");
        	NXT.kb(new ui.Action(TTLKEY)
        	{
                @Override
                public void g(events.ActionEvent evt)
                {
                	CRT.Kb();
                }
            });
		}
    }

    /**
     * Turns the server result into selectable rows. An Error field in the first record clears the
     * list and shows the error instead. After a failure, buildRows returns an empty array, which
     * fails the length check against the record count and leaves the list empty.
     */
    private void showRows(RecordSet result)
    {
        if (result != null && !result.records.isEmpty())
        {
            if (result.records.get(0).field("Error") != null)
            {
                rows.B8();
                MessageBox.show(MessageType.ERROR, DialogOptions.OK, "Erro na execução da pesquisa.\n[" + result.records.get(0).field("Error").asString() + "]");
                return;
            }

            rowPanels = buildRows(result);
            detailPanels = null;
            if (rowPanels.length != result.records.size())
                return;

            // In mode 3 every row joins one ButtonGroup through C9 and gets O9(true); in other
            // modes each row gets w9(true) instead.
            ui.ButtonGroup grp = null;
            if (this.mode == 3)
                grp = new ui.ButtonGroup();
            int f = 0;
            for (Record r : result.records)
            {
                ui.Panel row = rowPanels[f];

                widgets.SelectableRow selectable = new widgets.SelectableRow();
                selectable.X5(row);
            	
                if (this.mode == 3)
                {
                    selectable.O9(true);
                    selectable.C9(grp);
                }
                else
                {
                    selectable.w9(true);
                }
                selectable.e7("Center", row);
                selectable.z6("Label");
                selectable.l1().I0(0);

                // 30 is the style value for an unselected row and 90 for a selected one; the row
                // listener below and deselectOthers (0x1E) use the same pair.
                row.l1().I0(30);
                
                ui.Component details = detailPanels != null && detailPanels.length != 0 ? detailPanels[f] : null;
                ui.Button2 detailBtn = ComponentFactory.createButton(true, "Ver detalhes", ColorPalette.colorTeal);
                if (details != null)
                {
                    details.C6(false);
                    details.J5(true, false);

                    row.d7(buildDetailLayout(detailBtn));
                }

                // tapping the detail button toggles the row's detail panel
                selectable.i0(evt ->
                {
                    if (detailPanels != null && detailPanels.length > 0)
                    {
                        ui.Component clicked = selectable.W7(evt.h(), evt.i());
                        selectable.x9(new ui.Action("select"));
                        if (clicked == detailBtn)
                        {
                            selectable.x9(new ui.Action("details"));
                            details.C6(!details.L3());
                            details.J5(!details.L3(), false);
                            if (details.L3())
                                detailBtn.i(selectedIcon);
                            else
                                detailBtn.i(unselectedIcon);
                            detailBtn.o();
                        }
                    }
                    rows.h();
                });

                // highlights the selected row and refreshes the buttons
                selectable.t(evt ->
                {
                    // In mode 3 the tapped row is set to 90 and deselectOthers returns the other
                    // rows' panels to 30. In other modes each row shows 90 or 30 from its own u9()
                    // state. updateSelectionState then recomputes the buttons from the new
                    // selection.
                    if (mode == 3)
                    {
                        deselectOthers(selectable);
                        row.l1().I0(90);
                    }
                    else if (selectable.u9())
                    {
                        row.l1().I0(90);
                    }
                    else
                    {
                        row.l1().I0(30);
                    }
                    rows.h();
                    updateSelectionState();
                });
                this.rows.d7(selectable);
                // rowRecords keeps insertion order and is what getSelectedRecords reads, so a row
                // added to rows without this entry would map to null.
                this.rowRecords.put(selectable, r);
                f++;
            }

            rows.h();
        }
    }

    /**
     * Recomputes the footer buttons from the current selection: imagesButton gets B5(count == 1).
     * Outside mode 3 the action button shows the count as badge text (3 selected rows give "3", 0
     * gives an empty badge) and turns teal when count > 0. In mode 3 it turns teal only for
     * exactly one selection, and the count never exceeds one there.
     */
    final void updateSelectionState()
    {
    	RecordSet selectedRecords = this.getSelectedRecords();
    	int count = selectedRecords.records.size();
    	
    	this.imagesButton.B5(count == 1);
        this.imagesButton.i(ComponentFactory.withIcon(this.imagesButton.n3(), '\ue413'));
        this.imagesButton.o();
        if (this.mode != 3)
        {
        	this.actionButton.t7(count > 0 ? new Integer(count).toString() : "");
        	this.actionButton.u7("Label");
        	styles.Style LME = styles.StyleFactory.j().g("Label");
        	LME.C0(ColorPalette.colorRed);
        	LME.Q0(Colors.white);
        	LME.l0(4);
            this.actionButton.X6().B6(LME);
            
            if (count > 0)
            {
                actionButton.l1().Q0(Colors.white);
                actionButton.l1().C0(ColorPalette.colorTeal);
                this.actionButton.B5(true);
            }
            else
            {
            	actionButton.l1().Q0(Colors.lightGray);
                actionButton.l1().C0(Colors.gray);
                this.actionButton.B5(false);
            }
            this.actionButton.o();
        }
        else //Ocorrências
        {
            if (count == 1)
            {
            	actionButton.l1().Q0(Colors.white);
                actionButton.l1().C0(ColorPalette.colorTeal);
                this.actionButton.B5(true);
            }
            else
            {
            	actionButton.l1().Q0(Colors.lightGray);
                actionButton.l1().C0(Colors.gray);
                this.actionButton.B5(false);
            }
        }

    	// The icon is redrawn from the button's n3() value, read after B5 has been set in either
    	// branch above.
    	updateActionButton(this.actionButton.n3());
    }

    /**
     * Collects the translation field of each error record, keeping the first occurrence of each
     * text in order; for example, two records with the same text yield a single entry.
     */
    public ArrayList<String> extractErrors(ServiceException e)
    {
        RecordSet errors = e.getRecordSet();
        ArrayList<String> messages = new ArrayList<String>();
        for (Record record : errors.records)
        {
            String message = record.field("translation").asString();
            if (!messages.contains(message)) messages.add(message);
        }
        return messages;
    }

    /**
     * Returns a button showing a belonging's main image, downloading it when the key is not found
     * in LocalCache. A null IDIMAGE returns the gray placeholder at once. Any exception during
     * download or cache reading also leaves the placeholder, and any other Throwable is swallowed,
     * with the button returned as it stands.
     */
    public ui.Button2 buildImage(Long ID, Long IDIMAGE)
    {
    	styles.Style sty = styles.StyleFactory.j().g("Button");
        sty.C0(Colors.gray);
        sty.Q0(Colors.gray);
        sty.l0(4);
    	ui.IconFactory icon = ui.IconFactory.m0((char)58356, sty);
        ui.Button2 btn = new ui.Button2();
        btn.i(icon);
        btn.l1().l0(4);
        if (IDIMAGE == null) return btn;
        try
        {
            String key = IwMobileApp.getInstance().mainBelongingsImageName(ID.toString(), IDIMAGE.toString());
            // The download runs when key is null or LocalCache.h().e(key) is false; either way the
            // icon is then built from LocalCache.h().a(key) with the same key.
            if (key == null || !storage.LocalCache.h().e(key))
            {
                ImageDownloader downloader = new ImageDownloader();
                downloader.download(IwMobileApp.getInstance().getActiveService().getConnection().getServerConfig().getBaseUrl(), IwMobileApp.getInstance().buildEvaluationUrl(IDIMAGE), key, true);
            }

            try
            {
                btn.i(ui.Icon.h(storage.LocalCache.h().a(key)).b0(250, 250));
            }
            catch (Exception ie1)
            {
                // Rethrowing sends a failure to build the icon to the outer catch, which restores
                // the placeholder.
                throw new Exception("");
            }
        }
        catch (Exception e)
        {
            btn.i(icon);
        }
        catch (Throwable t)
        {
        }
        return btn;
    }

    /**
     * Builds two separate panels per record with buildRowPanel: one goes into the returned array
     * for the list, the other is stored in rowsById under the record ID for getSelectedRowView.
     * Any failure shows the message and returns an empty array, which showRows treats as nothing
     * to display; rowsById keeps the entries for the records before the failure.
     */
    private ui.Panel[] buildRows(RecordSet List)
    {
        this.rows.B8();
        this.rows.o();
        rowsById.clear();

        try
        {
            ui.Panel[] itens = new ui.Panel[List.records.size()];

            int f = 0;
            for (Record Belongings : List.records)
            {
                ui.Panel P = buildRowPanel(Belongings);
                ui.Panel row = new ui.Panel(layouts.BoxLayout.u());
                itens[f] = row;
                row.i7(P);

                // Starts at 0; showRows sets the unselected value 30 on this panel right after.
                row.l1().I0(0);
                styles.Style style= row.l1();
                ui.Stroke border = new ui.Stroke(2.0F, 2, 0, 1.0F);
                style.K0( styles.RoundRectBorder.J0().W0(0).X0(10).V0(border) );
                style.n1((byte)2);
                style.d1(0, 1, 0, 0);
                style.C0(ColorPalette.colorSteelBlue);
                style.Q0(ColorPalette.colorTeal);
                f++;
                
                P = buildRowPanel(Belongings);
                ui.Panel detail = new ui.Panel(layouts.BoxLayout.u());
            	
                detail.i7(P);
        		// 0x1E is 30, the same unselected value used for the list rows.
        		detail.l1().I0(0x1E);
                style = detail.l1();
                border = new ui.Stroke(2.0F, 2, 0, 1.0F);
                style.K0( styles.RoundRectBorder.J0().W0(0).X0(10).V0(border) );
                style.n1((byte)2);
                style.d1(1, 1, 1, 0);
                style.C0(ColorPalette.colorSteelBlue);
                style.Q0(ColorPalette.colorTeal);
                
                Long rowId = (Long) Belongings.field("ID").getValue();  
                // If two records share an ID, only the later record's copy panel is kept.
                rowsById.put(rowId, detail);
            }

            return itens;
        }
        catch (Exception E)
        {
            MessageBox.show(MessageType.ERROR, DialogOptions.OK, E.getMessage());
            return new ui.Panel[0];
        }
    }

	/**
	 * Holds one SelectableRow per record, or the loading placeholder while a request is pending;
	 * getSelectedRecords and deselectOthers walk its children.
	 */
	ui.Panel rows;
    private ui.Panel action;
    private ui.ComponentHost detail;
    private ui.ComponentHost admSummary;
    
    /**
     * rowPanels is the array from the last buildRows call; showRows resets detailPanels to null.
     */
    ui.Panel[] rowPanels;
    ui.Panel[] detailPanels;
    private SettingsHandler settings;
    /**
     * Whole reply map from the last successful load, or null after onError.
     */
    private Map<String, RecordSet> rsearchResult;
    /**
     * Maps each SelectableRow to its Record in insertion order; the map is a raw type, so reads
     * cast back to Record.
     */
    private LinkedHashMap rowRecords = new LinkedHashMap();
    /**
     * Last non-empty rsResult handed to showRows.
     */
    private RecordSet resultSet = null;
	
    /**
     * Icons for the detail button's two states, built by the field initializers before the
     * constructor body runs.
     */
    ui.Icon unselectedIcon = makeIconButton((char)0xE315);
    ui.Icon selectedIcon = makeIconButton((char)0xE313);
    
    /**
     * Maps each record ID to the second panel that buildRows builds for that record; cleared at
     * the start of each buildRows call.
     */
    private final HashMap<Long,ui.Panel> rowsById = new HashMap<Long,ui.Panel>();
    
    Session2 connection;
    final int mode; //0-family | 1-residente | 2-localização | 3-ocorrência
    private final Long IDADMISSION;
    
	private ui.Button2 backButton;
	private ui.Button2 helpButton;
	private ui.Button2 imagesButton;
    private ui.Button2 settingsButton;
    /**
     * Created by buildActionButton; its label and glyph depend on mode.
     */
    private StyledButton actionButton;
    
    /**
     * Must run before buildLayout, which reads these button fields; helpButton is also built here.
     */
    private void createButtons()
    {
    	this.actionButton = buildActionButton();
    	this.imagesButton = buildImagesButton();
    	this.backButton = buildBackButton();
    	this.helpButton = buildHelpButton();
        this.settingsButton = buildSettingsButton();
        this.settings = new SettingsHandler();
    }

    /**
     * Used in mode 3: for every SelectableRow other than selection, each Panel child gets 0x1E
     * (30), the unselected value, so only the tapped row stays at 90.
     */
    final void deselectOthers(widgets.SelectableRow selection)
    {
        for (int f = 0; f < rows.X7(); f++)
        {
            ui.Component c = rows.V7(f);
            if (c instanceof widgets.SelectableRow && c != selection)
            {
                for (int j = 0; j < ((widgets.SelectableRow) c).X7(); j++)
                {
                    ui.Component d = ((widgets.SelectableRow) c).V7(j);
                    if (d instanceof ui.Panel) ((ui.Panel)d).l1().I0(0x1E);
                }
            }
        }
    }

}
