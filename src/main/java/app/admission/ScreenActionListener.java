package app.admission;

import app.ui.event.ActionEvent;
import app.ui.event.ActionListener;

final class ScreenActionListener
  implements ActionListener
{
  private final StatusPanel screen;
  
  private ScreenActionListener(StatusPanel screen)
  {
    this.screen = screen;
  }
  
  /**
   * Forwards every action to StatusPanel.access$500 together with the screen captured here.
   */
  public static ActionListener of(StatusPanel screen)
  {
    return new ScreenActionListener(screen);
  }
  
  @Override
  public void actionPerformed(ActionEvent event)
  {
    StatusPanel.access$500(screen, event);
  }
}
