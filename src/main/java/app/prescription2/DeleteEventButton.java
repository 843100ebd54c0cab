/*
 * Event button whose performAction passes B5 true only once the selected row has an infect event
 * id, then restyles itself.
 */
package app.prescription2;

/**
 * DeleteEventButton
 */
class DeleteEventButton extends InfectionEventDialog.EventButton {

    final InfectionEventDialog  d;
	
   DeleteEventButton( final InfectionEventDialog d, String label, ui.Icon icon) {
       d.super(label, icon);
       this.d = d;
   }

   public void performAction() {
	   B5(d.selectedEvent.getInfectEventId() != null);
	   d.applyButtonStyle(this);
   }
}
