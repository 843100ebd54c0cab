/*
 * Adapts a TeamSchedulePage to ActionListener. Instances come only from of, the event object is
 * never read, and every action just calls the page's showTeams.
 */
package app.admission;

import events.ActionEvent;
import events.ActionListener;

final class CacheActionListener
  implements ActionListener
{
  private final TeamSchedulePage owner;
  
  private CacheActionListener(TeamSchedulePage owner)
  {
    this.owner = owner;
  }
  
  /**
   * Each action goes to TeamSchedulePage.showTeams; CacheReloadListener uses showGap instead.
   */
  public static ActionListener of(TeamSchedulePage owner)
  {
    return new CacheActionListener(owner);
  }
  
  @Override
  public void actionPerformed(ActionEvent event)
  {
	  owner.showTeams();
  }
}
