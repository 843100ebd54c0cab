/*
 * Wraps a Callback and a boolean so that a later run() calls onComplete with that stored boolean.
 */
package app.prescription;

final class CallbackRunnable implements Runnable {
	private final Callback target;
	private final boolean flag;

	private CallbackRunnable(Callback target, boolean flag) {
		this.target = target;
		this.flag = flag;
	}

	public static Runnable create(Callback target, boolean flag) {
		return new CallbackRunnable(target, flag);
	}

	@Override
	public void run() {
		this.target.onComplete(this.flag);
	}
}
