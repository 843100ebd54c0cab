/*
 * Adapts a MedicationItemDialog to an ActionListener: create wraps the dialog, and each
 * actionPerformed forwards its event unchanged to the dialog's onReload.
 */
package app.prescription2;

import events.ActionEvent;
import events.ActionListener;

final class ReloadRelay implements ActionListener {

 private final MedicationItemDialog owner;

 private ReloadRelay(MedicationItemDialog owner) {
  this.owner = owner;
 }

 public static ActionListener create(MedicationItemDialog owner) {
  return new ReloadRelay(owner);
 }

 @Override
 public void actionPerformed(ActionEvent event) {
  owner.onReload(event);
 }

}
