/*
 * Adapter that sends every action event it receives to the bound dialog's editPayer. The
 * constructor is private, so create is the only way to build one, and it binds a single dialog for
 * the adapter's lifetime.
 */
package app.prescription2;

/**
 * Passes events.ActionListener events from the listener to the responsibility dialog.
 */
final class ActionListenerAdapter implements events.ActionListener {
   private final ResponsibilityDialog dialog;

   private ActionListenerAdapter(ResponsibilityDialog dialog) {
      this.dialog = dialog;
   }

   public static events.ActionListener create(ResponsibilityDialog dialog) {
      return new ActionListenerAdapter(dialog);
   }

   @Override
   public void actionPerformed(events.ActionEvent event) {
       this.dialog.editPayer(event);
   }
}
