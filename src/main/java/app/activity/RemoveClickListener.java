package app.activity;

/**
 * Forwards the click to PhoneRowActions with the row and container given at creation.
 */
final class RemoveClickListener implements j1.b_2
{
  private final PhoneRowActions owner;
  private final j0.g_2 button;
  private final h1.r_2 panel;
  
  private RemoveClickListener(PhoneRowActions owner, j0.g_2 row, h1.r_2 container)
  {
    this.owner = owner;
    // The field named button holds the row, and panel holds the container.
    this.button = row;
    this.panel = container;
  }
  
  public static j1.b_2 create(PhoneRowActions owner, j0.g_2 row, h1.r_2 container)
  {
    return new RemoveClickListener(owner, row, container);
  }
  
  @Override
  public void g(j1.a_2 event)
  {
    PhoneRowActions.access$800(this.owner, this.button, this.panel, event);
  }
}
