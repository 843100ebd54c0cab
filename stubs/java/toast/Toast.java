package toast;

/**
 * Framework layer: a short message shown for a moment at the bottom of the screen, like Android's Toast
 * (Codename One's components.ToastBar does the showing). It is also the native-interface type that the
 * Android activity registers (com.pmovil.toast.NativeToastStub); the ToastBar works on every platform, so
 * it is always supported.
 */
public class Toast implements services.Supportable {
    /** Android's Toast.LENGTH_SHORT and LENGTH_LONG, in milliseconds. */
    private static final int SHORT_MILLIS = 2000;
    private static final int LONG_MILLIS = 3500;

    private String message;
    private int duration;

    /** An empty toast; the native-interface registry creates implementations through this. */
    public Toast() {
    }

    protected Toast(String message, int duration) {
        this.message = message;
        this.duration = duration;
    }

    /**
     * A toast with {@code message}; {@code duration} is 0 for short, 1 for long. The context (the app's
     * payload or current form) is what Android needs; the ToastBar shows on the current form.
     */
    public static Toast makeText(Object context, String message, int duration) {
        return new Toast(message, duration);
    }

    public static Toast make(Object context, String message, int duration) {
        return makeText(context, message, duration);
    }

    public static Toast create(Object context, String message, int duration) {
        return makeText(context, message, duration);
    }

    public static Toast show(Object context, String message, int duration) {
        return makeText(context, message, duration);
    }

    public static Toast b(Object context, String message, int duration) {
        return makeText(context, message, duration);
    }

    /** Shows the message on the current form, then hides it after the duration. */
    public void show() {
        com.codename1.components.ToastBar.Status status = com.codename1.components.ToastBar.getInstance().createStatus();
        status.setMessage(message);
        status.setExpires(duration == 0 ? SHORT_MILLIS : LONG_MILLIS);
        status.show();
    }

    public void display() {
        show();
    }

    public void c() {
        show();
    }

    @Override
    public boolean isSupported() {
        return true;
    }
}
