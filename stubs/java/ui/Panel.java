package ui;

/**
 * Framework layer: the container (Codename One's Container as its peer). Children are the code's components;
 * their peers are added to this peer. Constraints are BorderLayout region strings or TableLayout cells.
 */
public class Panel extends Component implements Iterable<Component> {
    public Panel() {
        this(new com.codename1.ui.Container());
    }

    public Panel(layouts.LayoutManager layout) {
        this(new com.codename1.ui.Container(layout.getPeer()));
    }

    protected Panel(com.codename1.ui.Container peer) {
        super(peer);
    }

    public com.codename1.ui.Container getContainer() {
        return (com.codename1.ui.Container) peer;
    }

    /** A container with the given layout holding the given components (Codename One's encloseIn). */
    public static Panel createWithComponents(layouts.LayoutManager layout, Component... children) {
        Panel p = new Panel(layout);
        for (Component c : children) {
            p.add(c);
        }
        return p;
    }

    // ---- adding children

    public Panel add(Component c) {
        getContainer().add(c.getPeer());
        return this;
    }

    public Panel addComponent(Component c) {
        return add(c);
    }

    public Panel addChild(Component c) {
        return add(c);
    }

    public Panel addItem(Component c) {
        return add(c);
    }

    public Panel append(Component c) {
        return add(c);
    }

    public Panel appendComponent(Component c) {
        return add(c);
    }

    public Panel addButton(Component c) {
        return add(c);
    }

    public Panel addCell(Component c) {
        return add(c);
    }

    public Panel addPanel(Component c) {
        return add(c);
    }

    public Panel addField(Component c) {
        return add(c);
    }

    public Panel attach(Component c) {
        return add(c);
    }

    public Panel insert(Component c) {
        return add(c);
    }

    public Panel d7(Component c) {
        return add(c);
    }

    public Panel i7(Component c) {
        return add(c);
    }

    /** Adds a label with the text (Codename One's add(String)). */
    public Panel addText(String text) {
        getContainer().add(text);
        return this;
    }

    public Panel appendText(String text) {
        return addText(text);
    }

    public Panel addLabel(String text) {
        return addText(text);
    }

    /** Adds a child under a layout constraint (a BorderLayout region, a TableLayout cell ...). */
    public Panel add(Object constraint, Component c) {
        getContainer().add(layouts.LayoutManager.toPeerConstraint(constraint), c.getPeer());
        return this;
    }

    public Panel addComponent(Object constraint, Component c) {
        return add(constraint, c);
    }

    public Panel addToRegion(Object constraint, Component c) {
        return add(constraint, c);
    }

    public Panel addAt(Object constraint, Component c) {
        return add(constraint, c);
    }

    public Panel addWithConstraint(Object constraint, Component c) {
        return add(constraint, c);
    }

    public Panel addConstrained(Object constraint, Component c) {
        return add(constraint, c);
    }

    public Panel place(Object constraint, Component c) {
        return add(constraint, c);
    }

    public Panel placeInRegion(Object constraint, Component c) {
        return add(constraint, c);
    }

    public Panel placeComponent(Object constraint, Component c) {
        return add(constraint, c);
    }

    public Panel putInRegion(Object constraint, Component c) {
        return add(constraint, c);
    }

    public Panel addInRegion(Object constraint, Component c) {
        return add(constraint, c);
    }

    public Panel addRegion(Object constraint, Component c) {
        return add(constraint, c);
    }

    public Panel addWithLayout(Object constraint, Component c) {
        return add(constraint, c);
    }

    public Panel addToLayout(Object constraint, Component c) {
        return add(constraint, c);
    }

    public Panel addComponentAt(Object constraint, Component c) {
        return add(constraint, c);
    }

    public Panel addComponentToRegion(Object constraint, Component c) {
        return add(constraint, c);
    }

    public Panel setComponent(Object constraint, Component c) {
        return add(constraint, c);
    }

    public Panel e7(Object constraint, Component c) {
        return add(constraint, c);
    }

    public Panel j7(Object constraint, Component c) {
        return add(constraint, c);
    }

    public Panel addComponentWithConstraint(Object constraint, Component c) {
        return add(constraint, c);
    }

    public Panel addComponentConstrained(Object constraint, Component c) {
        return add(constraint, c);
    }

    public Panel appendAt(Object constraint, Component c) {
        return add(constraint, c);
    }

    public Panel addContent(Object constraint, Component c) {
        return add(constraint, c);
    }

    /** Adds an image (shown in a label) under a constraint. */
    public Panel add(Object constraint, Icon image) {
        getContainer().add(layouts.LayoutManager.toPeerConstraint(constraint), image.getPeer());
        return this;
    }

    public Panel f7(Object constraint, Icon image) {
        return add(constraint, image);
    }

    public Panel addImage(Object constraint, Icon image) {
        return add(constraint, image);
    }

    public Panel addImageAt(Object constraint, Icon image) {
        return add(constraint, image);
    }

    public Panel placeImage(Object constraint, Icon image) {
        return add(constraint, image);
    }

    public Panel addIcon(Object constraint, Icon image) {
        return add(constraint, image);
    }

    public Panel addComponentAt(Object constraint, Icon image) {
        return add(constraint, image);
    }

    /** Inserts a child at a position. */
    public Panel insert(int index, Component c) {
        getContainer().addComponent(index, c.getPeer());
        return this;
    }

    public Panel insertAt(int index, Component c) {
        return insert(index, c);
    }

    public Panel insertComponent(int index, Component c) {
        return insert(index, c);
    }

    public Panel h7(int index, Component c) {
        return insert(index, c);
    }

    // ---- reading children

    public Component getComponentAt(int index) {
        return wrap(getContainer().getComponentAt(index));
    }

    public Component getComponent(int index) {
        return getComponentAt(index);
    }

    public Component getChild(int index) {
        return getComponentAt(index);
    }

    public Component V7(int index) {
        return getComponentAt(index);
    }

    /** The deepest child at a point (absolute coordinates, as events give them). */
    public Component getComponentAt(int x, int y) {
        return wrap(getContainer().getComponentAt(x, y));
    }

    public Component W7(int x, int y) {
        return getComponentAt(x, y);
    }

    public Component getChildAt(int x, int y) {
        return getComponentAt(x, y);
    }

    public int getComponentCount() {
        return getContainer().getComponentCount();
    }

    public int X7() {
        return getComponentCount();
    }

    public int getChildCount() {
        return getComponentCount();
    }

    /** The position of a child, or -1. */
    public int getComponentIndex(Component c) {
        return getContainer().getComponentIndex(c.getPeer());
    }

    public int Y7(Component c) {
        return getComponentIndex(c);
    }

    /** The children, as the code's components (for-each over a panel). */
    @Override
    public java.util.Iterator<Component> iterator() {
        java.util.List<Component> children = new java.util.ArrayList<>();
        for (com.codename1.ui.Component c : getContainer()) {
            children.add(wrap(c));
        }
        return children.iterator();
    }

    // ---- removing children

    public void removeAll() {
        getContainer().removeAll();
    }

    public void B8() {
        removeAll();
    }

    public void removeAllComponents() {
        removeAll();
    }

    public void clearContent() {
        removeAll();
    }

    /** Takes an unused varargs parameter: a dialog declares a static clear() of its own. */
    public void clear(Object... unused) {
        removeAll();
    }

    public void removeComponent(Component c) {
        getContainer().removeComponent(c.getPeer());
    }

    public void remove(Component c) {
        removeComponent(c);
    }

    public void C8(Component c) {
        removeComponent(c);
    }

    // ---- layout

    public void setLayout(layouts.LayoutManager layout) {
        getContainer().setLayout(layout.getPeer());
    }

    public void V8(layouts.LayoutManager layout) {
        setLayout(layout);
    }

    /** Lays the children out again after changes. */
    @Override
    public void revalidate() {
        getContainer().revalidate();
    }

    public void h() {
        revalidate();
    }

    /** Repaints; children added since the last layout are laid out before the next paint. */
    @Override
    public void repaint() {
        getContainer().revalidateLater();
        super.repaint();
    }

    public void refreshLayout() {
        revalidate();
    }

    public void invalidateLayout() {
        revalidate();
    }

    public void resetLayout() {
        revalidate();
    }

    public void layoutContainer() {
        revalidate();
    }

    public void validate() {
        revalidate();
    }

    public void reset() {
        revalidate();
    }

    /** Takes an unused varargs parameter: some screens declare a private or protected refresh() of their own. */
    public void refresh(Object... unused) {
        revalidate();
    }

    public void hideProgress() {
        revalidate();
    }

    public void hideLoading() {
        revalidate();
    }

    public void hide() {
        revalidate();
    }

    public void revalidateAll() {
        revalidate();
    }

    public void O8() {
        revalidate();
    }

    /** Moves the children to their new places in an animation of the given length (milliseconds). */
    public void animateLayout(int millis) {
        getContainer().animateLayout(millis);
    }

    public void p7(int millis) {
        animateLayout(millis);
    }

    /** Whether the preferred size is computed again on the next layout (false keeps the last one). */
    public void setShouldCalcPreferredSize(boolean calc) {
        getContainer().setShouldCalcPreferredSize(calc);
    }

    public void q6(boolean calc) {
        setShouldCalcPreferredSize(calc);
    }

    /** Lays out again even when nothing was marked as changed. */
    public void forceRevalidate() {
        getContainer().forceRevalidate();
    }

    public void Q7() {
        forceRevalidate();
    }

    public void relayout() {
        forceRevalidate();
    }

    // ---- scrolling (the twins show these readable names for setScrollableY/X)

    public void setScrollableY(boolean scrollable) {
        getContainer().setScrollableY(scrollable);
    }

    public void b9(boolean scrollable) {
        setScrollableY(scrollable);
    }

    public void show9thButton(boolean scrollable) {
        setScrollableY(scrollable);
    }

    public void setScrollable(boolean scrollable) {
        setScrollableY(scrollable);
    }

    public void setOpaque(boolean scrollable) {
        setScrollableY(scrollable);
    }

    public void setFilled(boolean scrollable) {
        setScrollableY(scrollable);
    }

    public void setExpandWidth(boolean scrollable) {
        setScrollableY(scrollable);
    }

    public void setScrollableX(boolean scrollable) {
        getContainer().setScrollableX(scrollable);
    }

    public void a9(boolean scrollable) {
        setScrollableX(scrollable);
    }

    public void setExpandHeight(boolean scrollable) {
        setScrollableX(scrollable);
    }

    public void setFitContent(boolean scrollable) {
        setScrollableX(scrollable);
    }

    public void setAutoHeight(boolean scrollable) {
        setScrollableX(scrollable);
    }

    public void setFixedHeight(boolean scrollable) {
        setScrollableX(scrollable);
    }

    public void setBordered(boolean scrollable) {
        setScrollableX(scrollable);
    }

    /** On containers the twins use this name for setScrollableX (a container takes no focus itself). */
    @Override
    public void setFocusable(boolean scrollable) {
        setScrollableX(scrollable);
    }

    public void setScrollbarVisible(boolean visible) {
        setScrollVisible(visible);
    }

    public void scrollComponentToVisible(Component c) {
        getContainer().scrollComponentToVisible(c.getPeer());
    }

    public void Q8(Component c) {
        scrollComponentToVisible(c);
    }

    public void setSelectedRow(Component c) {
        scrollComponentToVisible(c);
    }

    // ---- preferred size (the obfuscated names follow Codename One's order: Z5 = setPreferredH, c6 = setPreferredW)

    public void setPreferredH(int height) {
        getContainer().setPreferredH(height);
    }

    public void Z5(int height) {
        setPreferredH(height);
    }

    public void setPreferredW(int width) {
        getContainer().setPreferredW(width);
    }

    public void c6(int width) {
        setPreferredW(width);
    }
}
