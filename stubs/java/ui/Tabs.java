package ui;

/** Framework layer: tabs (Codename One's Tabs as its peer). */
public class Tabs extends Panel {
    public Tabs() {
        this(new com.codename1.ui.Tabs());
    }

    /** Tabs with the tab strip at a side (Component.TOP 0, LEFT 1, BOTTOM 2, RIGHT 3). */
    public Tabs(int placement) {
        this(new com.codename1.ui.Tabs(placement));
    }

    protected Tabs(com.codename1.ui.Tabs peer) {
        super(peer);
    }

    public com.codename1.ui.Tabs getTabsPeer() {
        return (com.codename1.ui.Tabs) peer;
    }

    public void addTab(String title, Component content) {
        getTabsPeer().addTab(title, content.getPeer());
    }

    public void S9(String title, Component content) {
        addTab(title, content);
    }

    public void addTab(String title, Icon icon, Component content) {
        getTabsPeer().addTab(title, icon == null ? null : icon.getPeer(), content.getPeer());
    }

    public void removeTabAt(int index) {
        getTabsPeer().removeTabAt(index);
    }

    public void ra(int index) {
        removeTabAt(index);
    }

    /** The container of the tab buttons (radio buttons). */
    public Panel getTabsContainer() {
        return (Panel) wrap(getTabsPeer().getTabsContainer());
    }

    public Panel ia() {
        return getTabsContainer();
    }

    /** The button of a tab (callers read getComponentAt(i) of the tabs as the tab's radio button). */
    @Override
    public RadioButton getComponentAt(int index) {
        return (RadioButton) wrap(getTabsPeer().getTabsContainer().getComponentAt(index));
    }

    /** The container of the tab contents. */
    public Panel getContentPane() {
        return (Panel) wrap(getTabsPeer().getContentPane());
    }

    public Panel aa() {
        return getContentPane();
    }

    public Panel getContent() {
        return getContentPane();
    }

    public Panel getTabContents() {
        return getContentPane();
    }

    public void setSelectedIndex(int index) {
        getTabsPeer().setSelectedIndex(index);
    }

    public void ua(int index) {
        setSelectedIndex(index);
    }

    public void setSelectedTab(int index) {
        setSelectedIndex(index);
    }

    public int getSelectedIndex() {
        return getTabsPeer().getSelectedIndex();
    }

    /** The icon of a tab when it is not selected (its title is kept). */
    public void setTabIcon(int index, Icon icon) {
        getTabsPeer().setTabTitle(getTabsPeer().getTabTitle(index), icon == null ? null : icon.getPeer(), index);
    }

    public void setTabSelectedIcon(int index, Icon icon) {
        getTabsPeer().setTabSelectedIcon(index, icon == null ? null : icon.getPeer());
    }

    public void ya(int index, Icon icon) {
        setTabSelectedIcon(index, icon);
    }

    /** Where the tab strip sits (Component.TOP 0, LEFT 1, BOTTOM 2, RIGHT 3). */
    public void setTabPlacement(int placement) {
        getTabsPeer().setTabPlacement(placement);
    }

    public void xa(int placement) {
        setTabPlacement(placement);
    }

    public void setTabPosition(int placement) {
        setTabPlacement(placement);
    }

    /** Whether a swipe changes the tab. */
    public void setSwipeActivated(boolean swipe) {
        getTabsPeer().setSwipeActivated(swipe);
    }

    public void ta(boolean swipe) {
        setSwipeActivated(swipe);
    }

    public void setAnimateTabSelection(boolean animate) {
        getTabsPeer().setAnimateTabSelection(animate);
    }

    public void wa(boolean animate) {
        setAnimateTabSelection(animate);
    }

    public void setTabsVisible(boolean visible) {
        if (visible) {
            getTabsPeer().showTabs();
        } else {
            getTabsPeer().hideTabs();
        }
    }

    /** The listener gets (old index, new index) on each tab change. */
    public void addSelectionListener(events.IntIntListener l) {
        getTabsPeer().addSelectionListener(events.IntIntListener.toPeer(l));
    }

    public void R9(events.IntIntListener l) {
        addSelectionListener(l);
    }

    public void setTabListener(events.IntIntListener l) {
        addSelectionListener(l);
    }
}
