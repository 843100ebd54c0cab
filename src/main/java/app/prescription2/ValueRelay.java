/*
 * Adapts a PrescriptionDialog2 to an ActionListener: create wraps the dialog, and each
 * actionPerformed forwards its event unchanged to dynamicControl_ValueChanged.
 */
package app.prescription2;

import events.ActionEvent;
import events.ActionListener;

final class ValueRelay implements ActionListener {

 private final PrescriptionDialog2 owner;

 private ValueRelay(PrescriptionDialog2 owner) {
  this.owner = owner;
 }

 public static ActionListener create(PrescriptionDialog2 owner) {
  return new ValueRelay(owner);
 }

 @Override
 public void actionPerformed(ActionEvent event) {
  owner.dynamicControl_ValueChanged(event);
 }

}
