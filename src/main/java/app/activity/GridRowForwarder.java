/*
 * Adapts an action listener to GridPanel: every event is passed, with the grid and panel fixed
 * when create built this forwarder, to GridPanel.access$300 for the stored owner.
 */
package app.activity;

import widgets.SelectableRow;
import ui.Panel;
import events.ActionEvent;
import events.ActionListener;

final class GridRowForwarder implements ActionListener {
  private final GridPanel owner;
  private final SelectableRow grid;
  private final Panel panel;

  private GridRowForwarder(GridPanel owner, SelectableRow grid, Panel panel) {
    this.owner = owner;
    this.grid = grid;
    this.panel = panel;
  }

  public static ActionListener create(GridPanel owner, SelectableRow grid, Panel panel) {
    return new GridRowForwarder(owner, grid, panel);
  }

  /**
   * Invoked when an event occurs.
   *
   * @param event event
   */
  @Override
  public void actionPerformed(ActionEvent event) {
    // Passes the owner, the stored grid and panel, then the event.
    GridPanel.access$300(this.owner, this.grid, this.panel, event);
  }
}
