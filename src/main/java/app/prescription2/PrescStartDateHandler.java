package app.prescription2;

/**
 * Passes j1.b_2 events to the item window's start-date handling.
 */
final class PrescStartDateHandler implements j1.b_2 {
   private final PrescriptionItemWindow window;

   private PrescStartDateHandler(PrescriptionItemWindow window) {
      this.window = window;
   }

   public static j1.b_2 create(PrescriptionItemWindow window) {
      return new PrescStartDateHandler(window);
   }

   @Override
   public void g(j1.a_2 event) {
       PrescriptionItemWindow.access$700(this.window, event);
   }
}
