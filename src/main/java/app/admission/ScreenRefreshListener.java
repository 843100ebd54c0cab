/*
 * Forwards every action, together with the captured CacheCleanScreen, to that class's static
 * access$300. The event is passed unchanged, and instances are made only through of.
 */
package app.admission;

import events.ActionEvent;
import events.ActionListener;

final class ScreenRefreshListener
  implements ActionListener
{
  private final CacheCleanScreen owner;
  
  private ScreenRefreshListener(CacheCleanScreen owner)
  {
    this.owner = owner;
  }
  
  public static ActionListener of(CacheCleanScreen owner)
  {
    return new ScreenRefreshListener(owner);
  }
  
  @Override
  public void actionPerformed(ActionEvent event)
  {
	CacheCleanScreen.access$300(owner, event);
  }
}
