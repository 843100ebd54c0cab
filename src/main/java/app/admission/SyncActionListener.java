/*
 * Binds a SingleSelectPanel, a SelectableRow and a Panel at creation, so a press on one row
 * reaches the handler with its own context. The three references are final and never change, and
 * the event is forwarded unchanged.
 */
package app.admission;

import ui.Panel;
import events.ActionEvent;
import events.ActionListener;
import widgets.SelectableRow;

final class SyncActionListener
  implements ActionListener
{
  private final SingleSelectPanel owner;
  private final SelectableRow dataSource;
  private final Panel panel;
  
  private SyncActionListener(SingleSelectPanel owner, SelectableRow dataSource, Panel panel)
  {
    this.owner = owner;
    this.dataSource = dataSource;
    this.panel = panel;
  }
  
  /**
   * The panel, row and panel are captured together and passed with the event to
   * SingleSelectPanel.onTextRowPressed.
   */
  public static ActionListener of(SingleSelectPanel owner, SelectableRow dataSource, Panel panel)
  {
    return new SyncActionListener(owner, dataSource, panel);
  }
  
  @Override
  public void actionPerformed(ActionEvent event)
  {
	  SingleSelectPanel.onTextRowPressed(owner, dataSource, panel, event);
  }
}
