/*
 * Action listener that the DateTimeInput constructor registers on its time picker.
 */
package app.pdf;

final class TimeFieldHandler implements events.ActionListener {

   private final DateTimeInput owner;

   private TimeFieldHandler(DateTimeInput owner) {

      this.owner = owner;

   }

   public static events.ActionListener create(DateTimeInput owner) {

      return new TimeFieldHandler(owner);

   }

   @Override
   public void actionPerformed(events.ActionEvent event) {

      owner.timeField.p9(2);
      // When the date is shown but R8 is null, the date picker is set to today, so getDateTime
      // does not return null.
      if (owner.mode < 2
            && owner.dateField.R8() == null) {
         owner.dateField.p9(1);
         owner.dateField.f9(new java.util.Date());
      }
      owner.dateField.o();
      owner.timeField.o();

   }

}
