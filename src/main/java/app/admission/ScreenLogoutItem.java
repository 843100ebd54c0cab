/*
 * Logout item given to the patient screen's setBackAction; g calls resetServerSelection, then Kb
 * on the login screen.
 */
package app.admission;

class ScreenLogoutItem extends ui.Action {

   final LoginHandler handler;

   ScreenLogoutItem(LoginHandler handler, String text) {
      super(text);
      this.handler = handler;
   }

   @Override
   public void g(events.ActionEvent ev) {
      handler.resetServerSelection();
      handler.environment.Kb();
   }
}
