package app.prescription2;

/**
 * UnchangedSelectionListener
 */
final class UnchangedSelectionListener implements j1.b_2 {

    private final PrescriptionJustificationDialog  target;
	
   private UnchangedSelectionListener( final PrescriptionJustificationDialog target) {
       this.target = target;
   }

   /**
    * Factory for a listener that keeps only target and forwards every event unchanged to
    * access$500 on that dialog.
    */
   public static j1.b_2 create( final PrescriptionJustificationDialog target) {
       return new UnchangedSelectionListener(target);
   }

   public void g( final j1.a_2 event) {
       PrescriptionJustificationDialog.access$500(target, event);
   }

}
