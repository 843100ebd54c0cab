/*
 * Logout item handed to the main menu's setParentRef; g calls resetServerSelection, then Kb on the
 * login screen.
 */
package app.admission;

class StartLogoutItem extends ui.Action {

   final LoginHandler handler;

   StartLogoutItem(LoginHandler handler, String text) {
      super(text);
      this.handler = handler;
   }

   @Override
   public void g(events.ActionEvent ev) {
      handler.resetServerSelection();
      handler.environment.Kb();
   }
}
