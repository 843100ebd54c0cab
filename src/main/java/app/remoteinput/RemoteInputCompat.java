/*
 * Reads remote input results from an Intent by calling androidx RemoteInput.getResultsFromIntent
 * through reflection; isAvailable always reports true.
 */
package app.remoteinput;

import android.content.Intent;
import android.os.Bundle;

import androidx.core.app.RemoteInput;

import java.lang.reflect.Method;

public class RemoteInputCompat {
    public static boolean isAvailable() {
        return true;
    }

    public static Class getRemoteInputClass() {
        return RemoteInput.class;
    }
    public static Bundle getResults(Intent intent) {
        try {
            Method method = getRemoteInputClass().getMethod("getResultsFromIntent", Intent.class);
            // The receiver is null because the method is static; any failure is rethrown inside a
            // RuntimeException.
            return (Bundle) method.invoke(null, intent);
        } catch (Throwable t) {
            throw new RuntimeException(t);
        }
    }
}
