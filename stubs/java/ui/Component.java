package ui;

/**
 * Framework layer (Codename One under the code's names): the code's component type. It holds a Codename One
 * component, its peer, and hands each call on to it. {@link #wrap} maps a peer back to the code's component.
 * The short obfuscated names (l1, v2, C6 ...) and the readable aliases are one-line members of the method
 * that does the work.
 */
public class Component {
    static final String WRAPPER = "ui.Component.wrapper";

    protected com.codename1.ui.Component peer;

    protected Component(com.codename1.ui.Component peer) {
        setPeer(peer);
    }

    protected final void setPeer(com.codename1.ui.Component peer) {
        this.peer = peer;
        peer.putClientProperty(WRAPPER, this);
    }

    /** Makes another Codename One component (a part of this one) map back to this component. */
    protected final void bindPeer(com.codename1.ui.Component other) {
        other.putClientProperty(WRAPPER, this);
    }

    public com.codename1.ui.Component getPeer() {
        return peer;
    }

    /** The peer of a component, or null. */
    static com.codename1.ui.Component peerOf(Component c) {
        return c == null ? null : c.getPeer();
    }

    /** The code's component for a peer; components the code did not make get a wrapper of the nearest type. */
    public static Component wrap(com.codename1.ui.Component c) {
        if (c == null) {
            return null;
        }
        Object w = c.getClientProperty(WRAPPER);
        if (w instanceof Component) {
            return (Component) w;
        }
        if (c instanceof com.codename1.ui.Dialog) {
            return new Dialogs((com.codename1.ui.Dialog) c);
        }
        if (c instanceof com.codename1.ui.Form) {
            return new Screen((com.codename1.ui.Form) c);
        }
        if (c instanceof com.codename1.ui.Toolbar) {
            return new Toolbar((com.codename1.ui.Toolbar) c);
        }
        if (c instanceof com.codename1.ui.Tabs) {
            return new Tabs((com.codename1.ui.Tabs) c);
        }
        if (c instanceof com.codename1.ui.BrowserComponent) {
            return new Browser((com.codename1.ui.BrowserComponent) c);
        }
        if (c instanceof com.codename1.ui.TextComponent) {
            return new TextComponent((com.codename1.ui.TextComponent) c);
        }
        if (c instanceof com.codename1.ui.Container) {
            return new Panel((com.codename1.ui.Container) c);
        }
        if (c instanceof com.codename1.ui.AutoCompleteTextField) {
            return new AutoCompleteTextField((com.codename1.ui.AutoCompleteTextField) c);
        }
        if (c instanceof com.codename1.ui.TextField) {
            return new TextField((com.codename1.ui.TextField) c);
        }
        if (c instanceof com.codename1.ui.TextArea) {
            return new TextArea((com.codename1.ui.TextArea) c);
        }
        if (c instanceof com.codename1.ui.CheckBox) {
            return new CheckBox((com.codename1.ui.CheckBox) c);
        }
        if (c instanceof com.codename1.ui.RadioButton) {
            return new RadioButton((com.codename1.ui.RadioButton) c);
        }
        if (c instanceof com.codename1.ui.Button) {
            return new Button((com.codename1.ui.Button) c);
        }
        if (c instanceof com.codename1.ui.Label) {
            return new Button2((com.codename1.ui.Label) c);
        }
        return new Component(c);
    }

    // ---- styles: each getter wraps the peer's Style object, so changes apply to the component

    public styles.Style getStyle() {
        return new styles.Style(peer.getStyle());
    }

    public styles.Style v2() {
        return getStyle();
    }

    public styles.Style style() {
        return getStyle();
    }

    /** The style that sets all four states at once. */
    public styles.Style getAllStyles() {
        return new styles.Style(peer.getAllStyles());
    }

    public styles.Style l1() {
        return getAllStyles();
    }

    public styles.Style styles() {
        return getAllStyles();
    }

    public styles.Style getLayoutStyle() {
        return getAllStyles();
    }

    /** Takes an unused varargs parameter: a screen declares a getConstraints() of its own with another type. */
    public styles.Style getConstraints(Object... unused) {
        return getAllStyles();
    }

    public styles.Style getLayoutInfo() {
        return getAllStyles();
    }

    public styles.Style getLayoutData() {
        return getAllStyles();
    }

    public styles.Style getPadding() {
        return getAllStyles();
    }

    public styles.Style getContentStyle() {
        return getAllStyles();
    }

    public styles.Style getLayout() {
        return getAllStyles();
    }

    /** Margins in every state: the vertical value top and bottom, the horizontal one left and right. */
    public void setMargin(geometry.Padding margin) {
        peer.getAllStyles().setMargin(margin.getVertical(), margin.getVertical(), margin.getHorizontal(),
                margin.getHorizontal());
    }

    public styles.Style getUnselectedStyle() {
        return new styles.Style(peer.getUnselectedStyle());
    }

    public styles.Style A2() {
        return getUnselectedStyle();
    }

    public styles.Style getNormalStyle() {
        return getUnselectedStyle();
    }

    public styles.Style getDefaultStyle() {
        return getUnselectedStyle();
    }

    public styles.Style normalStyle() {
        return getUnselectedStyle();
    }

    public styles.Style getUnpressedStyle() {
        return getUnselectedStyle();
    }

    public styles.Style getSelectedStyle() {
        return new styles.Style(peer.getSelectedStyle());
    }

    public styles.Style t2() {
        return getSelectedStyle();
    }

    public styles.Style getFocusStyle() {
        return getSelectedStyle();
    }

    public styles.Style getFocusedStyle() {
        return getSelectedStyle();
    }

    public styles.Style getHoverStyle() {
        return getSelectedStyle();
    }

    public styles.Style focusStyle() {
        return getSelectedStyle();
    }

    public styles.Style selectedStyle() {
        return getSelectedStyle();
    }

    public styles.Style getRolloverStyle() {
        return getSelectedStyle();
    }

    public styles.Style getPressedStyle() {
        return new styles.Style(peer.getPressedStyle());
    }

    public styles.Style f2() {
        return getPressedStyle();
    }

    public styles.Style pressedStyle() {
        return getPressedStyle();
    }

    public styles.Style getPressStyle() {
        return getPressedStyle();
    }

    public styles.Style getDisabledStyle() {
        return new styles.Style(peer.getDisabledStyle());
    }

    public styles.Style v1() {
        return getDisabledStyle();
    }

    public styles.Style disabledStyle() {
        return getDisabledStyle();
    }

    public void setUnselectedStyle(styles.Style style) {
        peer.setUnselectedStyle(style.getPeer());
    }

    public void B6(styles.Style style) {
        setUnselectedStyle(style);
    }

    public void setStyle(styles.Style style) {
        setUnselectedStyle(style);
    }

    public void applyStyle(styles.Style style) {
        setUnselectedStyle(style);
    }

    public void setSelectedStyle(styles.Style style) {
        peer.setSelectedStyle(style.getPeer());
    }

    public void p6(styles.Style style) {
        setSelectedStyle(style);
    }

    public void setPressedStyle(styles.Style style) {
        peer.setPressedStyle(style.getPeer());
    }

    public void d6(styles.Style style) {
        setPressedStyle(style);
    }

    /** The theme style name (UIID) of the component. */
    public void setUIID(String id) {
        peer.setUIID(id);
    }

    public void z6(String id) {
        setUIID(id);
    }

    public void setStyleName(String id) {
        setUIID(id);
    }

    public void setStyleId(String id) {
        setUIID(id);
    }

    public void setComponentType(String id) {
        setUIID(id);
    }

    public String getUIID() {
        return peer.getUIID();
    }

    // ---- name and client properties

    public void setName(String name) {
        peer.setName(name);
    }

    public void R5(String name) {
        setName(name);
    }

    public String getName() {
        return peer.getName();
    }

    public String x() {
        return getName();
    }

    public void putClientProperty(String key, Object value) {
        peer.putClientProperty(key, value);
    }

    public void T4(String key, Object value) {
        putClientProperty(key, value);
    }

    public Object getClientProperty(String key) {
        return peer.getClientProperty(key);
    }

    public Object r1(String key) {
        return getClientProperty(key);
    }

    // ---- visibility, hiding (hidden components take no room), enabled state

    public void setVisible(boolean visible) {
        peer.setVisible(visible);
    }

    public void C6(boolean visible) {
        setVisible(visible);
    }

    /** Callers toggle detail panels with these names; they are the visible flag. */
    public void setSelected(boolean visible) {
        setVisible(visible);
    }

    public void setCollapsed(boolean visible) {
        setVisible(visible);
    }

    public void setExpanded(boolean visible) {
        setVisible(visible);
    }

    public boolean isVisible() {
        return peer.isVisible();
    }

    public boolean L3() {
        return isVisible();
    }

    public boolean isSelected() {
        return isVisible();
    }

    public boolean isCollapsed() {
        return isVisible();
    }

    public boolean isExpanded() {
        return isVisible();
    }

    public void setHidden(boolean hidden) {
        peer.setHidden(hidden);
    }

    public void I5(boolean hidden) {
        setHidden(hidden);
    }

    /** Hides the component; with changeMargin its margins are also removed while hidden. */
    public void setHidden(boolean hidden, boolean changeMargin) {
        peer.setHidden(hidden, changeMargin);
    }

    public void J5(boolean hidden, boolean changeMargin) {
        setHidden(hidden, changeMargin);
    }

    public void setHiddenAndMargin(boolean hidden, boolean changeMargin) {
        setHidden(hidden, changeMargin);
    }

    public void setSelected(boolean hidden, boolean changeMargin) {
        setHidden(hidden, changeMargin);
    }

    public void setExpanded(boolean hidden, boolean changeMargin) {
        setHidden(hidden, changeMargin);
    }

    public void setExpandedWithAnimation(boolean hidden, boolean changeMargin) {
        setHidden(hidden, changeMargin);
    }

    /** The visible flag under another of the code's names (GroupActivityScreen's details toggle, as its twins read it). */
    public boolean isHidden() {
        return isVisible();
    }

    public void setEnabled(boolean enabled) {
        peer.setEnabled(enabled);
    }

    public void B5(boolean enabled) {
        setEnabled(enabled);
    }


    public boolean isEnabled() {
        return peer.isEnabled();
    }

    public boolean n3() {
        return isEnabled();
    }

    /** Whether the user can edit the component's value (text areas; false for others). */
    public boolean isEditable() {
        return peer.isEditable();
    }

    public boolean C() {
        return isEditable();
    }

    /** The component that edits in place of this one (null: itself). */
    public void setEditingDelegate(Component delegate) {
        peer.setEditingDelegate(peerOf(delegate));
    }

    public void A5(Component delegate) {
        setEditingDelegate(delegate);
    }

    // ---- focus

    public void setFocusable(boolean focusable) {
        peer.setFocusable(focusable);
    }

    public void requestFocus() {
        peer.requestFocus();
    }

    public void f5() {
        requestFocus();
    }

    public boolean hasFocus() {
        return peer.hasFocus();
    }

    public void setNextFocusDown(Component next) {
        peer.setNextFocusDown(peerOf(next));
    }

    public void S5(Component next) {
        setNextFocusDown(next);
    }

    public void setNextFocusRight(Component next) {
        peer.setNextFocusRight(peerOf(next));
    }

    public void U5(Component next) {
        setNextFocusRight(next);
    }

    public void addFocusListener(event.FieldListener l) {
        peer.addFocusListener(event.FieldListener.toPeer(l));
    }

    public void addFocusListener(ui.events.FieldListener l) {
        peer.addFocusListener(ui.events.FieldListener.toPeer(l));
    }

    public void f0(event.FieldListener l) {
        addFocusListener(l);
    }

    public void addFieldListener(event.FieldListener l) {
        addFocusListener(l);
    }

    public void addValueListener(event.FieldListener l) {
        addFocusListener(l);
    }

    public void addComponentListener(event.FieldListener l) {
        addFocusListener(l);
    }

    // ---- pointer listeners (a plain component has no action event; a tap is a pointer release)

    public void addPointerPressedListener(events.ActionListener l) {
        grabPointer();
        peer.addPointerPressedListener(events.ActionListener.toPeer(l));
    }

    public void i0(events.ActionListener l) {
        addPointerPressedListener(l);
    }

    public void addPressListener(events.ActionListener l) {
        addPointerPressedListener(l);
    }

    public void addPointerReleasedListener(events.ActionListener l) {
        grabPointer();
        peer.addPointerReleasedListener(events.ActionListener.toPeer(l));
    }

    public void j0(events.ActionListener l) {
        addPointerReleasedListener(l);
    }

    public void addReleaseListener(events.ActionListener l) {
        addPointerReleasedListener(l);
    }

    /** A tap on a component that has no action of its own; buttons and fields override this. */
    public void addActionListener(events.ActionListener l) {
        addPointerReleasedListener(l);
    }

    public void t(events.ActionListener l) {
        addActionListener(l);
    }

    public void addLongPressListener(events.ActionListener l) {
        grabPointer();
        peer.addLongPressListener(events.ActionListener.toPeer(l));
    }

    /** A label or other plain component only gets pointer events when it grabs them (containers pass them on). */
    void grabPointer() {
        if (!(peer instanceof com.codename1.ui.Container) && !peer.isFocusable()) {
            peer.setGrabsPointerEvents(true);
        }
    }

    public void g0(events.ActionListener l) {
        addLongPressListener(l);
    }

    public void addDropListener(events.ActionListener l) {
        peer.addDropListener(events.ActionListener.toPeer(l));
    }

    public void e0(events.ActionListener l) {
        addDropListener(l);
    }

    // ---- drag and drop

    public void setDraggable(boolean draggable) {
        peer.setDraggable(draggable);
    }

    public void y5(boolean draggable) {
        setDraggable(draggable);
    }

    public boolean isDraggable() {
        return peer.isDraggable();
    }

    public boolean l3() {
        return isDraggable();
    }

    public void setDropTarget(boolean dropTarget) {
        peer.setDropTarget(dropTarget);
    }

    public void z5(boolean dropTarget) {
        setDropTarget(dropTarget);
    }

    /** Feeds a drag to the component (starts dragging a draggable component). */
    public void pointerDragged(int x, int y) {
        peer.pointerDragged(x, y);
    }

    public void D4(int x, int y) {
        pointerDragged(x, y);
    }

    // ---- painting and geometry

    public void setScrollVisible(boolean visible) {
        peer.setScrollVisible(visible);
    }

    public void l6(boolean visible) {
        setScrollVisible(visible);
    }

    public void repaint() {
        peer.repaint();
    }

    public void o() {
        repaint();
    }

    /** Redraws after the component's state changed (a1: the callers mark the component dirty with it). */
    public void a1() {
        repaint();
    }

    /** Lays the component out again: a plain component asks its parent container to do it. */
    public void revalidate() {
        com.codename1.ui.Container parent = peer.getParent();
        if (parent != null) {
            parent.revalidate();
        } else {
            peer.repaint();
        }
    }

    public int getWidth() {
        return peer.getWidth();
    }

    public int D2() {
        return getWidth();
    }

    public int getHeight() {
        return peer.getHeight();
    }

    public int B1() {
        return getHeight();
    }

    public int getX() {
        return peer.getX();
    }

    public int getY() {
        return peer.getY();
    }

    public int getAbsoluteX() {
        return peer.getAbsoluteX();
    }

    public int getAbsoluteY() {
        return peer.getAbsoluteY();
    }

    public int getPreferredWidth() {
        return peer.getPreferredW();
    }

    public int getPreferredHeight() {
        return peer.getPreferredH();
    }

    // ---- place in the tree

    public Panel getParent() {
        return (Panel) wrap(peer.getParent());
    }

    public Panel Z1() {
        return getParent();
    }

    /** The form the component is shown in, or null. */
    public Screen getComponentForm() {
        return (Screen) wrap(peer.getComponentForm());
    }

    public Screen getScreen() {
        return getComponentForm();
    }

    public Screen getParentScreen() {
        return getComponentForm();
    }

    public Screen getParentForm() {
        return getComponentForm();
    }

    public Screen getOwnerForm() {
        return getComponentForm();
    }

    public Screen getWindow() {
        return getComponentForm();
    }

    public Screen getScreenContainer() {
        return getComponentForm();
    }

    public Screen getLoader() {
        return getComponentForm();
    }

    public Screen getWaitingPanel() {
        return getComponentForm();
    }

    public Screen getProgressIndicator() {
        return getComponentForm();
    }

    public Screen getLoadingPanel() {
        return getComponentForm();
    }

    /** Marks the component as owned by another one outside the parent chain (CN1 setOwner). */
    public void setOwner(Component owner) {
        peer.setOwner(peerOf(owner));
    }

    public void X5(Component owner) {
        setOwner(owner);
    }

    public void setParentPanel(Component owner) {
        setOwner(owner);
    }

    public void setLeadComponent(Component owner) {
        setOwner(owner);
    }

    public Component getOwner() {
        return wrap(peer.getOwner());
    }

    public Component Y1() {
        return getOwner();
    }

    public Component getLeadComponent() {
        return getOwner();
    }
}
