package app.media;

import android.content.Context;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import androidx.core.app.NotificationCompat;
import androidx.media.session.MediaButtonReceiver;

public class MediaNotificationHelper {
    /**
     * Returns null when the session has no controller, metadata or description, so callers must
     * check for null before building. Clicking the notification opens the session activity.
     * Swiping it away sends a stop media-button action.
     */
    public static NotificationCompat.Builder buildMediaNotification(Context context, MediaSessionCompat mediaSessionCompat) {
        // Le trae los datos de la canci贸n que est谩 sonando.
        MediaControllerCompat controller = mediaSessionCompat.getController();
        if (controller == null) {
            return null;
        }
        MediaMetadataCompat mediaMetadata = controller.getMetadata();
        if (mediaMetadata == null) {
            return null;
        }
        MediaDescriptionCompat description = mediaMetadata.getDescription();
        if (description == null) {
            return null;
        }

        // Constructs the builder for the notification
        NotificationCompat.Builder builder =
                new NotificationCompat.Builder(context, "media_playback_channel");

            // Add the metadata for the currently playing track
            // Carga los datos de la canci贸n y el cover para la notificaci贸n.
        builder.setContentTitle(description.g())
               .setContentText(description.f())
               .setSubText(description.b())
               .setLargeIcon(description.getIconBitmap())

            // Enable launching the player by clicking the notification
            .setContentIntent(controller.getSessionActivity())

            // Stop the service when the notification is swiped away
            .setDeleteIntent(
                    MediaButtonReceiver.buildMediaButtonPendingIntent(context, PlaybackStateCompat.ACTION_STOP)
            )

            // Make the notification visible on the lockscreen
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC);

        // The builder targets channel "media_playback_channel". On Android 8.0 and later, that
        // channel must be created before posting or the notification is not shown.
        return builder;
    }
}
