package app.admission;

/**
 * Keeps the row, panel, button and component it was created with. It passes all of them, together
 * with each event, to UserGroupPanel.access$700.
 */
final class ConfirmActionListener implements j1.b_2 {

  private final UserGroupPanel owner;
  private final j0.g_2 row;
  private final h1.r_2 panel;
  private final h1.h0_2 button;
  private final h1.o_2 component;

  private ConfirmActionListener(UserGroupPanel owner, j0.g_2 row, h1.r_2 panel, h1.h0_2 button, h1.o_2 component) {
    this.owner = owner;
    this.row = row;
    this.panel = panel;
    this.button = button;
    this.component = component;
  }

  public static j1.b_2 of(UserGroupPanel owner, j0.g_2 row, h1.r_2 panel, h1.h0_2 button, h1.o_2 component) {
    return new ConfirmActionListener(owner, row, panel, button, component);
  }

  @Override
  public void g(j1.a_2 event) {
    UserGroupPanel.access$700(owner, row, panel, button, component, event);
  }
}
