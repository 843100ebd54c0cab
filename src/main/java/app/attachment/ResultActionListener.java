/*
 * Binds an AttachmentScreen, a row and a panel to an ActionListener: create fixes the three values
 * once, and each event passes them, with the event, to AttachmentScreen.access$2400.
 */
package app.attachment;

import events.ActionEvent;
import events.ActionListener;
import ui.Panel;
import widgets.SelectableRow;

final class ResultActionListener implements ActionListener {
   private final AttachmentScreen screen;
   private final SelectableRow row;
   private final Panel panel;

   private ResultActionListener(AttachmentScreen screen, SelectableRow row, Panel panel) {
      this.screen = screen;
      this.row = row;
      this.panel = panel;
   }

   public static ActionListener create(AttachmentScreen screen, SelectableRow row, Panel panel) {
      return new ResultActionListener(screen, row, panel);
   }

   @Override
   public void actionPerformed(ActionEvent event) {
      AttachmentScreen.access$2400(screen, row, panel, event);
   }
}
