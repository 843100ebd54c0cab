package app.delivery;

import h1.Component;
import h1.h0_2;
import j0.g_2;
import j1.ActionEvent;
import j1.ActionListener;

/**
 * Routes one protocol row's action to its MaterialKitPanel, together with the panel, button and
 * item captured when the row was built.
 */
final class ProtocolActionListener implements ActionListener {
   private final MaterialKitPanel owner;
   private final g_2 panel;
   private final h0_2 button;
   private final Component item;

   private ProtocolActionListener(MaterialKitPanel owner, g_2 panel, h0_2 button, Component item) {
      this.owner = owner;
      this.panel = panel;
      this.button = button;
      this.item = item;
   }

   public static ActionListener create(MaterialKitPanel owner, g_2 panel, h0_2 button, Component item) {
      return new ProtocolActionListener(owner, panel, button, item);
   }

   public void g(ActionEvent actionEvent) {
      MaterialKitPanel.access$300(this.owner, this.panel, this.button, this.item, actionEvent);
   }
}
