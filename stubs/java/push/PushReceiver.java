package push;

/**
 * Framework layer: the receiver of push messages (Codename One's push.PushCallback, which it is): push,
 * registeredForPush, pushRegistrationError. The app's lifecycle class is registered as one when it is.
 */
public interface PushReceiver extends com.codename1.push.PushCallback {
}
