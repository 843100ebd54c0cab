package layouts;

/**
 * Framework layer: a layered layout (Codename One's LayeredLayout). Every child fills the whole panel, one above
 * the other; the code uses it for panels that hold a single child.
 */
public class DefaultLayout extends LayoutManager {
    public DefaultLayout() {
        super(new com.codename1.ui.layouts.LayeredLayout());
    }
}
