/*
 * Holds a PhoneRowActions owner, a row, a button and a component given to create, and on each
 * action event passes all four with the event to PhoneRowActions.onEditClicked.
 */
package app.activity;

final class CallButtonListener implements events.ActionListener
{
  private final PhoneRowActions owner;
  private final widgets.SelectableRow button;
  private final ui.Button2 label;
  private final ui.Component panel;
  
  private CallButtonListener(PhoneRowActions owner, widgets.SelectableRow row, ui.Button2 button, ui.Component component)
  {
    this.owner = owner;
    // The row argument is kept in the field named button, and the Button2 argument in label.
    this.button = row;
    this.label = button;
    this.panel = component;
  }
  
  public static events.ActionListener create(PhoneRowActions owner, widgets.SelectableRow row, ui.Button2 button, ui.Component component)
  {
    return new CallButtonListener(owner, row, button, component);
  }
  
  @Override
  public void actionPerformed(events.ActionEvent event)
  {
    PhoneRowActions.onEditClicked(this.owner, this.button, this.label, this.panel, event);
  }
}
