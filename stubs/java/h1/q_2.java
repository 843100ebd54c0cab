package h1;

/** Framework layer: Codename One's ComponentSelector under its obfuscated name; the behaviour is ui.Styler's. */
public class q_2 extends ui.Styler {
    private q_2(com.codename1.ui.ComponentSelector peer) {
        super(peer);
    }

    /** The selection of one component (Codename One's $(component)). */
    public static q_2 b(ui.Component component) {
        return new q_2(com.codename1.ui.ComponentSelector.select(component.getPeer()));
    }

    public q_2 D() {
        selectAllStyles();
        return this;
    }

    public q_2 K(int color) {
        setFgColor(color);
        return this;
    }

    public q_2 N(char icon, float size) {
        setMaterialIcon(icon, size);
        return this;
    }

    public q_2 O(ui.Icon icon) {
        setIcon(icon);
        return this;
    }

    public q_2 Q(int gap) {
        setGap(gap);
        return this;
    }

    /** The first selected component, as the code's type. */
    public <T extends ui.Component> T i(Class<T> type) {
        return type.cast(asComponent());
    }
}
