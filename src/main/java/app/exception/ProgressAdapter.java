/*
 * Adapts two-integer value changes, forwarding each pair with the panel and Tabs captured at
 * creation to the static CapExceptionPanel.handleUpdate. Instances come only from create.
 */
package app.exception;

import ui.Tabs;

import events.IntIntListener;

final class ProgressAdapter implements IntIntListener {
	private final CapExceptionPanel form; 
	private final Tabs callback;

	private ProgressAdapter(CapExceptionPanel form, Tabs callback) {
		this.form = form;
		this.callback = callback;
	}
	public static IntIntListener create(CapExceptionPanel form, Tabs callback) {
		return new ProgressAdapter(form, callback);
	}
	@Override
	public void onValuesChanged(int first, int second) {
	    CapExceptionPanel.handleUpdate(form, callback, first, second);
	}
}
