package app.activity;

/**
 * Forwards the click to MedicationListPanel.onRowAction with the owner and the row given at creation.
 */
final class EditClickListener implements events.ActionListener
{
  private final MedicationListPanel owner;
  private final widgets.SelectableRow button;
  
  private EditClickListener(MedicationListPanel owner, widgets.SelectableRow row)
  {
    this.owner = owner;
    // The field named button holds the row.
    this.button = row;
  }
  
  public static events.ActionListener create(MedicationListPanel owner, widgets.SelectableRow row)
  {
    return new EditClickListener(owner, row);
  }
  
  @Override
  public void actionPerformed(events.ActionEvent event)
  {
    this.owner.onRowAction(this.button, event);
  }
}
