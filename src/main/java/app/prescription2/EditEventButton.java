/*
 * Event button whose performAction passes B5 true only when the selected row carries an infect
 * event id, then restyles itself.
 */
package app.prescription2;

/**
 * EditEventButton
 */
class EditEventButton extends InfectionEventDialog.EventButton {

    final InfectionEventDialog  d;
    
   EditEventButton( final InfectionEventDialog d, String label, ui.Icon icon) {
       d.super(label, icon);
       this.d = d;
   }

   public void performAction() {
	   B5(d.selectedEvent.getInfectEventId() != null);
	   d.applyButtonStyle(this);
   }
}
