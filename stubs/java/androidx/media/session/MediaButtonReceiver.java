package androidx.media.session;

/**
 * Stand-in: AndroidX's MediaButtonReceiver (androidx.media:media, served only as an AAR, which Maven puts on no
 * class path): the pending intent that sends a media button of a playback action to the app (android-all's Intent,
 * KeyEvent and PendingIntent). Only the stop action is named here; for another action there is none (null).
 */
public final class MediaButtonReceiver {
    private MediaButtonReceiver() {
    }

    public static android.app.PendingIntent buildMediaButtonPendingIntent(android.content.Context context, long action) {
        if (action != android.media.session.PlaybackState.ACTION_STOP) {
            return null;
        }
        int keyCode = android.view.KeyEvent.KEYCODE_MEDIA_STOP;
        android.content.Intent intent = new android.content.Intent(android.content.Intent.ACTION_MEDIA_BUTTON);
        intent.setPackage(context.getPackageName());
        intent.putExtra(android.content.Intent.EXTRA_KEY_EVENT, new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, keyCode));
        return android.app.PendingIntent.getBroadcast(context, keyCode, intent, android.app.PendingIntent.FLAG_IMMUTABLE);
    }
}
