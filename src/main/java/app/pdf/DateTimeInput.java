/*
 * Panel with a date picker, a time picker or both, chosen by mode, plus an optional label. The
 * constructor builds the pickers, registers DateFieldHandler and TimeFieldHandler on them, and
 * loads the initial value through setDate. getDateTime joins the date picker's R8 date with V8 ×
 * 60000 ms. The two handlers read the package-visible pickers and mode directly.
 */
package app.pdf;

import java.util.Calendar;
import java.util.Date;

public class DateTimeInput extends ui.Panel {

   picker.DatePicker dateField;
   picker.DatePicker timeField;
   private ui.Font defaultStyle;
   private ui.Button2 labelField;

   // 1: date only, 2: time only, otherwise date and time
   int mode;

   /**
    * Built from the constructor after defaultStyle and mode are stored, since both are read here.
    */
   private picker.DatePicker
      createDateField(boolean empty) {

      picker.DatePicker dateField = new picker.DatePicker();
      dateField.l1().S0(defaultStyle);
      dateField.p9(1);
      dateField.l9(false);
      dateField.h9(new app.format.DateFormatter2("dd/MM/yyyy"));
      if (empty) {
         dateField.p9(4);
      }
      dateField.l1().w1(1, 1, 2, 2);
      styles.Border marginSpace = styles.Border.D(1);
      styles.Border rightMargin = styles.Border.p();
      int vMargin = 0;
      // A date-only input adds a margin of 2 and uses marginSpace for the fourth border side.
      if (mode == 1) {
         vMargin = 2;
         rightMargin = marginSpace;
      }
      dateField.l1().d1(2, 2, 2, vMargin);
      dateField.l1().K0(styles.Border.i(marginSpace,
            marginSpace, marginSpace, rightMargin));

      dateField.s7(false);
      return dateField;

   }

   private picker.DatePicker
      createTimeField(boolean empty) {

      picker.DatePicker timeField = new picker.DatePicker();
      timeField.l1().S0(defaultStyle);
      timeField.p9(2);
      if (empty) {
         timeField.p9(4);
      }
      timeField.l1().w1(1, 1, 2, 2);
      styles.Border marginSpace = styles.Border.D(1);
      styles.Border rightMargin = styles.Border.p();
      int vMargin = 0;
      // A time-only input moves the margin of 2 and the marginSpace side to the third position.
      if (mode == 2) {
         vMargin = 2;
         rightMargin = marginSpace;
      }
      timeField.l1().d1(2, 2, vMargin, 2);
      timeField.l1().K0(styles.Border.i(marginSpace,
            marginSpace, rightMargin, marginSpace));

      timeField.s7(false);
      return timeField;

   }

   /**
    * Returns null when the shown date picker reports W8() == 4, or when R8 is null in any mode. A
    * time-only input also returns null when the time picker reports 4. Otherwise it is midnight of
    * the R8 date plus V8 × 60000 ms: for example, V8 = 615 gives 10:15 on a day without a clock
    * change.
    */
   public Date getDateTime() {

      if (!((mode < 2
            && dateField.W8() == 4) || dateField. R8() == null)) {
         if (!(mode == 2 && timeField.W8() == 4)) {
            final Calendar cl = Calendar.getInstance();
            // Time-only inputs still take their day from the hidden date picker.
            cl.setTime(dateField. R8());
            cl.set(cl.HOUR_OF_DAY, 0);
            cl.set(cl.MINUTE, 0);
            cl.set(cl.SECOND, 0);
            cl.set(cl.MILLISECOND, 0);

            int minutosDaTarde = timeField.V8();

            long horaEmMS = (60 * 1000) * minutosDaTarde;
            Date result = cl.getTime();
            result.setTime(result.getTime() + horaEmMS);
            return result;
         } else {
            return null;
         }
      } else {
         return null;
      }

   }

   public picker.DatePicker getTimeField() {

      return timeField;

   }

   public picker.DatePicker getDateField() {

      return dateField;

   }

   public void setBackgroundColor(int color) {

      dateField.l1().C0(color);
      timeField.l1().C0(color);
      if (labelField != null) {
         labelField.l1().C0(color);
      }
   }

   /**
    * A non-null date is written to the date picker, and the time picker gets the hour and minute
    * read back from R8. A null date applies p9(4) and A5(null) to both pickers and passes blank
    * strings to J7, which leads getDateTime to return null.
    */
   public void setDate(Date data) {

      if (data != null) {
         dateField.p9(1);
         timeField.p9(2);
         dateField.f9(data);
         Calendar cal = Calendar.getInstance();
         cal.setTime(dateField. R8());
         timeField.o9(cal.get(Calendar.HOUR_OF_DAY),
               cal.get(Calendar.MINUTE));
         dateField.o();
         timeField.o();
      } else {
         dateField.p9(4);
         timeField.p9(4);
         dateField.A5(null);
         timeField.A5(null);
         dateField.J7("                   ");
         timeField.J7("          ");
         dateField.o();
         timeField.o();
      }
   }

   public void setForegroundColor(int color) {

      dateField.l1().Q0(color);
      timeField.l1().Q0(color);
      if (labelField != null) {
         labelField.l1().Q0(color);
      }
   }

   public DateTimeInput() {

      this(new Date(), ui.Font.B(64, 0, 0), 0, null);

   }

   public DateTimeInput(int mode) {

      this(new Date(), ui.Font.B(64, 0, 0), mode, null);

   }

   public DateTimeInput(Date data, ui.Font defaultStyle,
         int runtimeMode) {

      this(data, defaultStyle, runtimeMode, null);

   }

   @SuppressWarnings("deprecation")
   public DateTimeInput(Date data, ui.Font defaultStyle,
         int runtimeMode, String exibir) {

      // Stores defaultStyle and mode before building the pickers, then registers the handlers and
      // calls setDate only once both pickers exist.
      q6(false);

      this.defaultStyle = defaultStyle;
      this.mode = runtimeMode;
      // A null initial date builds both pickers with p9(4), the same value setDate(null) applies.
      dateField = createDateField(data == null);
      timeField = createTimeField(data == null);

      dateField.i0(DateFieldHandler.create(this));

      timeField.i0(TimeFieldHandler.create(this));

      setDate(data);

      V8(layouts.BoxLayout.s());
      // The label exists only when exibir is non-null; the colour setters check for that.
      if (exibir != null) {
         labelField = new ui.Button2(exibir);
         labelField.l1().S0(defaultStyle);

         d7(labelField);
      }
      // Both pickers are always built, but only the ones that mode shows are added to the panel.
      if (runtimeMode == 1) {
         d7(dateField);
      } else if (runtimeMode == 2) {
         d7(timeField);
      } else {
         d7(dateField);
         d7(timeField);
      }

      a9(false);
      b9(false);

   }

   public DateTimeInput(ui.Font defaultStyle,
         int runtimeMode) {

      this(new Date(), defaultStyle, runtimeMode);

   }


   /**
    * j9 and p9 simply forward to getDateTime and setDate.
    */
   public Date j9() { return getDateTime(); }

   public void p9(Date data) { setDate(data); }
}
