package app.admission;

import app.ui.event.ActionEvent;
import app.ui.event.ActionListener;

final class ComponentActionListener2
  implements ActionListener
{
  private final LoginScreen owner;
  private final app.ui.Control component;
  
  private ComponentActionListener2(LoginScreen owner, app.ui.Control component)
  {
    this.owner = owner;
    this.component = component;
  }
  
  /**
   * Captures both owner and component, so the forwarded call knows which control fired the event.
   */
  public static ActionListener of(LoginScreen owner, app.ui.Control component)
  {
    return new ComponentActionListener2(owner, component);
  }
  
  @Override
  public void actionPerformed(ActionEvent event)
  {
	  LoginScreen.access$300(owner, component, event);
  }
}
