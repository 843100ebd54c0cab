/*
 * Adapts a button press to a call on MaterialKitPanel: create captures an owner panel, a row, a
 * button and a component, and every action event is passed to MaterialKitPanel.access$300 together
 * with all four.
 */
package app.delivery;

import ui.Component;
import ui.Button2;
import widgets.SelectableRow;
import events.ActionEvent;
import events.ActionListener;

/**
 * The fields are final and set once by the private constructor, so one listener always forwards
 * the same four objects.
 */
final class ProtocolActionListener implements ActionListener {
   private final MaterialKitPanel owner;
   private final SelectableRow panel;
   private final Button2 button;
   private final Component item;

   private ProtocolActionListener(MaterialKitPanel owner, SelectableRow panel, Button2 button, Component item) {
      this.owner = owner;
      this.panel = panel;
      this.button = button;
      this.item = item;
   }

   /**
    * The constructor is private, so create is the only way to build one; it returns the listener
    * typed as ActionListener.
    */
   public static ActionListener create(MaterialKitPanel owner, SelectableRow panel, Button2 button, Component item) {
      return new ProtocolActionListener(owner, panel, button, item);
   }

   public void actionPerformed(ActionEvent actionEvent) {
      MaterialKitPanel.access$300(this.owner, this.panel, this.button, this.item, actionEvent);
   }
}
