package android.support.v4.media.session;

/**
 * Stand-in: the support library's PlaybackStateCompat (in androidx.media:media, served only as an AAR): the media
 * action the app names, with the framework's value (android.media.session.PlaybackState, android-all).
 */
public final class PlaybackStateCompat {
    public static final long ACTION_STOP = android.media.session.PlaybackState.ACTION_STOP;

    private PlaybackStateCompat() {
    }
}
