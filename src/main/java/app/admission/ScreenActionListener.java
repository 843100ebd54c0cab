package app.admission;

import events.ActionEvent;
import events.ActionListener;

final class ScreenActionListener
  implements ActionListener
{
  private final StatusPanel screen;
  
  private ScreenActionListener(StatusPanel screen)
  {
    this.screen = screen;
  }
  
  /**
   * Forwards every action to StatusPanel.onStatusAction together with the screen captured here.
   */
  public static ActionListener of(StatusPanel screen)
  {
    return new ScreenActionListener(screen);
  }
  
  @Override
  public void actionPerformed(ActionEvent event)
  {
    StatusPanel.onStatusAction(screen, event);
  }
}
