package app.prescription2;

import ui.event.ActionEvent;
import ui.event.ActionListener;

/**
 * Forwards every action event to the owning dialog's onReload.
 */
final class ReloadRelay implements ActionListener {

 private final MedicationItemDialog owner;

 private ReloadRelay(MedicationItemDialog owner) {
  this.owner = owner;
 }

 public static ActionListener create(MedicationItemDialog owner) {
  return new ReloadRelay(owner);
 }

 @Override
 public void onAction(ActionEvent event) {
  owner.onReload(event);
 }

}
