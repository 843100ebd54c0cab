package com.codename1.impl.android;

/**
 * Host stand-in: Codename One's Android port activity (the port is not served as classes), the activity that
 * com.iw.mobile.IwCareAppStub extends. It is a plain android.app.Activity (android-all; Robolectric runs it in the
 * tests) with the members the stub calls: the waiting flags of a pending activity or permission result and the
 * in-app purchase hook. Codename One itself is started by h_2 (the port's context), on the JavaSE port here.
 */
public class CodenameOneActivity extends android.app.Activity {
    private boolean waitingForResult;
    private boolean waitingForPermissionResult;

    /** Whether an activity started for a result has not answered yet. */
    public boolean isWaitingForResult() {
        return waitingForResult;
    }

    public void setWaitingForResult(boolean waiting) {
        waitingForResult = waiting;
    }

    /** Whether a permission prompt has not answered yet. */
    public boolean isWaitingForPermissionResult() {
        return waitingForPermissionResult;
    }

    public void setWaitingForPermissionResult(boolean waiting) {
        waitingForPermissionResult = waiting;
    }

    /** Hands a pending activity result to the app: nothing on this host starts an activity for a result. */
    public void fireIntentResult() {
    }

    /** In-app purchases: this host has no store, so no product of its own is consumable. */
    public boolean isConsumable(String sku) {
        return false;
    }
}
