package app.admission;

class MenuBackItem extends h1.n_2 {

   final LoginHandler handler;

   MenuBackItem(LoginHandler handler, String text) {
      super(text);
      this.handler = handler;
   }

   @Override
   public void g(j1.a_2 ev) {
      handler.resetServerSelection();
      handler.environment.Kb();
   }
}
