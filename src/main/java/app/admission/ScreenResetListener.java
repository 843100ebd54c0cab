/*
 * One shared, stateless instance serves every caller. Each action goes to the static
 * StatusPanel.onMenuResetAction with only the event, since no screen is captured.
 */
package app.admission;

import events.ActionEvent;
import events.ActionListener;

final class ScreenResetListener
  implements ActionListener
{
  private static final ScreenResetListener INSTANCE = new ScreenResetListener();
  
  public static ActionListener instance() {
    return INSTANCE;
  }
  
  @Override
  public void actionPerformed(ActionEvent event)
  {
    StatusPanel.onMenuResetAction(event);
  }
  
  private ScreenResetListener() {}
}
