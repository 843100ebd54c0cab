/*
 * Shows a list of offline admissions above a bottom bar holding a Menu button and a sync button.
 * setRecordSet supplies the admissions and builds one clickable row per record; clicking a row
 * opens an AdmissionForm whose back target is the screen that was current at the click. The sync
 * button opens an AdmissionActionDialog whose choice leads to an OfflineEvolutionPanel, the
 * offline check-in/check-out log or a debug dialog, and each of those paths calls
 * refreshSyncState. That method enables sync only while the offline cache holds work and the app
 * is online.
 */
package app.evolution;

import api.Record;
import api.RecordSet;
import api.Session2;
import api.Session2;
import app.admission.AdmissionActionDialog;
import app.admission.CacheSyncPanel;
import app.admission.DebugDialog;
import app.admission.StatusPanel;
import app.pdf.StyledButton;
import com.iw.mobile.ColorPalette;
import com.iw.mobile.IwMobileApp;
import com.iw.mobile.OfflineCache;
import graphics.Colors;
import ui.Action;
import ui.Application;
import ui.Font;
import ui.Button;
import ui.Button2;
import ui.Icon;
import ui.IconFactory;
import ui.Panel;
import ui.Screen;
import widgets.SelectableRow;
import layouts.BorderLayout;
import layouts.FlowLayout;
import layouts.BoxLayout;
import styles.Border;
import styles.Style;
import styles.StyleFactory;
import events.ActionEvent;
import events.ActionListener;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;

public class OfflineSyncPanel extends StatusPanel {
    private Button2 menuButton;
    /**
     * Supplied through setMenuAction; the Menu button runs it, so it must be set before that
     * button can be pressed.
     */
    private Action menuAction;
    private Panel listPanel;
    /**
     * Record of the most recently clicked row.
     */
    private Record selectedRecord;
    private RecordSet recordSet;
    private Panel contentPanel;
    Button syncButton;
    @SuppressWarnings("UnusedDeclaration")
    public final int unsetValue = -1;
    private int pendingAction = -1;
    Session2 session;
    /**
     * Maps each row label to its record and is rebuilt by every buildRecordButtons call; a click
     * looks its record up here by the row's text. When two records produce the same label, the key
     * holds the later one.
     */
    private HashMap recordsByKey = null;

    /**
     * The Menu and sync buttons are created before the south bar that holds them; the admission
     * list is added later by setRecordSet. The constructor leaves the sync button's enabled state
     * to the first refreshSyncState call.
     */
    public OfflineSyncPanel(Session2 session, String formTitle) {

        this.session = session;
        setTitle(formTitle);
        //Header--------------------------------------------------------------------------------------------------
        menuButton = createMenuButton();
        //Header END--------------------------------------------------------------------------------------------------
        //CONTENT--------------------------------------------------------------------------------------------------
        contentPanel = new Panel(BoxLayout.vertical());
        contentPanel.setScrollableY(true);
        // Scrolls both ways, so long row labels can be scrolled sideways.
        contentPanel.setScrollableX(true);
        syncButton = createSyncButton();
        //CONTENT--------------------------------------------------------------------------------------------------
        //BUTTONS AND STATUS--------------------------------------------------------------------------------------------------
        //Container South - Buttons and Status containers
        Panel southPanel = new Panel(new BorderLayout());
        Border borderSpacing = Border.line(1, Colors.lightGray);
        Border spacing = Border.empty();
        southPanel.getStyle().setSpacing(Border.compound(borderSpacing, spacing, spacing, spacing));
        //layout config
        Style southPanelLayout = southPanel.getStyle();
        southPanelLayout.setBackgroundType((byte) 2);
        southPanelLayout.setPadding(0, 0, 1, 1);
        Panel pnlLeftButtons = new Panel(new FlowLayout(4));
        Style btnStyle = pnlLeftButtons.getStyle();
        btnStyle.setBackgroundType((byte) 2);
        btnStyle.setPadding(1, 1, 1, 1);
        pnlLeftButtons.addComponent(menuButton);
        pnlLeftButtons.addComponent(syncButton);
        // These blank buttons follow Menu and sync in the flow row and take up its remaining
        // space.
        Button2 dummyButton1 = new Button2("");
        Button2 dummyButton2 = new Button2("");
        pnlLeftButtons.addComponent(dummyButton1);
        pnlLeftButtons.addComponent(dummyButton2);
        southPanel.addAt("Center", pnlLeftButtons);
        //Buttons END--------------------------------------------------------------------------------------------------
        setLayout(new BorderLayout());
        addAt("Center", contentPanel);
        addAt("South", southPanel);
    }

    /**
     * Opens an OfflineEvolutionPanel whose back action returns here and re-checks the sync state,
     * so the sync button reflects the cache after returning.
     */
    private void showBackScreen() {
        final Screen offlinePanel = new OfflineEvolutionPanel();
        String label = localize("TT_Back");
        offlinePanel.setBackAction(new Action(label) {
            @Override
            public void actionPerformed(ActionEvent e) {
                showBack();
                refreshSyncState(false);
            }
        });
        offlinePanel.show();

    }

    private Button createSyncButton() {
        Icon includeIconHotSpot = (IwMobileApp.getInstance().getResourceFor(
        "iw02_icones_syncdata_128x128.png")).scale(50);
        StyledButton btnInclude = new StyledButton();
        btnInclude.setText(" " + localize("TT_Sync_Offline_Data"));
        btnInclude.setIcon(includeIconHotSpot);
        btnInclude.addClickListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                AdmissionActionDialog actionDialog = new AdmissionActionDialog();
                actionDialog.show();
                // Options 0, 1 and 2 select the three actions; any other value opens nothing and
                // skips the refresh.
                int ret = actionDialog.getSelectedOption();
                if (ret == 0) {
                    showBackScreen();
                    // The state is refreshed right after the new screen is shown, and again by
                    // that screen's back action on return.
                    refreshSyncState(false);
                } else if (ret == 1) {
                    showOfflineEntries();
                    refreshSyncState(false);
                } else if (ret == 2) {
                    new DebugDialog().show();
                    refreshSyncState(false);
                }
            }
        });
        return btnInclude;

    }

    private Button2 createMenuButton() {
        Style titleStyle = StyleFactory.getInstance().getComponentStyle("Button");
        titleStyle.setFgColor(ColorPalette.colorForestGreen); // verde
        titleStyle.setBgColor(ColorPalette.colorForestGreen); // verde
        titleStyle.setFontSize(4); // tamanho fonte
        Icon iconId = IconFactory.create((char) 0xe88a, titleStyle
        ).scale(100);
        Button2 btnCloseForm = new Button2("Menu", iconId);
        btnCloseForm.setTextPosition(2);
        Style unpressedState = btnCloseForm.getUnpressedStyle();
        unpressedState.setBorder(Font.create(64, 0, 8));
        unpressedState.setBgColor(ColorPalette.colorForestGreen);
        unpressedState.setFgColor(Colors.lightGray);
        Style pressedState = btnCloseForm.getPressedStyle();
        pressedState.setBorder(Font.create(64, 0, 8));
        pressedState.setBgColor(Colors.lightGray);
        pressedState.setFgColor(Colors.lightGray);
        btnCloseForm.getStyle().setFontSize(4); // tamanho fonte
        btnCloseForm.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Runs the action given to setMenuAction with a null event; if none was set, this
                // throws NullPointerException.
                menuAction.actionPerformed(null);
            }
        });
        return btnCloseForm;

    }

    /**
     * Captures the screen shown at call time, so both the form's back action and any failure while
     * building or showing the form return to it. Failures print their stack trace instead of
     * reaching the caller.
     */
    private void openAdmissionForm(String admissionId, String patientName, java.util.Date admissionFirstDate, int admissionType, boolean updatePatGeolocation, Long qrCode) {
        final Screen formPanel = Application.getInstance().getCurrentScreen();
        String label = localize("TT_Back");
        Action action = new Action(label) {
            @Override
            public void actionPerformed(ActionEvent e) {
                formPanel.showBack();
            }
        };
        try {
            AdmissionForm formPanelOnDrafts = new AdmissionForm(admissionId, patientName, admissionFirstDate, true, 1, true, updatePatGeolocation, admissionType, qrCode);
            formPanelOnDrafts.setBackAction(action);
            formPanelOnDrafts.show();
        } catch (Exception exception) {
            exception.printStackTrace();
            formPanel.showBack();
        }
    }

    /**
     * Requires recordSet to be set. With no records nothing is added. Otherwise it builds a fresh
     * vertical list panel and a fresh recordsByKey, one row per record labelled "[IDADMISSION]
     * PATIENTNAME", for example "[123] NAME", and adds the list to contentPanel.
     */
    private void buildRecordButtons() {
        if (recordSet.records.size() > 0) {
            listPanel = new Panel(BoxLayout.vertical());
            recordsByKey = new HashMap();
            for (final Iterator iter = recordSet.records.iterator(); iter.hasNext();) {
                Record record = (Record) iter.next();
                String keyLabel = (record.getField("IDADMISSION").getString());
                String textLabel = (record.getField("PATIENTNAME").getString());
                String label = "[" + keyLabel + "] " + textLabel;
                final SelectableRow row = new SelectableRow(label);
                Icon expandableIcon = IconFactory.create((char) 0xe5df, row.getStyle());
                expandableIcon = expandableIcon.resize(expandableIcon.getWidth(),
                        expandableIcon.getHeight());
                row.setEndIcon(expandableIcon);
                Border borderSpacing = Border.line(1, Colors.lightGray);
                // A light gray line on the second side of each row separates it from its
                // neighbour.
                row.getStyle().setSpacing(Border.compound(Border.empty(), borderSpacing, Border.empty(), Border.empty()));
                row.addClickListener(new ActionListener() {
                    @Override
                    public void actionPerformed(ActionEvent e) {
                        // The reference date is today's midnight minus 10 days; a click at 09:00
                        // on day 20 gives day 10 at 00:00. It is used only for admission type 0.
                        java.util.Date currDate = new java.util.Date();
                        Calendar cal = Calendar.getInstance();
                        cal.setTime(currDate);
                        cal.set(Calendar.HOUR_OF_DAY, 0);
                        cal.set(Calendar.MINUTE, 0);
                        cal.set(Calendar.SECOND, 0);
                        cal.set(Calendar.MILLISECOND, 0);
                        cal.add(Calendar.DATE, -10);
                        java.util.Date refDate = new java.util.Date();
                        refDate.setTime(cal.getTime().getTime());

                        // The record is found by the row's label rather than by the loop variable,
                        // so with duplicate labels the later record is the one opened.
                        Record record = (Record) recordsByKey.get(row.getText());
                        setSelectedRecord(record);
                        // IDADMISSION is read as a Long and passed on to the form as text.
                        String admissionId = ((Long) record.getField("IDADMISSION").getValue()).toString();
                        String patientName = record.getField("PATIENTNAME").getString();
                        java.util.Date admissionFirstDate = null;
                        Integer admissionType = (Integer) record.getField("ADMISSIONTYPE").getValue();
                        String patientGeolocation = null;
                        if (record.getField("PATGEOLOCATION") != null) {
                            patientGeolocation = record.getField("PATGEOLOCATION").getString();
                        }
                        // Geolocation is flagged for update only when the field exists and holds
                        // non-blank text; a missing or blank field leaves the flag false.
                        boolean updatePatGeolocation
                                = (patientGeolocation != null
                                && (patientGeolocation.trim().length() > 0));
                        Long qrCode = null;
                        if (record.getField("QRCODE") != null) {
                            qrCode = (Long) record.getField("QRCODE").getValue();
                        }
                        // Type 0 opens with the reference date. Every other type, including a
                        // missing one mapped to unsetValue, opens with a null first date.
                        if ((admissionType != null) && (admissionType == 0)) {
                            openAdmissionForm(admissionId, patientName, refDate, admissionType, updatePatGeolocation, qrCode);
                        } else {
                            openAdmissionForm(admissionId, patientName, admissionFirstDate, (admissionType != null) ? admissionType : unsetValue, updatePatGeolocation, qrCode);
                        }

                    }
                }); // fim row.addClickListener
                listPanel.add(row);
                // Stored after the listener is attached, which works because the listener reads
                // the map only when the row is clicked.
                recordsByKey.put(row.getText(), record);
            }

            listPanel.setScrollableX(false);
            // Appended below whatever contentPanel already holds.
            contentPanel.add(listPanel);
        }
    }

    /**
     * Lists the cached check-in/check-out entries in a CacheSyncPanel built with its own Session2
     * rather than this panel's session, and refreshes the sync state on return.
     */
    private void showOfflineEntries() {
        CacheSyncPanel pnlLogViewer = new CacheSyncPanel(
                new Session2(-1L, ""),
                "Registros de entrada/saída offline");
        pnlLogViewer.setEntries(OfflineCache.getInstance().getCheckinCheckoutEntries());
        String label = localize("TT_Back");
        pnlLogViewer.setBackAction(new Action(label) {
            @Override
            public void actionPerformed(ActionEvent e) {
                showBack();
                refreshSyncState(false);
            }
        });
        pnlLogViewer.show();
    }

    /**
     * Sync is enabled only when the cache has saved evolutions or check-in/check-out entries and
     * the app is online; every other combination disables it. revalidate then lays the panel out
     * again with the new button state.
     */
    public void refreshSyncState(boolean bln) {
        if (OfflineCache.getInstance().hasSavedEvolutions() || OfflineCache.getInstance().hasCheckinCheckoutEntries()) {
            if (IwMobileApp.getInstance().isOnline()) {
                syncButton.setEnabled(true);
            } else {
                syncButton.setEnabled(false);
            }
        } else {
            syncButton.setEnabled(false);
        }
        revalidate();
    }

    public void setMenuAction(Action action) {
        this.menuAction = action;
    }

    public void setSelectedRecord(Record selectedRecord) {
        this.selectedRecord = selectedRecord;
    }

    /**
     * Builds the rows at once, so each call with records adds another list panel to the content
     * area.
     */
    public void setRecordSet(RecordSet recordSet) {
        this.recordSet = recordSet;
        buildRecordButtons();
    }
}
