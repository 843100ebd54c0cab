/*
 * Sends each action event on to PrescriptionJustificationDialog.confirm. The constructor is
 * private, so instances come only from create, which binds the dialog once.
 */
package app.prescription2;

/**
 * DeleteListener
 */
final class DeleteListener implements events.ActionListener {

    private final PrescriptionJustificationDialog  target;
	
   private DeleteListener( final PrescriptionJustificationDialog target) {
       this.target = target;
   }

   public static events.ActionListener create( final PrescriptionJustificationDialog target) {
       return new DeleteListener(target);
   }

   public void actionPerformed( final events.ActionEvent event) {
       target.confirm(event);
   }
}
