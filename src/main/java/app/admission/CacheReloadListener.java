package app.admission;

import app.ui.event.ActionEvent;
import app.ui.event.ActionListener;

final class CacheReloadListener
  implements ActionListener
{
  private final TeamSchedulePage owner;
  
  private CacheReloadListener(TeamSchedulePage owner)
  {
    this.owner = owner;
  }
  
  /**
   * Each action goes to TeamSchedulePage.access$400; CacheActionListener uses access$300 instead.
   */
  public static ActionListener of(TeamSchedulePage owner)
  {
    return new CacheReloadListener(owner);
  }
  
  @Override
  public void actionPerformed(ActionEvent event)
  {
	  TeamSchedulePage.access$400(owner, event);
  }
}
