package app.core;

/** Framework layer: shows a short notice to the user (a toast.Toast on the current form). */
public class Notifier {
    private Notifier() {
    }

    /** Shows {@code message} briefly at the bottom of the current form. */
    public static void display(String message) {
        toast.Toast.makeText(com.codename1.ui.Display.getInstance().getCurrent(), message, 0).show();
    }
}
