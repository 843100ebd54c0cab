package app.prescription2;

/**
 * Passes j1.b_2 events from the listener to the responsibility dialog.
 */
final class ActionListenerAdapter implements j1.b_2 {
   private final ResponsibilityDialog dialog;

   private ActionListenerAdapter(ResponsibilityDialog dialog) {
      this.dialog = dialog;
   }

   public static j1.b_2 create(ResponsibilityDialog dialog) {
      return new ActionListenerAdapter(dialog);
   }

   @Override
   public void g(j1.a_2 event) {
       ResponsibilityDialog.access$300(this.dialog, event);
   }
}
