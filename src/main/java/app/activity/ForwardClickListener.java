/*
 * Remembers one row from create and, on each action event, passes that row and the event to the
 * static VisitorPanel.toggleRowHeight; it keeps no owner instance.
 */
package app.activity;

final class ForwardClickListener implements events.ActionListener
{
  private final widgets.SelectableRow button;
  
  private ForwardClickListener(widgets.SelectableRow row)
  {
    this.button = row;
  }
  
  public static events.ActionListener create(widgets.SelectableRow row)
  {
    return new ForwardClickListener(row);
  }
  
  @Override
  public void actionPerformed(events.ActionEvent event)
  {
    VisitorPanel.toggleRowHeight(this.button, event);
  }
}
