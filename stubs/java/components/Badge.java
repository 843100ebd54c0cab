package components;

/**
 * Framework layer: a floating action button or a badge (Codename One's components.FloatingActionButton as
 * its peer). A button made with {@link #v8} opens its sub buttons ({@link #x8}) when tapped; a badge made
 * with {@link #create} shows a short text over a container it is bound to.
 */
public class Badge extends ui.Button {
    protected Badge(com.codename1.components.FloatingActionButton peer) {
        super(peer);
    }

    public com.codename1.components.FloatingActionButton getFab() {
        return (com.codename1.components.FloatingActionButton) peer;
    }

    // ---- factories

    /** A badge showing {@code text}. */
    public static Badge create(String text) {
        return new Badge(com.codename1.components.FloatingActionButton.createBadge(text));
    }

    public static Badge u8(String text) {
        return create(text);
    }

    /** A floating action button showing the material icon {@code icon}. */
    public static Badge createFab(char icon) {
        return new Badge(com.codename1.components.FloatingActionButton.createFAB(icon));
    }

    public static Badge v8(char icon) {
        return createFab(icon);
    }

    /** Adds a sub button, shown with its text when this button is tapped; returns it. */
    public Badge createSubFab(char icon, String text) {
        return new Badge(getFab().createSubFAB(icon, text));
    }

    public Badge x8(char icon, String text) {
        return createSubFab(icon, text);
    }

    // ---- placing the button over a container

    /** Places the button over {@code content} at its default corner; returns the container to add. */
    public ui.Panel bindToContainer(ui.Panel content) {
        return (ui.Panel) ui.Component.wrap(getFab().bindFabToContainer(content.getPeer()));
    }

    public ui.Panel s8(ui.Panel content) {
        return bindToContainer(content);
    }

    public ui.Panel wrap(ui.Panel content) {
        return bindToContainer(content);
    }

    /**
     * Places the button over {@code content} with the given alignments (Component.LEFT/RIGHT/CENTER and
     * TOP/BOTTOM); returns the container to add.
     */
    public ui.Panel bindToContainer(ui.Panel content, int orientation, int valign) {
        return (ui.Panel) ui.Component.wrap(getFab().bindFabToContainer(content.getPeer(), orientation, valign));
    }

    public ui.Panel t8(ui.Panel content, int orientation, int valign) {
        return bindToContainer(content, orientation, valign);
    }

    public ui.Panel wrap(ui.Panel content, int orientation, int valign) {
        return bindToContainer(content, orientation, valign);
    }

    public ui.Panel bindTo(ui.Panel content, int orientation, int valign) {
        return bindToContainer(content, orientation, valign);
    }

    public styles.Style getBadgeStyle() {
        return getStyle();
    }
}
