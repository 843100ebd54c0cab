package ui;

/**
 * Framework layer: the label (Codename One's Label as its peer), despite its name. A label has no action event
 * in Codename One; addActionListener and its aliases listen for a tap (pointer release), and Button (its
 * subclass) replaces them with real action listeners.
 */
public class Button2 extends Component {
    private boolean routingText;
    private boolean tapTakesFocus;

    public Button2() {
        this(new com.codename1.ui.Label());
    }

    public Button2(String text) {
        this(new com.codename1.ui.Label(text));
    }

    public Button2(String text, Icon icon) {
        this(new com.codename1.ui.Label(text, icon == null ? null : icon.getPeer()));
    }

    public Button2(Icon icon) {
        this(new com.codename1.ui.Label(icon == null ? null : icon.getPeer()));
    }

    protected Button2(com.codename1.ui.Label peer) {
        super(peer);
    }

    public com.codename1.ui.Label getLabelPeer() {
        return (com.codename1.ui.Label) peer;
    }

    /** The readable callers' name for the text (getLabel/setLabel). */
    public String getLabel() {
        return getText();
    }

    // ---- text (subclasses override setText or J7; a call under either name reaches the override)

    public void setText(String text) {
        routeText("setText", text);
    }

    public void J7(String text) {
        routeText("J7", text);
    }

    public void setCaption(String text) {
        setText(text);
    }

    public void setLabel(String text) {
        setText(text);
    }

    private void routeText(String called, String text) {
        String other = called.equals("J7") ? "setText" : "J7";
        if (!routingText && Overrides.below(getClass(), Button2.class, other, String.class)) {
            routingText = true;
            try {
                if (other.equals("J7")) {
                    J7(text);
                } else {
                    setText(text);
                }
            } finally {
                routingText = false;
            }
            return;
        }
        getLabelPeer().setText(text);
    }

    public String getText() {
        return getLabelPeer().getText();
    }

    public String g7() {
        return getText();
    }

    // ---- icon and its position

    public void setIcon(Icon icon) {
        getLabelPeer().setIcon(icon == null ? null : icon.getPeer());
    }

    public void i(Icon icon) {
        setIcon(icon);
    }

    public Icon getIcon() {
        com.codename1.ui.Image img = getLabelPeer().getIcon();
        return img == null ? null : new Icon(img);
    }

    public Icon b7() {
        return getIcon();
    }

    /** The icon shown while disabled (a plain label shows it if it is disabled when this is called). */
    public void setDisabledIcon(Icon icon) {
        com.codename1.ui.Image img = icon == null ? null : icon.getPeer();
        if (peer instanceof com.codename1.ui.Button) {
            ((com.codename1.ui.Button) peer).setDisabledIcon(img);
        } else if (!isEnabled()) {
            getLabelPeer().setIcon(img);
        }
    }

    /** Where the text sits relative to the icon (Component.LEFT 1, RIGHT 3, TOP 0, BOTTOM 2). */
    public void setTextPosition(int position) {
        getLabelPeer().setTextPosition(position);
    }

    public void K7(int position) {
        setTextPosition(position);
    }

    public void setIconPosition(int position) {
        setTextPosition(position);
    }

    public void setKind(int position) {
        setTextPosition(position);
    }

    public void setOrientation(int position) {
        setTextPosition(position);
    }

    public void setLevel(int position) {
        setTextPosition(position);
    }

    public void setStyleLevel(int position) {
        setTextPosition(position);
    }

    public void setType(int position) {
        setTextPosition(position);
    }

    public void setAnchor(int position) {
        setTextPosition(position);
    }

    public void setIconAlignment(int position) {
        setTextPosition(position);
    }

    public void setAlignment(int position) {
        setTextPosition(position);
    }

    /** The space between icon and text. */
    public void setGap(int gap) {
        getLabelPeer().setGap(gap);
    }

    public void A7(int gap) {
        setGap(gap);
    }

    public void setIconTextGap(int gap) {
        setGap(gap);
    }

    // ---- look

    public Font getFont() {
        return new Font(getLabelPeer().getStyle().getFont());
    }

    /** The style icons of this label should be drawn with (Codename One's icon style component). */
    public styles.Style getIconStyle() {
        return new styles.Style(getLabelPeer().getIconStyleComponent().getUnselectedStyle());
    }

    public styles.Style getTextStyle() {
        return getAllStyles();
    }

    public styles.Style getLabelStyle() {
        return getAllStyles();
    }

    /** Shrinks the font so the text fits the width. */
    public void setAutoSizeMode(boolean auto) {
        getLabelPeer().setAutoSizeMode(auto);
    }

    public void s7(boolean auto) {
        setAutoSizeMode(auto);
    }

    public void setToggle(boolean auto) {
        setAutoSizeMode(auto);
    }

    public void setHighlighted(boolean auto) {
        setAutoSizeMode(auto);
    }

    /** Ends text that does not fit with "...". */
    public void setEndsWith3Points(boolean points) {
        getLabelPeer().setEndsWith3Points(points);
    }

    public void x7(boolean points) {
        setEndsWith3Points(points);
    }

    /** Scrolls text that does not fit. */
    public void setTickerEnabled(boolean ticker) {
        getLabelPeer().setTickerEnabled(ticker);
    }

    public void L7(boolean ticker) {
        setTickerEnabled(ticker);
    }

    public void setEditable(boolean focusable) {
        setFocusable(focusable);
    }

    /** Redraws the label after its text or icon changed. */
    public void refresh() {
        repaint();
    }

    public void setContent(Component owner) {
        setOwner(owner);
    }

    // ---- taps

    /**
     * The code taps this label as its button (listeners, a pressed style): a tap takes the focus from the field that has
     * it, as a button's does (the field's checks on leaving it run), though the label itself takes no focus.
     */
    @Override
    void grabPointer() {
        if (!tapTakesFocus && !peer.isFocusable()) {
            tapTakesFocus = true;
            peer.addPointerPressedListener(e -> {
                com.codename1.ui.Form form = peer.getComponentForm();
                if (form != null) {
                    form.setFocused(null);
                }
            });
        }
        super.grabPointer();
    }

    public void addClickListener(events.ActionListener l) {
        addActionListener(l);
    }

    public void setActionListener(events.ActionListener l) {
        addActionListener(l);
    }

    public void setAction(events.ActionListener l) {
        addActionListener(l);
    }

    public void setOnAction(events.ActionListener l) {
        addActionListener(l);
    }

    public void addListener(events.ActionListener l) {
        addActionListener(l);
    }

    // ---- badge (a count drawn on the label's corner)

    public void setBadgeText(String text) {
        getLabelPeer().setBadgeText(text);
    }

    public void t7(String text) {
        setBadgeText(text);
    }

    public void setBadgeUIID(String uiid) {
        getLabelPeer().setBadgeUIID(uiid);
    }

    public void u7(String uiid) {
        setBadgeUIID(uiid);
    }

    /** The component whose style the badge is drawn with. */
    public Component getBadgeStyleComponent() {
        return wrap(getLabelPeer().getBadgeStyleComponent());
    }

    public Component X6() {
        return getBadgeStyleComponent();
    }
}
