/*
 * Calls signPrescription on the PrescriptionItemPanel given to create, passing each received
 * action event through.
 */
package app.prescription2;

import events.ActionEvent;
import events.ActionListener;

final class ViewActionForwarder
  implements ActionListener
{
  private final PrescriptionItemPanel owner;

  private ViewActionForwarder(PrescriptionItemPanel owner)
  {
    this.owner = owner;
  }

  public static ActionListener create(PrescriptionItemPanel dialog) {
    return new ViewActionForwarder(dialog);
  }

  @Override
  public void actionPerformed(ActionEvent e) {
    this.owner.signPrescription(e);
  }
}
