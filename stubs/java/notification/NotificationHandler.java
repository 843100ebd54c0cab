package notification;

/**
 * Framework layer: the receiver of local notifications (Codename One's notifications.LocalNotificationCallback,
 * which it is): told the id of the notification the user opened.
 */
public interface NotificationHandler extends com.codename1.notifications.LocalNotificationCallback {
    default void handleNotification(String notificationId) {
        localNotificationReceived(notificationId);
    }
}
