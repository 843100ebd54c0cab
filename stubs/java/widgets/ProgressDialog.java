package widgets;

/**
 * Framework layer: the status bar at the bottom of the screen that reports the steps of a long task
 * (Codename One's components.ToastBar as its peer).
 */
public class ProgressDialog {
    private static ProgressDialog instance;

    private final com.codename1.components.ToastBar peer;

    private ProgressDialog(com.codename1.components.ToastBar peer) {
        this.peer = peer;
    }

    public static ProgressDialog getInstance() {
        if (instance == null) {
            instance = new ProgressDialog(com.codename1.components.ToastBar.getInstance());
        }
        return instance;
    }

    public com.codename1.components.ToastBar getPeer() {
        return peer;
    }

    /** A new status line with a progress indicator; it shows once a message is set and advanced. */
    public Step createStep() {
        com.codename1.components.ToastBar.Status status = peer.createStatus();
        status.setShowProgressIndicator(true);
        return new Step(status);
    }

    /** One status line (Codename One's ToastBar.Status). */
    public static class Step {
        private final com.codename1.components.ToastBar.Status status;

        Step(com.codename1.components.ToastBar.Status status) {
            this.status = status;
        }

        public void setMessage(String message) {
            status.setMessage(message);
        }

        /** Shows the step's current message. */
        public void advance() {
            status.show();
        }

        /** Removes the status line. */
        public void close() {
            status.clear();
        }
    }
}
