/*
 * Forwards every action event, together with the MaterialKitPanel and SelectableRow captured by
 * create, to MaterialKitPanel.access$400.
 */
package app.delivery;

import widgets.SelectableRow;
import events.ActionEvent;
import events.ActionListener;

final class RefreshActionListener implements ActionListener {
   private final MaterialKitPanel owner;
   private final SelectableRow panel;

   private RefreshActionListener(MaterialKitPanel owner, SelectableRow panel) {
      this.owner = owner;
      this.panel = panel;
   }

   /**
    * The constructor is private, so create is the only way to build one; owner and row stay fixed
    * for every later event.
    */
   public static ActionListener create(MaterialKitPanel owner, SelectableRow panel) {
      return new RefreshActionListener(owner, panel);
   }

   public void actionPerformed(ActionEvent actionEvent) {
      MaterialKitPanel.access$400(this.owner, this.panel, actionEvent);
   }
}
