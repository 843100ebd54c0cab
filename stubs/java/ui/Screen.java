package ui;

/**
 * Framework layer: the form (Codename One's Form as its peer). Adding to a screen adds to its content pane, as in
 * Codename One. The peer form calls back {@link #onShow} (obfuscated name {@code Sa}) when it is shown.
 */
public class Screen extends Panel {
    public Screen() {
        this(new Peer());
    }

    public Screen(String title) {
        this(new Peer());
        getFormPeer().setTitle(title);
    }

    public Screen(String title, layouts.LayoutManager layout) {
        this(title);
        setLayout(layout);
    }

    protected Screen(com.codename1.ui.Form peer) {
        super(peer);
    }

    public com.codename1.ui.Form getFormPeer() {
        return (com.codename1.ui.Form) peer;
    }

    // ---- showing

    public void show() {
        getFormPeer().show();
    }

    public void Ib() {
        show();
    }

    public void open(Object... unused) {
        show();
    }

    public void showDialog() {
        show();
    }

    /** Shows the form with the backward transition (returning to it). Subclasses override this name. */
    public void Kb() {
        getFormPeer().showBack();
    }

    public void showBack() {
        Kb();
    }

    /*
     * The twins use the next names where the screen is shown again on the way back. goBack, closeScreen and open
     * take an unused varargs parameter because some screens declare a private goBack() (or closeScreen(), or a
     * static open()) of their own, which a no-argument public method here would clash with; callers still
     * write goBack().
     */

    public void goBack(Object... unused) {
        Kb();
    }

    public void close() {
        Kb();
    }

    public void closeScreen(Object... unused) {
        Kb();
    }

    /** Called each time the form is shown; runs {@link #Sa}, the name most subclasses override. */
    protected void onShow() {
        Sa();
    }

    /** Called each time the form is shown (Codename One's Form.onShow); does nothing unless overridden. */
    protected void Sa() {
    }

    public void addShowListener(events.ActionListener l) {
        getFormPeer().addShowListener(events.ActionListener.toPeer(l));
    }

    public void t9(events.ActionListener l) {
        addShowListener(l);
    }

    public void addReloadListener(events.ActionListener l) {
        addShowListener(l);
    }

    // ---- title, content pane, toolbar

    public void setTitle(String title) {
        getFormPeer().setTitle(title);
    }

    public void Bb(String title) {
        setTitle(title);
    }

    public void setScreenTitle(String title) {
        setTitle(title);
    }

    public void setCaption(String title) {
        setTitle(title);
    }

    public void translateTitle(String title) {
        setTitle(title);
    }

    public void asCaption(String title) {
        setTitle(title);
    }

    public String getTitle() {
        return getFormPeer().getTitle();
    }

    public void setTitleComponent(Button2 title) {
        getFormPeer().setTitleComponent(title.getLabelPeer());
    }

    public void Cb(Button2 title) {
        setTitleComponent(title);
    }

    public styles.Style getTitleStyle() {
        return new styles.Style(getFormPeer().getTitleStyle());
    }

    public styles.Style va() {
        return getTitleStyle();
    }

    public Panel getContentPane() {
        return (Panel) wrap(getFormPeer().getContentPane());
    }

    public Panel Y9() {
        return getContentPane();
    }

    public Panel getContentPanel() {
        return getContentPane();
    }

    public Panel contentPanel() {
        return getContentPane();
    }

    public Panel getRootPanel() {
        return getContentPane();
    }

    public Panel getContent() {
        return getContentPane();
    }

    /** Takes an unused varargs parameter: a dialog declares a protected createContentPanel() of its own. */
    public Panel createContentPanel(Object... unused) {
        return getContentPane();
    }

    public void setContentLayout(layouts.LayoutManager layout) {
        setLayout(layout);
    }

    public void setLayoutFor(layouts.LayoutManager layout) {
        setLayout(layout);
    }

    /**
     * On a screen the twins use these names for setScrollableY (the form's vertical scrolling), setVisible
     * included: a form is never hidden that way.
     */
    @Override
    public void setVisible(boolean scrollable) {
        setScrollableY(scrollable);
    }

    public void setResizable(boolean scrollable) {
        setScrollableY(scrollable);
    }

    public void setNorthSeparator(boolean scrollable) {
        setScrollableY(scrollable);
    }

    public void enableDebug(boolean scrollable) {
        setScrollableY(scrollable);
    }

    /** The form's toolbar; a form that has none gets one, as a Toolbar-themed form would. */
    public Toolbar getToolbar() {
        com.codename1.ui.Toolbar bar = getFormPeer().getToolbar();
        if (bar == null) {
            bar = new com.codename1.ui.Toolbar();
            getFormPeer().setToolbar(bar);
        }
        return (Toolbar) wrap(bar);
    }

    public Toolbar wa() {
        return getToolbar();
    }

    @Override
    public void setScrollVisible(boolean visible) {
        getFormPeer().setScrollVisible(visible);
    }

    public void ub(boolean visible) {
        setScrollVisible(visible);
    }

    /** The text area that starts editing when the form is shown. */
    public void setEditOnShow(TextArea field) {
        getFormPeer().setEditOnShow(field.getTextAreaPeer());
    }

    public void qb(TextArea field) {
        setEditOnShow(field);
    }

    // ---- back command (the hardware/back button); subclasses override kb or setBackAction

    private boolean routingBack;
    private Action backCommand;

    /** Sets the command run by the back button; {@code setBackCommand}/{@code setBackAction} reach the same. */
    public void kb(Action back) {
        routeBack("kb", back);
    }

    public void setBackCommand(Action back) {
        routeBack("setBackCommand", back);
    }

    public void setBackAction(Action back) {
        routeBack("setBackAction", back);
    }

    public void setLeftAction(Action back) {
        kb(back);
    }

    public void addAction(Action back) {
        kb(back);
    }

    public void addBackAction(Action back) {
        kb(back);
    }

    public void setCallback(Action back) {
        kb(back);
    }

    /**
     * Sets the back command on the peer form, then also hands the call on to the name a subclass
     * overrides (an override may keep the action for itself, e.g. IntercurrenceForm.setBackAction,
     * or pass it on, e.g. MobileUnitFormDialog.setBackAction, EvolutionScreen.kb).
     */
    private void routeBack(String called, Action back) {
        backCommand = back;
        getFormPeer().setBackCommand(back == null ? null : back.getPeer());
        if (!routingBack) {
            for (String name : new String[] {"kb", "setBackCommand", "setBackAction"}) {
                if (!name.equals(called) && Overrides.below(getClass(), Screen.class, name, Action.class)) {
                    routingBack = true;
                    try {
                        if (name.equals("kb")) {
                            kb(back);
                        } else if (name.equals("setBackCommand")) {
                            setBackCommand(back);
                        } else {
                            setBackAction(back);
                        }
                    } finally {
                        routingBack = false;
                    }
                    return;
                }
            }
        }
    }

    /** Whether the back command also shows as the title bar's back arrow. */
    public void setShowBack(boolean show) {
        Action command = getBackCommand();
        if (command == null) {
            return;
        }
        com.codename1.ui.Command back = command.getPeer();
        com.codename1.ui.Toolbar bar = getToolbar().getToolbarPeer();
        if (show) {
            bar.setBackCommand(back);
        } else {
            bar.removeCommand(back);
        }
    }

    /**
     * The back command set through kb/setBackCommand (kept here: with a toolbar Codename One's form may not give
     * it back), else the form's own.
     */
    public Action getBackCommand() {
        return backCommand != null ? backCommand : Action.wrap(getFormPeer().getBackCommand());
    }

    public Action U9() {
        return getBackCommand();
    }

    public Action getBackAction() {
        return getBackCommand();
    }

    public Action getDismissAction() {
        return getBackCommand();
    }

    /** The back navigation of the screen: its methods run the back command. */
    public Navigator getNavigator() {
        return new Navigator(getBackCommand());
    }

    public Action getActiveScreen() {
        return getBackCommand();
    }

    public Action getController() {
        return getBackCommand();
    }

    public Action getBackListener() {
        return getBackCommand();
    }

    public Action getMenuCommand() {
        return getBackCommand();
    }

    public Action getMenuCallback() {
        return getBackCommand();
    }

    public Action getMenuHandler() {
        return getBackCommand();
    }

    public Action getCurrentPanel() {
        return getBackCommand();
    }

    public Action getCloseListener() {
        return getBackCommand();
    }

    public Action getDefaultAction() {
        return getBackCommand();
    }

    public Action getDismissListener() {
        return getBackCommand();
    }

    public Action getCloseAction() {
        return getBackCommand();
    }

    // ---- transitions (config.CommonTransitions; the readable callers use many names, in pairs: first in, then out)

    public void setTransitionIn(config.CommonTransitions t) {
        getFormPeer().setTransitionInAnimator(t.getPeer());
    }

    public void Eb(config.CommonTransitions t) {
        setTransitionIn(t);
    }

    public void setHorizontalMargin(config.CommonTransitions t) {
        setTransitionIn(t);
    }

    public void setLeftInset(config.CommonTransitions t) {
        setTransitionIn(t);
    }

    public void setWidth(config.CommonTransitions t) {
        setTransitionIn(t);
    }

    public void setMinWidth(config.CommonTransitions t) {
        setTransitionIn(t);
    }

    public void showVirtualKeyboard(config.CommonTransitions t) {
        setTransitionIn(t);
    }

    public void setHorizontalSpacing(config.CommonTransitions t) {
        setTransitionIn(t);
    }

    public void applyStyle(config.CommonTransitions t) {
        setTransitionIn(t);
    }

    public void applyLayout(config.CommonTransitions t) {
        setTransitionIn(t);
    }

    public void setBackgroundColor(config.CommonTransitions t) {
        setTransitionIn(t);
    }

    public void setEnterConfig(config.CommonTransitions t) {
        setTransitionIn(t);
    }

    public void setInEffect(config.CommonTransitions t) {
        setTransitionIn(t);
    }

    public void setTransitionOut(config.CommonTransitions t) {
        getFormPeer().setTransitionOutAnimator(t.getPeer());
    }

    public void Fb(config.CommonTransitions t) {
        setTransitionOut(t);
    }

    public void setVerticalMargin(config.CommonTransitions t) {
        setTransitionOut(t);
    }

    public void setTopInset(config.CommonTransitions t) {
        setTransitionOut(t);
    }

    public void setHeight(config.CommonTransitions t) {
        setTransitionOut(t);
    }

    public void setMaxWidth(config.CommonTransitions t) {
        setTransitionOut(t);
    }

    public void setEnterKeyMovement(config.CommonTransitions t) {
        setTransitionOut(t);
    }

    public void setVerticalSpacing(config.CommonTransitions t) {
        setTransitionOut(t);
    }

    public void applyTheme(config.CommonTransitions t) {
        setTransitionOut(t);
    }

    public void setForegroundColor(config.CommonTransitions t) {
        setTransitionOut(t);
    }

    public void setExitConfig(config.CommonTransitions t) {
        setTransitionOut(t);
    }

    public void setOutEffect(config.CommonTransitions t) {
        setTransitionOut(t);
    }

    public void setTransition(config.CommonTransitions t) {
        setTransitionOut(t);
    }

    public void showScreen(config.CommonTransitions t) {
        setTransitionOut(t);
    }

    public void navigateTo(config.CommonTransitions t) {
        setTransitionOut(t);
    }

    public void setScreenTitle(config.CommonTransitions t) {
        setTransitionOut(t);
    }

    /** The form itself (Codename One's getComponentForm of a form). */
    public Screen getScreen() {
        return this;
    }

    /** What getNavigator gives: each method runs the screen's back command (if there is one). */
    public static final class Navigator {
        private final Action back;

        Navigator(Action back) {
            this.back = back;
        }

        public void goBack(events.ActionEvent evt) {
            if (back != null) {
                back.actionPerformed(evt);
            }
        }

        public void navigateBack(events.ActionEvent evt) {
            goBack(evt);
        }

        public void navigate(events.ActionEvent evt) {
            goBack(evt);
        }

        public void back(events.ActionEvent evt) {
            goBack(evt);
        }
    }

    /** The peer form, which tells its screen when it is shown. */
    static class Peer extends com.codename1.ui.Form {
        @Override
        protected void onShow() {
            Dialogs.shown(this);
            Object w = getClientProperty(WRAPPER);
            if (w instanceof Screen) {
                ((Screen) w).onShow();
            }
        }
    }
}
