/*
 * Builds a search-filter screen with start and end date pickers, a pending-notifications switch,
 * four status radio buttons, and Pesquisar and Voltar buttons. The constructor creates the pieces
 * in a fixed order: both date panels must exist before createDateLabelPanel places them. After
 * that, the border layout puts the dates north, the filters center and the buttons south. Nothing
 * is queried here; the caller reads the choices through the getters. getSelectedFilter tells
 * whether the screen was left through Pesquisar (1) or Voltar (-1); -1 is also the value before
 * either button is pressed.
 */
package app.admission;

import java.util.Calendar;
import java.util.Date;

public class SearchFilterPanel extends BaseScreen {
    private app.pdf.DateTimePanel startDate;
    private app.pdf.DateTimePanel endDate;
    private widget.Switch notificationsList;
    private ui.RadioButton redFilter;
    private ui.RadioButton yellowFilter;
    private ui.RadioButton greenFilter;
    private ui.RadioButton allFilter;
    private ui.ButtonGroup filterGroup;
    /**
     * Equal to the initial selectedFilter, although the code writes the literal -1 rather than
     * this field.
     */
    public final int NO_SELECTION = -1;
    /**
     * Set to 1 by Pesquisar and to -1 by Voltar; the dates and filters stay readable whichever
     * button was used.
     */
    private int selectedFilter = -1;
    private ui.Button2 searchButton;
    private ui.Button2 backButton;
    private ui.Panel startDatePanel;
    private ui.Panel endDatePanel;
    private ui.Panel dateLabelPanel;
    private ui.Panel headerPanel;
    private ui.Panel filterPanel;

    public SearchFilterPanel(String title) {
        this.Bb(title);
        this.searchButton = this.createSearchButton();
        this.backButton = this.createBackButton();
        // The date panels are built before the label panel because createDateLabelPanel reads both
        // fields.
        this.startDatePanel = this.createStartDatePanel();
        this.endDatePanel = this.createEndDatePanel();
        this.dateLabelPanel = this.createDateLabelPanel();
        ui.Panel notificationsPanel = this.createNotificationsPanel();
        ui.Panel statusPanel = this.createFilterPanel();
        ui.Panel topPanel = new ui.Panel(new layouts.BorderLayout());
        styles.Style style = topPanel.l1();
        style.n1((byte)2);
        style.d1(1, 1, 3, 3);
        styles.Border line = styles.Border.E(1, graphics.Colors.a);
        styles.Border empty = styles.Border.p();
        style.K0(styles.Border.i(empty, line, empty, empty));
        // The header holds only the row of date panels.
        this.headerPanel = new ui.Panel(layouts.BoxLayout.v());
        this.headerPanel.d7(this.dateLabelPanel);
        topPanel.j7("Center", this.headerPanel);
        // The notifications switch is stacked above the status radio buttons.
        this.filterPanel = new ui.Panel(layouts.BoxLayout.v());
        this.filterPanel.b9(true);
        this.filterPanel.a9(false);
        this.filterPanel.d7(notificationsPanel);
        this.filterPanel.d7(statusPanel);
        ui.Panel buttonRow = new ui.Panel(layouts.BoxLayout.s());
        style = buttonRow.l1();
        style.n1((byte)2);
        style.d1(0, 1, 3, 3);
        ui.Panel bottomPanel = new ui.Panel(new layouts.BorderLayout());
        line = styles.Border.E(1, graphics.Colors.a);
        empty = styles.Border.p();
        bottomPanel.l1().K0(styles.Border.i(line, empty, empty, empty));
        bottomPanel.l1().n1((byte)2);
        bottomPanel.l1().d1(0, 0, 3, 3);
        buttonRow.i7(this.searchButton);
        buttonRow.i7(this.backButton);
        bottomPanel.j7("Center", buttonRow);
        this.V8(new layouts.BorderLayout());
        this.j7("North", topPanel);
        this.j7("Center", this.filterPanel);
        this.j7("South", bottomPanel);
    }

    /**
     * Calendar fields 11 to 14 are HOUR_OF_DAY, MINUTE, SECOND and MILLISECOND, so all four are
     * zeroed.
     */
    private ui.Panel createEndDatePanel() {
        // today at midnight
        Date date = new Date();
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.set(11, 0);
        calendar.set(12, 0);
        calendar.set(13, 0);
        calendar.set(14, 0);
        // The computed instant is written back into the same Date object that the picker receives.
        date.setTime(calendar.getTime().getTime());
        this.endDate = new app.pdf.DateTimePanel(date, 1, false, false, false, true);
        ui.Component label = new ui.Button2("Até: ");
        styles.Style style = label.l1();
        style.K0(styles.Border.p());
        style.G1((byte)2);
        style.w1(0, 0, 3, 0);
        style.S0(ui.Font.B(64, 1, 0));
        style.Q0(com.iw.mobile.ColorPalette.ACCENT);
        ui.Panel panel = new ui.Panel(layouts.BoxLayout.r());
        panel.d7(label).d7(this.endDate);
        panel.z6("TextField");
        panel.l1().K0(styles.Border.p());
        style = panel.l1();
        ui.Stroke stroke = new ui.Stroke(2.0F, 2, 0, 1.0F);
        style.K0(styles.RoundRectBorder.J0().W0(0).X0(10).V0(stroke));
        style.n1((byte)2);
        style.d1(1, 1, 1, 1);
        style.C0(com.iw.mobile.ColorPalette.PANEL_BACKGROUND);
        style.Q0(com.iw.mobile.ColorPalette.PANEL_FOREGROUND);
        style.I0(30);
        return panel;
    }

    private ui.Panel createStartDatePanel() {
        // midnight two days before today
        Date date = new Date();
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.set(11, 0);
        calendar.set(12, 0);
        calendar.set(13, 0);
        calendar.set(14, 0);
        // Field 5 is DAY_OF_MONTH, and add carries across months. For example, on 1 March of a
        // non-leap year the start becomes 27 February.
        calendar.add(5, -2);
        date.setTime(calendar.getTime().getTime());
        this.startDate = new app.pdf.DateTimePanel(date, 1, false, false, false, true);
        ui.Component label = new ui.Button2("De: ");
        styles.Style style = label.l1();
        style.K0(styles.Border.p());
        style.G1((byte)2);
        style.w1(0, 0, 3, 0);
        style.S0(ui.Font.B(64, 1, 0));
        style.Q0(com.iw.mobile.ColorPalette.ACCENT);
        ui.Panel panel = new ui.Panel(layouts.BoxLayout.r());
        panel.d7(label).d7(this.startDate);
        panel.z6("TextField");
        panel.l1().K0(styles.Border.p());
        style = panel.l1();
        ui.Stroke stroke = new ui.Stroke(2.0F, 2, 0, 1.0F);
        style.K0(styles.RoundRectBorder.J0().W0(0).X0(10).V0(stroke));
        style.n1((byte)2);
        style.d1(1, 1, 1, 2);
        style.C0(com.iw.mobile.ColorPalette.PANEL_BACKGROUND);
        style.Q0(com.iw.mobile.ColorPalette.PANEL_FOREGROUND);
        style.I0(30);
        return panel;
    }

    private ui.Panel createNotificationsPanel() {
        ui.Component label = new ui.Button2("Notificações Pendentes");
        styles.Style style = label.l1();
        style.K0(styles.Border.p());
        style.G1((byte)2);
        style.w1(1, 0, 3, 0);
        style.S0(ui.Font.B(64, 1, 0));
        style.Q0(com.iw.mobile.ColorPalette.ACCENT);
        this.notificationsList = new widget.Switch();
        // The switch size is set from half of the values that D2() and B1() return.
        this.notificationsList.s6(new geometry.Dimension(this.notificationsList.D2() / 2, this.notificationsList.B1() / 2));
        this.notificationsList.l1().C0(graphics.Colors.a);
        this.notificationsList.l1().Q0(graphics.Colors.i);
        this.notificationsList.U7();
        // The listener swaps the colors each time the switch fires. The colors for the S7()-true
        // branch match the colors set just above, so the first look matches that branch.
        this.notificationsList.t(new events.ActionListener() {
            @Override
            public void actionPerformed(events.ActionEvent event) {
                if(SearchFilterPanel.this.notificationsList.S7()) {
                    SearchFilterPanel.this.notificationsList.l1().C0(graphics.Colors.a);
                    SearchFilterPanel.this.notificationsList.l1().Q0(graphics.Colors.i);
                } else {
                    SearchFilterPanel.this.notificationsList.l1().C0(com.iw.mobile.ColorPalette.PANEL_BACKGROUND);
                    SearchFilterPanel.this.notificationsList.l1().Q0(com.iw.mobile.ColorPalette.PANEL_FOREGROUND);
                }

            }
        });
        ui.Panel panel = new ui.Panel(new layouts.BorderLayout());
        style = panel.l1();
        ui.Stroke stroke = new ui.Stroke(2.0F, 2, 0, 1.0F);
        style.K0(styles.RoundRectBorder.J0().W0(0).X0(10).V0(stroke));
        style.G1((byte)2);
        style.w1(0, 0, 0, 2);
        style.n1((byte)2);
        style.d1(1, 1, 1, 1);
        style.S0(ui.Font.B(64, 1, 8));
        style.C0(com.iw.mobile.ColorPalette.PANEL_BACKGROUND);
        style.Q0(com.iw.mobile.ColorPalette.PANEL_FOREGROUND);
        style.I0(30);
        panel.e7("West", label);
        panel.e7("East", this.notificationsList);
        return panel;
    }

    /**
     * One Style object is shared by all four radio buttons, so a later change to it affects every
     * one of them.
     */
    private ui.Panel createFilterPanel() {
        styles.Style style = new styles.Style();
        style.K0(styles.Border.p());
        style.G1((byte)2);
        style.w1(1, 0, 3, 0);
        style.n1((byte)2);
        style.d1(2, 2, 0, 0);
        style.S0(ui.Font.B(64, 1, 0));
        style.Q0(com.iw.mobile.ColorPalette.ACCENT);
        style.I0(0);
        this.allFilter = new ui.RadioButton("Todas");
        this.allFilter.B6(style);
        this.allFilter.p6(style);
        this.allFilter.x8(true);
        this.redFilter = new ui.RadioButton("Somente vermelhas");
        this.redFilter.B6(style);
        this.redFilter.p6(style);
        this.yellowFilter = new ui.RadioButton("Somente amarelas");
        this.yellowFilter.B6(style);
        this.yellowFilter.p6(style);
        this.greenFilter = new ui.RadioButton("Somente verdes");
        this.greenFilter.B6(style);
        this.greenFilter.p6(style);
        // The four buttons are registered together in filterGroup, and getStatusFilter reads them
        // one by one.
        this.filterGroup = new ui.ButtonGroup(this.allFilter, this.redFilter, this.yellowFilter, this.greenFilter);
        ui.Panel panel = new ui.Panel(layouts.BoxLayout.u());
        panel.d7(this.allFilter);
        panel.d7(this.redFilter);
        panel.d7(this.yellowFilter);
        panel.d7(this.greenFilter);
        panel.z6("Label");
        style = panel.l1();
        ui.Stroke stroke = new ui.Stroke(2.0F, 2, 0, 1.0F);
        style.K0(styles.RoundRectBorder.J0().W0(0).X0(10).V0(stroke));
        style.G1((byte)2);
        style.w1(0, 0, 0, 2);
        style.n1((byte)2);
        style.d1(1, 1, 1, 1);
        style.C0(com.iw.mobile.ColorPalette.PANEL_BACKGROUND);
        style.Q0(com.iw.mobile.ColorPalette.PANEL_FOREGROUND);
        style.I0(30);
        return panel;
    }

    private ui.Panel createDateLabelPanel() {
        ui.Panel panel = new ui.Panel(new layouts.FlowLayout(4));
        panel.z6("Label");
        // The start date panel comes first and the end date panel second, so the range reads left
        // to right.
        panel.d7(this.startDatePanel).d7(this.endDatePanel);
        return panel;
    }

    private ui.Button2 createBackButton() {
        styles.Style style = styles.StyleFactory.j().g("Button");
        style.C0(com.iw.mobile.ColorPalette.ACCENT);
        style.Q0(com.iw.mobile.ColorPalette.ACCENT);
        style.l0(4);
        ui.Icon icon = ui.IconFactory.m0('\ue5c4', style).c0(100);
        ui.Button2 button = new ui.Button2("Voltar", icon);
        button.l1().l0(4);
        button.K7(2);
        style = button.A2();
        style.S0(ui.Font.B(64, 0, 8));
        style.Q0(com.iw.mobile.ColorPalette.ACCENT);
        style.C0(graphics.Colors.d);
        style = button.f2();
        style.S0(ui.Font.B(64, 0, 8));
        style.Q0(graphics.Colors.a);
        style.C0(graphics.Colors.a);
        button.l1().n1((byte)2);
        button.l1().d1(0, 0, 3, 3);
        button.l1().l0(4);
        button.i0(new events.ActionListener() {
            @Override
            public void actionPerformed(events.ActionEvent event) {
                // Marks the screen as left without a search before the same call chain that
                // Pesquisar uses runs.
                SearchFilterPanel.this.selectedFilter = -1;
                ui.Application.f0().Q().U9().g(null);
            }
        });
        return button;
    }

    private ui.Button2 createSearchButton() {
        styles.Style style = styles.StyleFactory.j().g("Button");
        style.C0(com.iw.mobile.ColorPalette.ACCENT);
        style.Q0(com.iw.mobile.ColorPalette.ACCENT);
        style.l0(4);
        ui.Icon icon = ui.IconFactory.m0('\ue8b6', style).c0(100);
        ui.Button2 button = new ui.Button2("Pesquisar", icon);
        button.l1().l0(4);
        button.K7(2);
        style = button.A2();
        style.S0(ui.Font.B(64, 0, 8));
        style.Q0(com.iw.mobile.ColorPalette.ACCENT);
        style.C0(graphics.Colors.d);
        style = button.f2();
        style.S0(ui.Font.B(64, 0, 8));
        style.Q0(graphics.Colors.a);
        style.C0(graphics.Colors.a);
        button.l1().n1((byte)2);
        button.l1().d1(0, 0, 3, 3);
        button.l1().l0(4);
        button.i0(new events.ActionListener() {
            @Override
            public void actionPerformed(events.ActionEvent event) {
                // Marks a search request; the caller then reads the dates and filters through the
                // getters.
                SearchFilterPanel.this.selectedFilter = 1;
                ui.Application.f0().Q().U9().g(null);
            }
        });
        return button;
    }

    public Date getEndDate() {
        // Read from the picker at call time, so it reflects any change the user made to the
        // default.
        return this.endDate.getEffectiveDate();
    }

    public int getNotificationState() {
        // Maps the switch state to 1 when T7() is true and to 0 otherwise.
        return this.notificationsList.T7()?1:0;
    }

    // null when all notifications are shown
    public Integer getStatusFilter() {
        // Checked in the order red, yellow, green, giving 0, 1 and 2, so the first selected button
        // decides the result.
        return this.redFilter.f8()?Integer.valueOf(0):(this.yellowFilter.f8()?Integer.valueOf(1):(this.greenFilter.f8()?Integer.valueOf(2):null));
    }

    public Date getStartDate() {
        return this.startDate.getEffectiveDate();
    }

    public int getSelectedFilter() {
        return this.selectedFilter;
    }


}
