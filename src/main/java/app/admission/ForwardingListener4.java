/*
 * Forwards each action event to a static PasswordChangeScreen method, together with the screen the
 * listener was created for; create is the only way to get one.
 */
package app.admission;

import events.ActionEvent;
import events.ActionListener;

final class ForwardingListener4 implements ActionListener {
   private final PasswordChangeScreen owner;

   private ForwardingListener4(PasswordChangeScreen owner) {
      this.owner = owner;
   }

   public static ActionListener create(PasswordChangeScreen owner) {
      return new ForwardingListener4(owner);
   }

   @Override
   public void actionPerformed(ActionEvent event) {
      PasswordChangeScreen.access$300(this.owner, event);
   }
}
