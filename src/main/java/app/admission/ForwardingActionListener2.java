package app.admission;

import events.ActionEvent;
import events.ActionListener;
import widgets.SelectableRow;

final class ForwardingActionListener2
  implements ActionListener
{
  private final SelectableRow owner;
  
  private ForwardingActionListener2(SelectableRow owner)
  {
    this.owner = owner;
  }
  
  /**
   * The row is passed to SingleSelectPanel.onRowReleased, not to a method of the row itself.
   */
  public static ActionListener of(SelectableRow owner)
  {
    return new ForwardingActionListener2(owner);
  }
  
  @Override
  public void actionPerformed(ActionEvent event)
  {
	  SingleSelectPanel.onRowReleased(owner, event);
  }
}
