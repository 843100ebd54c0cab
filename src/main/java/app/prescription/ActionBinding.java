/*
 * Turns a click into a call on the owning MaterialListScreen. create captures the screen, the
 * selected row and the material item, and actionPerformed passes all three, together with the
 * event, to executePrescription.
 */
package app.prescription;

final class ActionBinding implements events.ActionListener {
   private final MaterialListScreen owner;
   private final widgets.SelectableRow target;
   private final MaterialListScreen.MaterialItem action;

   private ActionBinding(MaterialListScreen owner, widgets.SelectableRow target, MaterialListScreen.MaterialItem action) {
      this.owner = owner;
      this.target = target;
      this.action = action;
   }

   public static events.ActionListener create(MaterialListScreen owner, widgets.SelectableRow target, MaterialListScreen.MaterialItem action) {
      return new ActionBinding(owner, target, action);
   }

   @Override
   public void actionPerformed(events.ActionEvent event) {
      owner.executePrescription(target, action, event);
   }
}
