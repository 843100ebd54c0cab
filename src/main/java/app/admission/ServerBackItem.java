/*
 * Back item for the family info screen shown for locked servers; g calls resetServerSelection,
 * then Kb.
 */
package app.admission;

class ServerBackItem extends ui.Action {

   final LoginHandler handler;

   ServerBackItem(LoginHandler handler, String text) {
      super(text);
      this.handler = handler;
   }

   @Override
   public void g(events.ActionEvent ev) {
      handler.resetServerSelection();
      handler.environment.Kb();
   }
}
