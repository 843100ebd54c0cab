package html.widget;

/**
 * Framework layer: an element of a parsed HTML page (Codename One's html.HTMLElement); its type is the
 * Codename One tag id (HTMLElement.TAG_*, -1 for an unsupported tag).
 */
public class HtmlToken extends html.HtmlElement {
    private final int type;

    public HtmlToken(String tagName) {
        super(tagName);
        type = new com.codename1.ui.html.HTMLElement(tagName).getTagId();
    }

    /** A text node when {@code text} is true ({@code tagName} is then the text). */
    public HtmlToken(String tagName, boolean text) {
        super(tagName, text);
        type = new com.codename1.ui.html.HTMLElement(tagName, text).getTagId();
    }

    public int getType() {
        return type;
    }
}
