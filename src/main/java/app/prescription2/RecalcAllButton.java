/*
 * Action button for PrescriptionDialog2 with an empty performAction; the dialog sets its B5 state
 * itself.
 */
package app.prescription2;

/**
 * RecalcAllButton
 */
class RecalcAllButton extends PrescriptionDialog2.ActionButton {

   RecalcAllButton( final PrescriptionDialog2 d, String label, ui.Icon icon) {
       d.super(label, icon);
   }

   public void performAction() {
       
   }

}
