package app.activity;

/**
 * Forwards the click to PhoneEditor along with the button and panel captured at creation.
 */
final class CancelClickListener implements j1.b_2
{
  private final PhoneEditor owner;
  private final j0.g_2 button;
  private final h1.r_2 panel;

  /**
   * Private, so create is the only way to obtain an instance.
   */
  private CancelClickListener(PhoneEditor owner, j0.g_2 button, h1.r_2 panel)
  {
    this.owner = owner;
    this.button = button;
    this.panel = panel;
  }
  
  public static j1.b_2 create(PhoneEditor owner, j0.g_2 button, h1.r_2 panel)
  {
    return new CancelClickListener(owner, button, panel);
  }
  
  @Override
  public void g(j1.a_2 event) {
    PhoneEditor.access$300(this.owner, this.button, this.panel, event);
  }
}
