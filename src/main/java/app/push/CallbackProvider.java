/*
 * Supplies an array of PushCallback objects through getCallbacks.
 */
package app.push;

public interface CallbackProvider {
    PushCallback[] getCallbacks();
}
