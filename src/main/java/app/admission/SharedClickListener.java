/*
 * Provides one shared, stateless ActionListener whose actionPerformed passes every event to
 * HomeScreen.access$400; getInstance always returns the same instance.
 */
package app.admission;

import events.ActionEvent;
import events.ActionListener;

final class SharedClickListener implements ActionListener {
   private static final SharedClickListener INSTANCE = new SharedClickListener();

   public static ActionListener getInstance() {
      return INSTANCE;
   }

   @Override
   public void actionPerformed(ActionEvent e) {
      HomeScreen.access$400(e);
   }

   private SharedClickListener() {
   }
}
