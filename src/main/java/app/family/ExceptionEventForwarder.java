/*
 * Adapts action events to a DeliveryTracking owner: the static factory wraps the owner, and each
 * actionPerformed call passes the event to its handleAction.
 */
package app.family;

import events.ActionEvent;
import events.ActionListener;

final class ExceptionEventForwarder implements ActionListener {
   private final DeliveryTracking owner;

   private ExceptionEventForwarder(DeliveryTracking owner) {
      this.owner = owner;
   }

   public static ActionListener create(DeliveryTracking owner) {
      return new ExceptionEventForwarder(owner);
   }

   @Override
   public void actionPerformed(ActionEvent event) {
      this.owner.handleAction(event);
   }
}
