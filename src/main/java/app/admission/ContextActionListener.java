/*
 * Binds a LoginScreen to one component so that each action event goes to the screen's
 * suggestionChosen together with that component; create is the only way to build one.
 */
package app.admission;

import events.ActionEvent;
import events.ActionListener;
import ui.Component;

final class ContextActionListener implements ActionListener {
   private final LoginScreen panel;
   private final Component handler;

   private ContextActionListener(LoginScreen panel, Component handler) {
      this.panel = panel;
      this.handler = handler;
   }

   public static ActionListener create(LoginScreen panel, Component handler) {
      return new ContextActionListener(panel, handler);
   }

   @Override
   public void actionPerformed(ActionEvent event) {
      this.panel.suggestionChosen(this.handler, event);
   }
}
