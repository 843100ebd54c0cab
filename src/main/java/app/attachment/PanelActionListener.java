/*
 * Turns a click into a call on AttachmentScreen. The factory captures a screen, a row, a button
 * and a component, and each actionPerformed passes those same four values, plus the event, to
 * AttachmentScreen.access$2200.
 */
package app.attachment;

import events.ActionEvent;
import events.ActionListener;
import ui.Button2;
import ui.Component;
import widgets.SelectableRow;

final class PanelActionListener implements ActionListener {
   private final AttachmentScreen screen;
   private final SelectableRow row;
   private final Button2 button;
   private final Component component;

   private PanelActionListener(AttachmentScreen screen, SelectableRow row, Button2 button, Component component) {
      this.screen = screen;
      this.row = row;
      this.button = button;
      this.component = component;
   }

   /**
    * The constructor is private, so instances come only from this factory.
    */
   public static ActionListener create(AttachmentScreen screen, SelectableRow row, Button2 button, Component component) {
      return new PanelActionListener(screen, row, button, component);
   }

   @Override
   public void actionPerformed(ActionEvent event) {
      AttachmentScreen.access$2200(screen, row, button, component, event);
   }
}
