package html.widget;

/**
 * Framework layer: the listener an HtmlDocumentLoader reports a loaded document to (Codename One's
 * html.IOCallback). The code declares it only as a parameter type; no caller reports through it.
 */
public interface HtmlLoadListener {
}
