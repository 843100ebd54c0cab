package app.delivery;

import j0.g_2;
import j1.ActionEvent;
import j1.ActionListener;

final class RefreshActionListener implements ActionListener {
   private final MaterialKitPanel owner;
   private final g_2 panel;

   private RefreshActionListener(MaterialKitPanel owner, g_2 panel) {
      this.owner = owner;
      this.panel = panel;
   }

   public static ActionListener create(MaterialKitPanel owner, g_2 panel) {
      return new RefreshActionListener(owner, panel);
   }

   /**
    * Forwards the refresh action and the panel given at creation to the owning MaterialKitPanel.
    */
   public void g(ActionEvent actionEvent) {
      MaterialKitPanel.access$400(this.owner, this.panel, actionEvent);
   }
}
