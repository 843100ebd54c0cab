package toast;

/**
 * Framework layer: a short message shown for a moment at the bottom of the screen, like Android's Toast:
 * a label in the current form's layered pane, styled as Codename One's ToastBar, that never blocks (as
 * Android's toast does not; ToastBar's own slide animations wait on the EDT). It is also the
 * native-interface type that the Android activity registers (com.pmovil.toast.NativeToastStub); it works
 * on every platform, so it is always supported.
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
        com.codename1.ui.Display.getInstance().callSerially(() -> {
            com.codename1.ui.Form form = com.codename1.ui.Display.getInstance().getCurrent();
            if (form == null) {
                return;
            }
            com.codename1.ui.Container layer = form.getLayeredPane(Toast.class, true);
            layer.setLayout(com.codename1.ui.layouts.BoxLayout.yBottom());
            com.codename1.components.SpanLabel label = new com.codename1.components.SpanLabel(message, "ToastBarMessage");
            label.setUIID("ToastBar");
            layer.add(label);
            form.revalidate();
            com.codename1.ui.util.UITimer.timer(duration == 0 ? SHORT_MILLIS : LONG_MILLIS, false, form, () -> {
                label.remove();
                form.revalidate();
            });
        });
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
