/*
 * Action button for PrescriptionDialog2 with an empty performAction; the dialog itself sets B5
 * right after the call.
 */
package app.prescription2;

/**
 * RecalcUnchangedButton
 */
class RecalcUnchangedButton extends PrescriptionDialog2.ActionButton {

   RecalcUnchangedButton( final PrescriptionDialog2 d, String label, ui.Icon icon) {
       d.super(label, icon);
   }

   public void performAction() {
       
   }

}
