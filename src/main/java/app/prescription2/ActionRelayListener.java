/*
 * Adapts the listener callback into a call to OptionSelectionDialog.handleCheckAll, passing the
 * dialog captured by create and the received event unchanged.
 */
package app.prescription2;

import events.ActionEvent;
import events.ActionListener;

final class ActionRelayListener
  implements ActionListener
{
  private final OptionSelectionDialog owner;

  private ActionRelayListener(OptionSelectionDialog owner)
  {
    this.owner = owner;
  }

  public static ActionListener create(OptionSelectionDialog form) {
    return new ActionRelayListener(form);
  }

  @Override
  public void actionPerformed(ActionEvent e) {
    OptionSelectionDialog.handleCheckAll(this.owner, e);
  }
}
