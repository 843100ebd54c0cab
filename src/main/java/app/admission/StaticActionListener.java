/*
 * Stateless shared listener: getInstance always returns the same object, which passes every event
 * to StatusPanel.onPendingAction.
 */
package app.admission;

import events.ActionEvent;
import events.ActionListener;

final class StaticActionListener implements ActionListener {
   private static final StaticActionListener INSTANCE = new StaticActionListener();

   public static ActionListener getInstance() {
      return INSTANCE;
   }

   @Override
   public void actionPerformed(ActionEvent event) {
      StatusPanel.onPendingAction(event);
   }

   private StaticActionListener() {
   }
}
