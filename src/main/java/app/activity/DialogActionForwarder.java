/*
 * Adapts an ActionListener to GroupActivityScreen. create captures a row, a button and a
 * component, and each action passes them, with the event, to the screen's
 * lambda$createDialogButton$5.
 */
package app.activity;

import widgets.SelectableRow;
import events.ActionEvent;
import events.ActionListener;
import ui.Button2;
import ui.Component;

final class DialogActionForwarder implements ActionListener {
   private final GroupActivityScreen screen;
   private final SelectableRow row;
   private final Button2 button;
   private final Component component;

   private DialogActionForwarder(GroupActivityScreen screen, SelectableRow row, Button2 button, Component component) {
      this.screen = screen;
      this.row = row;
      this.button = button;
      this.component = component;
   }

   /**
    * Each call builds a separate instance, so listeners made for different rows keep their own
    * captured row, button and component.
    */
   public static ActionListener create(GroupActivityScreen screen, SelectableRow row, Button2 button, Component component) {
      return new DialogActionForwarder(screen, row, button, component);
   }

   @Override
   public void actionPerformed(ActionEvent event) {
      this.screen.lambda$createDialogButton$5(this.row, this.button, this.component, event);
   }
}
