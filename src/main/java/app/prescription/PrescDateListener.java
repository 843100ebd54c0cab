/*
 * Forwards each two-int value change, read as a year and a month, to the screen's onTabChanged,
 * together with the Tabs handler that was bound when the listener was created through create.
 */
package app.prescription;

import events.IntIntListener;
import ui.Tabs;

final class PrescDateListener implements IntIntListener
{
  private final MaterialConsumptionScreen screen;
  private final Tabs handler;

  private PrescDateListener(MaterialConsumptionScreen screen, Tabs handler)
  {
    this.screen = screen;
    this.handler = handler;
  }

  public static IntIntListener create(MaterialConsumptionScreen screen, Tabs handler)
  {
    return new PrescDateListener(screen, handler);
  }

  @Override
  public void onValuesChanged(int year, int month)
  {
    screen.onTabChanged(handler, year, month);
  }
}
