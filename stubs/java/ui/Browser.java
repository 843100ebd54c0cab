package ui;

/**
 * Framework layer: a web view (Codename One's BrowserComponent as its peer). Subclasses override Q9/u9 (or
 * their readable names) and call super.
 */
public class Browser extends Panel {
    public Browser() {
        this(new com.codename1.ui.BrowserComponent());
    }

    protected Browser(com.codename1.ui.BrowserComponent peer) {
        super(peer);
    }

    public com.codename1.ui.BrowserComponent getBrowserPeer() {
        return (com.codename1.ui.BrowserComponent) peer;
    }

    /** Shows the html, resolving relative links against baseUrl (may be null). */
    public void Q9(String html, String baseUrl) {
        getBrowserPeer().setPage(html, baseUrl);
    }

    public void setContent(String html, String baseUrl) {
        Q9(html, baseUrl);
    }

    public void setProperty(String html, String baseUrl) {
        Q9(html, baseUrl);
    }

    /** Loads the page at the URL. */
    public void setURL(String url) {
        getBrowserPeer().setURL(url);
    }

    /** Listens for a page event ("onLoad", "onStart", "onError" ...). */
    public void u9(String event, events.ActionListener l) {
        getBrowserPeer().addWebEventListener(event, events.ActionListener.toPeer(l));
    }

    public void addEventListener(String event, events.ActionListener l) {
        u9(event, l);
    }

    /** Whether the page can be zoomed with two fingers. */
    public void R9(boolean enabled) {
        getBrowserPeer().setPinchToZoomEnabled(enabled);
    }

    public void setReady(boolean enabled) {
        R9(enabled);
    }

    public void setAutoResize(boolean enabled) {
        R9(enabled);
    }

    /** A reference to a JavaScript value handed back by the page (Codename One's BrowserComponent.JSRef). */
    public static class JSRef {
        private final com.codename1.ui.BrowserComponent.JSRef peer;

        public JSRef(com.codename1.ui.BrowserComponent.JSRef peer) {
            this.peer = peer;
        }

        public com.codename1.ui.BrowserComponent.JSRef getPeer() {
            return peer;
        }
    }
}
