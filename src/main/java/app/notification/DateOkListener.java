package app.notification;

/**
 * Sets result to 1 before E9, so getResult returns 1 afterwards.
 */
class DateOkListener implements j1.b_2 {
	final DateSelectDialog dialog;

	DateOkListener (DateSelectDialog dialog) {
		this.dialog= dialog;
	}
	
	@Override
	public void g(j1.a_2 e) {
		// 1 marks the selected date as confirmed
		dialog.result= 1;
		dialog.C6(false);
		dialog.E9();
	}

}
