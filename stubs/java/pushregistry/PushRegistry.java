package pushregistry;

/** Framework layer: where the port delivers push messages (Codename One's CodenameOneImplementation.setPushCallback). */
public final class PushRegistry {
    private PushRegistry() {
    }

    /** Makes {@code receiver} the one that the port tells of push messages and registrations. */
    public static void registerListener(push.PushReceiver receiver) {
        com.codename1.impl.CodenameOneImplementation.setPushCallback(receiver);
    }
}
