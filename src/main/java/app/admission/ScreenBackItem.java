/*
 * Back item set on the patient screen; g calls resetServerSelection, then Kb on the login screen.
 */
package app.admission;

class ScreenBackItem extends ui.Action {

   final LoginHandler handler;

   ScreenBackItem(LoginHandler handler, String text) {
      super(text);
      this.handler = handler;
   }

   @Override
   public void g(events.ActionEvent ev) {
      handler.resetServerSelection();
      handler.environment.Kb();
   }
}
