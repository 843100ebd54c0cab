package app.prescription2;

/**
 * DeleteListener
 */
final class DeleteListener implements j1.b_2 {

    private final PrescriptionJustificationDialog  target;
	
   private DeleteListener( final PrescriptionJustificationDialog target) {
       this.target = target;
   }

   /**
    * Factory for a listener that holds only target and hands every event straight to
    * target.confirm.
    */
   public static j1.b_2 create( final PrescriptionJustificationDialog target) {
       return new DeleteListener(target);
   }

   public void g( final j1.a_2 event) {
       target.confirm(event);
   }
}
