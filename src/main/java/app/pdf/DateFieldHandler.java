/*
 * Action listener that the DateTimeInput constructor registers on its date picker.
 */
package app.pdf;

final class DateFieldHandler implements events.ActionListener {

   private final DateTimeInput owner;

   private DateFieldHandler(DateTimeInput owner) {

      this.owner = owner;

   }

   public static events.ActionListener create(DateTimeInput owner) {

      return new DateFieldHandler(owner);

   }

   @Override
   public void actionPerformed(events.ActionEvent event) {

      // Unless the input is date-only, a blank time text is filled with the current hour and
      // minute, so both parts are present for getDateTime.
      owner.dateField.p9(1);
      owner.timeField.p9(2);
      if (owner.mode != 1) {
         if (owner.timeField.g7().trim().length() == 0) {
            final java.util.Calendar cl = java.util.Calendar.getInstance();
            cl.setTime(new java.util.Date());
            owner.timeField.o9(cl.get(cl.HOUR_OF_DAY), cl.get(cl.MINUTE));

         }
      }
      owner.dateField.o();
      owner.timeField.o();

   }

}
