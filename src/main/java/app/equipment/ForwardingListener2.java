/*
 * Adapts action events to a RentalScreen: each event is handed, with the screen captured by
 * create, to RentalScreen.access$800.
 */
package app.equipment;

import events.ActionEvent;
import events.ActionListener;

final class ForwardingListener2 implements ActionListener {
   private final RentalScreen target;

   private ForwardingListener2(RentalScreen var1) {
      this.target = var1;
   }

   public static ActionListener create(RentalScreen var0) {
      return new ForwardingListener2(var0);
   }

   @Override
   public void actionPerformed(ActionEvent var1) {
      RentalScreen.access$800(this.target, var1);
   }
}
