/*
 * Screen that lets the user pick a start and end date and reports whether the choice was
 * confirmed. The constructor builds the whole layout at once, with the date inputs in the centre
 * and an OK/Cancel row at the bottom of the panel returned by Y9(). The buttons only set result,
 * so callers read getResult() and then the date getters. Those getters give the start as entered
 * and an exclusive end at the following midnight.
 */
package app.family;

import app.model.ComponentFactory2;

import api.Session2;
import app.pdf.DateTimeInput;

import ui.Button;
import ui.Button2;
import ui.Panel;

import app.admission.BaseScreen;

import java.util.Calendar;
import java.util.Date;

public class DateRangePanel extends BaseScreen {

    private Button cancelButton;
    private Button okButton;
    private Panel datePanel;
    private Panel buttonPanel;

    /**
     * Instance constant, not static; result keeps this value until OK is pressed.
     */
    public final int NO_RESULT = -1;

    private DateTimeInput startDate = null;
    private DateTimeInput endDate = null;

    /**
     * Only the OK listener sets this to 1. Cancel puts it back to NO_RESULT, so a cancel after an
     * earlier OK no longer reports a confirmation.
     */
    private int result = NO_RESULT;
    private Session2 connection;
    private ComponentFactory2 uiFactory;

    public DateRangePanel(Session2 connection, String title, ComponentFactory2 uiFactory) {

        super(title);

        this.connection = connection;
        this.uiFactory = uiFactory;
        this.buildLayout();

    }

    private Button createCancelButton() {

        Button btn = uiFactory.createLabel(this.translate("TT_Cancel"));

        btn.t(new events.ActionListener() {
            public void actionPerformed(events.ActionEvent e) {
                result = NO_RESULT;

                C6(false);

                E9();
            }
        });

        return btn;

    }

    private Button createOkButton() {

        Button btn = uiFactory.createLabel(translate("TT_OK"));
        btn.t(new events.ActionListener() {
            public void actionPerformed(events.ActionEvent e) {
                result = 1;

                C6(false);

                E9();
            }
        });

        return btn;
    }

    private Panel createButtonPanel() {

        Panel btnPanel = new Panel(new layouts.GridLayout(1, 2));

        cancelButton = this.createCancelButton();
        okButton = this.createOkButton();

        // OK is added before Cancel, so it takes the first cell of the one-row, two-column grid.
        btnPanel.i7(okButton);
        btnPanel.i7(cancelButton);
        btnPanel.l1().m1(20);

        okButton.B5(true);
        cancelButton.B5(true);

        return btnPanel;

    }

    private Panel createDatePanel() {

        Panel panel = new Panel(new layouts.GridLayout(3, 1));
        startDate = createStartDate();
        endDate = createEndDate();

        panel.i7(startDate);
        panel.i7(endDate);

        // A blank Button2 fills the third row of the 3x1 grid below the two date inputs.
        panel.i7(new Button2(" "));

        return panel;

    }

    private DateTimeInput createEndDate() {
        Calendar today = Calendar.getInstance();

        // The default end is the current moment, with the time of day kept.
        DateTimeInput fld = uiFactory.createDateLabel(this.translate("TT_EndDate") + ":", today.getTime());
        return fld;
    }

    private DateTimeInput createStartDate() {
        Calendar today = Calendar.getInstance();

        // The default start is one month before now at midnight. Calendar clamps the day, so 31
        // March 14:00 becomes 28 or 29 February 00:00.
        today.add(Calendar.MONTH, -1);
        today.set(Calendar.HOUR_OF_DAY, 0);
        today.set(Calendar.MINUTE, 0);
        today.set(Calendar.SECOND, 0);
        today.set(Calendar.MILLISECOND, 0);

        DateTimeInput fld = uiFactory.createDateLabel(this.translate("TT_StartDate") + ":", today.getTime());
        return fld;
    }

    private void buildLayout() {

        Panel formPanel = Y9();

        datePanel = createDatePanel();
        buttonPanel = createButtonPanel();

        formPanel.V8(new layouts.BorderLayout());

        formPanel.j7("Center", datePanel);
        formPanel.j7("South", buttonPanel);
    }

    public Date getEndDate() {

        // Moves the end date one day ahead and truncates it to midnight, giving an exclusive upper
        // bound. An end of 10 March 15:30 becomes 11 March 00:00, so every moment of 10 March
        // falls before it.
        Date date = endDate.j9();

        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        cal.add(Calendar.DAY_OF_MONTH, 1);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);

        return cal.getTime();

    }

    public Date getStartDate() {

        // Unlike getEndDate, the start value is returned with no adjustment.
        return startDate.j9();
    }

    public int getResult() {
        return this.result;
    }

    public void setEndDate(Date value) {
        this.endDate.p9(value);
    }

    public void setStartDate(Date value) {
        this.startDate.p9(value);
    }

}
