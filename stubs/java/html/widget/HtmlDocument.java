package html.widget;

/**
 * Framework layer: a component that shows an HTML page (Codename One's html.HTMLComponent as its peer).
 * Links of the page (HtmlLink) ask it to resolve, check and follow their targets.
 */
public class HtmlDocument extends ui.Panel {
    /** The first link made for the page; it gets the focus first. */
    HtmlLink firstLink;

    /** Whether style sheets of the page are read (the parser hands &lt;style&gt; content to addFragment). */
    boolean scriptingEnabled = true;

    private final java.util.List<HtmlFragment> fragments = new java.util.ArrayList<HtmlFragment>();

    public HtmlDocument() {
        this(new com.codename1.ui.html.HTMLComponent());
    }

    protected HtmlDocument(com.codename1.ui.html.HTMLComponent peer) {
        super(peer);
    }

    public com.codename1.ui.html.HTMLComponent getHtmlComponent() {
        return (com.codename1.ui.html.HTMLComponent) peer;
    }

    /** Decides whether a tapped link is followed. */
    public interface LinkListener {
        boolean onLinkClicked(HtmlDocument document, String url);
    }

    /** The page's link policy (its HTMLCallback), or null when every link is followed. */
    public LinkListener getLinkListener() {
        final com.codename1.ui.html.HTMLCallback callback = getHtmlComponent().getHTMLCallback();
        if (callback == null) {
            return null;
        }
        return (document, url) -> callback.linkClicked(document.getHtmlComponent(), url);
    }

    /** {@code href} made absolute against the page's address; absolute addresses stay as they are. */
    public String resolveUrl(String href) {
        if (href.indexOf("://") > 0 || href.startsWith("data:") || href.startsWith("javascript:")) {
            return href;
        }
        com.codename1.ui.html.DocumentInfo info = getHtmlComponent().getDocumentInfo();
        String base = info == null ? null : (info.getBaseURL() != null ? info.getBaseURL() : info.getUrl());
        if (base == null) {
            return href;
        }
        if (href.startsWith("/")) {
            int hostEnd = base.indexOf('/', base.indexOf("://") + 3);
            return (hostEnd < 0 ? base : base.substring(0, hostEnd)) + href;
        }
        int lastSlash = base.lastIndexOf('/');
        return (lastSlash < base.indexOf("://") + 3 ? base + "/" : base.substring(0, lastSlash + 1)) + href;
    }

    /** Loads and shows the page at {@code url}. */
    public void loadUrl(String url) {
        getHtmlComponent().setPage(url);
    }

    /** Scrolls to the element named {@code anchor} (an a element's name or any element's id). */
    public void scrollToAnchor(String anchor) {
        com.codename1.ui.html.HTMLElement target = findAnchor(getHtmlComponent().getDOM(), anchor);
        if (target != null) {
            getHtmlComponent().scrollToElement(target, true);
        }
    }

    private static com.codename1.ui.html.HTMLElement findAnchor(com.codename1.ui.html.HTMLElement e, String anchor) {
        if (e == null) {
            return null;
        }
        if (anchor.equals(e.getAttribute("name")) || anchor.equals(e.getAttribute("id"))) {
            return e;
        }
        for (int i = 0; i < e.getNumChildren(); i++) {
            com.codename1.ui.html.HTMLElement found = findAnchor((com.codename1.ui.html.HTMLElement) e.getChildAt(i), anchor);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Keeps a style sheet read from the page, in page order. */
    void addFragment(HtmlFragment fragment) {
        fragments.add(fragment);
    }
}
