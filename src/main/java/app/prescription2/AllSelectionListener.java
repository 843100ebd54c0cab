package app.prescription2;

/**
 * AllSelectionListener
 */
final class AllSelectionListener implements j1.b_2 {

    private final ResponsibilityDialog  target;
	
   private AllSelectionListener( final ResponsibilityDialog target) {
       this.target = target;
   }

   /**
    * Factory for a listener that holds only target and passes every event to access$400 on that
    * dialog.
    */
   public static j1.b_2 create( final ResponsibilityDialog target) {
       return new AllSelectionListener(target);
   }

   public void g( final j1.a_2 event) {
       ResponsibilityDialog.access$400(target, event);
   }

}
