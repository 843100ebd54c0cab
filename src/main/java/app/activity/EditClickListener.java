package app.activity;

/**
 * Forwards the click to MedicationInUsePanel with the owner and the row given at creation.
 */
final class EditClickListener implements j1.b_2
{
  private final MedicationInUsePanel owner;
  private final j0.g_2 button;
  
  private EditClickListener(MedicationInUsePanel owner, j0.g_2 row)
  {
    this.owner = owner;
    // The field named button holds the row.
    this.button = row;
  }
  
  public static j1.b_2 create(MedicationInUsePanel owner, j0.g_2 row)
  {
    return new EditClickListener(owner, row);
  }
  
  @Override
  public void g(j1.a_2 event)
  {
    MedicationInUsePanel.access$300(this.owner, this.button, event);
  }
}
