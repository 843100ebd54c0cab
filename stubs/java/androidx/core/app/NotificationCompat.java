/*
 * Forwards each setter to the framework's Notification.Builder; unlike AndroidX's Builder, this
 * stub has no build(), and its constructor needs API 26, which AndroidX's does not.
 */
package androidx.core.app;

/**
 * Stand-in: AndroidX's NotificationCompat (androidx.core:core, served only as an AAR, which Maven puts on no class
 * path): its Builder over the framework's android.app.Notification.Builder (android-all), with the setters
 * app.media.MediaNotificationHelper calls.
 */
public final class NotificationCompat {
    public static final int VISIBILITY_PUBLIC = android.app.Notification.VISIBILITY_PUBLIC;

    private NotificationCompat() {
    }

    public static class Builder {
        private final android.app.Notification.Builder builder;

        public Builder(android.content.Context context, String channelId) {
            builder = new android.app.Notification.Builder(context, channelId);
        }

        public Builder setContentTitle(CharSequence title) {
            builder.setContentTitle(title);
            return this;
        }

        public Builder setContentText(CharSequence text) {
            builder.setContentText(text);
            return this;
        }

        public Builder setSubText(CharSequence text) {
            builder.setSubText(text);
            return this;
        }

        public Builder setLargeIcon(android.graphics.Bitmap icon) {
            builder.setLargeIcon(icon);
            return this;
        }

        public Builder setContentIntent(android.app.PendingIntent intent) {
            builder.setContentIntent(intent);
            return this;
        }

        public Builder setDeleteIntent(android.app.PendingIntent intent) {
            builder.setDeleteIntent(intent);
            return this;
        }

        public Builder setVisibility(int visibility) {
            builder.setVisibility(visibility);
            return this;
        }
    }
}
