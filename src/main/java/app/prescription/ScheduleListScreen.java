/*
 * Shows the schedule rows of one professional shift at a single schedule date, each as a clickable
 * patient row, above a bottom bar of four navigation buttons. loadSchedules builds a filter string
 * and queries MCAPPRESCRIPSCHED through the callback. It always finishes with buildScheduleList,
 * which rebuilds the content panel from scratch and drops rows repeating an already shown
 * admission and date. Opening a row shows a ScheduleDetailScreen whose back command and patient
 * command both return here and reload, so the list reflects changes made in the detail screen.
 */
package app.prescription;

import java.util.ArrayList;
import java.util.Iterator;

import api.Record;
import api.RecordSet;
import api.Session2;
import app.admission.StatusPanel;
import app.admission.TextEditPanel;
import app.model.DialogOptions;
import app.model.MessageBox;
import app.model.MessageType;
import app.pdf.SettingsHandler;
import com.iw.mobile.ColorPalette;
import config.CommonTransitions;
import events.ActionEvent;
import events.ActionListener;
import graphics.Colors;
import layouts.BorderLayout;
import layouts.GridLayout;
import layouts.BoxLayout;
import widgets.SelectableRow;
import styles.Border;
import styles.Style;
import styles.StyleFactory;
import ui.Action;
import ui.Application;
import ui.Font;
import ui.Button2;
import ui.Icon;
import ui.IconFactory;
import ui.Panel;
import ui.Screen;

public class ScheduleListScreen extends StatusPanel {
    /**
     * Last query result; null after a failed query, in which case the list is left empty.
     */
    private RecordSet schedules;
    public final int noId = -1;
    private int resultCode = -1;
    /**
     * Shift whose id filters the query; it is also passed to each row panel and detail screen.
     */
    Session2 profShift;
    private Button2 helpButton;
    private Callback callback;
    private Button2 menuButton;
    private Button2 activitiesButton;
    private Button2 settingsButton;

    private SettingsHandler settingsHolder;
    /**
     * 0 restricts the query to prescription items and 1 to nursing items; any other value applies
     * no type filter.
     */
    private int filterType;
    /**
     * Exact SCHEDULEDATE value matched by the query.
     */
    private long scheduleDate;
    private long endDate;
    private Object userData;
    /**
     * Appended verbatim right after the date clause, so it must be empty or start with its own
     * connector such as " AND ...".
     */
    private String extraFilter;
    /**
     * Caller-supplied navigation actions; the menu and activities buttons invoke them with a null
     * event, and each detail screen receives them too.
     */
    private Action menuCommand;
    private Action activitiesCommand;

    private Panel contentPanel;

    public ScheduleListScreen(Session2 profShift, String title, int filterType, long scheduleDate, long endDate, String extraFilter,
                              Callback callback, Action menuCommand, Action activitiesCommand) {
        this.profShift = profShift;
        this.callback = callback;
        this.setTitle(title);
        this.filterType = filterType;
        this.scheduleDate = scheduleDate;
        this.endDate = endDate;
        this.userData = this.getUserData();
        this.extraFilter = extraFilter;
        this.menuCommand = menuCommand;
        this.activitiesCommand = activitiesCommand;
        this.setTransitionIn(CommonTransitions.defaultTransition());
        this.setTransitionOut(CommonTransitions.defaultTransition());

        menuButton = createMenuButton();
        activitiesButton = createActivitiesButton();
        helpButton = createHelpButton();
        settingsHolder = new SettingsHandler();
        settingsButton = createSettingsButton();

        contentPanel = new Panel(BoxLayout.yAxis());

        this.contentPanel.setScrollableY(true);
        this.contentPanel.setScrollableX(false);

        // The callback receives the content panel before the first load fills it.
        this.callback.registerContentPanel(contentPanel);

		contentPanel.getStyle().setPaddingUnit((byte) 2);
		contentPanel.getStyle().setPadding(0, 0, 0, 0);

        Panel bottomBar = new Panel(new BorderLayout());

        Border lineBorder = Border.createLine(1, Colors.lightGray);
        Border emptyBorder = Border.createEmpty();

        bottomBar.getStyle().setBorder(Border.createCompound(lineBorder, emptyBorder, emptyBorder, emptyBorder));
		bottomBar.getStyle().setPaddingUnit((byte) 2);
		bottomBar.getStyle().setPadding(0, 0, 1, 1);

        // One row of four cells, one per navigation button, in the order menu, activities, help,
        // settings.
        Panel buttonGrid = new Panel(new GridLayout(1, 4));
        Style gridStyle = buttonGrid.getStyle();
		gridStyle.setPaddingUnit((byte) 2);
		gridStyle.setPadding(0, 1, 1, 1);

        buttonGrid.add(menuButton);
        buttonGrid.add(activitiesButton);
        buttonGrid.add(helpButton);
        buttonGrid.add(settingsButton);

        bottomBar.addWithConstraint("Center", buttonGrid);

        this.setLayout(new BorderLayout());
        this.addWithConstraint("Center", contentPanel);
        this.addWithConstraint("South", bottomBar);

        // Populates the list last, after the content panel is registered and placed on the screen.
        this.loadSchedules();
    }

    /**
     * The four button factories share one pattern: a glyph icon built from the factory's Button
     * style, text placed at position 2, and separate unselected and pressed styles. Help differs
     * by a white unselected background.
     */
    private Button2 createHelpButton() {
        Style btStyle = StyleFactory.getInstance().getStyle("Button");
        btStyle.setBgColor(ColorPalette.colorForestGreen);
        btStyle.setFgColor(ColorPalette.colorForestGreen);
        btStyle.setAlignment(4);

        Icon fac = IconFactory.fromGlyph('\ue8fd', btStyle).scale(100);

        Button2 bt = new Button2("Ajuda", fac);

        bt.getStyle().setAlignment(4);
        bt.setTextPosition(2);

        Style s = bt.getUnselectedStyle();
        s.setOutline(Font.outline(64, 0, 8));
        s.setFgColor(ColorPalette.colorForestGreen);
        s.setBgColor(Colors.white);

        Style s2 = bt.getPressedStyle();
        s2.setOutline(Font.outline(64, 0, 8));
        s2.setFgColor(Colors.lightGray);
        s2.setBgColor(Colors.lightGray);

        bt.getStyle().setAlignment(4);

        // Help opens a text panel over this screen instead of delegating to a supplied action.
        bt.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent event) {
                ScheduleListScreen.this.openHelp();
            }
        });

        return bt;
    }

    private Button2 createMenuButton() {
        Style btStyle = StyleFactory.getInstance().getStyle("Button");
        btStyle.setBgColor(ColorPalette.colorForestGreen);
        btStyle.setFgColor(ColorPalette.colorForestGreen);
        btStyle.setAlignment(4);

        Icon fac = IconFactory.fromGlyph('\ue88a', btStyle).scale(100);

        Button2 bt = new Button2("Menu", fac);

        bt.setTextPosition(2);

        Style s = bt.getUnselectedStyle();
        s.setOutline(Font.outline(64, 0, 8));
        s.setFgColor(ColorPalette.colorForestGreen);
        s.setBgColor(Colors.lightGray);

        Style s2 = bt.getPressedStyle();
        s2.setOutline(Font.outline(64, 0, 8));
        s2.setFgColor(Colors.lightGray);
        s2.setBgColor(Colors.lightGray);

        bt.getStyle().setAlignment(4);

        bt.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent event) {
                // Delegates to the action given by the caller; a null menuCommand would only fail
                // when the button is clicked.
                ScheduleListScreen.this.menuCommand.actionPerformed(null);
            }
        });

        return bt;
    }

    private Button2 createActivitiesButton() {
        Style btStyle = StyleFactory.getInstance().getStyle("Button");
        btStyle.setBgColor(ColorPalette.colorForestGreen);
        btStyle.setFgColor(ColorPalette.colorForestGreen);
        btStyle.setAlignment(4);

        Icon fac = IconFactory.fromGlyph('\ue896', btStyle).scale(100);

        Button2 bt = new Button2("Atividades", fac);

        bt.setTextPosition(2);

        Style s = bt.getUnselectedStyle();
        s.setOutline(Font.outline(64, 0, 8));
        s.setFgColor(ColorPalette.colorForestGreen);
        s.setBgColor(Colors.lightGray);

        Style s2 = bt.getPressedStyle();
        s2.setOutline(Font.outline(64, 0, 8));
        s2.setFgColor(Colors.lightGray);
        s2.setBgColor(Colors.lightGray);

        bt.getStyle().setAlignment(4);

        bt.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent event) {
                ScheduleListScreen.this.activitiesCommand.actionPerformed(null);
            }
        });

        return bt;
    }

    private Button2 createSettingsButton() {
        Style btStyle = StyleFactory.getInstance().getStyle("Button");
        btStyle.setBgColor(ColorPalette.colorForestGreen);
        btStyle.setFgColor(ColorPalette.colorForestGreen);
        btStyle.setAlignment(4);

        Icon fac = IconFactory.fromGlyph('\ue8b8', btStyle).scale(100);

        Button2 bt = new Button2("Ajustes", fac);

        bt.setTextPosition(2);

        Style s = bt.getUnselectedStyle();
        s.setOutline(Font.outline(64, 0, 8));
        s.setFgColor(ColorPalette.colorForestGreen);
        s.setBgColor(Colors.lightGray);

        Style s2 = bt.getPressedStyle();
        s2.setOutline(Font.outline(64, 0, 8));
        s2.setFgColor(Colors.lightGray);
        s2.setBgColor(Colors.lightGray);

        bt.getStyle().setAlignment(4);

        bt.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent event) {
                // Unlike the other buttons, settings forwards the actual click event to the
                // handler's listener.
                ScheduleListScreen.this.settingsHolder.getActionListener().actionPerformed(event);
            }
        });

        return bt;
    }

    private void openHelp() {
        try {
            // Captured before the help screen is shown, so the help back command returns to
            // whatever screen was current when help was opened.
            Screen scr = Application.getInstance().getCurrentScreen();
            Screen scr2 = new TextEditPanel(null, "Ajuda", callback.getContext());
            scr2.show();
            String btBack = translate("TT_Back");
            scr2.setBackCommand(new Action(btBack) { // Botao de navigate back
                @Override
                public void actionPerformed(ActionEvent event) {
                    scr.showBack();
                }
            });
        } catch (Exception e) {
            MessageBox.show(MessageType.ERROR, DialogOptions.OK, e.getMessage()) ;
        }
    }

    private void buildScheduleList() {
        // Starts from an empty panel on every call, so reloads replace rows rather than append
        // them.
        this.contentPanel.removeAll();
        this.contentPanel.invalidateLayout();
        if (this.schedules != null) {
            try {
                if (!this.schedules.records.isEmpty()) {
                    // Each kept row records admission id, schedule date and a 1/0 nursing flag,
                    // used to detect later duplicates.
                    ArrayList<Object[]> addedKeys = new ArrayList<>();
                    Iterator<Record> iter = this.schedules.records.iterator();

                    while (iter.hasNext()) {
                        Record record = iter.next();
                        Long prescripSchedId = (Long)record.getField("IDPRESCRIPSCHED").getValue();
                        Long scheduleDate = (Long)record.getField("SCHEDULEDATE").getValue();
                        Long idAdmission = (Long)record.getField("IDADMISSION").getValue();
                        Long idPrescripNurse = (Long) record.getField("IDPRESCRIPNURSE").getValue();
                        Integer progRealiz = (Integer)record.getField("PROGRAMMEDREALIZ").getValue();
                        Integer admissionStatus = (Integer) record.getField("ADMISSIONSTATUS").getValue();
                        boolean isNurse = idPrescripNurse == null ? false : true;

                        // Evita repetir a linha do mesmo atendimento no mesmo horário
                        boolean skip = false;
                        // Compares against every kept key. When the callback reports the schedule
                        // as a prescription item, a match also needs the same nursing flag;
                        // otherwise admission and date alone suffice. Either way the current row
                        // is dropped only if its PROGRAMMEDREALIZ is null. Example: two rows for
                        // admission 12 at the same date, the second with PROGRAMMEDREALIZ null,
                        // show as one row.
                        for (int i = 0; i < addedKeys.size(); i++) {
                            Object arr[] = (Object[]) addedKeys.get(i);
                            long aId = (Long)arr[0];
                            long sDate = (Long)arr[1];
                            int isNurseArr = (Integer)arr[2];

                            if (callback.isPrescriptionItem(prescripSchedId)) {
                                boolean aIsNurse = (isNurse == true && isNurseArr == 1) || (isNurse == false && isNurseArr == 0);

                                if (aId == idAdmission.longValue() && sDate == scheduleDate.longValue() ) {
                                    if (progRealiz == null && aIsNurse) {
                                        skip = true;
                                        break;
                                    }
                                }
                            }else if (aId == idAdmission.longValue() && sDate == scheduleDate.longValue() ) {
                                if (progRealiz == null) {
                                    skip = true;
                                    break;
                                }
                            }
                        }

                        if (skip)
                            continue;

                        // Handed to the detail screen: it returns here and reloads, and if the
                        // reload leaves no rows it moves on through activitiesCommand.
                        Action patientCommand = new Action("patientListCommand") {
                            @Override
                            public void actionPerformed(ActionEvent event) {
                                ScheduleListScreen.this.showBack();
                                loadSchedules();
                                if (contentPanel.getComponentCount() == 0)
                                    activitiesCommand.actionPerformed(null);
                            }
                        };

                        // The row panel receives this screen and the callback, and its title later
                        // names the detail screen.
                        final AdmissionSchedulePanel palat = new AdmissionSchedulePanel(record, profShift, this.extraFilter, isNurse == true ? 1 : 0, this, callback);

                        ActionListener actListener = new ActionListener() {
                            @Override
                            public void actionPerformed(ActionEvent event) {
                                // A known admission status other than 1 needs confirmation before
                                // opening, and Cancel aborts; a null status opens directly.
                                if (admissionStatus != null && admissionStatus.intValue() != 1) {
                                    if (!MessageBox.show(MessageType.CONFIRMATION, DialogOptions.OK_CANCEL,
                                            "Atenção: O status do paciente não consta como estando em atendimento.\n"
                                                    + "Esteja atento para não realizar apontamentos indevidos.\n"
                                                    + "Deseja continuar ?"
                                    ))
                                        return;
                                }

                                openDetail();
                            }

                            private void openDetail() {
                                String title = palat.getTitle();
                                Screen scr = new ScheduleDetailScreen(
                                                ScheduleListScreen.this.profShift,
                                                title,
                                                record,
                                                ScheduleListScreen.this.callback,
                                                menuCommand,
                                                activitiesCommand,
                                                patientCommand);
                                // Back from the detail screen returns here and reloads, so the
                                // list reflects changes made there.
                                scr.setBackCommand(new Action("Voltar") {
                                    @Override
                                    public void actionPerformed(ActionEvent event) {
                                        ScheduleListScreen.this.showBack();
                                        ScheduleListScreen.this.loadSchedules();

                                    }
                                });

                                scr.show();
                            }
                        };

                        SelectableRow pan = palat;
                        pan.setOnClick(actListener);

                        this.contentPanel.addComponent(pan);

                        // Keys are added only for rows actually shown; skipped rows never become
                        // comparison keys.
                        addedKeys.add(new Object[] {idAdmission, scheduleDate, isNurse == true ? 1 : 0});
                    }
                }
            } catch (Exception e) {
                // Any exception while reading fields, such as a null IDADMISSION during unboxing,
                // resets the callback's cache, reports the error and clears rows already added.
                this.callback.resetCache();
                this.callback.showError("Falha ao obter dados do cache na lista de pacientes [" + e.getMessage() + "]");
                this.contentPanel.removeAll();
                this.contentPanel.repaint();
            }
        }

        // Runs on every path, including a null schedule set, so the emptied or rebuilt panel is
        // laid out again.
        this.getContentPane().revalidate();
    }

    /**
     * Public so row and detail callbacks can refresh the list; buildScheduleList runs in finally,
     * even after a query error.
     */
    public void loadSchedules() {
        try {
            String filter = "";
            String pendingPart = "";
            // Restricts rows to the admissions the callback supplies, inserted verbatim into an IN
            // list.
            String extraPart = " AND IDADMISSION IN (" + callback.getAdmissionIds() + ") ";

            if (this.filterType == 0) {
                filter = " AND IDPRESCRIPITEM IS NOT NULL ";
            } else if (this.filterType == 1) {
                filter = " AND IDPRESCRIPNURSE IS NOT NULL ";
            }

            if (callback.isOnlyPending())
                pendingPart = " AND (REALIZEDDATE IS NULL AND SIGN <> 6) ";

            // Example condition with filterType 1, empty extraFilter, shift 7, date 5000 and
            // admissions 3,4: IDPROFSHIFT = 7 AND SCHEDULEDATE = 5000 AND IDPRESCRIPNURSE IS NOT
            // NULL  AND IDADMISSION IN (3,4), with PATIENTNAME passed as the final argument.
            this.schedules = callback.queryRecords("MCAPPRESCRIPSCHED", null,
                    "IDPROFSHIFT = " + profShift.getId() + " AND SCHEDULEDATE = " + this.scheduleDate + this.extraFilter + filter + extraPart + pendingPart, "PATIENTNAME");
        } catch (Exception e) {
            MessageBox.show(MessageType.ERROR, DialogOptions.OK, e.getMessage()) ;
            // On failure the error is shown and the result cleared, so the finally block renders
            // an empty list rather than stale rows.
            schedules = null;
        } finally {
            buildScheduleList();
        }
    }

}
