// Listener of the StatusPanel header's alert button.
package app.admission;

/**
 * The listener of the alert button of the StatusPanel header. It holds no state, so one shared
 * instance serves every screen; events go to StatusPanel.onAlertAction.
 */
final class AlertActionListener implements events.ActionListener {
   private static final AlertActionListener INSTANCE = new AlertActionListener();

   public static events.ActionListener getInstance() {
      return INSTANCE;
   }

   @Override
   public void actionPerformed(events.ActionEvent event) {
      StatusPanel.onAlertAction(event);
   }

   private AlertActionListener() {
   }
}
