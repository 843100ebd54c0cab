package app.prescription2;

/**
 * Passes events.ActionListener events to the item window's start-date handling.
 */
final class PrescStartDateHandler implements events.ActionListener {
   private final PrescriptionItemWindow window;

   private PrescStartDateHandler(PrescriptionItemWindow window) {
      this.window = window;
   }

   public static events.ActionListener create(PrescriptionItemWindow window) {
      return new PrescStartDateHandler(window);
   }

   @Override
   public void actionPerformed(events.ActionEvent event) {
       PrescriptionItemWindow.access$700(this.window, event);
   }
}
