/*
 * Wraps a TeamSchedulePage so any action, whatever its event carries, calls the page's showGap.
 * The event is ignored and the private constructor leaves of as the only factory.
 */
package app.admission;

import events.ActionEvent;
import events.ActionListener;

final class CacheReloadListener
  implements ActionListener
{
  private final TeamSchedulePage owner;
  
  private CacheReloadListener(TeamSchedulePage owner)
  {
    this.owner = owner;
  }
  
  /**
   * Each action goes to TeamSchedulePage.showGap; CacheActionListener uses showTeams instead.
   */
  public static ActionListener of(TeamSchedulePage owner)
  {
    return new CacheReloadListener(owner);
  }
  
  @Override
  public void actionPerformed(ActionEvent event)
  {
	  owner.showGap();
  }
}
