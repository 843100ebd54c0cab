/*
 * Draws one medication schedule entry as a row: a time label with optional status badges in the
 * centre, and a fixed detail icon. The constructor calls buildLayout once; it asks the Callback
 * whether the schedule is owned, and only for owned schedules queries the matching schedule rows
 * and derives from them a clock icon, an SN label and, when a clock exists, an ATB label. Unowned
 * entries get only a gray time label. Every status color comes from comparing millisecond
 * timestamps with the current time, using either fixed 15-minute margins or the row's tolerance
 * fields, so a cell reflects the moment it was built.
 */
package app.prescription;

import api.Record;
import api.RecordSet;
import api.Session2;
import app.model.ComponentFactory;
import app.model.DialogOptions;
import app.model.MessageBox;
import app.model.MessageType;
import com.iw.mobile.ColorPalette;
import com.iw.mobile.IwMobileApp;
import java.util.Calendar;
import java.util.Date;
import ui.Action;
import ui.Button2;
import ui.Dialogs;
import ui.Icon;
import ui.IconFactory;
import ui.Panel;
import widgets.GifPanel;
import widgets.SelectableRow;
import layouts.BorderLayout;
import layouts.BoxLayout;
import styles.Style;
import styles.StyleFactory;

public class PrescriptionScheduleCell extends SelectableRow {

    /**
     * Color of the time label for schedules the callback does not report as owned.
     */
    private int grayColor = 10066329;
    private int blueColor = 255;
    private Session2 server;
    private Callback callback;
    private Object payload;
    /**
     * Extra query clause appended unchanged, padded with a space on each side, to the where clause
     * of both queries when it is non-empty.
     */
    private String filter;
    /**
     * Record this cell shows; the no-argument getters read their fields from it, while the
     * query-based helpers work on records passed in.
     */
    private Record row;
    /**
     * A value of 0 limits both queries to rows with IDPRESCRIPITEM set, and any other value to
     * rows with IDPRESCRIPNURSE set.
     */
    private int itemType;
    private Action clickHandler;
    private Action actionButton;

    public PrescriptionScheduleCell(Record row, Session2 server, String filter, Object payload, int itemType, Callback callback, Action clickHandler, Action actionButton) {
        this.server = server;
        this.callback = callback;
        this.payload = payload;
        this.filter = filter;
        this.row = row;
        this.itemType = itemType;
        this.clickHandler = clickHandler;
        this.actionButton = actionButton;
        // The selected style becomes fully opaque before the layout is built.
        getSelectedStyle().setAlpha(255);
        buildLayout();
    }

    /**
     * Reads row, callback, filter and itemType, so it must run after the constructor has set them
     * all; for owned schedules it can start several callback queries.
     */
    private void buildLayout() {
        String scheduleText;
        // The programmed end date replaces LABELDATE and LABELDATEHOUR only when PROGRAMMEDREALIZ
        // is 1 and PROGRAMMEDENDDATE is set.
        Date programmedEnd = getProgrammedRealiz() != null && getProgrammedRealiz() == 1 && getProgrammedEndDate() != null ? getProgrammedEndDate() : null;
        if (programmedEnd != null) {
            Date endDate = programmedEnd;
            IwMobileApp app = IwMobileApp.getInstance();
            String endDatePart = app.formatDateBr(endDate);
            // Short values get a leading zero: a 4-character time such as "8:30" becomes "08:30",
            // and a 9-character date is padded the same way to 10 characters.
            endDatePart = endDatePart.length() == 9 ? "0" + endDatePart : endDatePart;
            app = IwMobileApp.getInstance();
            String endTimePart = app.formatTime(endDate);
            endTimePart = endTimePart.length() == 4 ? "0" + endTimePart : endTimePart;
            scheduleText = endDatePart + "  " + endTimePart;
        } else {
            scheduleText = getLabelDate() + "  " + getLabelHour();
        }
        int scheduleColor = graphics.Colors.black;
        // Ownership gates the rest: only owned schedules run queries and can show the clock, FP,
        // SN and ATB badges.
        boolean isOwnedSchedule = this.callback.isScheduleOwned(getScheduleId());
        Button2 snLabel = null;
        GifPanel clockLabel = null;
        String programmedRealizLabel = "";
        if (isOwnedSchedule) {
            // Blue when the row has a prescription item id, coral when it has only a nurse id,
            // black when it has neither.
            if (this.getItemId() != null) {
                scheduleColor = graphics.Colors.blue;
            } else if (this.getNurseId() != null) {
                scheduleColor = ColorPalette.colorCoral;
            }
            // FP uses the same PROGRAMMEDREALIZ == 1 test as the end-date choice above.
            programmedRealizLabel = this.getProgrammedRealiz() != null && this.getProgrammedRealiz() == 1 ? "FP" : "";
            RecordSet typeRS = null;
            // If the query fails, its message is shown and typeRS stays null; both builders below
            // then throw internally and each shows its own error dialog and returns null.
            try {
                typeRS = this.queryPrescriptions();
            } catch (Exception ex) {
                MessageBox.show(MessageType.ERROR, DialogOptions.OK, ex.getMessage());
            }
            clockLabel = this.buildPunctualityIcon(typeRS);
            snLabel = this.buildSnLabel(typeRS);
        } else {
            scheduleColor = this.grayColor;
        }
        Button2 timeLabel = ComponentFactory.createLabel(true, scheduleText, scheduleColor);
        Button2 typeLabel = ComponentFactory.createStyledLabel(true, programmedRealizLabel, graphics.Colors.black);
        Button2 atbLabel = new Button2("");
        // The ATB query runs only when a clock icon was produced, which also means only for owned
        // schedules.
        if (clockLabel != null) {
            atbLabel = this.buildAtbLabel();
        }
        this.setLayout(new BorderLayout());
        setLine1("");
        Panel labelsPanel = new Panel(BoxLayout.createFlow());
        labelsPanel.add(timeLabel);
        if (clockLabel != null) {
            labelsPanel.add(new Button2(" "));
            labelsPanel.add(clockLabel);
        }
        // Each badge that is present is preceded by a one-space spacer label; empty texts and null
        // badges add nothing.
        if (typeLabel.getText().length() > 0) {
            labelsPanel.add(new Button2(" "));
            labelsPanel.add(typeLabel);
        }
        if (atbLabel.getText().length() > 0) {
            labelsPanel.add(new Button2(" "));
            labelsPanel.add(atbLabel);
        }
        if (snLabel != null) {
            labelsPanel.add(new Button2(" "));
            labelsPanel.add(snLabel);
        }
        this.add("Center", labelsPanel);
        this.setIcon(this.buildDetailButton());
        styles.Border border = styles.Border.border(1, graphics.Colors.lightGray);
        this.getStyle().setMargin(styles.Border.of(styles.Border.none(), border, styles.Border.none(), styles.Border.none()));
        this.getStyle().setPadding(0, 15, 0, 0);
    }

    /**
     * Queries ATB = 1 rows at this cell's SCHEDULEDATE, limited to the callback's admission ids,
     * to item or nurse rows by itemType, and to the extra filter. For itemType 0, a schedule at
     * 1000 ms, admissions "1,2" and no filter, the clause is " ATB = 1 AND SCHEDULEDATE = 1000 AND
     * IDADMISSION IN (1,2)  AND IDPRESCRIPITEM IS NOT NULL ". Any returned row gives a plum "
     * ATB" label; no rows or an exception give an empty label, which buildLayout leaves out.
     */
    private Button2 buildAtbLabel() {
        try {
            String accessibleAdmissions = this.callback.getAdmissionIds();
            String atbFilter = " ATB = 1 AND SCHEDULEDATE = " + getScheduleDate().getTime();
            atbFilter += " AND IDADMISSION IN (" + accessibleAdmissions + ") ";
            atbFilter += this.itemType == 0 ? " AND IDPRESCRIPITEM IS NOT NULL " : " AND IDPRESCRIPNURSE IS NOT NULL ";
            atbFilter += this.filter != null && this.filter.length() > 0 ? " " + this.filter + " " : "";
            RecordSet atbHistories = this.callback.queryRecords("MCAPPRESCRIPSCHED", "ATB", atbFilter, "ATB");
            String atbText = atbHistories != null && atbHistories.records.size() > 0 ? "  ATB" : "";
            return ComponentFactory.createStyledLabel(true, atbText, ColorPalette.colorPlum);
        } catch (Exception ex) {
        }
        return new Button2("");
    }

    /**
     * First pass: when some rows have a positive USETYPE and none of them has TIMEDUSETYPE 1, a
     * blue SN label is returned at once. Otherwise those rows are checked against a 15-minute
     * margin (900000 ms) around the current minute; an empty set sets no flag and returns null.
     */
    private Button2 buildSnLabel(RecordSet prescriptions) {
        try {
            RecordSet filteredRecords = this.filterUsedTypes(prescriptions);
            if (filteredRecords.records.size() > 0) {
                boolean allNormal = true;
                for (Record record : filteredRecords.records) {
                    Integer useType = (Integer) record.getField("TIMEDUSETYPE").getValue();
                    if (useType == null || useType != 1) {
                        continue;
                    }
                    allNormal = false;
                    break;
                }
                if (allNormal) {
                    return ComponentFactory.createStyledLabel(true, "  SN", graphics.Colors.blue);
                }
            }
            // Now is truncated to the whole minute; at 10:07:42 the window runs from 09:52:00 to
            // 10:22:00.
            Date currentDate = new Date();
            Calendar currentCalendar = Calendar.getInstance();
            currentCalendar.setTime(currentDate);
            currentCalendar.set(Calendar.SECOND, 0);
            currentCalendar.set(Calendar.MILLISECOND, 0);
            long currentMillis = currentCalendar.getTime().getTime();
            long toleranceMillis = 900000L;
            long startWindow = currentMillis - toleranceMillis;
            long endWindow = currentMillis + toleranceMillis;
            boolean plannedInWindow = false;
            boolean plannedOverdue = false;
            boolean doneInWindow = false;
            boolean doneOverdue = false;
            for (Record record : filteredRecords.records) {
                Long plannedMillis = (Long) record.getField("PROGRUSETYPEDATE").getValue();
                Long doneMillis = (Long) record.getField("REALIZEDDATE").getValue();
                // Planned but not done: in the window if the planned time lies within 15 minutes
                // of now, overdue if now is more than 15 minutes past the planned minute.
                if (plannedMillis != null && doneMillis == null) {
                    Date plannedDate = new Date();
                    plannedDate.setTime(plannedMillis);
                    Calendar plannedCalendar = Calendar.getInstance();
                    plannedCalendar.setTime(plannedDate);
                    plannedCalendar.set(Calendar.SECOND, 0);
                    plannedCalendar.set(Calendar.MILLISECOND, 0);
                    long plannedEndWindow = plannedCalendar.getTime().getTime() + toleranceMillis;
                    if (plannedMillis >= startWindow && plannedMillis <= endWindow) {
                        plannedInWindow = true;
                    }
                    if (currentCalendar.getTime().getTime() > plannedEndWindow) {
                        plannedOverdue = true;
                    }
                }
                // Done entries: in the window if the done time lies within 15 minutes of now,
                // overdue if it came more than 15 minutes after the planned minute.
                if (plannedMillis != null && doneMillis != null) {
                    Date plannedDate = new Date();
                    plannedDate.setTime(plannedMillis);
                    Calendar plannedCalendar = Calendar.getInstance();
                    plannedCalendar.setTime(plannedDate);
                    plannedCalendar.set(Calendar.SECOND, 0);
                    plannedCalendar.set(Calendar.MILLISECOND, 0);
                    long plannedEndWindow = plannedCalendar.getTime().getTime() + toleranceMillis;
                    if (doneMillis >= startWindow && doneMillis <= endWindow) {
                        doneInWindow = true;
                    }
                    if (doneMillis > plannedEndWindow) {
                        doneOverdue = true;
                    }
                }
            }
            // Priority: planned overdue is red, then planned in window dark green, then done
            // overdue dark violet, then done in window the alternate dark green; with no flag set
            // the method returns null and no label is shown.
            int labelColor = -1;
            if (plannedOverdue) {
                labelColor = ColorPalette.colorRed;
            } else if (plannedInWindow) {
                labelColor = ColorPalette.colorDarkGreen;
            } else if (doneOverdue) {
                labelColor = ColorPalette.colorDarkViolet;
            } else if (doneInWindow) {
                labelColor = ColorPalette.colorDarkGreenAlt;
            }
            if (labelColor != -1) {
                return ComponentFactory.createStyledLabel(true, "  SN", labelColor);
            }
        } catch (Exception ex) {
            Dialogs.showDialog("Erro", ex.getMessage() + " Erro ao obter sinalização de SN.", "OK", null);
        }
        return null;
    }

    /**
     * When every queried row has a positive USETYPE, including an empty result where both counts
     * are 0, a gray clock is returned. Otherwise only the other rows are examined, and each may
     * overwrite color, so later rows can change what earlier ones set.
     */
    private GifPanel buildPunctualityIcon(RecordSet prescriptions) {
        try {
            // Computed once from this cell's row and reused for every queried record, not per
            // record.
            int schedStatus = this.getTimeStatus();
            int total = prescriptions.records.size();
            RecordSet filteredRecords = this.filterUsedTypes(prescriptions);
            if (filteredRecords.records.size() == total) {
                Style waitingStyle = StyleFactory.getInstance().createStyle("Button");
                int waitingColor = graphics.Colors.gray;
                waitingStyle.setForeground(waitingColor);
                waitingStyle.setBackground(waitingColor);
                Icon waitingIcon = IconFactory.createIcon((char) 59380, waitingStyle);
                Icon scaledWaitingIcon = waitingIcon.scaleToSize(waitingIcon.getWidth(), waitingIcon.getHeight());
                return new GifPanel(scaledWaitingIcon);
            }
            // A color of 0 means undecided and -1 means no icon; useonly, mat, med, done and timed
            // start at 1, SIGN values clear them, and they are read only if color is still 0 after
            // the loop.
            int color = 0;
            int useonly = 1;
            int nonebadge = 0;
            int mat = 1;
            int med = 1;
            int done = 1;
            int timed = 1;
            int realizStatus = 0;
            // Records with a use type are skipped; the remaining ones decide the icon color.
            for (Record record : prescriptions.records) {
                if (record.getField("USETYPE").getValue() != null && (Integer) record.getField("USETYPE").getValue() > 0) {
                    continue;
                }
                Integer signFlag = (Integer) record.getField("SIGN").getValue();
                Integer matFlag = (Integer) record.getField("NPMAT").getValue();
                Integer medFlag = (Integer) record.getField("NPMED").getValue();
                Integer matChecked = (Integer) record.getField("NPMATCHECKED").getValue();
                Integer medChecked = (Integer) record.getField("NPMEDCHECKED").getValue();
                Integer programmedRealiz = (Integer) record.getField("PROGRAMMEDREALIZ").getValue();
                Long idPrescripNurse = (Long) record.getField("IDPRESCRIPNURSE").getValue();
                Long idPrescripItem = (Long) record.getField("IDPRESCRIPITEM").getValue();
                // realizStatus is never reset inside the loop, so once a row sets it, it is also
                // applied to every later row.
                if (programmedRealiz != null && programmedRealiz == 1 && this.getScheduledEnd(record) != null) {
                    realizStatus = this.getRealizationStatus(record);
                }
                // Either id marks the row as an item or nurse entry; a row with neither id and no
                // realization status sets color to -1.
                if (idPrescripNurse != null) {
                    nonebadge = 1;
                }
                if (idPrescripItem != null) {
                    nonebadge = 1;
                }
                if (matFlag != null) {
                    matFlag.intValue();
                }
                if (medFlag != null) {
                    medFlag.intValue();
                }
                // Branch order: no id and no realization gives -1; a realization status becomes
                // the color; a nonzero SIGN only clears flags; otherwise the time status gives
                // cyan, red or green, where cyan replaces neither red nor green and green does not
                // replace red.
                if (nonebadge == 0 && realizStatus == 0) {
                    color = -1;
                } else if (realizStatus != 0) {
                    color = realizStatus;
                } else if (signFlag != null && signFlag != 0) {
                    if (signFlag < 3 || realizStatus == graphics.Colors.cyan || realizStatus == ColorPalette.colorRed || realizStatus == graphics.Colors.green) {
                        useonly = 0;
                        med = 0;
                        timed = 0;
                    }
                    if (signFlag != 6) {
                        timed = 0;
                    }
                    if (signFlag == 3 || realizStatus == ColorPalette.colorNavy) {
                        med = 0;
                        done = 0;
                        timed = 0;
                    }
                    if (signFlag == 4 || realizStatus == ColorPalette.colorDarkViolet) {
                        mat = 0;
                        med = 0;
                        timed = 0;
                    }
                    if (signFlag == 5 || realizStatus == ColorPalette.colorDarkGreenAlt) {
                        mat = 0;
                        done = 0;
                        timed = 0;
                    }
                    if (signFlag == 6) {
                        mat = 0;
                        med = 0;
                        done = 0;
                    }
                } else if (schedStatus == 0 && color != ColorPalette.colorRed && color != graphics.Colors.green) {
                    color = graphics.Colors.cyan;
                } else if (schedStatus == 1) {
                    color = ColorPalette.colorRed;
                } else if (schedStatus == 2 && color != ColorPalette.colorRed) {
                    color = graphics.Colors.green;
                }
            }
            // With color still 0 and useonly set, the first remaining flag picks the color in the
            // order mat, med, done, timed; for a single row SIGN 3 gives navy, 5 the alternate
            // green, 4 dark violet and 6 gold, while SIGN 1 or 2 clears useonly and falls back to
            // red or green from the time status, or to no icon.
            if (color == 0) {
                if (useonly != 0) {
                    if (mat != 0) {
                        color = ColorPalette.colorNavy;
                    } else if (med != 0) {
                        color = ColorPalette.colorDarkGreenAlt;
                    } else if (done != 0) {
                        color = ColorPalette.colorDarkViolet;
                    } else if (timed != 0) {
                        color = ColorPalette.colorGold;
                    }
                } else if (nonebadge != 0 && schedStatus == 1) {
                    color = ColorPalette.colorRed;
                } else if (nonebadge != 0 && schedStatus == 2) {
                    color = graphics.Colors.green;
                } else {
                    color = -1;
                }
            }
            // Any color other than -1 fills both foreground and background of the clock glyph.
            if (color == -1) {
                return null;
            } else {
                Style style = StyleFactory.getInstance().createStyle("Button");
                style.setForeground(color);
                style.setBackground(color);
                Icon medIcon = IconFactory.createIcon((char) 59380, style);
                medIcon = medIcon.scaleToSize(medIcon.getWidth(), medIcon.getHeight());
                return new GifPanel(medIcon);
            }
        } catch (Exception ex) {
            Dialogs.showDialog("Erro", ex.getMessage() + " Erro ao obter sinalização de pontualidade.", "OK", null);
            return null;
        }
    }

    private Long getItemId() {
        return (Long) this.row.getField("IDPRESCRIPITEM").getValue();
    }

    private Long getNurseId() {
        return (Long) this.row.getField("IDPRESCRIPNURSE").getValue();
    }

    /**
     * Uses the same glyph code as the rows in the preview list, in forest green with border width
     * 4; no action is attached to it here.
     */
    private Icon buildDetailButton() {
        Style style = StyleFactory.getInstance().createStyle("Button");
        style.setForeground(ColorPalette.colorForestGreen);
        style.setBackground(ColorPalette.colorForestGreen);
        style.setBorderWidth(4);
        Icon iconSource = IconFactory.createIcon((char) 58847, style);
        Icon iconAdoc = iconSource;
        return iconAdoc.scaleTo(iconAdoc.getWidth(), iconAdoc.getHeight());
    }

    /**
     * Keeps records with a positive USETYPE in their original order; a null input returns null, so
     * callers that then read records throw and end in their catch blocks.
     */
    private RecordSet filterUsedTypes(RecordSet prescriptions) throws Exception {
        if (prescriptions != null) {
            RecordSet recordset = new RecordSet();
            for (Record record : prescriptions.records) {
                Integer useType = (Integer) record.getField("USETYPE").getValue();
                if (useType != null && useType > 0) {
                    recordset.add(record);
                }
            }
            return recordset;
        }
        return null;
    }

    /**
     * A null PROGRAMMEDENDDATE returns null.
     */
    private Date getProgrammedEndDate() {
        Long programmedEnd = (Long) this.row.getField("PROGRAMMEDENDDATE").getValue();
        if (programmedEnd == null) {
            return null;
        }
        Date programmedRealizDate = new Date();
        programmedRealizDate.setTime(programmedEnd);
        return programmedRealizDate;
    }

    private Integer getProgrammedRealiz() {
        return (Integer) this.row.getField("PROGRAMMEDREALIZ").getValue();
    }

    /**
     * Returns the first MCAPPRESCSCHEDEX row with the given ID, or null when the query returns
     * null or no rows.
     */
    private Record findScheduleEx(long idPrescrSchedEx) {
        String exFilter = "ID = " + idPrescrSchedEx;
        RecordSet scheduleEx = this.callback.queryRecords("MCAPPRESCSCHEDEX", null, exFilter, "ID");
        if (scheduleEx != null && scheduleEx.records.size() > 0) {
            return scheduleEx.records.get(0);
        }
        return null;
    }

    /**
     * Compares the finish date, or now when there is none, with the programmed end: more than 15
     * minutes early gives navy if finished or cyan if not, past the end gives dark violet or red,
     * and anything in between the alternate green or green. With an end of 12:00 and no finish,
     * 11:50 gives green; a finish at 12:05 gives dark violet.
     */
    private int getRealizationStatus(Record scheduleRecord) {
        Date finishDate = this.getFinishDate(scheduleRecord);
        Date reference = new Date();
        if (finishDate != null) {
            reference = finishDate;
        }
        // getScheduledEnd returns null when PROGRAMMEDENDDATE is null, so buildPunctualityIcon
        // calls this only for a row that has one.
        if (reference.getTime() < this.getScheduledEnd(scheduleRecord).getTime() - 900000L) {
            return finishDate != null ? ColorPalette.colorNavy : graphics.Colors.cyan;
        }
        if (reference.getTime() > this.getScheduledEnd(scheduleRecord).getTime()) {
            return finishDate != null ? ColorPalette.colorDarkViolet : ColorPalette.colorRed;
        }
        return finishDate != null ? ColorPalette.colorDarkGreenAlt : graphics.Colors.green;
    }

    /**
     * Returns the schedule rows at this cell's SCHEDULEDATE and type without IDPRESCRIPMAT, that
     * have no owner, own themselves or have PROGRAMMEDREALIZ 1, for the session's professional
     * shift and the callback's admissions, sorted by SCHEDULEDATE, USETYPE and MEDITEM; these feed
     * the clock and SN badges.
     */
    private RecordSet queryPrescriptions() throws Exception {
        String admissionFilter = " AND IDADMISSION IN (" + this.callback.getAdmissionIds() + ") ";
        String filterClause = this.filter != null && this.filter.length() > 0 ? " " + this.filter + " " : "";
        String typeFilter = this.itemType == 0 ? "IDPRESCRIPITEM IS NOT NULL" : "IDPRESCRIPNURSE IS NOT NULL";
        String whereClause = " SCHEDULEDATE = " + getScheduleDate().getTime() + " AND " + typeFilter
                + " AND IDPRESCRIPMAT IS NULL AND ( (IDPRESCHEDOWNERMAT IS NULL OR IDPRESCHEDOWNERMAT = IDPRESCRIPSCHED) OR (PROGRAMMEDREALIZ = 1) ) AND IDPROFSHIFT = "
                + this.server.getProfessionalShiftId() + admissionFilter + filterClause;
        return this.callback.queryRecords("MCAPPRESCRIPSCHED", null, whereClause, "SCHEDULEDATE, USETYPE, MEDITEM");
    }

    /**
     * Two-step lookup from IDPRESCSCHEDEX to a MCAPPRESCSCHEDEX row whose FINISHENDDATE is the
     * result; any missing link returns null, and each call runs a new query.
     */
    public Date getFinishDate(Record scheduleRecord) {
        if (scheduleRecord.getField("IDPRESCSCHEDEX").getValue() == null) {
            return null;
        }
        Record scheduleEx = this.findScheduleEx((Long) scheduleRecord.getField("IDPRESCSCHEDEX").getValue());
        if (scheduleEx == null) {
            return null;
        }
        Long timestamp = (Long) scheduleEx.getField("FINISHENDDATE").getValue();
        if (timestamp != null) {
            Date finishDate = new Date();
            finishDate.setTime(timestamp);
            return finishDate;
        }
        return null;
    }

    public Long getScheduleId() {
        return (Long) this.row.getField("IDPRESCRIPSCHED").getValue();
    }

    public String getLabelDate() {
        return this.row.getField("LABELDATE").asString();
    }

    public String getLabelHour() {
        return this.row.getField("LABELDATEHOUR").asString();
    }

    public Date getScheduledEnd(Record scheduleRecord) {
        Long timestamp = (Long) scheduleRecord.getField("PROGRAMMEDENDDATE").getValue();
        if (timestamp != null) {
            Date endDate = new Date();
            endDate.setTime(timestamp);
            return endDate;
        }
        return null;
    }

    /**
     * A null SCHEDULEDATE throws when unboxed into setTime.
     */
    public Date getScheduleDate() {
        Long timestamp = (Long) this.row.getField("SCHEDULEDATE").getValue();
        Date scheduleDate = new Date();
        scheduleDate.setTime(timestamp);
        return scheduleDate;
    }

    public Long getToleranceAfter() {
        return (Long) this.row.getField("TOLERANCEAFTER").getValue();
    }

    public Long getToleranceBefore() {
        return (Long) this.row.getField("TOLERANCEBEFORE").getValue();
    }

    // 0 = before the tolerance window, 1 = after it, 2 = within it (or no tolerance set).
    public int getTimeStatus() {
        // The arithmetic reduces to comparing now with TOLERANCEBEFORE and TOLERANCEAFTER as
        // timestamps: with SCHEDULEDATE 1000, TOLERANCEBEFORE 400 and TOLERANCEAFTER 1600, now at
        // 500 or 1500 gives 2, at 300 gives 0 and at 1700 gives 1.
        if (this.getToleranceBefore() != null && this.getToleranceAfter() != null) {
            Date currentDate = new Date();
            Date scheduleDate = this.getScheduleDate();
            long beforeMillis = scheduleDate.getTime() - this.getToleranceBefore();
            long afterMillis = this.getToleranceAfter() - scheduleDate.getTime();
            if (currentDate.getTime() >= scheduleDate.getTime()) {
                return scheduleDate.getTime() + afterMillis >= currentDate.getTime() ? new Integer(2) : new Integer(1);
            }
            return currentDate.getTime() >= scheduleDate.getTime() - beforeMillis ? new Integer(2) : new Integer(0);
        } else {
            return new Integer(2);
        }
    }
}
