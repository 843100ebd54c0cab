/*
 * Adapts an action listener to CareEventPanel: every event is passed with the stored owner to
 * CareEventPanel.access$300.
 */
package app.activity;

import events.ActionEvent;
import events.ActionListener;

final class FormActionForwarder implements ActionListener {
  private final CareEventPanel owner;

  private FormActionForwarder(CareEventPanel owner) {
    this.owner = owner;
  }

  public static ActionListener create(CareEventPanel owner) {
    return new FormActionForwarder(owner);
  }

  /**
   * Invoked when an event occurs.
   *
   * @param event event
   */
  @Override
  public void actionPerformed(ActionEvent event) {
    CareEventPanel.access$300(this.owner, event);
  }
}
