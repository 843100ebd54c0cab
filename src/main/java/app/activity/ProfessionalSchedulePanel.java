/*
 * Lets the user replace the professional assigned to one shift item and send the change to the
 * server. The form holds a day-policy selector, a target professional field whose action runs
 * searchCommand, and a field showing the shift's current person. searchCommand asks GetPerson for
 * people of the shift's health provider, filtered by day policy when one is chosen. It keeps only
 * people whose speciality name contains one of two substrings and lets the user pick one in
 * ProfessionalPickerDialog, which sets selectedProfessional. save then posts the shift item id
 * with the chosen person and speciality. On success it sets the result code read by getResult to 1
 * and fires the back command.
 */
package app.activity;

import api.DataField;
import api.Record;
import api.RecordSet;
import api.Session2;
import app.admission.StatusPanel;
import app.model.ComponentFactory;
import app.model.DialogFactory;
import app.model.DialogOptions;
import app.model.MessageBox;
import app.model.MessageType;
import app.pdf.SettingsHandler;
import com.iw.mobile.ColorPalette;
import com.iw.mobile.IwMobileApp;
import ui.Action;
import ui.Application;
import ui.Button2;
import ui.Icon;
import ui.IconFactory;
import ui.Panel;
import ui.Screen;
import events.ActionEvent;
import events.ActionListener;
import layouts.BorderLayout;
import layouts.GridLayout;
import layouts.BoxLayout;
import styles.Border;
import styles.Style;
import styles.StyleFactory;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class ProfessionalSchedulePanel extends StatusPanel {

    /**
     * noneValue and oneValue are the two result codes stored in scheduled; searchCommand also
     * sends their sum, 1, as the GETPROFESSIONAL filter value.
     */
    public final int noneValue = 0;
    public final int oneValue = 1;
    /**
     * Stays 0 until save succeeds and then becomes 1; callers read it through getResult.
     */
    private int scheduled = noneValue;
    private Panel formPanel;
    private DialogFactory fieldFactory = new DialogFactory();
    // received by method invocation
    Session2 connection;
    // commands
    private final Button2 settingsBtn;
    private Button2 saveButton;
    private Button2 backButton;
    private SettingsHandler settings;
    /**
     * The shift item being edited. It supplies IDHEALTHPROVIDER for the search, PERSONNAME for the
     * previous-professional field and IDSHIFTITEM for save.
     */
    private Record shiftRecord;
    /**
     * Set only when the user confirms a choice in the picker dialog; save reads IDPERSON and
     * SCSPECIALITY from it.
     */
    private Record selectedProfessional = null;
    private DialogFactory.InputDialog targetProfessionalDialog;
    private DialogFactory.InputDialog previousProfessionalDialog;
    /**
     * Its options come from the K_PROF_DAYPOLICY constant; the selected index, or -1 when nothing
     * is chosen, becomes the day-policy filter in searchCommand.
     */
    private DialogFactory.MapSelectDialog policyField;

    /**
     * Runs as the action of the target professional field. Any exception while building the
     * filter, calling the server or reading the reply is shown in an error box, with the exception
     * message in brackets.
     */
    Action searchCommand = new Action("searchCmd_ProfToScheduleUpdateProfDesig") {

        public void actionPerformed(ActionEvent a) {

            try {

                RecordSet rsFilter = new RecordSet();

                Record record = new Record();

                // noneValue + oneValue evaluates to 1.
                DataField configFilter = new DataField("GETPROFESSIONAL", "Integer", noneValue + oneValue);
                DataField fieldFilter = new DataField("IDHEALTHPROVIDER", "Integer", shiftRecord.getField("IDHEALTHPROVIDER").getValue());

                // With index 2 the filter record gets WHERE "B.DAYPOLICY = 2"; with -1 no WHERE
                // field is sent.
                if (policyField.getIndex() > -1) {
                    record.add(new DataField("WHERE", "String", "B.DAYPOLICY = " + policyField.getIndex()));
                }

                record.add(configFilter);
                record.add(fieldFilter);

                rsFilter.add(record);

                HashMap ds1 = new HashMap();
                ds1.put("rsFilter", rsFilter);
                ds1.put("rsInput", new RecordSet());
                // Sends the filter and an empty rsInput; only rsResult is read from the returned
                // map.
                Map ds = connection.execute("BOGetGlbConfig", "MtsGetCfgGlobal",
                        "GetPerson", ds1);
                RecordSet rsResult = (RecordSet) ds.get("rsResult");

                // check the result before filtering
                if ((rsResult == null) || (rsResult.rows.isEmpty())) {

                    // An empty reply becomes null, so the single check after the loop handles both
                    // the null and the empty case.
                    rsResult = null;

                } else {

                    // Created only when the first match is found, so a reply with no matches
                    // leaves rsResult null and the user gets the not-found message.
                    RecordSet audited = null;

                    // keep only professionals whose speciality name matches the filter
                    for (Iterator it = rsResult.rows.iterator(); it.hasNext();) {

                        Record r = (Record) it.next();

                        String scSpeciality = (String) r.getField("SCSpecialityName").getString();

                        if (scSpeciality != null) {

                            scSpeciality = scSpeciality.toUpperCase();

                            // Matching ignores case because the name was upper-cased above; a
                            // record passes if it contains either substring.
                            if (scSpeciality.contains("NFERM")
                                    || scSpeciality.contains("UIDAD")) {

                                // Adds the fields that the picker and save read: NAME copied from
                                // PERSONNAME, IDPERSON copied from ID, and empty DAYPOLICY and
                                // PERIODPOLICY. The server's records are changed in place.
                                r.add(new DataField("NAME", "String", r.getField("PERSONNAME").getString()));
                                r.add(new DataField("IDPERSON", "Long", r.getField("ID").getValue()));
                                r.add(new DataField("DAYPOLICY", "Integer", null));
                                r.add(new DataField("PERIODPOLICY", "Integer", null));

                                if (audited == null) {
                                    audited = new RecordSet();
                                }

                                audited.add(r);

                            }

                        }

                    }

                    // update
                    rsResult = audited;

                }

                if ((rsResult != null) && (!rsResult.rows.isEmpty())) {

                    // build panel container
                    Screen screen = Application.getInstance().getCurrent();
                    ProfessionalPickerDialog dialog = new ProfessionalPickerDialog(
                            connection, "Seleção de Profissionais", rsResult);
                    dialog.show();

                    // back command: takes the selection, if any, and returns
                    dialog.setBackCommand(new Action(IwMobileApp.getInstance().translate("TT_Back")) {

                        public void actionPerformed(ActionEvent a) {

                            // check for selection mode or pure close
                            if (dialog.getSelectedAction() == 1) {

                                selectedProfessional = dialog.getSelectedResult();
                                targetProfessionalDialog.setText(selectedProfessional.getField("Name").getString());
                                targetProfessionalDialog.repaint();

                            }

                            // quit and return
                            screen.showBack();

                        }

                    });

                } else {

                    MessageBox.show(MessageType.INFORMATION, DialogOptions.OK, "Nenhum registro encontrado.");

                }

            } catch (Exception ex) {

                MessageBox.show(MessageType.ERROR,
                        DialogOptions.OK, "Falha ao pesquisar profissionais disponíveis.\n["
                        + ex.getMessage() + "]");

            }

        }

    };

    // constructor ================
    public ProfessionalSchedulePanel(Session2 connection, String title,
            Record shiftItem) {

        // Builds the three buttons, the three form fields and the layout. targetProfessionalDialog
        // gets searchCommand as its action. previousProfessionalDialog starts with the shift's
        // PERSONNAME, or with empty text when that is null.
        setTitle(title);

        this.connection = connection;
        this.shiftRecord = shiftItem;

        // create commands
        saveButton = createSaveButton();
        backButton = createBackButton();
        settings = new SettingsHandler();
        settingsBtn = createSettingsButton();

        // dialog factory
        targetProfessionalDialog = fieldFactory.createInputDialogWithAction(
                "Profissional a ser escalado",
                false, true, false, searchCommand);
        previousProfessionalDialog = fieldFactory.createInputDialogWithAction(
                "Profissional anterior", false, false, false, null);
        String extensionString = (String) shiftItem.getField("PERSONNAME").getString();
        previousProfessionalDialog.setText(extensionString != null ? extensionString : "");

        policyField = fieldFactory.createDialog(
                connection,
                "Paridade de escala", "K_PROF_DAYPOLICY", true);

        formPanel = new Panel(BoxLayout.vertical());
        formPanel.setScrollableY(true);
        formPanel.getAllStyles().setMarginUnit((byte) 2);
        formPanel.getAllStyles().setMargin(0, 0, 1, 1);
        formPanel.add(policyField);
        formPanel.add(targetProfessionalDialog);
        formPanel.add(previousProfessionalDialog);

        // The save, back and settings buttons share one row, in that order.
        Panel bottom = new Panel(new GridLayout(1, 3));
        Style s = bottom.getAllStyles();
        s.setMarginUnit((byte) 2);
        s.setMargin(1, 1, 1, 1);

        bottom.add(saveButton);
        bottom.add(backButton);
        bottom.add(settingsBtn);

        // + bOTTOM PANEL +
        Border border = Border.createLine(1, graphics.Colors.lightGray);
        Border padding = Border.createEmpty();
        Panel buttons = new Panel(new BorderLayout());
        buttons.getAllStyles().setBorder(Border.createCompound(border, padding, padding, padding));
        buttons.getAllStyles().setMarginUnit((byte) 2);
        buttons.getAllStyles().setMargin(0, 0, 3, 3);

        buttons.addToRegion("Center", bottom);

        setLayout(new BorderLayout());
        addToRegion("Center", formPanel);
        addToRegion("South", buttons);

    }

    // create Back Button =====================================================
    private Button2 createBackButton() {

        // Looks and works like the admission list's back button: a click fires the current
        // screen's back command with a null event.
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

        button.getAllStyles().setPadding(4);

        // I add the Go Back action listener
        button.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent a) {
                ui.Application.getInstance().getCurrent().getBackCommand().actionPerformed(null);
            }

        });

        return button;

    }

    // Salvar =================================================================
    private Button2 createSaveButton() {

        // Gives the save button a disabled style as well as idle and pressed styles; a click calls
        // save.
        Style out;
        Style over;
        Style disabled;

        Style style = StyleFactory.getInstance().getComponentStyle("Button");
        style.setFgColor(ColorPalette.colorForestGreen);
        style.setBgColor(ColorPalette.colorForestGreen);
        style.setPadding(4);

        Icon icon = IconFactory.createMaterial('\ue161', style).scaled(100);

        Button2 button = new Button2("Salvar", icon);
        button.setTextPosition(2);
        button.getAllStyles().setPadding(4);

        out = button.getUnselectedStyle();
        out.setFont(ui.Font.createFont(64, 0, 8));
        out.setBgColor(ColorPalette.colorForestGreen);
        out.setFgColor(graphics.Colors.white);
        over = button.getPressedStyle();
        over.setFont(ui.Font.createFont(64, 0, 8));
        over.setBgColor(graphics.Colors.lightGray);
        over.setFgColor(graphics.Colors.lightGray);
        disabled = button.getDisabledStyle();
        disabled.setFont(ui.Font.createFont(64, 0, 8));
        disabled.setBgColor(graphics.Colors.lightGray);
        disabled.setFgColor(graphics.Colors.lightGray);

        button.getAllStyles().setMarginUnit((byte) 2);
        button.getAllStyles().setMargin(0, 0, 0, 1);
        button.getAllStyles().setPadding(4);

        // save on click
        button.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent a) {
                save();
            }

        });

        return button;

    }

    // + Settings Button + =====================================================
    private Button2 createSettingsButton() {

        // A click passes the same event on to settings.getCommand(), so SettingsHandler decides
        // what Ajustes does.
        Style out;
        Style over;

        Style style = StyleFactory.getInstance().getComponentStyle("Button");
        style.setFgColor(ColorPalette.colorForestGreen);
        style.setBgColor(ColorPalette.colorForestGreen);
        style.setPadding(4);
        Icon icon = IconFactory.createMaterial('\ue8b8', style).scaled(100);

        Button2 button = new Button2("Ajustes", icon);
        button.setTextPosition(2);

        out = button.getUnselectedStyle();
        out.setFont(ui.Font.createFont(64, 0, 8));
        out.setBgColor(ColorPalette.colorForestGreen);
        out.setFgColor(graphics.Colors.lightGray);

        over = button.getPressedStyle();
        over.setFont(ui.Font.createFont(64, 0, 8));
        over.setBgColor(graphics.Colors.lightGray);
        over.setFgColor(graphics.Colors.lightGray);

        button.getAllStyles().setPadding(4);

        // forward the click to the settings command
        button.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent a) {

                settings.getCommand().actionPerformed(a);

            }

        });

        return button;

    }

    // read the error message from the first record, if any
    private String extractError(RecordSet rs) {

        // ERROR is checked before ERROR_, then _ERROR; the result is null when none is present.
        String msg = null;

        // save calls this only after hasError has returned true, so rs is non-null here and the
        // message is read from its first row.
        if (rs != null && ComponentFactory.hasField(rs, "ERROR")) {

            Record r = ((Record) rs.rows.get(0));
            msg = (String) r.getField("ERROR").getString();

        } else if (ComponentFactory.hasField(rs, "ERROR_")) {

            Record r = ((Record) rs.rows.get(0));
            msg = (String) r.getField("ERROR_").getString();

        } else if (ComponentFactory.hasField(rs, "_ERROR")) {

            Record r = ((Record) rs.rows.get(0));
            msg = (String) r.getField("_ERROR").getString();

        }

        return msg;

    }

    private void save() {

        try {

            // check
            if (targetProfessionalDialog.getText().length() == 0) {
                MessageBox.show(MessageType.INFORMATION, DialogOptions.OK, "O campo 'Profissional a ser escalado' é obrigatório.");
                return;
            }

            // create program data
            Record rec = new Record();

            // IDPROFESSIONAL comes from IDPERSON, which searchCommand copied from the person's ID
            // field; the ID sent is the shift item's IDSHIFTITEM.
            rec.add(new DataField("ID", "Long", (Long) shiftRecord.getField("IDSHIFTITEM").getValue()));
            rec.add(new DataField("IDPROFESSIONAL", "Long", (Long) selectedProfessional.getField("IDPERSON").getValue()));
            rec.add(new DataField("SCSPECIALITY", "Long", (Long) selectedProfessional.getField("SCSPECIALITY").getValue()));
            rec.add(new DataField("_NEWROW", "Integer", 0));
            rec.add(new DataField("_KEYNAME", "String", "ID"));

            RecordSet rs = new RecordSet();
            rs.add(rec);

            HashMap bparams = new HashMap();
            bparams.put("rsInput", rs);

            // execute
            Map ds = connection.execute("BOSetCapExec",
                    "MtsSetExeCareProgram", "ProgramProfessional", bparams);

            RecordSet attResult = (RecordSet) ds.get("rsResult");

            // A reply carrying ERROR, ERROR_ or _ERROR becomes an exception, so the catch below
            // shows it and scheduled stays 0.
            if (hasError(attResult)) {
                throw new Exception("Erro ao escalar profissional.\n"
                        + extractError(attResult));
            }

            MessageBox.show(MessageType.INFORMATION, DialogOptions.OK, "Operação bem sucedida.");

            // Set before the back command runs, so a caller that checks getResult once this panel
            // closes sees 1.
            this.scheduled = 1;
            ui.Application.getInstance().getCurrent().getBackCommand().actionPerformed(null);

        } catch (Exception ex) {

            MessageBox.show(MessageType.ERROR,
                    DialogOptions.OK, ex.getMessage());

        }

    }

    // get result code
    public int getResult() {
        // Returns 0 unless save has succeeded, and 1 after it has.
        return scheduled;
    }

    /**
     * True when rs is non-null and ComponentFactory reports any of the three error fields; a null
     * reply counts as no error.
     */
    public boolean hasError(RecordSet rs) {
        return rs != null
                && (ComponentFactory.hasField(rs, "ERROR")
                || ComponentFactory.hasField(rs, "ERROR_")
                || ComponentFactory.hasField(rs, "_ERROR"));

    }

}
