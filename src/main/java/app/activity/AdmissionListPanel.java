/*
 * Shows a scrolling list of admissions taken from a record set the caller passes in, with a back
 * button docked below it. The constructor stores the session and records, builds the back button
 * and the layout, then calls reload. reload starts a fresh entryMap and calls clearAndFill, which
 * empties listPanel and the map and then calls fillList. fillList asks buildRows for one bordered
 * panel per record, wraps each in a SelectableRow, and maps each wrapper to its Record in
 * entryMap. The records are set only in the constructor, so every reload draws the same set.
 */
package app.activity;

import api.Record;
import api.RecordSet;
import api.Session2;
import app.admission.StatusPanel;
import app.model.CacheManager;
import app.model.DialogOptions;
import app.model.MessageBox;
import app.model.MessageType;
import com.iw.mobile.ColorPalette;
import com.iw.mobile.IwMobileApp;
import ui.Button2;
import ui.Component;
import ui.Icon;
import ui.IconFactory;
import ui.Panel;
import ui.Stroke;
import widgets.SpanLabel;
import widgets.SelectableRow;
import events.ActionEvent;
import events.ActionListener;
import layouts.BorderLayout;
import layouts.FlowLayout;
import layouts.BoxLayout;
import styles.RoundRectBorder;
import styles.Border;
import styles.Style;
import styles.StyleFactory;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;

public class AdmissionListPanel extends StatusPanel {

    // row panels built for the current admission list
    Panel[] rowPanels;
    // back button
    private Button2 backButton;
    // scrollable list panel
    private Panel listPanel;
    // entry-data mapping
    private LinkedHashMap entryMap = new LinkedHashMap();
    /**
     * Set once in the constructor; reload always redraws from this same record set.
     */
    private RecordSet admissions = null;
    // session used to resolve constant values
    Session2 context;

    public AdmissionListPanel(final Session2 context, String title, RecordSet admissions) {

        setTitle(title);

        this.context = context;
        this.admissions = admissions;

        IwMobileApp.getInstance().showDebugMenu(this, 1);

        // The panel itself does not scroll vertically; listPanel scrolls on its own, so the bottom
        // bar in the South region stays below the list.
        setScrollableY(false);

        // Must run before buildLayout, which adds backButton to the bottom panel; in the other
        // order backButton would still be null at that point.
        initBackButton();

        buildLayout();
        // Fills the list; reload catches any exception from building the rows and shows it in an
        // error box, so it does not escape the constructor.
        reload();

    }

    /**
     * Builds one outer panel per record in row order, so res[i] belongs to
     * admissionList.rows.get(i); fillList relies on this index match. It also empties listPanel,
     * which clearAndFill has already done when called through fillList.
     */
    private Panel[] buildRows(RecordSet admissionList) {

        listPanel.removeAll();
        listPanel.revalidate();

        Panel[] res = new Panel[admissionList.rows.size()];

        int x = 0;
        for (Record item : admissionList.rows) {

            // Each record must have IDADMISSION as a Long, GENDER as an Integer and BIRTHDAY as a
            // Date; any other type throws ClassCastException, which reaches reload's error box.
            Long idAdmission = (Long) item.getField("IDADMISSION").getValue();
            String pcontactName = (String) item.getField("PATIENTNAME").getString();
            String pcontactPrefix = (String) item.getField("PATIENTAGE").getString();

            Integer pcontactSex = (Integer) item.getField("GENDER").getValue();
            Date pcontactBorn = (Date) item.getField("BIRTHDAY").getValue();

            String apName = (String) item.getField("ATTENDANCEPROGRAMNAME").getString();

            // build born date information label
            String bornDate = "";
            if (pcontactBorn != null) {
                bornDate = "Nasc.: " + IwMobileApp.getInstance().formatDate(pcontactBorn);
            }

            // build gender information label
            String strGender = "";
            if (pcontactSex != null) {
                strGender = CacheManager.getConstantValue(context,
                        "K_GLB_GENDER", pcontactSex.intValue());
            }

            // build pcontact info string
            String ageSuffix = pcontactPrefix != null? pcontactPrefix : "";
            // For name N, IDADMISSION 42, a null PATIENTAGE and a null GENDER this gives "N[42]
            // ": the missing parts become empty strings, but their two-space separators stay. A
            // null IDADMISSION throws here.
            String pcontactInfo = pcontactName + "[" + idAdmission.longValue() + "]  " + ageSuffix + "  " + strGender;

            // Patient Name
            Panel row = new Panel(BoxLayout.vertical());
            row.getAllStyles().setMarginUnit((byte) 2);
            row.getAllStyles().setMargin(1, 0, 1, 1);

            SpanLabel t = new SpanLabel(pcontactInfo);
            t.getAllStyles().setMarginUnit((byte) 2);
            t.getAllStyles().setMargin(1, 0, 1, 1);
            t.getTextStyle().setFont(ui.Font.createFont(64, 1, 16));
            t.getTextStyle().setBgColor(ColorPalette.colorForestGreen);
            t.getTextStyle().setFgColor(graphics.Colors.white);
            row.addComponent(t);

            // Born date
            if (pcontactBorn != null) {
                t = new SpanLabel(bornDate);
                t.getAllStyles().setMarginUnit((byte) 2);
                t.getAllStyles().setMargin(0, 0, 1, 1);
                t.getTextStyle().setFont(ui.Font.createFont(64, 1, 8));
                t.getTextStyle().setBgColor(ColorPalette.colorNavy);
                t.getTextStyle().setFgColor(graphics.Colors.white);
                t.getTextStyle().setPadding(0);
                row.addComponent(t);

            }

            // AP Name
            if (apName != null) {
                t = new SpanLabel(apName);
                t.getAllStyles().setMarginUnit((byte) 2);
                t.getAllStyles().setMargin(1, 0, 1, 1);
                t.getTextStyle().setFont(ui.Font.createFont(64, 1, 0));
                t.getTextStyle().setBgColor(ColorPalette.colorForestGreen);
                t.getTextStyle().setFgColor(graphics.Colors.white);
                row.addComponent(t);
            }

            // outer row panel with a rounded border
            Panel p = new Panel(BoxLayout.vertical());
            res[x] = p;
            p.add(row);
            p.getAllStyles().setBgTransparency(0);
            Style rowStyle = p.getAllStyles();
            Stroke stroke = new Stroke(2.0F, 2, 0, 1.0F);
            rowStyle.setBorder(RoundRectBorder.create().strokeColor(0).cornerRadius(10).stroke(stroke));
            rowStyle.setMarginUnit((byte) 2);
            rowStyle.setMargin(0, 1, 0, 0);
            rowStyle.setFgColor(ColorPalette.colorSteelBlue);
            rowStyle.setBgColor(ColorPalette.colorTeal);

            x++;

        }

        return res;

    }

    /**
     * Builds the Voltar button with a material icon tinted by a Button style. It shows white text
     * on forest green when idle and light grey when pressed. A click fires the current screen's
     * back command with a null event, so the screen's own back command decides how the user
     * leaves.
     */
    private Button2 createBackButton() {
        Style out;
        Style over;

        // Create back button icon
        Style iconStyle = StyleFactory.getInstance().getComponentStyle("Button");

        iconStyle.setFgColor(ColorPalette.colorForestGreen);
        iconStyle.setBgColor(ColorPalette.colorForestGreen);
        iconStyle.setPadding(4);
        Icon icon = IconFactory.createMaterial('\ue5c4', iconStyle).scaled(100);

        Button2 button = new Button2("Voltar", icon);

        button.getAllStyles().setPadding(4);
        button.setTextPosition(2);

        out = button.getUnselectedStyle();
        out.setFont(ui.Font.createFont(64, 0, 8));
        out.setBgColor(ColorPalette.colorForestGreen);
        out.setFgColor(graphics.Colors.white);

        over = button.getPressedStyle();
        over.setFont(ui.Font.createFont(64, 0, 8));
        over.setBgColor(graphics.Colors.lightGray);
        over.setFgColor(graphics.Colors.lightGray);

        button.getAllStyles().setMarginUnit((byte) 2);
        button.getAllStyles().setMargin(0, 0, 0, 1);
        button.getAllStyles().setPadding(4);

        // I add the Go Back action listener
        button.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent a) {
                ui.Application.getInstance().getCurrent().getBackCommand().actionPerformed(null);
            }

        });

        return button;

    }

    /**
     * Puts the scrolling listPanel in the Center and a line-bordered bottom bar holding backButton
     * in the South. listPanel must exist before reload fills it.
     */
    private void buildLayout() {

        // List panel ==========================
        // config panel
        listPanel = new Panel(BoxLayout.vertical());
        listPanel.setScrollableY(true);
        listPanel.setScrollableX(false);
        listPanel.setScrollVisible(true);

        // parent panel ======================================
        // + bOTTOM PANEL +
        Border border = Border.createLine(2, graphics.Colors.lightGray);
        Border padding = Border.createEmpty();
        Panel bottom = new Panel(new BorderLayout());
        bottom.getAllStyles().setBorder(Border.createCompound(border, padding, padding, padding));
        bottom.getAllStyles().setMarginUnit((byte) 2);
        bottom.getAllStyles().setMargin(1, 0, 0, 0);

        Panel leftBottomPanel = new Panel(new FlowLayout(4));
        leftBottomPanel.getAllStyles().setMarginUnit((byte) 2);
        leftBottomPanel.getAllStyles().setMargin(1, 1, 0, 0);

        // my panel
        leftBottomPanel.add(backButton);
        bottom.addToRegion("Center", leftBottomPanel);
        //parent panel
        setLayout(new BorderLayout());
        addToRegion("Center", listPanel);
        addToRegion("South", bottom);

    }

    /**
     * Replaces entryMap with a new map and refills the list. An exception is shown as an error box
     * with its message. A failure in buildRows leaves the list empty, because buildRows clears it
     * before fillList adds any row.
     */
    private void reload() {

        try {

            // create lists for filling
            entryMap = new LinkedHashMap();

            clearAndFill();

        } catch (Exception ex) {
            MessageBox.show(MessageType.ERROR,
                    DialogOptions.OK, ex.getMessage());
        }

    }

    private void initBackButton() {

        backButton = createBackButton();

    }

    private void clearAndFill() {

        // clear all entries and everything
        listPanel.removeAll();
        listPanel.revalidate();
        // Clearing the map together with the panel keeps entryMap holding only the rows currently
        // on screen.
        entryMap.clear();

        fillList(admissions);

    }

    private void fillList(RecordSet admissionList) {

        // get list and initial position
        if ((admissionList == null) || (admissionList.rows.isEmpty())) {
            return;
        }

        rowPanels = buildRows(admissionList);
        int x = 0;

        for (Iterator it = admissionList.rows.iterator(); it.hasNext();) {

            // x and the iterator walk the rows in the same order, so rowPanels[x] is the panel for
            // the Record that it.next() returns below.
            Component e = rowPanels[x];

            SelectableRow panel = new SelectableRow();

            // add data panel to button panel.
            // the data panel fills the rectangle
            panel.setLeadComponent(e);
            panel.placeInRegion("Center", e);
            panel.setStyleName("Label");
            panel.getAllStyles().setBgTransparency(0);
            e.getAllStyles().setBgTransparency(30);
            listPanel.addComponent(panel);
            Record item = (Record) it.next();
            entryMap.put(panel, item);
            x++;

        }

        // Repaints once, after every row has been added.
        listPanel.repaint();

    }

}
