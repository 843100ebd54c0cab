/*
 * Event button whose performAction passes B5 true only while the selected row has no infect event
 * id, then restyles itself.
 */
package app.prescription2;

/**
 * AssociateButton
 */
class AssociateButton extends InfectionEventDialog.EventButton {
    final InfectionEventDialog  d;
	
	   AssociateButton( final InfectionEventDialog d, String label, ui.Icon icon) {
	       d.super(label, icon);
	       this.d = d;
	   }

	   public void performAction() {
		   B5(d.selectedEvent.getInfectEventId() == null);
		   d.applyButtonStyle(this);
	   }


}
