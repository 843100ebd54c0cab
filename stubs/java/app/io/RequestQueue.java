package app.io;

/** Framework layer: the network queue (Codename One's io.NetworkManager as its peer) that runs HttpRequests. */
public class RequestQueue {
    private static RequestQueue instance;

    private final com.codename1.io.NetworkManager peer;

    private RequestQueue(com.codename1.io.NetworkManager peer) {
        this.peer = peer;
    }

    public static synchronized RequestQueue getInstance() {
        if (instance == null) {
            instance = new RequestQueue(com.codename1.io.NetworkManager.getInstance());
        }
        return instance;
    }

    public static RequestQueue y() {
        return getInstance();
    }

    public com.codename1.io.NetworkManager getPeer() {
        return peer;
    }

    /** Runs the request and returns when it is done (the calling thread waits; the screen stays live). */
    public void addAndWait(HttpRequest request) {
        peer.addToQueueAndWait(request.getPeer());
    }

    /** Queues the request and returns at once (NetworkManager.addToQueue). */
    public void r(HttpRequest request) {
        peer.addToQueue(request.getPeer());
    }
}
