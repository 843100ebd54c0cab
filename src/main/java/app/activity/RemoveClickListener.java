package app.activity;

/**
 * Forwards the click to PhoneRowActions with the row and container given at creation.
 */
final class RemoveClickListener implements events.ActionListener
{
  private final PhoneRowActions owner;
  private final widgets.SelectableRow button;
  private final ui.Panel panel;
  
  private RemoveClickListener(PhoneRowActions owner, widgets.SelectableRow row, ui.Panel container)
  {
    this.owner = owner;
    // The field named button holds the row, and panel holds the container.
    this.button = row;
    this.panel = container;
  }
  
  public static events.ActionListener create(PhoneRowActions owner, widgets.SelectableRow row, ui.Panel container)
  {
    return new RemoveClickListener(owner, row, container);
  }
  
  @Override
  public void actionPerformed(events.ActionEvent event)
  {
    PhoneRowActions.onRemoveClicked(this.owner, this.button, this.panel, event);
  }
}
