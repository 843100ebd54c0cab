package app.prescription;

/**
 * Binds an action event to executePrescription, with the target and item fixed when the binding is
 * created.
 */
final class ActionBinding implements j1.b_2 {
   private final MaterialListScreen owner;
   private final j0.g_2 target;
   private final MaterialListScreen.MaterialItem action;

   private ActionBinding(MaterialListScreen owner, j0.g_2 target, MaterialListScreen.MaterialItem action) {
      this.owner = owner;
      this.target = target;
      this.action = action;
   }

   public static j1.b_2 create(MaterialListScreen owner, j0.g_2 target, MaterialListScreen.MaterialItem action) {
      return new ActionBinding(owner, target, action);
   }

   @Override
   public void g(j1.a_2 event) {
      owner.executePrescription(target, action, event);
   }
}
