package app.admission;

import app.ui.event.ActionEvent;
import app.ui.event.ActionListener;

final class CacheActionListener
  implements ActionListener
{
  private final TeamSchedulePage owner;
  
  private CacheActionListener(TeamSchedulePage owner)
  {
    this.owner = owner;
  }
  
  /**
   * Each action goes to TeamSchedulePage.access$300; CacheReloadListener uses access$400 instead.
   */
  public static ActionListener of(TeamSchedulePage owner)
  {
    return new CacheActionListener(owner);
  }
  
  @Override
  public void actionPerformed(ActionEvent event)
  {
	  TeamSchedulePage.access$300(owner, event);
  }
}
