package html;

import java.util.Vector;

/**
 * Framework layer: an element of a parsed XML/HTML document (Codename One's xml.Element, which it is, so that
 * html.HtmlParser's Codename One parser builds the tree from it and subclasses). Attributes, text and the
 * descendants by tag name are Codename One's.
 */
public class HtmlElement extends com.codename1.xml.Element {
    protected HtmlElement() {
    }

    public HtmlElement(String tagName) {
        super(tagName);
    }

    /** A text element holding {@code text} when {@code isTextElement}, else an element named {@code text}. */
    public HtmlElement(String text, boolean isTextElement) {
        super(text, isTextElement);
    }

    public String c(String name) {
        return getAttribute(name);
    }

    public int r(String name, String value) {
        return setAttribute(name, value);
    }

    /** The elements with the tag below this one, at any depth (Element.getDescendantsByTagName). */
    public Vector getElementsByTagName(String tagName) {
        return getDescendantsByTagName(tagName);
    }

    public Vector getElementsByTag(String tagName) {
        return getElementsByTagName(tagName);
    }

    public Vector h(String tagName) {
        return getElementsByTagName(tagName);
    }

    /** The elements with the tag below this one, down to {@code depth} levels. */
    public Vector getElementsByTagName(String tagName, int depth) {
        return getDescendantsByTagName(tagName, depth);
    }

    public Vector i(String tagName, int depth) {
        return getElementsByTagName(tagName, depth);
    }
}
