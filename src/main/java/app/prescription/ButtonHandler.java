/*
 * Adapts action events to a ScheduleListScreen2 by passing each event unchanged to its
 * handleAction method; instances come only from the static create factory.
 */
package app.prescription;

import events.ActionEvent;
import events.ActionListener;

final class ButtonHandler implements ActionListener {

  private final ScheduleListScreen2 owner;

  private ButtonHandler(final ScheduleListScreen2 owner) {
    this.owner = owner;
  }

  public static ActionListener create(final ScheduleListScreen2 owner) {
    return new ButtonHandler(owner);
  }

  @Override
  public void actionPerformed(final ActionEvent event) {
    owner.handleAction(event);
  }

}
