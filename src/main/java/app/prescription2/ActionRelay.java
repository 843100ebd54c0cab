/*
 * Adapts a MedicationItemDialog to an ActionListener: create wraps the dialog, and each
 * actionPerformed forwards its event unchanged to the dialog's onAction.
 */
package app.prescription2;

import events.ActionEvent;
import events.ActionListener;

final class ActionRelay implements ActionListener {

 private final MedicationItemDialog owner;

 private ActionRelay(MedicationItemDialog owner) {
  this.owner = owner;
 }

 public static ActionListener create(MedicationItemDialog owner) {
  return new ActionRelay(owner);
 }

 @Override
 public void actionPerformed(ActionEvent event) {
  owner.onAction(event);
 }

}
