/*
 * Back item set by showCheckScreen; g calls resetServerSelection, then Kb on the login screen.
 */
package app.admission;

class MenuBackItem extends ui.Action {

   final LoginHandler handler;

   MenuBackItem(LoginHandler handler, String text) {
      super(text);
      this.handler = handler;
   }

   @Override
   public void g(events.ActionEvent ev) {
      handler.resetServerSelection();
      handler.environment.Kb();
   }
}
