/*
 * Lets the user move one scheduled prescription or nursing item earlier or later by a number of
 * minutes, bounded by remaining limits stored in the first record of the schedule set. The
 * constructor must call loadLimits before buildLayout, because loadLimits both reads the limits
 * that the radio labels embed and creates the widgets that buildLayout places. Saving validates
 * the input against the chosen limit and shifts ScheduleDate. It then writes an update record with
 * a WHERE clause to the MCAPPRESCRIPSCHED cache through the callback, mirrors the new remaining
 * limits into the in-memory record, and navigates back.
 */
package app.prescription;

import java.util.Date;

import api.DataField;
import api.Record;
import api.RecordSet;
import api.Session2;
import app.admission.StatusPanel;
import app.model.ComponentFactory;
import app.model.DialogOptions;
import app.model.MessageBox;
import app.model.MessageType;
import app.pdf.StyledButton;
import com.iw.mobile.IwMobileApp;
import events.ActionEvent;
import events.ActionListener;
import events.ChangeListener;
import graphics.Colors;
import layouts.BorderLayout;
import layouts.GridLayout;
import layouts.BoxLayout;
import styles.Style;
import toast.Toast;
import ui.Application;
import ui.Font;
import ui.Button;
import ui.ButtonGroup;
import ui.TextArea;
import ui.Icon;
import ui.Panel;
import ui.RadioButton;

public class RescheduleScreen extends StatusPanel {
    private Panel formPanel;
    private TextArea valueField;
    private RadioButton anticipateButton;
    private RadioButton postponeButton;
    private ButtonGroup radioGroup;
    /**
     * Minutes still available for moving the item earlier or later, taken from the record's
     * remaining values or, when those are null, from the flex-schedule base limit.
     */
    private int anticipateLimit;
    private int postponeLimit;
    private Button saveButton;
    public final int noId = -1;
    /**
     * Stays -1 until a save succeeds, then becomes 1.
     */
    private int resultCode = -1;
    private boolean anticipate = true;
    Session2 scheduleItem;
    /**
     * Supplies the sync-state check and the cache write used by saveReschedule.
     */
    private Callback cacheStore;
    /**
     * Only the first record is read or updated by this screen, so construction assumes the set
     * holds at least one record.
     */
    private RecordSet schedules;

    public RescheduleScreen(Session2 prescripItem, String title,  RecordSet schedules, Callback cacheStore) {
        this.scheduleItem = prescripItem;
        this.cacheStore = cacheStore;
        this.schedules = schedules;

        this.setTitle(title);
        IwMobileApp.getInstance().showDebugMenu(this, 1);
        this.setScrollableY(false);

        // Order matters: loadLimits creates the buttons and text field with the limits in their
        // labels, and buildLayout adds those same instances to panels.
        this.loadLimits();
        this.buildLayout();
        this.onRefresh();
    }

    private RadioButton createAnticipateButton() {
        RadioButton anticipateButton = new RadioButton();
        Style styleAnticipate = anticipateButton.getStyle();
        styleAnticipate.setOutline(Font.outline(64, 1, 0));
        styleAnticipate.setFgColor(Colors.black);
        styleAnticipate.setPadding(3, 3, 5, 5);
        // The limit is written into the label text once, at creation.
        anticipateButton.setText("Antecipar (máx. " + this.anticipateLimit + " minutos)");

        return anticipateButton;
    }

    private RadioButton createPostponeButton() {
        RadioButton postponeButton = new RadioButton();
        Style stylePostpone = postponeButton.getStyle();
        stylePostpone.setOutline(Font.outline(64, 1, 0));
        stylePostpone.setFgColor(Colors.black);
        stylePostpone.setPadding(3, 3, 5, 5);
        postponeButton.setText("Postergar (máx. " + this.postponeLimit + " minutos)");
        // Postpone is the default choice, so a save without touching the radios moves the schedule
        // later.
        postponeButton.setSelected(true);

        return postponeButton;
    }

    private TextArea createValueField() {
        final TextArea valueField = ComponentFactory.createTextField(true, "", Colors.black, true);
        valueField.setConstraint(2);
        // Re-evaluated on each text change: empty text disables saving, a positive number enables
        // it, and zero or a negative number shows a message and clears the field with saving
        // disabled.
        valueField.addChangeListener(new ChangeListener() {
            @Override
            public void a(int type, int index) {
                String fieldValue = valueField.getText();
                if (fieldValue == null || "".equals(fieldValue)) {
                    // Reads the saveButton field at event time; loadLimits assigns it before
                    // creating this field.
                    saveButton.setEnabled(false);
                } else {
                    int value = Integer.parseInt(fieldValue);
                    if (value > 0) {
                        saveButton.setEnabled(true);
                    } else {
                        saveButton.setEnabled(false);
                        MessageBox.show(MessageType.INFORMATION, DialogOptions.OK, "Digite um valor maior que zero.");
                        valueField.setText("");
                    }
                }
            }
        });
        valueField.setHint("Digite um valor...");

        return valueField;
    }

    private Button createSaveButton() {
        Icon icon = IwMobileApp.getInstance().getResourceFor("iw02-icone-salvar-on.png");
        StyledButton saveButton = new StyledButton();
        saveButton.setIcon(icon);
        saveButton.setFlat(true);
        // Clicking runs the full validation and cache write in saveReschedule.
        saveButton.setOnClick(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent event) {
                saveReschedule();
            }
        });

        return saveButton;
    }

    private void buildLayout() {

        String procedureName = getProcedureName();
        String materialName = getMaterialName();
        String instructions = getInstructions();
        String headerText;

        // Header text preference: material name, then procedure name, then instructions, else an
        // empty string.
        if (materialName != null) {
            headerText = materialName;
        } else {
            if (procedureName != null) {
                headerText = procedureName;
            } else {
                if (instructions != null) {
                    headerText = instructions;
                } else {
                    headerText = "";
                }
            }
        }

        Panel headerPanel = new Panel(BoxLayout.flow());
        headerPanel.getStyle().setBgTransparency(255);
        headerPanel.getStyle().setBgColor(Colors.lightGray);
        headerPanel.getStyle().setAlignment(4);
        headerPanel.addComponent(
                ComponentFactory.createLabel(
                        true,
                        headerText,
                        Colors.black));

        this.formPanel = new Panel(BoxLayout.yAxis());

        Panel radioPanel = new Panel(BoxLayout.xAxis());
        radioPanel.add(anticipateButton);
        radioPanel.add(postponeButton);
        radioPanel.getStyle().setPaddingUnit((byte) 2);
        radioPanel.getStyle().setPaddingTop(0x4);
        radioPanel.getStyle().setPaddingBottom(0x4);

        // This local formPanel shadows the field; it holds only the value label and input and is
        // nested inside this.formPanel.
        Panel formPanel = new Panel(BoxLayout.yAxis());
        formPanel.add(ComponentFactory.createLabel(true,
                "Valor (em minutos)",
                Colors.black));
        formPanel.add(this.valueField);

        this.formPanel.add(headerPanel);
        this.formPanel.add(radioPanel);
        this.formPanel.add(formPanel);

        this.setLayout(new BorderLayout());
        Panel bottomPanel = new Panel(new BorderLayout());

        Panel saveRow = new Panel(new GridLayout(1, 4));
        saveRow.add(this.saveButton);
        bottomPanel.addWithConstraint("Center", saveRow);

        this.addWithConstraint("Center", this.formPanel);
        this.addWithConstraint("South", bottomPanel);
        // Only the form scrolls; the screen itself was made non-scrollable in the constructor, so
        // the save bar stays at the bottom.
        this.formPanel.setScrollableY(true);
    }

    private void onRefresh() {
    }

    private void loadLimits() {
        Integer schedLimit;
        // A non-null IDPRESCRIPNURSE marks a nursing item, whose base limit is NurseFlexSchedule;
        // otherwise MedFlexSchedule applies.
        Integer nurseNotNull = schedules.records.get(0).getField("IDPRESCRIPNURSE").getValue() != null ? 1 : 0;
        if (nurseNotNull == 1) {
            schedLimit = ((Integer)this.schedules.records.get(0).getField("NurseFlexSchedule").getValue()) ;
        } else {
            schedLimit = ((Integer)this.schedules.records.get(0).getField("MedFlexSchedule").getValue());
        }

        Integer anticipateLimit = (Integer)this.schedules.records.get(0).getField("AnticipateRemain").getValue() ;
        Integer postponeLimit = (Integer)this.schedules.records.get(0).getField("PostponeRemain").getValue() ;

        // A null remaining value falls back to the base limit; for example AnticipateRemain null
        // with MedFlexSchedule 30 gives anticipateLimit 30, while AnticipateRemain 12 gives 12.
        this.anticipateLimit = anticipateLimit == null ? schedLimit.intValue() : anticipateLimit.intValue();
        this.postponeLimit = postponeLimit == null ? schedLimit.intValue() : postponeLimit.intValue();

        // Widgets are created here, after the limits are known, because the radio labels embed
        // them; the save button comes first so the value field's listener has it to enable.
        this.saveButton = createSaveButton();
        this.valueField = createValueField();
        this.anticipateButton = createAnticipateButton();
        this.postponeButton = createPostponeButton();
        this.radioGroup = new ButtonGroup(this.anticipateButton, this.postponeButton);
    }

    private void saveReschedule() {
        // While the cache is syncing nothing is saved: a toast asks the user to wait and the
        // thread sleeps one second, after which the user must press save again.
        if (this.cacheStore.isSyncing()) {
            try {
                Toast.make(IwMobileApp.getInstance().getPayload(), "Aguarde o término do sincronismo...", 0).show();
                Application.getInstance().sleep(1000);

            } catch (Exception ignored) {}
        } else {
            try {
                // All key fields and limits come from the first record, the same one loadLimits
                // used.
                Record record = this.schedules.records.get(0);
                // Same nurse or medical distinction as loadLimits, recomputed from the record to
                // pick the base limit used below.
                int isNurse = (boolean)(record.getField("IDPRESCRIPNURSE").getValue() != null ? true : false) ? 1 : 0;
                Integer schedLimit;
                if (isNurse != 0) {
                    schedLimit = (Integer) record.getField("NurseFlexSchedule").getValue();
                } else {
                    schedLimit = (Integer) record.getField("MedFlexSchedule").getValue();
                }

                String fieldValue = valueField.getText();
                // Blank input is ignored without a message; zero and negatives are already cleared
                // by the field's listener.
                if (fieldValue == null || fieldValue.trim().length() <= 0) {
                    return;
                }
                int value = Integer.parseInt(fieldValue);
                long schedDate = (Long) record.getField("ScheduleDate").getValue();
                Integer anticipaRemain = new Integer(this.anticipateLimit);
                Integer postponeRemain = new Integer(this.postponeLimit);

                // The selected direction must not exceed its remaining limit; for example
                // postponing 45 minutes with postponeLimit 30 shows a message and returns without
                // writing anything.
                if (this.anticipateButton.isSelected()) {
                    if (value > this.anticipateLimit) {
                        MessageBox.show(MessageType.INFORMATION, DialogOptions.OK, "O valor não pode ultrapassar o limite de antecipação (minutos).") ;
                        return;
                    }
                } else if (value > this.postponeLimit) {
                    MessageBox.show(MessageType.INFORMATION, DialogOptions.OK, "O valor não pode ultrapassar o limite de postergação (minutos).") ;
                    return;
                }

                this.anticipate = this.postponeButton.isSelected();
                Integer valueMins = new Integer(Integer.parseInt(fieldValue));

                // Minutes to milliseconds: 15 becomes 15 * 60 * 1000 = 900000, added to
                // ScheduleDate when postponing and subtracted when anticipating.
                long val = valueMins.intValue() * 60 * 1000;
                long newSchedDate;

                if (this.postponeButton.isSelected()) {
                    newSchedDate = (long)schedDate + val;
                } else {
                    newSchedDate = (long)schedDate - val;
                }

                Date newDate = new Date(newSchedDate);
                String strWhere = "";
                RecordSet schedules = new RecordSet();

                // The WHERE text targets this one schedule row by its item key, nursing or
                // prescription, plus IDPRESCRIPSCHED, e.g. IDPRESCRIPNURSE = 5 AND IDPRESCRIPSCHED
                // = 9.
                if (isNurse != 0) {
                    strWhere = "IDPRESCRIPNURSE = " + ((Long)record.getField("IDPRESCRIPNURSE").getValue()).longValue();
                } else {
                    strWhere = "IDPRESCRIPITEM = " + ((Long)record.getField("IDPRESCRIPITEM").getValue()).longValue();
                }

                strWhere += " AND " +
                        "IDPRESCRIPSCHED = " + ((Long)record.getField("IDPRESCRIPSCHED").getValue()).longValue();

                DataField whereField = new DataField("WHERE", "String", strWhere);
                IwMobileApp app = IwMobileApp.getInstance();
                String labelDate = app.formatDateBr(newDate);
                app = IwMobileApp.getInstance();
                String labelTime = app.formatTime(newDate);
                // Left-pads a four-character time, so 9:05 becomes 09:05.
                if (labelTime.length() == 4) {
                    labelTime = "0" + labelTime;
                }

                // SCHEDULEDATE holds the new time in milliseconds, while LABELDATE and
                // LABELDATEHOUR hold its formatted date and time text.
                DataField dataFieldSchedDate = new DataField("SCHEDULEDATE", "Long", Long.valueOf(newDate.getTime()));
                DataField dataFieldLabelDate = new DataField("LABELDATE", "String", labelDate);
                DataField dataFieldLabelTime = new DataField("LABELDATEHOUR", "String", labelTime);
                DataField dataFieldAntRemain;
                DataField dataFieldPostpRemain;
                Integer newPostponeRemain;
                // Moving one way consumes that direction's remaining minutes and adds them to the
                // other side beyond the base limit. With base 30 and postponeLimit 30, postponing
                // 10 leaves postpone 20 and anticipate 30 + (30 - 20) = 40; anticipating 10 from
                // 30 instead leaves anticipate 20 and postpone 40.
                if (this.postponeButton.isSelected()) {
                    newPostponeRemain = new Integer(postponeRemain.intValue() - valueMins.intValue());
                    anticipaRemain = new Integer(schedLimit.intValue() + (schedLimit.intValue() - newPostponeRemain.intValue()));
                    dataFieldAntRemain = new DataField("ANTICIPATEREMAIN", "Integer", anticipaRemain);
                    dataFieldPostpRemain = new DataField("POSTPONEREMAIN", "Integer", newPostponeRemain);
                } else {
                    anticipaRemain = new Integer(anticipaRemain.intValue() - valueMins.intValue());
                    newPostponeRemain = new Integer(schedLimit.intValue() + (schedLimit.intValue() - anticipaRemain.intValue()));
                    dataFieldAntRemain = new DataField("ANTICIPATEREMAIN", "Integer", anticipaRemain);
                    dataFieldPostpRemain = new DataField("POSTPONEREMAIN", "Integer", newPostponeRemain);
                }

                // The update record carries the WHERE clause first, then the new values; it goes
                // into a fresh local RecordSet that shadows the field, and that set is what is
                // handed to saveToCache.
                Record newRecord = new Record();
                newRecord.add(whereField);
                newRecord.add(dataFieldSchedDate);
                newRecord.add(dataFieldLabelDate);
                newRecord.add(dataFieldLabelTime);
                newRecord.add(dataFieldAntRemain);
                newRecord.add(dataFieldPostpRemain);
                schedules.add(newRecord);
                this.cacheStore.saveToCache("MCAPPRESCRIPSCHED", schedules);
                // The in-memory record is updated to match, so the remaining limits seen by other
                // code holding this record reflect the move.
                record.getField("ANTICIPATEREMAIN").setValue(anticipaRemain);
                record.getField("POSTPONEREMAIN").setValue(newPostponeRemain);

                MessageBox.show(MessageType.INFORMATION, DialogOptions.OK, "Registro gravado em cache com sucesso. Retorne para a tela 'Lista de Atividades' para atualização do horário.") ;
                this.resultCode = 1;
                // Runs after the modal message returns, invoking the current screen's back command
                // with a null event.
                Application.getInstance().getCurrentScreen().getBackCommand().actionPerformed((ActionEvent)null);
            } catch (Exception e) {
                // Any failure, such as unparsable input or a missing field value, is shown as an
                // error message and the screen stays open.
                MessageBox.show(MessageType.ERROR, DialogOptions.OK, e.getMessage()) ;
            }
        }
    }

    public String getInstructions() {
        return schedules.records.get(0).getField("INSTRUCTIONS").getString();
    }

    /**
     * Returns null, rather than the field's string form, when SCMATERIALNAME has no value, which
     * lets buildLayout fall back to the procedure name.
     */
    public String getMaterialName() {

        if (schedules.records.get(0).getField("SCMATERIALNAME").getValue() != null) {
            return schedules.records.get(0).getField("SCMATERIALNAME").getString();
        }

        return null;
    }

    public String getProcedureName() {
        return schedules.records.get(0).getField("SCNURSINGPROCNAME").getString();

    }
}
