package app.activity;

/**
 * Hands the click and the captured row to VisitorPanel. It keeps no owner.
 */
final class ForwardClickListener implements j1.b_2
{
  private final j0.g_2 button;
  
  private ForwardClickListener(j0.g_2 row)
  {
    this.button = row;
  }
  
  public static j1.b_2 create(j0.g_2 row)
  {
    return new ForwardClickListener(row);
  }
  
  @Override
  public void g(j1.a_2 event)
  {
    VisitorPanel.access$300(this.button, event);
  }
}
