/*
 * Relays every action event it receives to OptionSelectionDialog.handleNew, along with the dialog
 * passed to create.
 */
package app.prescription2;

import events.ActionEvent;
import events.ActionListener;

final class FormActionForwarder
  implements ActionListener
{
  private final OptionSelectionDialog owner;

  private FormActionForwarder(OptionSelectionDialog owner)
  {
    this.owner = owner;
  }

  public static ActionListener create(OptionSelectionDialog form) {
    return new FormActionForwarder(form);
  }

  @Override
  public void actionPerformed(ActionEvent e) {
    OptionSelectionDialog.handleNew(this.owner, e);
  }
}
