package geometry;

/**
 * Framework layer: a margin given as one gap above and below and one to the left and right, in the style's
 * margin unit (Codename One keeps margins in the component's Style and has no class for them). A component's
 * setMargin(Padding) puts it on all its styles.
 */
public class Padding {
    private final int vertical;
    private final int horizontal;

    public Padding(int vertical, int horizontal) {
        this.vertical = vertical;
        this.horizontal = horizontal;
    }

    /** The gap above and below. */
    public int getVertical() {
        return vertical;
    }

    /** The gap to the left and right. */
    public int getHorizontal() {
        return horizontal;
    }
}
