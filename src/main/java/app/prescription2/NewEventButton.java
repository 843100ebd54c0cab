/*
 * Event button whose performAction only restyles it and makes no B5 call, unlike the other event
 * buttons.
 */
package app.prescription2;

/**
 * NewEventButton
 */
class NewEventButton extends InfectionEventDialog.EventButton {
    final InfectionEventDialog d;	
    NewEventButton( final InfectionEventDialog d, String label, ui.Icon icon) {
       d.super(label, icon);
       this.d = d;
   }

   public void performAction() {
	   
	   d.applyButtonStyle(this);
   }
}
