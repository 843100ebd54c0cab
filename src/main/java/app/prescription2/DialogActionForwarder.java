/*
 * Forwards each action event, with the PrescriptionItemPanel captured by create, to the static
 * PrescriptionItemPanel.access$600, so the panel can handle it through a plain listener object.
 */
package app.prescription2;

import events.ActionEvent;
import events.ActionListener;

final class DialogActionForwarder
  implements ActionListener
{
  private final PrescriptionItemPanel owner;

  private DialogActionForwarder(PrescriptionItemPanel owner)
  {
    this.owner = owner;
  }

  public static ActionListener create(PrescriptionItemPanel dialog) {
    return new DialogActionForwarder(dialog);
  }

  @Override
  public void actionPerformed(ActionEvent e) {
    PrescriptionItemPanel.access$600(this.owner, e);
  }
}
