/*
 * Adapts an action listener to ShiftReversalPanel: every event is passed, with the grid and panel
 * fixed by create, to ShiftReversalPanel.access$400 for the stored owner.
 */
package app.activity;

import widgets.SelectableRow;
import ui.Panel;
import events.ActionEvent;
import events.ActionListener;

final class ActionForwarder implements ActionListener {
  private final ShiftReversalPanel owner;
  private final SelectableRow grid;
  private final Panel panel;

  private ActionForwarder(ShiftReversalPanel owner, SelectableRow grid, Panel panel) {
    this.owner = owner;
    this.grid = grid;
    this.panel = panel;
  }

  public static ActionListener create(ShiftReversalPanel owner, SelectableRow grid, Panel panel) {
    return new ActionForwarder(owner, grid, panel);
  }

  /**
   * Invoked when an event occurs.
   *
   * @param event event
   */
  @Override
  public void actionPerformed(ActionEvent event) {
    // Passes the owner, the stored grid and panel, then the event.
    ShiftReversalPanel.access$400(this.owner, this.grid, this.panel, event);
  }
}
