package com.codename1.impl.android;

/**
 * Host stand-in: the Android port's implementation statics (obfuscated h_2 in the build; the port is not served
 * as classes) that com.iw.mobile.IwCareAppStub calls. E8 starts the port's context: here Codename One's JavaSE port
 * (it needs a display, e.g. Xvfb) is started once, and the activity is kept as the context; F8 forgets it; N8 is the
 * port's stop hook (nothing to do here); G7 registers the app for push
 * (Codename One's push callback); j8 keeps its push action categories.
 */
public final class h_2 {
    private static android.app.Activity activity;
    private static app.push.PushCallback[] categories;

    private h_2() {
    }

    /** Starts the port with the activity as its context (Codename One's Display, once per process). */
    public static void E8(android.app.Activity context) {
        activity = context;
        if (!com.codename1.ui.Display.isInitialized()) {
            com.codename1.ui.Display.init(null);
        }
    }

    /** The activity is destroyed: it is no longer the port's context. */
    public static void F8(android.app.Activity context) {
        if (activity == context) {
            activity = null;
        }
    }

    /** The activity stops: the JavaSE port keeps running and has nothing to release. */
    public static void N8(android.app.Activity context) {
    }

    /** The app receives push messages while the activity runs. */
    public static void G7(push.PushReceiver receiver, android.app.Activity context) {
        pushregistry.PushRegistry.registerListener(receiver);
    }

    /** The push action categories of the app (app.push.CallbackProvider), kept for the port's notifications. */
    public static void j8(app.push.CallbackProvider provider) throws java.io.IOException {
        categories = provider.getCallbacks();
    }
}
