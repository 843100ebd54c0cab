package app.activity;

/**
 * Forwards each click to its VaccineCardPanel owner. It stores no row or component.
 */
final class DialClickListener implements j1.b_2
{
  private final VaccineCardPanel owner;
  
  private DialClickListener(VaccineCardPanel owner)
  {
    this.owner = owner;
  }
  
  public static j1.b_2 create(VaccineCardPanel owner)
  {
    return new DialClickListener(owner);
  }
  
  @Override
  public void g(j1.a_2 event)
  {
    VaccineCardPanel.access$300(this.owner, event);
  }
}
