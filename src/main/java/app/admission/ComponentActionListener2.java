/*
 * Ties a LoginScreen to one component. Every action calls the screen's serverChosen with that
 * component and the event, so one listener per component tells the screen which was picked.
 */
package app.admission;

import events.ActionEvent;
import events.ActionListener;

final class ComponentActionListener2
  implements ActionListener
{
  private final LoginScreen owner;
  private final ui.Component component;
  
  private ComponentActionListener2(LoginScreen owner, ui.Component component)
  {
    this.owner = owner;
    this.component = component;
  }
  
  public static ActionListener of(LoginScreen owner, ui.Component component)
  {
    return new ComponentActionListener2(owner, component);
  }
  
  @Override
  public void actionPerformed(ActionEvent event)
  {
	  owner.serverChosen(component, event);
  }
}
