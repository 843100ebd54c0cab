package ui;

/**
 * Framework layer: a selection of components styled together (Codename One's ComponentSelector as its peer).
 * Each setter applies to every selected component and returns the selection.
 */
public class Styler {
    private final com.codename1.ui.ComponentSelector peer;

    protected Styler(com.codename1.ui.ComponentSelector peer) {
        this.peer = peer;
    }

    public com.codename1.ui.ComponentSelector getPeer() {
        return peer;
    }

    public static Styler select(Component... components) {
        return new Styler(com.codename1.ui.ComponentSelector.select(peers(components)));
    }

    static com.codename1.ui.Component[] peers(Component... components) {
        com.codename1.ui.Component[] peers = new com.codename1.ui.Component[components.length];
        for (int i = 0; i < components.length; i++) {
            peers[i] = components[i].getPeer();
        }
        return peers;
    }

    /** Later setters change all four states (selected, pressed ...) instead of the current one. */
    public Styler selectAllStyles() {
        peer.selectAllStyles();
        return this;
    }

    public Styler setBgColor(int color) {
        peer.setBgColor(color);
        return this;
    }

    public Styler setFgColor(int color) {
        peer.setFgColor(color);
        return this;
    }

    public Styler setBgTransparency(int transparency) {
        peer.setBgTransparency(transparency);
        return this;
    }

    public Styler setOpacity(int opacity) {
        peer.setOpacity(opacity);
        return this;
    }

    public Styler setBorder(styles.Border border) {
        peer.setBorder(border.getPeer());
        return this;
    }

    public Styler setFont(Font font) {
        peer.setFont(font.getPeer());
        return this;
    }

    public Styler setIcon(Icon icon) {
        peer.setIcon(icon.getPeer());
        return this;
    }

    /** A material design icon of the given size (millimetres) on the selected labels. */
    public Styler setMaterialIcon(char icon, float size) {
        peer.setMaterialIcon(icon, size);
        return this;
    }

    /** The gap between icon and text of the selected labels. */
    public Styler setGap(int gap) {
        peer.setGap(gap);
        return this;
    }

    /** The first selected component. */
    public Component asComponent() {
        return Component.wrap(peer.asComponent());
    }

    /** The first selected component, as the code's type {@code type}. */
    public <T extends Component> T asComponent(Class<T> type) {
        return type.cast(asComponent());
    }

    /** The style of the first selected component. */
    public styles.Style getStyle() {
        return new styles.Style(peer.getStyle());
    }
}
