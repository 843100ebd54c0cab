package html;

import java.io.IOException;
import java.io.Reader;

/**
 * Framework layer: an XML/HTML parser (Codename One's xml.XMLParser, which it is). It builds its tree of
 * html.HtmlElement; subclasses shape it through the hooks createElement, createTextElement, getStandardName,
 * isSupported, shouldEvaluate and parseTagContent (Codename One's createNewElement ... under the code's names
 * and element type), and through Codename One's isEmptyTag, convertCharEntity and addCharEntity.
 */
public class HtmlParser extends com.codename1.xml.XMLParser {
    /** The document read from {@code in}: its root element. */
    @Override
    public HtmlElement parse(Reader in) {
        return (HtmlElement) super.parse(in);
    }

    public HtmlElement m(Reader in) {
        return parse(in);
    }

    protected HtmlElement parseContent(Reader in) {
        return parse(in);
    }

    protected HtmlElement createElement(String tagName) {
        return new HtmlElement(tagName);
    }

    protected HtmlElement createTextElement(String text) {
        return new HtmlElement(text, true);
    }

    protected String getStandardName() {
        return super.getSupportedStandardName();
    }

    protected boolean isSupported(HtmlElement e) {
        return super.isSupported(e);
    }

    protected boolean shouldEvaluate(HtmlElement e) {
        return super.shouldEvaluate(e);
    }

    protected void parseTagContent(HtmlElement element, Reader in) throws IOException {
        super.parseTagContent(element, in);
    }

    // Codename One's hooks, handed on to the code's.

    @Override
    protected final com.codename1.xml.Element createNewElement(String tagName) {
        return createElement(tagName);
    }

    @Override
    protected final com.codename1.xml.Element createNewTextElement(String text) {
        return createTextElement(text);
    }

    @Override
    protected final String getSupportedStandardName() {
        return getStandardName();
    }

    @Override
    protected final boolean isSupported(com.codename1.xml.Element e) {
        return isSupported((HtmlElement) e);
    }

    @Override
    protected final boolean shouldEvaluate(com.codename1.xml.Element e) {
        return shouldEvaluate((HtmlElement) e);
    }

    @Override
    protected final void parseTagContent(com.codename1.xml.Element element, Reader in) throws IOException {
        parseTagContent((HtmlElement) element, in);
    }
}
