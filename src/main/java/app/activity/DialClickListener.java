/*
 * Keeps the VaccineCardPanel passed to create and, on every action event, forwards it with the
 * event to VaccineCardPanel.access$300.
 */
package app.activity;

final class DialClickListener implements events.ActionListener
{
  private final VaccineCardPanel owner;
  
  private DialClickListener(VaccineCardPanel owner)
  {
    this.owner = owner;
  }
  
  public static events.ActionListener create(VaccineCardPanel owner)
  {
    return new DialClickListener(owner);
  }
  
  @Override
  public void actionPerformed(events.ActionEvent event)
  {
    VaccineCardPanel.access$300(this.owner, event);
  }
}
