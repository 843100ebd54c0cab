/*
 * Holds a PhoneEditor, a row and a panel given to create, and on each action event hands all three
 * with the event to PhoneEditor.access$300.
 */
package app.activity;

final class CancelClickListener implements events.ActionListener
{
  private final PhoneEditor owner;
  private final widgets.SelectableRow button;
  private final ui.Panel panel;

  private CancelClickListener(PhoneEditor owner, widgets.SelectableRow button, ui.Panel panel)
  {
    this.owner = owner;
    this.button = button;
    this.panel = panel;
  }
  
  /**
   * The constructor is private, so instances come only from this factory.
   */
  public static events.ActionListener create(PhoneEditor owner, widgets.SelectableRow button, ui.Panel panel)
  {
    return new CancelClickListener(owner, button, panel);
  }
  
  @Override
  public void actionPerformed(events.ActionEvent event) {
    PhoneEditor.access$300(this.owner, this.button, this.panel, event);
  }
}
