/*
 * Turns each action event into a call to SingleSelectPanel.onIconRowPressed, passing the owner
 * panel, row, container, label button and field that were captured when create built the listener.
 * The constructor is private, so create is the only way to get one. The listener holds nothing
 * beyond those five fixed references.
 */
package app.admission;

import ui.Button2;
import ui.Component;
import ui.Panel;
import widgets.SelectableRow;
import events.ActionEvent;
import events.ActionListener;

final class ComponentActionListener implements ActionListener {
   private final SingleSelectPanel owner;
   private final SelectableRow target;
   private final Panel panel;
   private final Button2 label;
   private final Component field;

   private ComponentActionListener(SingleSelectPanel owner, SelectableRow target, Panel panel, Button2 labelButton, Component field) {
      this.owner = owner;
      this.target = target;
      this.panel = panel;
      this.label = labelButton;
      this.field = field;
   }

   public static ActionListener create(SingleSelectPanel owner, SelectableRow target, Panel panel, Button2 label, Component field) {
      return new ComponentActionListener(owner, target, panel, label, field);
   }

   @Override
   public void actionPerformed(ActionEvent event) {
      SingleSelectPanel.onIconRowPressed(this.owner, this.target, this.panel, this.label, this.field, event);
   }
}
