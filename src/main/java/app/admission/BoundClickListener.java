/*
 * Adapts one TextInputDialog2 to the ActionListener interface: create binds the dialog, and each
 * actionPerformed passes the event to TextInputDialog2.access$400 with that dialog.
 */
package app.admission;

import events.ActionEvent;
import events.ActionListener;

final class BoundClickListener implements ActionListener {
   private final TextInputDialog2 target;

   private BoundClickListener(TextInputDialog2 target) {
      this.target = target;
   }

   public static ActionListener create(TextInputDialog2 target) {
      return new BoundClickListener(target);
   }

   @Override
   public void actionPerformed(ActionEvent e) {
      TextInputDialog2.access$400(this.target, e);
   }
}
