/*
 * Marks the date as confirmed and closes the dialog: on action it sets the owning
 * DateSelectDialog's result to 1, then calls C6(false) and E9 on that dialog.
 */
package app.notification;

class DateOkListener implements events.ActionListener {
	final DateSelectDialog dialog;

	DateOkListener (DateSelectDialog dialog) {
		this.dialog= dialog;
	}
	
	@Override
	public void actionPerformed(events.ActionEvent e) {
		// 1 marks the selected date as confirmed
		dialog.result= 1;
		dialog.C6(false);
		dialog.E9();
	}

}
