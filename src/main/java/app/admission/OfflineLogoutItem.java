/*
 * Logout item passed to startNurseMedCheck; g calls resetServerSelection on the handler, then Kb
 * on the login screen.
 */
package app.admission;

class OfflineLogoutItem extends ui.Action {

   final LoginHandler handler;

   OfflineLogoutItem(LoginHandler handler, String text) {
      super(text);
      this.handler = handler;
   }


   @Override
   public void g(events.ActionEvent ev) {
      handler.resetServerSelection();
      handler.environment.Kb();
   }
}
