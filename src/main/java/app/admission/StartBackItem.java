/*
 * Back item given to the main menu through kb; g calls resetServerSelection, then Kb on the login
 * screen.
 */
package app.admission;

class StartBackItem extends ui.Action {

   final LoginHandler handler;

   StartBackItem(LoginHandler handler, String text) {
      super(text);
      this.handler = handler;
   }

   @Override
   public void g(events.ActionEvent ev) {
      handler.resetServerSelection();
      handler.environment.Kb();
   }
}
