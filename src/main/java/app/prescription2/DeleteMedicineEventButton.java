/*
 * Event button whose performAction passes B5 true only when the selected row already holds an
 * infect event id, and then has the dialog restyle it.
 */
package app.prescription2;

/**
 * DeleteMedicineEventButton
 */
class DeleteMedicineEventButton extends InfectionEventDialog.EventButton {

    final InfectionEventDialog  d;
	
   DeleteMedicineEventButton( final InfectionEventDialog d, String label, ui.Icon icon) {
       d.super(label, icon);
       this.d = d;
   }

   public void performAction() {
	   B5(d.selectedEvent.getInfectEventId() != null);
	   d.applyButtonStyle(this);
   }

}
