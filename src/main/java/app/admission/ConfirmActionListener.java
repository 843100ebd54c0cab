/*
 * Turns an action event into a call to UserGroupPanel.access$700, passing the five references
 * captured at creation plus the event.
 */
package app.admission;

final class ConfirmActionListener implements events.ActionListener {

  private final UserGroupPanel owner;
  private final widgets.SelectableRow row;
  private final ui.Panel panel;
  private final ui.Button2 button;
  private final ui.Component component;

  private ConfirmActionListener(UserGroupPanel owner, widgets.SelectableRow row, ui.Panel panel, ui.Button2 button, ui.Component component) {
    this.owner = owner;
    this.row = row;
    this.panel = panel;
    this.button = button;
    this.component = component;
  }

  /**
   * The constructor is private, so every instance comes from here, and each call returns a new
   * listener.
   */
  public static events.ActionListener of(UserGroupPanel owner, widgets.SelectableRow row, ui.Panel panel, ui.Button2 button, ui.Component component) {
    return new ConfirmActionListener(owner, row, panel, button, component);
  }

  @Override
  public void actionPerformed(events.ActionEvent event) {
    UserGroupPanel.access$700(owner, row, panel, button, component, event);
  }
}
