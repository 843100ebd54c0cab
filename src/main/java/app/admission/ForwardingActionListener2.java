package app.admission;

import app.ui.event.ActionEvent;
import app.ui.event.ActionListener;
import app.ui.widget.SelectableRow;

final class ForwardingActionListener2
  implements ActionListener
{
  private final SelectableRow owner;
  
  private ForwardingActionListener2(SelectableRow owner)
  {
    this.owner = owner;
  }
  
  /**
   * The row is passed to SingleSelectPanel.access$500, not to a method of the row itself.
   */
  public static ActionListener of(SelectableRow owner)
  {
    return new ForwardingActionListener2(owner);
  }
  
  @Override
  public void actionPerformed(ActionEvent event)
  {
	  SingleSelectPanel.access$500(owner, event);
  }
}
