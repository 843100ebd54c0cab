package layouts;

/**
 * Framework layer: a layout (Codename One's Layout as its peer). A ui.Panel built with one, or given one through
 * setLayout, lays its children out with the peer. The static helpers turn the code's components into Codename
 * One's and a container built by a layout back into the code's panel.
 */
public abstract class LayoutManager {
    private final com.codename1.ui.layouts.Layout peer;

    protected LayoutManager(com.codename1.ui.layouts.Layout peer) {
        this.peer = peer;
    }

    public com.codename1.ui.layouts.Layout getPeer() {
        return peer;
    }

    /** The peers of the code's components, in order; a null stays null (an empty border-layout region). */
    protected static com.codename1.ui.Component[] peers(ui.Component... components) {
        com.codename1.ui.Component[] out = new com.codename1.ui.Component[components.length];
        for (int i = 0; i < components.length; i++) {
            out[i] = components[i] == null ? null : components[i].getPeer();
        }
        return out;
    }

    /** The code's panel for a container that a layout's enclose method built. */
    protected static ui.Panel panel(com.codename1.ui.Container container) {
        return (ui.Panel) ui.Component.wrap(container);
    }

    /**
     * The constraint Codename One expects for one the code passes with a child: a table cell becomes its
     * TableLayout.Constraint, anything else (a border-layout region name) passes as it is.
     */
    public static Object toPeerConstraint(Object constraint) {
        if (constraint instanceof app.table.TableLayout.Cell) {
            return ((app.table.TableLayout.Cell) constraint).getPeer();
        }
        return constraint;
    }
}
