package app.prescription2;

/**
 * NewEventButton
 */
class NewEventButton extends InfectionEventDialog.EventButton {
    final InfectionEventDialog d;	
    NewEventButton( final InfectionEventDialog d, String label, h1.c0_2 icon) {
       d.super(label, icon);
       this.d = d;
   }

   /**
    * Only the style is applied; B5 is never called here.
    */
   public void performAction() {
	   
	   d.applyButtonStyle(this);
   }
}
