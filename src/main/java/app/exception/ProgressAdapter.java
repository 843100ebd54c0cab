package app.exception;

import ui.DateChangeHandler;

import events.IntIntListener;

/**
 * Forwards each update to CapExceptionPanel.handleUpdate with the panel and callback captured at
 * creation.
 */
final class ProgressAdapter implements IntIntListener {
	private final CapExceptionPanel form; 
	private final DateChangeHandler callback;

	private ProgressAdapter(CapExceptionPanel form, DateChangeHandler callback) {
		this.form = form;
		this.callback = callback;
	}
	public static IntIntListener create(CapExceptionPanel form, DateChangeHandler callback) {
		return new ProgressAdapter(form, callback);
	}
	@Override
	public void onValuesChanged(int first, int second) {
	    CapExceptionPanel.handleUpdate(form, callback, first, second);
	}
}
