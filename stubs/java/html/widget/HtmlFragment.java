package html.widget;

/** Framework layer: the text of one style sheet read from a page's style element (Codename One's html.CSSElement source). */
public class HtmlFragment {
    private final String text;

    HtmlFragment(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }
}
