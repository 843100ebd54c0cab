package layouts;

/**
 * Framework layer: a flow layout (Codename One's FlowLayout). Children stand in a row and wrap to the next line
 * when the row is full. {@code new FlowLayout(4)} centres each line.
 */
public class FlowLayout extends LayoutManager {
    public FlowLayout() {
        super(new com.codename1.ui.layouts.FlowLayout());
    }

    /** align: a Component alignment constant (1 left, 3 right, 4 centre). */
    public FlowLayout(int align) {
        super(new com.codename1.ui.layouts.FlowLayout(align));
    }

    /** A panel with the components flowing from the left. */
    public static ui.Panel encloseIn(ui.Component... components) {
        return panel(com.codename1.ui.layouts.FlowLayout.encloseIn(peers(components)));
    }

    /** A panel with the components flowing, each line centred. */
    public static ui.Panel encloseCenter(ui.Component... components) {
        return panel(com.codename1.ui.layouts.FlowLayout.encloseCenter(peers(components)));
    }

    // Other names.
    public static ui.Panel of(ui.Component... components) { return encloseIn(components); }
    public static ui.Panel m(ui.Component... components) { return encloseCenter(components); }
}
