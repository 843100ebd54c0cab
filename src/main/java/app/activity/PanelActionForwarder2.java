/*
 * Adapts an ActionListener to GroupActivityScreen. create captures a row and a panel, and each
 * action hands them and the event to the screen's lambda$createPanel$8.
 */
package app.activity;

import widgets.SelectableRow;
import events.ActionEvent;
import events.ActionListener;
import ui.Panel;

final class PanelActionForwarder2 implements ActionListener {
   private final GroupActivityScreen screen;
   private final SelectableRow row;
   private final Panel panel;

   private PanelActionForwarder2(GroupActivityScreen screen, SelectableRow row, Panel panel) {
      this.screen = screen;
      this.row = row;
      this.panel = panel;
   }

   /**
    * A new instance per call keeps each row's captured panel separate.
    */
   public static ActionListener create(GroupActivityScreen screen, SelectableRow row, Panel panel) {
      return new PanelActionForwarder2(screen, row, panel);
   }

   @Override
   public void actionPerformed(ActionEvent event) {
      this.screen.lambda$createPanel$8(this.row, this.panel, event);
   }
}
