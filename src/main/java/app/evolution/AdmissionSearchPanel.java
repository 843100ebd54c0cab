/*
 * Builds a search form for one admission: a date range that defaults to the last 30 days, a picker
 * labelled Conselho Prof. filled from cached registry-type constants, and a template picker filled
 * by a remote query for the admission. A fixed bar with Pesquisar and Voltar sits below the form.
 * Both buttons leave the screen through the current screen's back action and differ only in the
 * pendingAction they leave behind: 1 for a search and -1 for back. The code that gets control next
 * can read getPendingAction and, for a search, call buildFilter, which packs the admission id and
 * the chosen values into a one-record RecordSet.
 */
package app.evolution;

import app.admission.StatusPanel;
import app.model.CacheManager;
import app.model.ComponentFactory;
import app.model.DialogFactory;
import app.model.DialogOptions;
import app.model.MessageBox;
import app.model.MessageType;
import app.pdf.CalendarField;
import api.DataField;
import api.DataSetBuilder;
import api.Record;
import api.RecordSet;
import api.Session2;
import com.iw.mobile.ColorPalette;
import com.iw.mobile.IwMobileApp;
import graphics.Colors;
import ui.Application;
import ui.Font;
import ui.Button2;
import ui.Icon;
import ui.IconFactory;
import ui.Panel;
import layouts.BorderLayout;
import layouts.GridLayout;
import layouts.BoxLayout;
import styles.Border;
import styles.Style;
import styles.StyleFactory;
import events.ActionEvent;
import events.ActionListener;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public class AdmissionSearchPanel extends StatusPanel {
    private Button2 backButton;
    private Panel contentPanel;
    private DialogFactory.MapSelectDialog councilField;
    private DialogFactory.ListDialog templateField;
    private CalendarField startDateField;
    private CalendarField endDateField;
    /**
     * Maps each template ID (Long) to its name, in the order the server returned the records.
     */
    private LinkedHashMap templateOptions;
    /**
     * Maps each registry-type code (Integer) to its label, copied from the cached constants.
     */
    private HashMap councilOptions;
    private Button2 searchButton;
    @SuppressWarnings("UnusedDeclaration")
    public final int unsetValue = -1;
    /**
     * Stays -1 until Pesquisar passes date validation and sets it to 1; Voltar resets it to -1.
     * Read through getPendingAction.
     */
    private int pendingAction = -1;
    private DialogFactory fieldFactory = new DialogFactory();
    Session2 session;
    private Long admissionId;

    /**
     * The order matters here. session and admissionId must be stored before buildLayout, which
     * uses them to load the picker options. initButtons must run before buildLayout because
     * buildLayout places searchButton and backButton into the button grid.
     */
    public AdmissionSearchPanel(Session2 session, String formTitle, Long admissionId) {
        setTitle(formTitle);
        this.session = session;
        this.admissionId = admissionId;

        IwMobileApp.getInstance().showDebugMenu(this, 1);
        // The screen itself does not scroll; only contentPanel does (set at the end of
        // buildLayout), so the button bar in the south stays in view.
        setScrollableY(false);
        initButtons();
        buildLayout();
        afterInit();
    }

    private void buildLayout() {
        contentPanel = new Panel(BoxLayout.vertical());
        Style contentPanelStyle = contentPanel.getStyle();
        contentPanelStyle.setBackgroundType((byte) 2);
        contentPanelStyle.setPadding(0, 0, 1, 1);
        Calendar startCal;
        // The default start is today's midnight moved back 30 days. For example, opened at 15:20
        // on day 31 of a month, it shows day 1 of that month at 00:00. The end field defaults to
        // the current moment.
        startCal = Calendar.getInstance();
        startCal.set(Calendar.HOUR_OF_DAY, 0);
        startCal.set(Calendar.MINUTE, 0);
        startCal.set(Calendar.SECOND, 0);
        startCal.set(Calendar.MILLISECOND, 0);
        startCal.add(Calendar.DATE, -30);
        startDateField = new CalendarField("Período De", startCal.getTime(), 1, true);
        endDateField = new CalendarField("Período Até", new Date(), 1, true);
        // Each options map is loaded before its picker is created, because the dialog is built
        // from that map.
        councilOptions = loadCouncilOptions();
        councilField = fieldFactory.createIndexedDialog("Conselho Prof.", councilOptions, true);
        templateOptions = loadTemplateOptions();
        templateField = fieldFactory.createListDialog("Template", templateOptions, true);

        contentPanel.add(startDateField);
        contentPanel.add(endDateField);
        contentPanel.add(councilField);
        contentPanel.add(templateField);
        //CONTENT--------------------------------------------------------------------------------------------------
        //BUTTONS AND STATUS--------------------------------------------------------------------------------------------------
        Panel btnPanel = new Panel(new GridLayout(1, 4));
        //Container South - Buttons and Status containers
        Panel southPanel = new Panel(new BorderLayout());
        Border borderSpacing = Border.line(1, Colors.lightGray);
        Border spacing = Border.empty();
        // Only the first border in the compound is a width-1 light gray line; the other three are
        // empty.
        southPanel.getStyle().setSpacing(Border.compound(borderSpacing, spacing, spacing, spacing));
        //layout config
        Style btnPanelLayout = southPanel.getStyle();
        btnPanelLayout.setBackgroundType((byte) 2);
        btnPanelLayout.setPadding(0, 0, 3, 3);
        //buttons container
        Button2 btnEspacoEsquerda = new Button2("");
        Button2 btnEspacoDireita = new Button2("");
        btnPanel.addComponent(btnEspacoEsquerda);
        btnPanel.addComponent(searchButton);
        btnPanel.addComponent(backButton);
        btnPanel.addComponent(btnEspacoDireita);

        southPanel.addAt("Center", btnPanel);
        //BUTTONS AND STATUS--------------------------------------------------------------------------------------------------
        setLayout(new BorderLayout());
        addAt("Center", contentPanel);
        addAt("South", southPanel);
        // Vertical scrolling is confined to the fields panel, and horizontal scrolling is turned
        // off so the fields keep the screen width.
        contentPanel.setScrollableY(true);
        contentPanel.setScrollableX(false);
       
    }

    private void afterInit() {
    }

    private void initButtons() {
        searchButton = createSearchButton();
        backButton = createBackButton();
    }

    private Button2 createBackButton() {
        Style titleStyle = StyleFactory.getInstance().getComponentStyle("Button");
        titleStyle.setFgColor(ColorPalette.colorForestGreen); // verde
        titleStyle.setBgColor(ColorPalette.colorForestGreen); // verde
        titleStyle.setFontSize(4); // tamanho fonte
        Icon iconId = IconFactory.create((char) 0xe5c4, titleStyle
        ).scale(100);
        Button2 btnBack = new Button2("Voltar", iconId);
        btnBack.getStyle().setFontSize(4); // tamanho fonte
        btnBack.setTextPosition(2);
        Style unpressedState = btnBack.getUnpressedStyle();
        unpressedState.setBorder(Font.create(64, 0, 8));
        unpressedState.setBgColor(ColorPalette.colorForestGreen);
        unpressedState.setFgColor(Colors.white);
        Style pressedState = btnBack.getPressedStyle();
        pressedState.setBorder(Font.create(64, 0, 8));
        pressedState.setBgColor(Colors.lightGray);
        pressedState.setFgColor(Colors.lightGray);
        btnBack.getStyle().setFontSize(4); // tamanho fonte
        btnBack.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Cleared so that whatever handles the back action treats this as a plain return,
                // even after an earlier search attempt.
                pendingAction = -1;
                // Leaving the screen goes through the current screen's back action with a null
                // event, the same path Pesquisar uses.
                Application.getInstance().getCurrentScreen().getBackAction().actionPerformed(null);
            }
        });
        return btnBack;
    }

    private Button2 createSearchButton() {
        Style titleStyle = StyleFactory.getInstance().getComponentStyle("Button");
        titleStyle.setFgColor(ColorPalette.colorForestGreen); // verde
        titleStyle.setBgColor(ColorPalette.colorForestGreen);
        titleStyle.setFontSize(4); // tamanho fonte
        Icon iconId = IconFactory.create((char) 0xe8b6, titleStyle
        ).scale(100);
        Button2 btnSearch = new Button2("Pesquisar", iconId);
        btnSearch.setTextPosition(2);
        Style unpressedState = btnSearch.getUnpressedStyle();
        unpressedState.setBorder(Font.create(64, 0, 8));
        unpressedState.setBgColor(ColorPalette.colorForestGreen);
        unpressedState.setFgColor(Colors.lightGray);
        Style pressedState = btnSearch.getPressedStyle();
        pressedState.setBorder(Font.create(64, 0, 8));
        pressedState.setBgColor(Colors.lightGray);
        pressedState.setFgColor(Colors.lightGray);
        btnSearch.getStyle().setFontSize(4); // tamanho fonte
        btnSearch.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Both dates are required; getEndDateExclusive is null exactly when the end field
                // is empty. The template and council pickers are optional and are not checked.
                if (getStartDate() == null || getEndDateExclusive() == null) {
                    MessageBox.show(MessageType.ERROR, DialogOptions.OK, "Selecione um intervalo de datas para continuar.");
                } else {
                    // Set before the back action runs, so the receiver sees the search request
                    // when it reads getPendingAction.
                    pendingAction = 1;
                    Application.getInstance().getCurrentScreen().getBackAction().actionPerformed(null);
                }

            }
        });
        return btnSearch;
    }

    /**
     * Turns the chosen end date into the next day's midnight, so a filter that uses it as an
     * exclusive upper bound still covers the whole chosen day. For example, day 10 at 14:30 is
     * truncated to day 10 at 00:00 and then becomes day 11 at 00:00. An empty field yields null.
     */
    private Date getEndDateExclusive() {
        Date result = null;
        if (endDateField.getDate() != null) {
            Calendar cal = ComponentFactory.toCalendar(IwMobileApp.getInstance().truncateToDay(endDateField.getDate()));
            cal.add(Calendar.DATE, 1);
            result = ComponentFactory.toDate(cal);
        } else {
            result = endDateField.getDate();
        }
        return result;
    }

    /**
     * Id of the chosen template, taken from the list dialog built over templateOptions.
     */
    private Long getTemplateId() {
        return templateField.getValue();
    }

    /**
     * Copies the cached registry-type constants into a new map, casting each key to Integer and
     * each value to String; an entry of any other type throws ClassCastException.
     */
    private HashMap loadCouncilOptions() {
        HashMap registryTypes = CacheManager.getConstants(session, "K_GLB_REGISTRY_TYPE", true);
        HashMap values = new HashMap();
        for (Iterator iter = registryTypes.entrySet().iterator(); iter.hasNext();) {
            Map.Entry entry = (Map.Entry) iter.next();
            values.put((Integer) entry.getKey(), (String) entry.getValue());
        }
        return values;
    }

    private Date getStartDate() {
        return startDateField.getDate();
    }

    /**
     * Maps each template record's ID to its Name, and the LinkedHashMap keeps the server's order
     * for the list dialog. A null or empty result gives an empty map. Because the finally block
     * returns, an exception shows its message and returns only the entries added before it.
     */
    private LinkedHashMap loadTemplateOptions() {
        LinkedHashMap values = new LinkedHashMap();
        try {
            RecordSet recordSet = queryAdmissionRecords();
            if (recordSet != null) {
                if (recordSet.records.size() > 0) {
                    for (Object aRecordSet : recordSet.records) {
                        Record record = (Record) aRecordSet;
                        values.put((Long) record.getField("ID").getValue(),
                                record.getField("Name").getString());
                    }
                }
            }
        } catch (Exception ex) {
            MessageBox.show(MessageType.ERROR, DialogOptions.OK, ex.getMessage());
        } finally {
            return values;
        }
    }

    /**
     * Fetches template records for this admission. It yields null on any failure, with the message
     * shown to the user, and the return in finally keeps exceptions from propagating. The caller checks
     * for null.
     */
    private RecordSet queryAdmissionRecords() {
        RecordSet result = null;
        try {
            // The only filter value sent is this panel's admission id.
            DataField aRangeParam = new DataField("IDADMISSION", "Long", this.admissionId);

            RecordSet rsFilter = DataSetBuilder.build(new DataField[]{
                aRangeParam
            });
            // The filter built above and an empty rsInput travel to GetRecordSql together with
            // fixed ID, FormID and KeyIndex values.
            Map<String, Object> rpcParams = new HashMap<>();
            rpcParams.put("ID", 0L);
            rpcParams.put("FormID", 172L);
            rpcParams.put("KeyIndex", -112);
            rpcParams.put("rsFilter", rsFilter);
            rpcParams.put("rsInput", new RecordSet());
            HashMap results = IwMobileApp.getInstance().getOnlineService().invoke("BOGetDpcExec", "MtsGetExeDpcTable", "GetRecordSql", rpcParams);
            // Only rsResult is read from the reply. If that key is absent, the cast yields null,
            // and the caller treats null as no templates.
            result = (RecordSet) results.get("rsResult");
        } catch (Exception ex) {
            MessageBox.show(MessageType.ERROR, DialogOptions.OK, ex.getMessage());
        } finally {
            return result;
        }
    }

    /**
     * Packs the search into a single record holding the admission id, template id, registry type,
     * start date and exclusive end date. The registry type is null when no council index is
     * selected. Only Pesquisar checks the dates, so a call made without that check can carry null
     * dates.
     */
    public RecordSet buildFilter() {
        RecordSet rsFilter = new RecordSet();
        Record curRec = new Record();
        DataField aRangeParam = new DataField("IDAdmission", "Long",
                this.admissionId);
        DataField aRangeParamB = new DataField("IDTemplate", "Long",
                getTemplateId());
        DataField aRangeParamC = new DataField("RegistryType", "Integer",
                getRegistryType());
        DataField aRangeParamD = new DataField("StartDate", "Date",
                getStartDate());
        DataField aRangeParamE = new DataField("EndDate", "Date",
                getEndDateExclusive());
        curRec.addField(aRangeParam);
        curRec.addField(aRangeParamB);
        curRec.addField(aRangeParamC);
        curRec.addField(aRangeParamD);
        curRec.addField(aRangeParamE);
        rsFilter.addRecord(curRec);
        return rsFilter;
    }

    /**
     * Uses the picker's position as the value: index 2 gives Integer 2, while an index of -1 or
     * below gives null.
     */
    public Integer getRegistryType() {
        Integer result = null;
        if (councilField.getIndex() > -1) {
            result = new Integer(councilField.getIndex());
        }
        return result;
    }

    /**
     * 1 after a validated search, otherwise -1.
     */
    public int getPendingAction() {
        return pendingAction;
    }
}
