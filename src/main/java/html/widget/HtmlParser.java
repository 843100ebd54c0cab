/*
 * Parser for the widget layer: it builds HtmlToken elements, adds two named entities and matches
 * tags case-sensitively. Entities are decoded through EntityDecoder first, with the base class as
 * a fallback. Void tags are treated as having no closing tag. When scripting is enabled on the
 * paired document, the content of tokens of type 54 goes to CSSParser as a fragment. setComponent
 * must pair the parser with a document before parsing, because parseTagContent reads component.
 */
package html.widget;

import html.HtmlElement;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;

public class HtmlParser extends html.HtmlParser {
    /**
     * Matched exactly against tag names by isEmptyTag, since matching is case-sensitive.
     */
    private static String[] VOID_ELEMENTS = new String[]{ "br", "link", "meta", "base", "area", "basefont", "col", "frame", "hr", "img", "input", "isindex", "param" };
    HtmlDocument component;

    public HtmlParser() {
        addCharEntity("bull", 8226);
        addCharEntity("euro", 8364);
        setCaseSensitive(true);
    }

    @Override
    protected String convertCharEntity(String s) {
        try {
            // Names that EntityDecoder rejects with IllegalArgumentException fall back to the base
            // class's entity table.
            return EntityDecoder.decode(s, true, null);
        } catch (IllegalArgumentException e) {
            return super.convertCharEntity(s);
        }
    }

    @Override
    protected HtmlElement createElement(String tagName) {
        return new HtmlToken(tagName);
    }

    @Override
    protected HtmlElement createTextElement(String tagName) {
        return new HtmlToken(tagName, true);
    }

    @Override
    protected String getStandardName() {
        return "XHTML-MP 1.0";
    }

    @Override
    protected boolean isEmptyTag(String name) {
        boolean isVoid = false;
        // Linear scan that stops at the first match; "br" returns true and "BR" returns false.
        for (int i = 0; i < VOID_ELEMENTS.length && !isVoid; i++) {
            if (name.equals(VOID_ELEMENTS[i])) {
                isVoid = true;
            }
        }

        return isVoid;
    }

    @Override
    protected boolean isSupported(HtmlElement e) {
        // A type of -1 marks a tag name that no token type is known for.
        return ((HtmlToken) e).getType() != -1;
    }

    @Override
    protected void parseTagContent(HtmlElement element, Reader in) throws IOException {
        // Any other token, or any token when scripting is off, is parsed the usual way.
        if (component.scriptingEnabled && ((HtmlToken) element).getType() == 54) {
            HtmlFragment fragment = CSSParser.current().parseFragment(in, null, component, null);
            component.addFragment(fragment);
        } else {
            super.parseTagContent(element, in);
        }
    }

    @Override
    protected boolean shouldEvaluate(HtmlElement e) {
        // True for every supported token, and also for an unsupported one unless its tag is script
        // in any case.
        return ((HtmlToken) e).getType() != -1 ||
            !e.getTagName().equalsIgnoreCase("script");
    }

    public HtmlToken parse(InputStreamReader in) {
        return (HtmlToken) super.parseContent(in);
    }

    void setComponent (HtmlDocument component) {
        // A parser pairs with one document at a time; passing null releases it, and then a new
        // document can be set.
        if (component != null && this.component != null) {
            throw new IllegalStateException(
                "This HTMLParser is already paired with an HTMLComponent");
        }

        this.component = component;
    }
}
