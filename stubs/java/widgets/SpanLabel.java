package widgets;

/**
 * Framework layer: a multi-line text label (Codename One's SpanLabel as its peer). The container styles
 * (getStyle, l1 ...) come from ui.Component; the text block has its own style, reached through
 * {@link #getTextAllStyles} and the other names callers use for it.
 */
public class SpanLabel extends ui.Panel {
    public SpanLabel() {
        this(new com.codename1.components.SpanLabel());
    }

    public SpanLabel(String text) {
        this(new com.codename1.components.SpanLabel(text));
    }

    protected SpanLabel(com.codename1.components.SpanLabel peer) {
        super(peer);
    }

    public com.codename1.components.SpanLabel getSpanLabel() {
        return (com.codename1.components.SpanLabel) peer;
    }

    // ---- text

    public void setText(String text) {
        getSpanLabel().setText(text);
    }

    public void p9(String text) {
        setText(text);
    }

    public String getText() {
        return getSpanLabel().getText();
    }

    public String k9() {
        return getText();
    }

    // ---- icon

    public void setIcon(ui.Icon icon) {
        getSpanLabel().setIcon(icon == null ? null : icon.getPeer());
    }

    public void i(ui.Icon icon) {
        setIcon(icon);
    }

    /** Where the icon sits next to the text: "North", "South", "East" or "West". */
    public void setIconPosition(String position) {
        getSpanLabel().setIconPosition(position);
    }

    public void n9(String position) {
        setIconPosition(position);
    }

    // ---- the text block's style (all states at once)

    public styles.Style getTextAllStyles() {
        return new styles.Style(getSpanLabel().getTextAllStyles());
    }

    public styles.Style l9() {
        return getTextAllStyles();
    }

    public styles.Style getTextStyle() {
        return getTextAllStyles();
    }

    public styles.Style textStyle() {
        return getTextAllStyles();
    }

    public styles.Style getTextStyles() {
        return getTextAllStyles();
    }

    public styles.Style getLabelStyle() {
        return getTextAllStyles();
    }

    public styles.Style getDecor() {
        return getTextAllStyles();
    }
}
