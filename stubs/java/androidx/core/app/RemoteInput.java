package androidx.core.app;

/**
 * Stand-in: AndroidX's RemoteInput (androidx.core:core, served only as an AAR, which Maven puts on no class path):
 * the text replies of a notification, read by app.remoteinput.RemoteInputCompat (by reflection) through the
 * framework's android.app.RemoteInput (android-all).
 */
public final class RemoteInput {
    private RemoteInput() {
    }

    public static android.os.Bundle getResultsFromIntent(android.content.Intent intent) {
        return android.app.RemoteInput.getResultsFromIntent(intent);
    }
}
