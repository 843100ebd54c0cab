package html.widget;

/**
 * Framework layer: reads the style sheet inside a page's style element (the part of Codename One's
 * html.CSSParser, which is not public, that the page parser uses).
 */
public class CSSParser {
    private static final CSSParser INSTANCE = new CSSParser();

    private CSSParser() {
    }

    public static CSSParser current() {
        return INSTANCE;
    }

    /**
     * Reads from {@code in} up to and including the closing style tag and returns the text before it.
     * {@code stream}, {@code document} and {@code pageUrl} are the page's, for style sheets that load others.
     */
    public HtmlFragment parseFragment(java.io.Reader in, java.io.InputStream stream, HtmlDocument document, String pageUrl)
            throws java.io.IOException {
        final String end = "</style>";
        StringBuilder text = new StringBuilder();
        int c;
        while ((c = in.read()) != -1) {
            text.append((char) c);
            int start = text.length() - end.length();
            if (start >= 0 && text.substring(start).equalsIgnoreCase(end)) {
                text.setLength(start);
                break;
            }
        }
        return new HtmlFragment(text.toString());
    }
}
