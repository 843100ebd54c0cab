// The staff's occurrences of an admission ("Ocorrências", opened from the patient's dashboard,
// app.prescription.AdmissionPanel): the occurrences of the last month on opening, or of a range chosen
// with "Pesquisar" (GetException); "Registrar" and a row open CapExceptionPanel. Also the names of the
// monitoring staff that the occurrence form offers (loadStaffNames).
package app.exception;

import api.DataField;
import api.Record;
import api.RecordSet;
import api.ServiceCallback;
import api.ServiceError;
import api.Session2;

import app.admission.StatusPanel;
import app.family.DateRangePanel;
import app.model.ComponentFactory;
import app.model.ComponentFactory2;
import app.model.DialogOptions;
import app.model.MessageBox;
import app.model.MessageType;

import com.iw.mobile.ColorPalette;
import com.iw.mobile.IwMobileApp;

import events.ActionEvent;
import events.ActionListener;

import graphics.Colors;

import layouts.BorderLayout;
import layouts.GridLayout;
import layouts.BoxLayout;

import styles.Style;
import styles.RoundRectBorder;

import ui.Action;
import ui.Stroke;
import ui.Font;
import ui.Button2;
import ui.Panel;

import widgets.SelectableRow;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * The shown occurrences live in the occurrences list, which refreshList turns into one card each.
 * search builds the date filter, fetch runs the query, and its callback replaces the list and
 * redraws it. register and handleEvent open the occurrence form, and going back from it redraws
 * the list.
 */
public class OccurrenceListPanel extends StatusPanel {

    public static String TITLE = "Lista Ocorrências";

    private ComponentFactory2 widgetFactory;
    /**
     * session and params are package-private so the static handleEvent can reach them through its
     * owner; both are handed on to every CapExceptionPanel and OccurrenceRecord made here.
     */
    Session2 session;
    HashMap<String, Object> params;
    private Panel listPanel;
    private Button2 searchButton;
    /**
     * Its order is the display order: fetch replaces the whole list, while register puts a newly
     * saved occurrence at index 0.
     */
    private ArrayList<OccurrenceRecord> occurrences = new ArrayList<OccurrenceRecord>();

    public OccurrenceListPanel(Session2 session, ComponentFactory2 widgetFactory, HashMap<String, Object> params) {
        super();
        setTitle(TITLE);
        this.session = session;
        // A null factory is replaced with a fresh ComponentFactory2, so later code never has to
        // check for null.
        this.widgetFactory = widgetFactory != null ? widgetFactory : new ComponentFactory2();
        this.params = params;
        IwMobileApp.getInstance().showDebugMenu(this, 1);
        setScrollable(false);

        // a new list reads the questionnaires and the form settings again
        ExceptionModule.open();
        CapExceptionPanel.clearCaches();

        Panel content = getContentPanel();
        content.setLayout(new BorderLayout());
        listPanel = new Panel(new BoxLayout(2));
        listPanel.setScrollable(true);
        content.addToRegion("Center", listPanel);
        content.addToRegion("South", createButtonBar());
        // The last-month query runs straight from the constructor, without the range dialog, so
        // the panel opens already filled.
        search(true);
    }

    /** The monitoring staff by id (GLBMONITSTAFF: ID, NAME); empty when it cannot be read. */
    public static HashMap loadStaffNames(Session2 session) {
        // Keys are the ID field's value objects as the record holds them, not converted. A
        // repeated ID keeps the name read last, and the query asks for the rows sorted by NAME.
        HashMap names = new HashMap();
        try {
            RecordSet rs = ComponentFactory.query(session, "GLBMONITSTAFF", ComponentFactory.fieldList("ID", "NAME"),
                    new RecordSet(), "NAME");
            for (Record r : rs.records) {
                names.put(r.getField("ID").getValue(), r.getField("NAME").getString());
            }
        } catch (Exception ex) {
            // The failure is only printed, so the caller gets whatever names were read before the
            // error, and an empty map if none were.
            ex.printStackTrace();
        }
        return names;
    }

    /** A row was touched: opens its occurrence; back shows the list again with the record's new values. */
    static void handleEvent(OccurrenceListPanel owner, OccurrenceRecord record, ActionEvent event) {
        // The record is passed in, so the form shows this occurrence's data and edits change the
        // same object the card was built from.
        final CapExceptionPanel panel = new CapExceptionPanel(owner.session, "Detalhes Ocorrência", owner.widgetFactory,
                owner.params, record);
        panel.setBackCommand(new Action(owner.localize("TT_Back")) {
            @Override
            public void actionPerformed(ActionEvent evt) {
                // The list is redrawn before going back, so the list is already up to date when it
                // appears.
                owner.refreshList();
                owner.showBack();
            }
        });
        panel.show();
    }

    private void register() {
        final CapExceptionPanel panel = new CapExceptionPanel(session, "Registrar Ocorrência", widgetFactory, params, null);
        panel.setBackCommand(new Action(localize("TT_Back")) {
            @Override
            public void actionPerformed(ActionEvent evt) {
                showBack();
                // a saved occurrence goes to the top of the list without a new query
                if (panel.isSaved()) {
                    // Only a saved occurrence is added, and it is shown without a new query even
                    // if it falls outside the range last searched.
                    occurrences.add(0, panel.getException());
                    refreshList();
                }
            }
        });
        panel.show();
    }

    private Panel createButtonBar() {
        Panel bar = new Panel(new GridLayout(1, 3));
        bar.getStyle().setPadding(10, 10, 10, 10);
        Button2 menuButton = createButton("Menu", '\ue88a', new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                // The menu button runs the panel's back action with a null event, so that action
                // must not read its event.
                getBackAction().actionPerformed(null);
            }
        });
        searchButton = createButton("Pesquisar", '\ue8b6', new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                search(false);
            }
        });
        Button2 registerButton = createButton("Registrar", '\ue89c', new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                register();
            }
        });
        bar.add(menuButton);
        bar.add(searchButton);
        bar.add(registerButton);
        return bar;
    }

    private Button2 createButton(String text, char icon, ActionListener listener) {
        Style style = styles.StyleFactory.getInstance().createStyle("Button");
        style.setBgColor(ColorPalette.colorForestGreen);
        style.setFgColor(ColorPalette.colorForestGreen);
        Button2 button = new Button2(text, ui.IconFactory.createIcon(icon, style).scaled(100));
        button.setTextPosition(2);
        button.addClickListener(listener);
        return button;
    }

    /** fast: the last month up to the end of today; else the range dialog, prefilled with those dates. */
    private void search(boolean fast) {
        // Example: opened on 15 March at 10:30, start becomes 15 February 00:00:00.000. From 31
        // March, Calendar.add clamps the day, giving the last day of February.
        Calendar start = Calendar.getInstance();
        start.add(Calendar.MONTH, -1);
        start.set(Calendar.HOUR_OF_DAY, 0);
        start.set(Calendar.MINUTE, 0);
        start.set(Calendar.SECOND, 0);
        start.set(Calendar.MILLISECOND, 0);
        Calendar end = Calendar.getInstance();
        // Milliseconds are not cleared here, so the end time keeps the current millisecond, for
        // example 15 March 23:59:59.417.
        end.set(Calendar.HOUR_OF_DAY, 23);
        end.set(Calendar.MINUTE, 59);
        end.set(Calendar.SECOND, 59);
        Date startDate = start.getTime();
        Date endDate = end.getTime();
        // The dialog starts from the same last-month dates that the quick search on opening uses.
        if (!fast) {
            DateRangePanel range = new DateRangePanel(session, "Pesquisar", widgetFactory);
            range.setStartDate(startDate);
            range.setEndDate(endDate);
            range.show();
            // A result of -1 ends the search with no query, so the list keeps what it showed
            // before.
            if (range.getResult() == -1) {
                return;
            }
            startDate = range.getStartDate();
            endDate = range.getEndDate();
        }
        // The filter is a single row: this session's admission, the column the date range applies
        // to ("EventDate") and the two bounds.
        Record row = new Record();
        row.add(new DataField("IDADMISSION", "Long", session.getAdmissionId()));
        row.add(new DataField("DATECOLUMN", "String", "EventDate"));
        row.add(new DataField("STARTDATE", "Date", startDate));
        row.add(new DataField("ENDDATE", "Date", endDate));
        RecordSet filter = new RecordSet();
        filter.add(row);
        fetch(filter);
    }

    private void fetch(RecordSet filter) {
        ServiceCallback<Map<String, RecordSet>> callback = new ServiceCallback<Map<String, RecordSet>>() {
            @Override
            public void onError(ServiceError error) {
                // On a service error the current list is redrawn unchanged after the message.
                MessageBox.show(MessageType.ATTENTION, DialogOptions.OK, ComponentFactory.errorMessage(error));
                refreshList();
            }

            @Override
            public void onSuccess(Map<String, RecordSet> result) {
                // The list is replaced before the result is checked, so an empty or missing
                // rsResult clears the cards as well as showing the notice.
                occurrences = new ArrayList<OccurrenceRecord>();
                RecordSet rs = result.get("rsResult");
                if (rs == null || rs.records.isEmpty()) {
                    MessageBox.show(MessageType.INFORMATION, DialogOptions.OK,
                            "Não foram encontradas ocorrências para o período especificado");
                } else {
                    for (Record record : rs.records) {
                        // Each result row is wrapped in its own one-row RecordSet, which is how
                        // OccurrenceRecord receives its data.
                        RecordSet one = new RecordSet();
                        one.add(record);
                        occurrences.add(new OccurrenceRecord(session, widgetFactory, one, params));
                    }
                }
                refreshList();
            }
        };
        // This catch covers only exceptions thrown by session.call itself. Failures reported later
        // go to onError, and in this case the list is left untouched.
        try {
            Map<String, Object> args = new HashMap<String, Object>();
            args.put("rsInput", new RecordSet());
            args.put("rsFilter", filter);
            session.call("BOGetCapExec", "NetGetExeCareProgram", "GetException", args, callback);
        } catch (Exception ex) {
            MessageBox.show(MessageType.ERROR, DialogOptions.OK, "Falha na consulta de ocorrências: " + ex.getMessage());
        }
    }

    /** One card per occurrence, in list order. */
    void refreshList() {
        // The panel is cleared first, so calling this again rebuilds every card instead of adding
        // duplicates.
        listPanel.removeAll();
        listPanel.getAllStyles().setBgColor(Colors.lightGray);
        listPanel.getAllStyles().setBgTransparency(150);
        for (OccurrenceRecord occurrence : occurrences) {
            SelectableRow row = new SelectableRow();
            Style style = row.getStyle();
            style.setBorder(RoundRectBorder.create().strokeColor(0).cornerRadius(10).stroke(new Stroke(2.0F, 2, 0, 1.0F)));
            style.setMargin(1, 1, 1, 1);
            style.setPadding(5, 5, 1, 1);
            style.setFont(Font.create(64, 1, 0));
            style.setBgColor(ColorPalette.colorSteelBlue);
            style.setFgColor(Colors.white);
            style.setBgTransparency(150);
            row.add("Center", occurrence.createView());
            // Each card's touch is bound to this panel and its own occurrence, which is what
            // handleEvent receives.
            row.addActionListener(EventAdapter.create(this, occurrence));
            listPanel.add(row);
        }
        // Revalidating the content panel lays out the rows that were just added; without it the
        // new cards would not be shown.
        getContentPanel().revalidate();
        getContentPanel().repaint();
    }
}
