/*
 * Shows a scrollable list of admission records for one activity group. The user ticks rows and
 * saves the ticked ones as new records linked to that group. The constructor builds a search
 * header, the list and a four-button footer, then calls reload. reload clears the list, shows a
 * loading animation and sends a service request through the session; the reply callback stores the
 * rows in records and hands off to populateList. populateList rebuilds every row from records,
 * narrowed by the search text, and fills rowMap so getSelectedRecords can map ticked rows back to
 * their records. saveChanges writes those records, sets saveResult to 1 and reloads.
 */
package app.activity;

import app.admission.StatusPanel;
import api.DataField;
import api.Record;
import api.RecordSet;
import api.ServiceCallback;
import api.ServiceError;
import api.Session2;
import com.iw.mobile.ColorPalette;
import com.iw.mobile.IwMobileApp;
import events.ActionEvent;
import events.ActionListener;
import graphics.Colors;
import layouts.BorderLayout;
import layouts.GridLayout;
import layouts.BoxLayout;
import app.model.CacheManager;
import app.model.ComponentFactory;
import app.model.DialogFactory;
import app.model.DialogOptions;
import app.model.MessageBox;
import app.model.MessageType;
import app.pdf.SettingsHandler;
import styles.Border;
import styles.Style;
import styles.RoundRectBorder;
import styles.StyleFactory;
import toast.Toast;
import ui.Action;
import ui.Application;
import ui.Stroke;
import ui.Font;
import ui.Button2;
import ui.Icon;
import ui.IconFactory;
import ui.Panel;
import ui.Screen;
import util.IOUtils;
import widgets.GifPanel;
import widgets.SpanLabel;
import widgets.SelectableRow;

import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * The last service reply is kept in records, so typing a search filters locally while reload,
 * refresh and saving go back to the service.
 */
public class AdmissionActivityPanel extends StatusPanel {

    /**
     * Starts as an empty set so populateList can run before any reply arrives.
     */
    private RecordSet records = new RecordSet();
    /**
     * Sentinel for saveResult meaning no save has completed; saveChanges moves saveResult to 1 and
     * nothing in this class sets it back.
     */
    public final int emptyValue = -1;
    private int saveResult = emptyValue;

    private final DialogFactory dialogFactory = new DialogFactory();
    /**
     * Maps each SelectableRow built by populateList to the Record it shows; cleared at the start
     * of each populateList run.
     */
    private HashMap rowMap = new HashMap();

    /**
     * Text that parses as a Long sets searchId and anything else sets searchName, leaving the
     * other null; populateList reads them to choose the filter, e.g. "42" gives searchId 42 and
     * "Ana" gives searchName "Ana".
     */
    Long searchId = null;
    String searchName = null;
    /**
     * Runs when the search input fires its action; it only re-filters the cached records and makes
     * no service call.
     */
    Action searchAction = new Action("searchCmd_Name") {

        @Override
        public void actionPerformed(ActionEvent ev) {
            // Both are cleared first so a value from the previous search cannot carry over into
            // this one.
            searchId = null;
            searchName = null;

            try {
                searchId = Long.parseLong(searchInput.getText());
            } catch (Exception e) {
                searchName = searchInput.getText().trim();
            }

            // The untrimmed text is passed on; populateList checks its length and uses it as the
            // value for the name filter.
            populateList(searchInput.getText());
        }
    };

    private Session2 session;
    private Long groupId;

    private final Button2 saveButton;
    private final Button2 refreshButton;
    private final Button2 backButton;
    private SettingsHandler settingsHandler = new SettingsHandler();
    private final Button2 settingsButton;
    private final DialogFactory.InputDialog searchInput;
    private final Panel listPanel;

    /**
     * All fields must be assigned before the final reload call, because reload reads session,
     * groupId and searchInput and fills listPanel.
     */
    public AdmissionActivityPanel(final Session2 session, String title, Long groupId) {
        super();

        this.session = session;
        this.groupId = groupId;

        setTitle(title);
        saveButton = createSaveButton();
        refreshButton = createRefreshButton();
        backButton = createBackButton();
        settingsButton = createSettingsButton();
        // searchAction is attached here, so the input's action filters the list locally instead of
        // calling the service.
        searchInput = dialogFactory.createInputDialogWithAction("Filtrar por", true, true, false, searchAction);

        Panel headerPanel;
        Style headerStyle;
        Panel footerPanel;
        Panel barPanel;
        Style footerStyle;
        Style barStyle;

        // A one-pixel light gray line; the compound borders below place it in different slots for
        // the header and the footer so each is set off from the list.
        Border border = Border.createLine(1, Colors.lightGray);
        Border space0 = Border.createEmpty();

        headerPanel = new Panel(BoxLayout.createVertical());
        headerStyle = headerPanel.getStyle();
        headerStyle.setBorder(Border.createCompound(space0, border, space0, space0));

        headerStyle.setPaddingUnit((byte) 2);
        headerStyle.setPadding(0, 2, 1, 1);

        headerPanel.add(searchInput);

        listPanel = new Panel(BoxLayout.createVertical());
        // Only the list scrolls, vertically; the header and footer sit in the North and South
        // regions and stay fixed.
        listPanel.setScrollableY(true);
        listPanel.setScrollableX(false);

        // One row of four columns, filled by the four buttons in the order they are added below.
        barPanel = new Panel(new GridLayout(1, 4));
        barStyle = barPanel.getStyle();
        barStyle.setPaddingUnit((byte) 2);
        barStyle.setPadding(0, 1, 1, 1);

        footerPanel = new Panel(new BorderLayout());
        footerStyle = footerPanel.getStyle();
        footerStyle.setBorder(Border.createCompound(border, space0, space0, space0));
        footerStyle.setPaddingUnit((byte) 2);
        footerStyle.setPadding(1, 0, 0, 0);

        barPanel.add(refreshButton);
        barPanel.add(saveButton);
        barPanel.add(backButton);
        barPanel.add(settingsButton);

        footerPanel.addToRegion("Center", barPanel);

        setLayout(new BorderLayout());
        addToRegion("North", headerPanel);
        addToRegion("Center", listPanel);
        addToRegion("South", footerPanel);

        // Data is requested as soon as the panel is built, so the list is never shown without a
        // load in progress.
        reload();
    }

    /**
     * Rebuilds the list from the service. It clears the list and the search state, re-reads the
     * search box, builds a filter for groupId and sends the request. The list is filled only when
     * one of the callback methods runs.
     */
    private void reload() {
        listPanel.removeAll();
        listPanel.revalidate();
        // Cleared so that an empty search box leaves both null, since the block below sets one of
        // them only when there is text.
        searchId = null;
        searchName = null;

        RecordSet rsInputFilter = new RecordSet();
        Record aRecord;
        DataField customField;

        // Same parse rule as searchAction, but guarded so a null, empty or blank box sets neither
        // field.
        if (searchInput.getText() != null && !searchInput.getText().trim().isEmpty()) {
            try {
                searchId = Long.parseLong(searchInput.getText());
            } catch (Exception e) {
                searchName = searchInput.getText().trim();
            }
        }

        // The filter is one record with one field, IDGRPACTIV, holding the group id given to the
        // constructor.
        customField = new DataField("IDGRPACTIV", "Long", groupId);
        aRecord = new Record();
        aRecord.add(customField);
        rsInputFilter.add(aRecord);

        // Request parameters handed to callService; rsFilter carries the group filter and rsInput
        // is an empty set.
        Map<String, Object> values = new HashMap<>();
        values.put("ID", 0L);
        values.put("FormID", 172L);
        values.put("KeyIndex", -475);
        values.put("rsFilter", rsInputFilter);
        values.put("rsInput", new RecordSet());

        ServiceCallback callback = new ServiceCallback<Map<String, RecordSet>>() {
            @Override
            public void onFailure(ServiceError caught) {
                MessageBox.show(
                        MessageType.ERROR,
                        DialogOptions.OK,
                        caught.getTitle() + "\n" + caught.getDetails());
                // On failure the loading animation is removed, leaving an empty list, while
                // records keeps the rows from the previous reply.
                listPanel.removeAll();
                getOwnerForm().revalidateAll();
            }

            @Override
            public void onSuccess(Map<String, RecordSet> rsResult) {

                // records is replaced even when it has zero rows; populateList then clears what
                // showLoading placed in the list and shows an empty list.
                if (rsResult != null && rsResult.get("rsResult") != null) {
                    records = rsResult.get("rsResult");

                    populateList(searchInput.getText());
                } else {
                    // With no result set the list is emptied and records keeps its older rows; a
                    // failing toast is swallowed so the form is still revalidated.
                    listPanel.removeAll();
                    try {
                        Toast.makeText(IwMobileApp.getInstance().getPayload(), "Nenhum registro retornado", 0).show();
                    } catch (Exception ex) {
                    }

                }
                // Runs after either branch so the new list content is laid out.
                getOwnerForm().revalidateAll();
            }
        };

        // The animation goes into the list before the call; whichever callback runs later replaces
        // it.
        showLoading();

        // The toast only tells the user whether data is coming from the server or from the cache;
        // the same callService request is sent in both cases.
        boolean isOnline = session.isOnline();

        try {
            if (isOnline) {
                Toast.makeText(IwMobileApp.getInstance().getPayload(), "Buscando Dados Servidor ...", 1).show();
            } else {
                Toast.makeText(IwMobileApp.getInstance().getPayload(), "Dados buscados do Cache ...", 1).show();
            }
        } catch (Exception e) {
        }

        // The callback passed here is the only place records is replaced, so populateList runs on
        // new data only after a successful reply.
        session.callService("BOGetDpcExec",
                "MtsGetExeDpcTable",
                "GetRecordSql",
                values,
                callback);
    }

    /**
     * Replaces the list content with a blank spacer button above an animated gif read from the app
     * resources. If reading fails the message is printed and the list stays empty. The panel is
     * revalidated in both cases.
     */
    private void showLoading() {
        try {
            listPanel.removeAll();
            InputStream runner = Application.getInstance().getResourceAsStream(Screen.class, "/Running.gif");
            listPanel.add(BoxLayout.encloseVertical(
                    new Button2(" "),
                    new GifPanel(IOUtils.readAll(runner, 1177720))));
        } catch (IOException e) {
            System.out.println(e.getMessage());
        }
        revalidate();
    }

    /**
     * Clears the list and rowMap, narrows records by filter when both are non-empty, and then
     * builds one selectable row per remaining record.
     */
    private void populateList(String filter) {
        listPanel.removeAll();
        listPanel.revalidate();
        rowMap.clear();

        // This filters the set cached by the last reload and makes no service call. Before the
        // first reply, or after a failed first one, records is an empty set.
        RecordSet rsFilteredRecords = records;

        // With no rows or an empty filter the whole set is shown unfiltered. Otherwise a non-empty
        // searchName selects the text match on the name, and any other case selects the ID match
        // on searchId.
        if (records.rows.size() > 0 && filter.length() > 0) {

            if (searchName != null && !searchName.isEmpty()) {
                //filtra por nome
                DataField customField = new DataField("Name", "String", filter);

                rsFilteredRecords = ComponentFactory.filterByText(
                        false,
                        records,
                        customField);

            } else {
                //filtra por id
                DataField customField = new DataField("ID", "Long", searchId);

                rsFilteredRecords = ComponentFactory.filterByField(
                        records,
                        customField);

            }

        }

        for (Record aRecord : rsFilteredRecords.rows) {

            // ID is cast to Long and read with longValue below, so each row must carry a non-null
            // Long ID; GENDER and BIRTHDAY are cast to Integer and Date the same way.
            Long id = (Long) aRecord.getField("ID").getValue();
            String name = aRecord.getField("NAME").getString();
            String shortName = aRecord.getField("SHORTNAME").getString();
            String patientAge = aRecord.getField("PATIENTAGE").getString();
            Integer gender = (Integer) aRecord.getField("GENDER").getValue();
            Date birthday = (Date) aRecord.getField("BIRTHDAY").getValue();
            String departmentName = aRecord.getField("DEPARTMENTNAME").getString();
            String placeName = aRecord.getField("ATTENDANCEPLACENAME").getString();

            // The gender code is turned into display text through the K_GLB_GENDER constants; a
            // null gender gives empty text.
            String genderStr = gender != null ? CacheManager.getConstantValue(session, "K_GLB_GENDER", gender.intValue()) : "";
            if (patientAge == null) {
                patientAge = "";
            }
            if (shortName == null) {
                shortName = "";
            }

            // Example: short name "Ana", id 42, age "80" and gender text "F" give "Ana[42]  80
            // F"; a null short name or age becomes empty text first, so the bracketed id is always
            // present.
            shortName = shortName + "[" + id.longValue() + "]" + "  ";

            shortName = shortName + patientAge + "  " + genderStr;

            Panel contentPanel = new Panel(BoxLayout.createVertical());
            Style contentStyle = contentPanel.getStyle();
            contentStyle.setPaddingUnit((byte) 2);
            contentStyle.setPadding(1, 0, 1, 1);

            SpanLabel lblShortName = new SpanLabel(shortName);
            Style shortNameStyle = lblShortName.getStyle();
            shortNameStyle.setPaddingUnit((byte) 2);
            shortNameStyle.setPadding(1, 0, 1, 1);
            lblShortName.getTextStyle().setFont(Font.create(64, 1, 0));
            lblShortName.getTextStyle().setFgColor(ColorPalette.colorTeal);
            contentPanel.addComponent(lblShortName);

            // The birth date is appended to the name only when present, formatted by the app's
            // formatDate.
            if (birthday != null) {
                name = name + "    *Nasc.: "
                        + IwMobileApp.getInstance().formatDate(birthday);
            }

            SpanLabel lblName = new SpanLabel(name);
            Style nameStyle = lblName.getStyle();
            nameStyle.setPaddingUnit((byte) 2);
            nameStyle.setPadding(0, 0, 1, 1);
            lblName.getTextStyle().setFont(Font.create(64, 1, 8));
            lblName.getTextStyle().setFgColor(ColorPalette.colorNavy);
            lblName.getTextStyle().setBgColor(Colors.white);
            lblName.getTextStyle().setAlignment(0);
            contentPanel.addComponent(lblName);

            // Department and place lines are added only when their fields are not null, so rows
            // can have two, three or four lines.
            if (departmentName != null) {
                SpanLabel lblDepartmentName = new SpanLabel(departmentName);
                Style departmentNameStyle = lblDepartmentName.getStyle();
                departmentNameStyle.setPaddingUnit((byte) 2);
                departmentNameStyle.setPadding(1, 0, 1, 1);
                lblDepartmentName.getTextStyle().setFont(Font.create(64, 1, 8));
                lblDepartmentName.getTextStyle().setFgColor(ColorPalette.colorTeal);
                lblDepartmentName.getTextStyle().setBgColor(Colors.white);
                contentPanel.addComponent(lblDepartmentName);
            }

            if (placeName != null) {
                SpanLabel lblPlaceName = new SpanLabel(placeName);
                Style placeNameStyle = lblPlaceName.getStyle();
                placeNameStyle.setPaddingUnit((byte) 2);
                placeNameStyle.setPadding(0, 1, 1, 1);
                lblPlaceName.getTextStyle().setFont(Font.create(64, 1, 8));
                lblPlaceName.getTextStyle().setFgColor(ColorPalette.colorTeal);
                lblPlaceName.getTextStyle().setBgColor(Colors.white);
                contentPanel.addComponent(lblPlaceName);
            }

            // getSelectedRecords later reads isSelected on these rows to decide which records to
            // save.
            SelectableRow item = new SelectableRow();
            item.setLeadComponent(contentPanel);
            item.setToggle(true);
            item.placeInRegion("Center", contentPanel);
            item.setUIID("Label");

            // The row itself is fully transparent, so only the tint of contentPanel shows; 30
            // matches the unselected value used in the listener below.
            item.getStyle().setBgTransparency(0);

            contentPanel.getStyle().setBgTransparency(30);

            Stroke border = new Stroke(2f, 2, 0, 1f);

            // The same contentStyle object set up earlier now also gets a rounded border with a 10
            // radius drawn with the stroke above.
            contentStyle.setBorder(RoundRectBorder.create()
                    .strokeColor(0)
                    .cornerRadius(10)
                    .stroke(border));

            // These padding values overwrite the ones set when contentStyle was first configured,
            // because it is the same Style object.
            contentStyle.setPaddingUnit((byte) 2);
            contentStyle.setPadding(0, 1, 0, 0);

            contentStyle.setBgColor(ColorPalette.colorSteelBlue);
            contentStyle.setFgColor(ColorPalette.colorAccent);

            // highlight the row content while the row is selected
            item.addSelectionListener(ev -> {
                if (item.isSelected()) {
                    item.getLeadComponent().getStyle().setBgTransparency(90);
                } else {
                    item.getLeadComponent().getStyle().setBgTransparency(30);
                }
                item.repaint();
            });
            // Adding the row to rowMap is what lets getSelectedRecords find its record.
            rowMap.put(item, aRecord);

            listPanel.addComponent(item);
        }
        listPanel.repaint();
    }

    /**
     * Builds one record per ticked admission and saves them to CapGrpActivAdm through
     * ComponentFactory.saveRecords. Any exception on that path shows an error with its message and
     * leaves saveResult unchanged.
     */
    private void saveChanges() {
        try {
            RecordSet rsSelected = getSelectedRecords();

            // Nothing ticked: tell the user and return without saving or touching saveResult.
            if (rsSelected.rows.isEmpty()) {
                MessageBox.show(
                        MessageType.INFORMATION,
                        DialogOptions.OK,
                        "Nenhum residente foi selecionado.");
                return;
            }

            RecordSet rsInput = new RecordSet();

            for (Record aRecord : rsSelected.rows) {
                // Each input record carries a null ID, IDGRPACTIV set to this panel's group,
                // IDADMISSION set to the ticked record's ID, _NEWROW set to 1 and _KEYNAME set to
                // "ID". Example: ticked rows with IDs 7 and 9 give two records with IDADMISSION 7
                // and 9 and the same IDGRPACTIV.
                Record rData = new Record();
                rData.add(new DataField("ID", "Long", null));
                rData.add(new DataField("IDGRPACTIV", "Long", groupId));
                rData.add(new DataField("IDADMISSION", "Long", (Long) aRecord.getField("ID").getValue()));
                rData.add(new DataField("_NEWROW", "Integer", 1));
                rData.add(new DataField("_KEYNAME", "String", "ID"));
                rsInput.add(rData);
            }

            HashMap extParams = new HashMap();
            extParams.put("rsInput", rsInput);

            ComponentFactory.saveRecords(this.session, "CapGrpActivAdm", rsInput);
            MessageBox.show(
                    MessageType.INFORMATION,
                    DialogOptions.OK,
                    "Operação concluída");
            // Set only after saveRecords returns and the message has been shown; the reload that
            // follows fetches the rows again and rebuilds the list, which drops all ticks.
            saveResult = 1;
            reload();
        } catch (Exception e) {
            MessageBox.show(
                    MessageType.ERROR,
                    DialogOptions.OK,
                    "Erro ao salvar alterações.\n\n"
                    + e.getMessage());
        }
    }

    /**
     * Builds the "Voltar" button, which runs the current form's back command with a null event
     * when pressed.
     */
    private Button2 createBackButton() {
        final Button2 button;
        final Icon buttonIcon;

        Style buttonDefaultStyle = StyleFactory.getInstance().getComponentStyle("Button");
        buttonDefaultStyle.setBgColor(ColorPalette.colorTeal);
        buttonDefaultStyle.setFgColor(ColorPalette.colorTeal);
        buttonDefaultStyle.setAlignment(4);
        // The Button style colored above is passed in here to style the icon.
        buttonIcon = IconFactory.createIcon('\ue5c4', buttonDefaultStyle)
                .withSize(100);
        button = new Button2("Voltar", buttonIcon);
        button.getStyle().setAlignment(4);

        button.setTextPosition(2);

        Style pressedStyle = button.getPressedStyle();
        pressedStyle.setFont(Font.create(64, 0, 8));
        pressedStyle.setFgColor(ColorPalette.colorTeal);
        pressedStyle.setBgColor(Colors.white);

        Style focusedStyle = button.getFocusedStyle();
        focusedStyle.setFont(Font.create(64, 0, 8));
        focusedStyle.setFgColor(Colors.lightGray);
        focusedStyle.setBgColor(Colors.lightGray);

        button.getStyle().setPaddingUnit((byte) 2);
        button.getStyle().setPadding(0, 0, 0, 1);
        button.getStyle().setAlignment(4);
        button.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent ev) {
                Application.getInstance().getCurrentForm().getBackCommand().actionPerformed(null);
            }
        });

        return button;
    }

    /**
     * Builds the "Atualizar" button, which runs reload: the list is dropped and fetched again
     * while the current search text is kept and applied to the reply.
     */
    private Button2 createRefreshButton() {
        final Button2 button;
        final Icon buttonIcon;

        Style buttonDefaultStyle = StyleFactory.getInstance().getComponentStyle("Button");
        buttonDefaultStyle.setBgColor(ColorPalette.colorTeal);
        buttonDefaultStyle.setFgColor(ColorPalette.colorTeal);
        buttonDefaultStyle.setAlignment(4);
        buttonIcon = IconFactory.createIcon('\ue5d5', buttonDefaultStyle) // (char) 0xE5D5
                .withSize(100);
        button = new Button2("Atualizar", buttonIcon);
        button.setTextPosition(2);

        Style pressedStyle = button.getPressedStyle();
        pressedStyle.setFont(Font.create(64, 0, 8));
        pressedStyle.setFgColor(ColorPalette.colorTeal);
        pressedStyle.setBgColor(Colors.lightGray);

        Style focusedStyle = button.getFocusedStyle();
        focusedStyle.setFont(Font.create(64, 0, 8));
        focusedStyle.setFgColor(Colors.lightGray);
        focusedStyle.setBgColor(Colors.lightGray);

        button.getStyle().setPaddingUnit((byte) 2);
        button.getStyle().setPadding(0, 0, 3, 3);
        button.getStyle().setAlignment(4);
        button.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent ev) {
                reload();
            }
        });

        return button;
    }

    /**
     * Builds the "Salvar" button, which runs saveChanges; unlike the other buttons it also styles
     * its disabled state.
     */
    private Button2 createSaveButton() {
        final Button2 button;
        final Icon buttonIcon;

        Style buttonDefaultStyle = StyleFactory.getInstance().getComponentStyle("Button");
        buttonDefaultStyle.setBgColor(ColorPalette.colorTeal);
        buttonDefaultStyle.setFgColor(ColorPalette.colorTeal);
        buttonDefaultStyle.setAlignment(4);
        buttonIcon = IconFactory.createIcon('\ue161', buttonDefaultStyle) // (char) 0xe161
                .withSize(100);
        button = new Button2("Salvar", buttonIcon);
        button.setTextPosition(2);
        button.getStyle().setAlignment(4);

        Style pressedStyle = button.getPressedStyle();
        pressedStyle.setFont(Font.create(64, 0, 8));
        pressedStyle.setFgColor(ColorPalette.colorTeal);
        pressedStyle.setBgColor(Colors.white);

        Style focusedStyle = button.getFocusedStyle();
        focusedStyle.setFont(Font.create(64, 0, 8));
        focusedStyle.setFgColor(Colors.lightGray);
        focusedStyle.setBgColor(Colors.lightGray);

        Style pressedStyle2 = button.getDisabledStyle();
        pressedStyle2.setFont(Font.create(64, 0, 8));
        pressedStyle2.setFgColor(Colors.lightGray);
        pressedStyle2.setBgColor(Colors.lightGray);

        button.getStyle().setPaddingUnit((byte) 2);
        button.getStyle().setPadding(0, 0, 0, 1);
        button.getStyle().setAlignment(4);
        button.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent ev) {
                saveChanges();
            }
        });

        return button;
    }

    /**
     * Builds the "Ajustes" button, which forwards its press event to the command from
     * settingsHandler; this panel keeps no settings state of its own.
     */
    private Button2 createSettingsButton() {
        final Button2 button;
        final Icon buttonIcon;

        Style buttonDefaultStyle = StyleFactory.getInstance().getComponentStyle("Button");
        buttonDefaultStyle.setBgColor(ColorPalette.colorTeal);
        buttonDefaultStyle.setFgColor(ColorPalette.colorTeal);
        buttonDefaultStyle.setAlignment(4);
        buttonIcon = IconFactory.createIcon('\ue8b8', buttonDefaultStyle) // (char) 0xe8b8
                .withSize(100);
        button = new Button2("Ajustes", buttonIcon);
        button.setTextPosition(2);

        Style pressedStyle = button.getPressedStyle();
        pressedStyle.setFont(Font.create(64, 0, 8));
        pressedStyle.setFgColor(ColorPalette.colorTeal);
        pressedStyle.setBgColor(Colors.lightGray);

        Style focusedStyle = button.getFocusedStyle();
        focusedStyle.setFont(Font.create(64, 0, 8));
        focusedStyle.setFgColor(Colors.lightGray);
        focusedStyle.setBgColor(Colors.lightGray);

        button.getStyle().setAlignment(4);
        button.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent ev) {
                settingsHandler.getSettingsCommand().actionPerformed(ev);
            }
        });

        return button;
    }

    /**
     * Walks rowMap and collects the records of rows whose isSelected is true. Order follows
     * HashMap iteration, not the order of the list. Returns an empty set when nothing is ticked or
     * before any rows are built.
     */
    public RecordSet getSelectedRecords() {
        RecordSet rsSelected = new RecordSet();

        for (SelectableRow selectableRow : (Set<SelectableRow>) rowMap.keySet()) {
            if (selectableRow.isSelected()) {
                rsSelected.add((Record) rowMap.get(selectableRow));
            }
        }

        return rsSelected;
    }

    /**
     * Returns emptyValue, -1, until a save completes, then 1.
     */
    public int getSaveResult() {
        return saveResult;
    }


    /**
     * Same value as getSaveResult.
     */
    public int getResult() { return getSaveResult(); }
}
