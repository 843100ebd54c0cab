package app.ui;

/** Framework layer: a pane that shows an HTML page (Codename One's components.WebBrowser as its peer). */
public class HtmlPane extends ui.Panel {
    public HtmlPane() {
        this(new com.codename1.components.WebBrowser());
    }

    protected HtmlPane(com.codename1.components.WebBrowser peer) {
        super(peer);
    }

    public com.codename1.components.WebBrowser getBrowser() {
        return (com.codename1.components.WebBrowser) peer;
    }

    /** Shows the page {@code html}; relative links resolve against {@code baseUrl} (may be null). */
    public void setPage(String html, String baseUrl) {
        getBrowser().setPage(html, baseUrl);
    }

    public void setHtml(String html, String baseUrl) {
        setPage(html, baseUrl);
    }

    public void o9(String html, String baseUrl) {
        setPage(html, baseUrl);
    }
}
