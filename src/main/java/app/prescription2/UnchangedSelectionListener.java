/*
 * Sends each action event, together with the bound dialog, to
 * PrescriptionJustificationDialog.access$500. The constructor is private, so instances come only
 * from create.
 */
package app.prescription2;

/**
 * UnchangedSelectionListener
 */
final class UnchangedSelectionListener implements events.ActionListener {

    private final PrescriptionJustificationDialog  target;
	
   private UnchangedSelectionListener( final PrescriptionJustificationDialog target) {
       this.target = target;
   }

   public static events.ActionListener create( final PrescriptionJustificationDialog target) {
       return new UnchangedSelectionListener(target);
   }

   public void actionPerformed( final events.ActionEvent event) {
       PrescriptionJustificationDialog.access$500(target, event);
   }

}
