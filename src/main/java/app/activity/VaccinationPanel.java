/*
 * Builds a screen that schedules a vaccination for an admission session. The user picks a vaccine
 * from a list loaded at construction, which shows the vaccine's description and instructions and
 * unlocks as many dose-date fields as it has doses. Entering a dose date fills the following ones
 * by adding the vaccine's per-dose period in days. Confirm needs a vaccine and a first-dose date;
 * it sets the result to 1 and runs the current screen's back action, while Cancel sets the result
 * to -1 and does the same. getResult exposes the outcome, and buildVaccinationRecords turns the
 * selections into a one-row record set and resets the result to -1, so the result must be read
 * before building.
 */
package app.activity;

import java.util.Calendar;
import java.util.LinkedHashMap;

import app.admission.StatusPanel;
import api.DataField;
import api.Record;
import api.RecordSet;
import api.Session2;
import config.CommonTransitions;
import app.model.ComponentFactory;
import app.model.DialogFactory;
import app.model.DialogOptions;
import app.model.MessageBox;
import app.model.MessageType;
import app.pdf.CalendarChangeListener;
import app.pdf.CalendarField;
import app.pdf.ListChangeListener;
import app.pdf.SelectionList;
import com.iw.mobile.ColorPalette;
import graphics.Colors;
import widgets.SpanLabel;
import events.ActionEvent;
import events.ActionListener;
import layouts.BorderLayout;
import layouts.FlowLayout;
import layouts.GridLayout;
import layouts.BoxLayout;
import styles.Border;
import styles.Style;
import styles.StyleFactory;
import ui.Application;
import ui.Font;
import ui.Button2;
import ui.Icon;
import ui.IconFactory;
import ui.Panel;

/**
 * Listens to its own vaccine list through onListChanged and to date fields 1 to 5 through
 * onCalendarChanged. Both paths look up the selected id in vaccineRecords, so every id offered by
 * the list needs a record there.
 */
public class VaccinationPanel extends StatusPanel implements ListChangeListener, CalendarChangeListener {
   /**
    * Holds -1, the same value as RESULT_CANCEL and the initial result.
    */
   public final int noResult;
   /**
    * Stays -1 until Confirm passes validation and sets 1; Cancel and buildVaccinationRecords put
    * it back to -1.
    */
   private int result;
   private final DialogFactory fieldFactory;
   private DialogFactory.ListDialog vaccineField;
   private final Panel mainPanel;
   private final Button2 cancelButton;
   private final Button2 confirmButton;
   private final SpanLabel descriptionField;
   private final SpanLabel instructionsField;
   private final CalendarField programmedDate1;
   private final CalendarField programmedDate2;
   private final CalendarField programmedDate3;
   private final CalendarField programmedDate4;
   private final CalendarField programmedDate5;
   private final CalendarField programmedDate6;
   private final Session2 admission;
   /**
    * Maps a vaccine id (Long) to its full Record and is filled by loadVaccines. The selected
    * vaccine's DOSENUMBER, PERIOD2 to PERIOD6, Description, Instructions and CYCLICMONTHSTART are
    * read from it.
    */
   private LinkedHashMap vaccineRecords;
   private Long initialVaccineId;

   public VaccinationPanel(Session2 admission, String vaccineTitle, Long initialVaccineId, String instructions) {
      this.noResult = -1;
      this.result = -1;
      this.fieldFactory = new DialogFactory();
      // Must exist before the vaccine list is built below, because loadVaccines fills it.
      // admission is likewise assigned first because the query uses it.
      this.vaccineRecords = new LinkedHashMap();
      this.setTitle(vaccineTitle);
      this.setTransitionIn(CommonTransitions.createTransition());
      this.setTransitionOut(CommonTransitions.createTransition());
      this.admission = admission;
      this.initialVaccineId = initialVaccineId;
      this.mainPanel = new Panel(BoxLayout.createVertical());
      this.mainPanel.setScrollableY(true);
      this.mainPanel.setScrollableX(false);
      // The list dialog receives the id-to-name map. This panel is handed to the dialog with
      // addItem, and onListChanged ignores any list other than this dialog's.
      this.vaccineField = this.fieldFactory.createListDialogWithFlags("Vacina", this.loadVaccines(), true, true);
      this.vaccineField.addItem(this);
      this.descriptionField = new SpanLabel();
      this.descriptionField.getStyle().setMarginUnit((byte)2);
      this.descriptionField.getStyle().setMargin(1, 1, 1, 1);
      this.descriptionField.getLabelStyle().setFont(Font.createFont(64, 1, 8));
      this.descriptionField.getLabelStyle().setBackgroundColor(ColorPalette.colorForestGreen);
      this.descriptionField.getLabelStyle().setForegroundColor(Colors.white);
      this.descriptionField.getLabelStyle().setAlignment(1);
      this.instructionsField = new SpanLabel();
      this.instructionsField.getStyle().setMarginUnit((byte)2);
      this.instructionsField.getStyle().setMargin(1, 1, 1, 1);
      this.instructionsField.getLabelStyle().setFont(Font.createFont(64, 1, 8));
      this.instructionsField.getLabelStyle().setBackgroundColor(ColorPalette.colorForestGreen);
      this.instructionsField.getLabelStyle().setForegroundColor(Colors.white);
      this.instructionsField.getLabelStyle().setAlignment(1);
      this.programmedDate1 = new CalendarField("Data Prog. 1ª Dose", null, 1, true);
      this.programmedDate2 = new CalendarField("Data Prog. 2ª Dose", null, 1, false);
      this.programmedDate3 = new CalendarField("Data Prog. 3ª Dose", null, 1, false);
      this.programmedDate4 = new CalendarField("Data Prog. 4ª Dose", null, 1, false);
      this.programmedDate5 = new CalendarField("Data Prog. 5ª Dose", null, 1, false);
      this.programmedDate6 = new CalendarField("Data Prog. 6ª Dose", null, 1, false);
      // Only dates 1 to 5 report changes, since each can reschedule later doses; date 6 has no
      // dose after it to update.
      this.programmedDate1.addListener(this);
      this.programmedDate2.addListener(this);
      this.programmedDate3.addListener(this);
      this.programmedDate4.addListener(this);
      this.programmedDate5.addListener(this);

      this.vaccineField.getStyle().setMarginUnit((byte)2);
      this.vaccineField.getStyle().setMargin(1, 1, 1, 1);
      this.descriptionField.getStyle().setMarginUnit((byte)2);
      this.descriptionField.getStyle().setMargin(1, 1, 1, 1);
      this.instructionsField.getStyle().setMarginUnit((byte)2);
      this.instructionsField.getStyle().setMargin(1, 1, 1, 1);
      this.programmedDate1.getStyle().setMarginUnit((byte)2);
      this.programmedDate1.getStyle().setMargin(1, 1, 1, 1);
      this.programmedDate2.getStyle().setMarginUnit((byte)2);
      this.programmedDate2.getStyle().setMargin(1, 1, 1, 1);
      this.programmedDate3.getStyle().setMarginUnit((byte)2);
      this.programmedDate3.getStyle().setMargin(1, 1, 1, 1);
      this.programmedDate4.getStyle().setMarginUnit((byte)2);
      this.programmedDate4.getStyle().setMargin(1, 1, 1, 1);
      this.programmedDate5.getStyle().setMarginUnit((byte)2);
      this.programmedDate5.getStyle().setMargin(1, 1, 1, 1);
      this.programmedDate6.getStyle().setMarginUnit((byte)2);
      this.programmedDate6.getStyle().setMargin(1, 1, 1, 1);
      this.cancelButton = this.createCancelButton();
      this.confirmButton = this.createConfirmButton();
      SpanLabel titleLabel = new SpanLabel(instructions);
      titleLabel.getStyle().setMarginUnit((byte)2);
      titleLabel.getStyle().setMargin(1, 1, 1, 1);
      titleLabel.getLabelStyle().setFont(Font.createFont(64, 1, 8));
      titleLabel.getLabelStyle().setBackgroundColor(ColorPalette.colorForestGreen);
      titleLabel.getLabelStyle().setForegroundColor(Colors.white);
      titleLabel.getLabelStyle().setAlignment(1);
      this.mainPanel.add(titleLabel);
      SpanLabel instructionLabel = new SpanLabel("Vacina");
      instructionLabel.getStyle().setMarginUnit((byte)2);
      instructionLabel.getStyle().setMargin(2, 1, 1, 1);
      instructionLabel.getLabelStyle().setFont(Font.createFont(64, 1, 0));
      instructionLabel.getLabelStyle().setBackgroundColor(Colors.headerGray);
      instructionLabel.getLabelStyle().setForegroundColor(Colors.white);
      instructionLabel.getLabelStyle().setAlignment(1);
      this.mainPanel.add(instructionLabel);
      this.mainPanel.add(this.vaccineField);
      this.mainPanel.add(this.descriptionField);
      this.mainPanel.add(this.instructionsField);
      SpanLabel calendarLabel = new SpanLabel("Datas de Vacinação");
      calendarLabel.getStyle().setMarginUnit((byte)2);
      calendarLabel.getStyle().setMargin(2, 1, 1, 1);
      calendarLabel.getLabelStyle().setFont(Font.createFont(64, 1, 0));
      calendarLabel.getLabelStyle().setBackgroundColor(Colors.headerGray);
      calendarLabel.getLabelStyle().setForegroundColor(Colors.white);
      calendarLabel.getLabelStyle().setAlignment(1);
      this.mainPanel.add(calendarLabel);
      // Three rows of two cells hold exactly the six dose fields.
      Panel datesPanel = new Panel(new GridLayout(3, 2));
      datesPanel.add(this.programmedDate1);
      datesPanel.add(this.programmedDate2);
      datesPanel.add(this.programmedDate3);
      datesPanel.add(this.programmedDate4);
      datesPanel.add(this.programmedDate5);
      datesPanel.add(this.programmedDate6);
      this.mainPanel.add(datesPanel);
      Border topLine = Border.createLine(2, Colors.lightGray);
      Border emptySide = Border.createEmpty();
      Panel bottomPanel = new Panel(new BorderLayout());
      bottomPanel.getStyle().setBorder(Border.createCompound(topLine, emptySide, emptySide, emptySide));
      bottomPanel.getStyle().setMarginUnit((byte)2);
      bottomPanel.getStyle().setMargin(1, 0, 0, 0);
      Panel buttonsPanel = new Panel(new FlowLayout(4));
      buttonsPanel.getStyle().setMarginUnit((byte)2);
      buttonsPanel.getStyle().setMargin(2, 2, 0, 0);
      this.confirmButton.getStyle().setMarginUnit((byte)2);
      this.cancelButton.getStyle().setMarginUnit((byte)2);
      this.confirmButton.getStyle().setMargin(0, 0, 2, 2);
      this.cancelButton.getStyle().setMargin(0, 0, 2, 2);
      buttonsPanel.addComponent(this.confirmButton);
      buttonsPanel.addComponent(this.cancelButton);
      bottomPanel.addToRegion("Center", buttonsPanel);
      // The scrollable form fills the center, and the button bar stays fixed at the bottom.
      this.setLayout(new BorderLayout());
      this.addToRegion("Center", this.mainPanel);
      this.addToRegion("South", bottomPanel);
      // Starts with every date cleared and only the first-dose field editable until a vaccine is
      // chosen.
      this.setDoseFieldsEnabled(null);
   }

   /**
    * Cancel leaves the result at -1, which also undoes an earlier confirm. It exits through the
    * current screen's back action, the same exit Confirm uses.
    */
   private Button2 createCancelButton() {
      Style iconStyle = StyleFactory.getInstance().getThemeStyle("Button");
      iconStyle.setForegroundColor(ColorPalette.colorForestGreen);
      iconStyle.setBackgroundColor(ColorPalette.colorForestGreen);
      iconStyle.setAlignment(4);
      Icon icon = IconFactory.createIcon('\ue5c9', iconStyle).scaled(100);
      Button2 button = new Button2("Cancelar", icon);
      button.setTextPosition(2);
      button.getStyle().setAlignment(4);
      Style defaultStyle = button.getDefaultStyle();
      defaultStyle.setFont(Font.createFont(64, 0, 8));
      defaultStyle.setBackgroundColor(ColorPalette.colorForestGreen);
      defaultStyle.setForegroundColor(Colors.white);
      Style pressedStyle = button.getPressedStyle();
      pressedStyle.setFont(Font.createFont(64, 0, 8));
      pressedStyle.setBackgroundColor(Colors.lightGray);
      pressedStyle.setForegroundColor(Colors.lightGray);
      Style selectedStyle = button.getSelectedStyle();
      selectedStyle.setFont(Font.createFont(64, 0, 8));
      selectedStyle.setBackgroundColor(Colors.lightGray);
      selectedStyle.setForegroundColor(Colors.lightGray);
      button.getStyle().setMarginUnit((byte)2);
      button.getStyle().setMargin(0, 0, 0, 0);
      button.getStyle().setAlignment(4);
      button.addActionListener(new ActionListener() {
         @Override
         public void actionPerformed(ActionEvent event) {
            VaccinationPanel.this.result = -1;
            Application.getInstance().getCurrentScreen().getBackAction().onAction(null);
         }
      });
      return button;
   }

   /**
    * Confirm exits only when both a vaccine and a first-dose date are set. Otherwise it shows a
    * notice, and the panel stays open with the result unchanged.
    */
   private Button2 createConfirmButton() {
      Style iconStyle = StyleFactory.getInstance().getThemeStyle("Button");
      iconStyle.setForegroundColor(ColorPalette.colorForestGreen);
      iconStyle.setBackgroundColor(ColorPalette.colorForestGreen);
      iconStyle.setAlignment(4);
      Icon icon = IconFactory.createIcon('\ue2e6', iconStyle).scaled(100);
      Button2 button = new Button2("Confirmar", icon);
      button.setTextPosition(2);
      button.getStyle().setAlignment(4);
      Style defaultStyle = button.getDefaultStyle();
      defaultStyle.setFont(Font.createFont(64, 0, 8));
      defaultStyle.setBackgroundColor(ColorPalette.colorForestGreen);
      defaultStyle.setForegroundColor(Colors.white);
      Style pressedStyle = button.getPressedStyle();
      pressedStyle.setFont(Font.createFont(64, 0, 8));
      pressedStyle.setBackgroundColor(Colors.lightGray);
      pressedStyle.setForegroundColor(Colors.lightGray);
      Style selectedStyle = button.getSelectedStyle();
      selectedStyle.setFont(Font.createFont(64, 0, 8));
      selectedStyle.setBackgroundColor(Colors.lightGray);
      selectedStyle.setForegroundColor(Colors.lightGray);
      button.getStyle().setMarginUnit((byte)2);
      button.getStyle().setMargin(0, 0, 0, 0);
      button.getStyle().setAlignment(4);
      button.addActionListener(new ActionListener() {
         @Override
         public void actionPerformed(ActionEvent event) {
            Long vaccineId = VaccinationPanel.this.vaccineField.getValue();
            java.util.Date firstDate = VaccinationPanel.this.programmedDate1.getDate();
            if (vaccineId == null || firstDate == null) {
               MessageBox.show(MessageType.INFORMATION, DialogOptions.OK, "Selecione uma vacina e a data programada da 1ª dose para continuar ...");
               return;
            }

            // The result is set before navigating back, so it is already 1 when the back action
            // runs.
            VaccinationPanel.this.result = 1;
            Application.getInstance().getCurrentScreen().getBackAction().onAction(null);
         }
      });
      return button;
   }

   // Each filled dose date schedules the following dose using the vaccine's period in days.
   private void updateProgrammedDates(CalendarField changedField) {
      // Precondition: a vaccine is selected and has a record in vaccineRecords. onCalendarChanged
      // checks the selection before calling.
      Long vaccineId = this.vaccineField.getValue();
      Record vaccine = (Record)this.vaccineRecords.get(vaccineId);
      Integer doseCount = (Integer)vaccine.getField("DOSENUMBER").getValue();
      // A missing dose count is treated as one dose, so no later date is computed.
      doseCount = doseCount == null ? 1 : doseCount;
      // Maps the changed field to the first loop index: date k gives index k, so a change to date
      // 1 starts at 1 and fills date 2. Any other field, such as date 6, leaves 0, which runs the
      // whole chain from date 1.
      int startIndex = changedField == this.programmedDate1 ? 1 : 0;
      startIndex = changedField == this.programmedDate2 ? 2 : startIndex;
      startIndex = changedField == this.programmedDate3 ? 3 : startIndex;
      startIndex = changedField == this.programmedDate4 ? 4 : startIndex;
      startIndex = changedField == this.programmedDate5 ? 5 : startIndex;

      // Index k fills date k+1 from date k. Because the loop moves upward, a date written in one
      // pass becomes the source for the next, cascading down the chain. Example: doseCount 3,
      // PERIOD2 30, PERIOD3 60, and date 1 on day 10 of a 31-day month. Date 2 becomes day 9 of
      // the next month, and date 3 falls 60 days after that. Doses 4 to 6 are skipped because
      // doseCount > 3 fails.
      for (int index = startIndex; index < 6; ++index) {
         Calendar calendar;
         Integer period;
         // A blank source date or a null period leaves the next date as it was. Later indexes
         // still run from whatever dates they find.
         if (index == 1 && this.programmedDate1.getDate() != null && doseCount > 1) {
            period = (Integer)vaccine.getField("PERIOD2").getValue();
            if (period != null) {
               calendar = ComponentFactory.toCalendar(this.programmedDate1.getDate());
               // Field 5 is Calendar.DATE, so the period is added in days, rolling over months and
               // years as needed.
               calendar.add(5, period);
               this.programmedDate2.setValue(calendar.getTime());
               this.programmedDate2.repaint();
            }
         }

         if (index == 2 && this.programmedDate2.getDate() != null && doseCount > 2) {
            period = (Integer)vaccine.getField("PERIOD3").getValue();
            if (period != null) {
               calendar = ComponentFactory.toCalendar(this.programmedDate2.getDate());
               calendar.add(5, period);
               this.programmedDate3.setValue(calendar.getTime());
               this.programmedDate3.repaint();
            }
         }

         if (index == 3 && this.programmedDate3.getDate() != null && doseCount > 3) {
            period = (Integer)vaccine.getField("PERIOD4").getValue();
            if (period != null) {
               calendar = ComponentFactory.toCalendar(this.programmedDate3.getDate());
               calendar.add(5, period);
               this.programmedDate4.setValue(calendar.getTime());
               this.programmedDate4.repaint();
            }
         }

         if (index == 4 && this.programmedDate4.getDate() != null && doseCount > 4) {
            period = (Integer)vaccine.getField("PERIOD5").getValue();
            if (period != null) {
               calendar = ComponentFactory.toCalendar(this.programmedDate4.getDate());
               calendar.add(5, period);
               this.programmedDate5.setValue(calendar.getTime());
               this.programmedDate5.repaint();
            }
         }

         if (index == 5 && this.programmedDate5.getDate() != null && doseCount > 5) {
            period = (Integer)vaccine.getField("PERIOD6").getValue();
            if (period != null) {
               calendar = ComponentFactory.toCalendar(this.programmedDate5.getDate());
               calendar.add(5, period);
               this.programmedDate6.setValue(calendar.getTime());
               this.programmedDate6.repaint();
            }
         }
      }

   }

   /**
    * Builds the id-to-name map shown in the vaccine list and, alongside it, stores each full
    * record in vaccineRecords under the same id. LinkedHashMap keeps the list in the order the
    * query returned. A null or empty result gives an empty list; a failure part way shows the
    * error and keeps the entries added before it.
    */
   private LinkedHashMap loadVaccines() {
      LinkedHashMap vaccines = new LinkedHashMap();

      try {
         try {
            RecordSet vaccineSet = ComponentFactory.query(this.admission, "GlbVaccine", new RecordSet(), new RecordSet(), "Name");
            if (vaccineSet != null && !vaccineSet.records.isEmpty()) {
               for (Record vaccine : vaccineSet.records) {
                  Long vaccineId = (Long)vaccine.getField("ID").getValue();
                  // A duplicate id replaces the earlier name and record but keeps the position of
                  // its first occurrence.
                  vaccines.put(vaccineId, vaccine.getField("Name").getString());
                  this.vaccineRecords.put(vaccineId, vaccine);
               }
            }
         } catch (Exception e) {
            MessageBox.show(MessageType.ERROR, DialogOptions.OK, "Erro ao obter vacinas.\n" + e.getMessage());
         }
      } catch (Throwable ignored) {
         // any other failure keeps the vaccines loaded so far
      }

      return vaccines;
   }

   /**
    * Clears all six dates, keeps date 1 editable, and opens date k only when doseCount is at least
    * k. Example: doseCount 3 makes dates 2 and 3 editable and leaves 4 to 6 read-only. A null,
    * zero or negative count leaves only date 1 open.
    */
   private void setDoseFieldsEnabled(Integer doseCount) {
      this.programmedDate1.setValue(null);
      this.programmedDate2.setValue(null);
      this.programmedDate3.setValue(null);
      this.programmedDate4.setValue(null);
      this.programmedDate5.setValue(null);
      this.programmedDate6.setValue(null);
      this.programmedDate1.setEditable(true);
      if (doseCount != null && doseCount > 0) {
         this.programmedDate2.setEditable(doseCount > 1);
         this.programmedDate3.setEditable(doseCount > 2);
         this.programmedDate4.setEditable(doseCount > 3);
         this.programmedDate5.setEditable(doseCount > 4);
         this.programmedDate6.setEditable(doseCount > 5);
      } else {
         this.programmedDate2.setEditable(false);
         this.programmedDate3.setEditable(false);
         this.programmedDate4.setEditable(false);
         this.programmedDate5.setEditable(false);
         this.programmedDate6.setEditable(false);
      }

   }

   @Override
   public void onListChanged(SelectionList list) {
      if (list == this.vaccineField.getList()) {
         Long vaccineId = this.vaccineField.getValue();
         if (vaccineId != null) {
            Record vaccine = (Record)this.vaccineRecords.get(vaccineId);
            String description = vaccine.getField("Description").getString();
            String vaccineInstructions = vaccine.getField("Instructions").getString();
            // A null description or null instructions gives an empty label rather than a bare
            // prefix.
            this.descriptionField.setText(description != null ? "Descrição: " + description : "");
            this.instructionsField.setText(vaccineInstructions != null ? "Instruções: " + vaccineInstructions : "");
            Integer doseCount = (Integer)vaccine.getField("DOSENUMBER").getValue();
            // Must run before date 1 is prefilled below, because it clears all dates.
            this.setDoseFieldsEnabled(doseCount);
            Integer cyclicMonthStart = (Integer)vaccine.getField("CYCLICMONTHSTART").getValue();
            if (cyclicMonthStart != null) {
               // first dose at the vaccine's start month, or today if that month is already past
               Calendar now = Calendar.getInstance();
               // Keeping today's day means a day the target month lacks rolls forward: on day 31,
               // a stored 4 gives April 31, which the default lenient Calendar reads as May 1.
               Calendar start = Calendar.getInstance();
               // Calendar.MONTH is zero-based, so a stored 3 sets index 2, March, keeping today's
               // day and time. A stored 12 gives index 11, December of the current year.
               start.set(2, cyclicMonthStart - 1);
               // Compares millisecond times and keeps start unless it is earlier than now. start
               // is created after now, so the current month keeps start, which is effectively
               // today. A month earlier in the year than today's falls back to today rather than
               // moving to next year.
               start = start.getTime().getTime() >= now.getTime().getTime() ? start : now;
               this.programmedDate1.setValue(start.getTime());
               this.programmedDate1.repaint();
            }
         } else {
            // Clearing the selection empties both labels but leaves the dose dates and their
            // editable state unchanged.
            this.descriptionField.setText("");
            this.instructionsField.setText("");
         }

         this.descriptionField.repaint();
         this.instructionsField.repaint();
      }

   }

   /**
    * Puts the result back to -1, the same value as noResult and RESULT_CANCEL.
    */
   public void resetResult() {
      this.result = -1;
   }

   /**
    * Packs the current selections into a record set with one row. The row has _NEWROW set to 1,
    * _KEYNAME naming ID, and ID left null. It also carries the selected vaccine id, the session's
    * id as IDADMISSION, and all six dose dates, which are null where blank.
    */
   public RecordSet buildVaccinationRecords() throws Exception {
      RecordSet records = new RecordSet();
      Record row = new Record();
      DataField newRowField = new DataField("_NEWROW", "Integer", 1);
      DataField keyNameField = new DataField("_KEYNAME", "String", "ID");
      DataField idField = new DataField("ID", "Long", null);
      DataField vaccineIdField = new DataField("IDVACCINE", "Long", this.vaccineField.getValue());
      DataField admissionIdField = new DataField("IDADMISSION", "Long", this.admission.getId());
      DataField date1Field = new DataField("PROGRAMMEDDATE1", "Date", this.programmedDate1.getDate());
      DataField date2Field = new DataField("PROGRAMMEDDATE2", "Date", this.programmedDate2.getDate());
      DataField date3Field = new DataField("PROGRAMMEDDATE3", "Date", this.programmedDate3.getDate());
      DataField date4Field = new DataField("PROGRAMMEDDATE4", "Date", this.programmedDate4.getDate());
      DataField date5Field = new DataField("PROGRAMMEDDATE5", "Date", this.programmedDate5.getDate());
      DataField date6Field = new DataField("PROGRAMMEDDATE6", "Date", this.programmedDate6.getDate());
      // Copies date 1's value, so the next programmed date is always the first dose.
      DataField nextDateField = new DataField("NEXTPROGRAMMEDDATE", "Date", date1Field.getValue());
      row.addField(newRowField);
      row.addField(keyNameField);
      row.addField(idField);
      row.addField(vaccineIdField);
      row.addField(admissionIdField);
      row.addField(date1Field);
      row.addField(date2Field);
      row.addField(date3Field);
      row.addField(date4Field);
      row.addField(date5Field);
      row.addField(date6Field);
      row.addField(nextDateField);
      records.addRecord(row);
      // Resets the result to -1, so getResult read after this call no longer shows a confirmation;
      // read the result first.
      this.resetResult();
      return records;
   }

   public int getResult() {
      return this.result;
   }

   @Override
   public void onCalendarChanged(CalendarField field) {
      if (this.vaccineField.getValue() != null) {
         this.updateProgrammedDates(field);
      } else {
         this.setDoseFieldsEnabled(null);
      }
   }

   /**
    * Has the same value as noResult and the initial result, and is the value Cancel sets.
    */
   public final int RESULT_CANCEL = -1;
}
