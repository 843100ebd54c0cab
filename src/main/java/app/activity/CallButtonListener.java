package app.activity;

/**
 * Forwards the click to PhoneRowActions with the row, button and component captured at creation.
 */
final class CallButtonListener implements j1.b_2
{
  private final PhoneRowActions owner;
  private final j0.g_2 button;
  private final h1.h0_2 label;
  private final h1.o_2 panel;
  
  private CallButtonListener(PhoneRowActions owner, j0.g_2 row, h1.h0_2 button, h1.o_2 component)
  {
    this.owner = owner;
    // The field named button holds the row, and label holds the button.
    this.button = row;
    this.label = button;
    this.panel = component;
  }
  
  public static j1.b_2 create(PhoneRowActions owner, j0.g_2 row, h1.h0_2 button, h1.o_2 component)
  {
    return new CallButtonListener(owner, row, button, component);
  }
  
  @Override
  public void g(j1.a_2 event)
  {
    PhoneRowActions.access$700(this.owner, this.button, this.label, this.panel, event);
  }
}
