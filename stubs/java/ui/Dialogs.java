package ui;

/**
 * Framework layer: the dialog (Codename One's Dialog as its peer). The code's dialogs are its screens (login, main
 * menu, editors ...), laid out as whole screens, so show() fills the display (Codename One's show with zero
 * margins); it is modal as in Codename One unless setModal(false) was called. Also the static message/confirm
 * dialogs.
 */
public class Dialogs extends Screen {
    private boolean modal = true;

    public Dialogs() {
        this(new Peer());
    }

    public Dialogs(String title) {
        this(new Peer());
        getDialogPeer().setTitle(title);
    }

    public Dialogs(layouts.LayoutManager layout) {
        this(new Peer());
        setLayout(layout);
    }

    protected Dialogs(com.codename1.ui.Dialog peer) {
        super(peer);
    }

    public com.codename1.ui.Dialog getDialogPeer() {
        return (com.codename1.ui.Dialog) peer;
    }

    // ---- static dialogs

    /** A modal message or confirmation; true when the ok button was pressed. */
    public static boolean show(String title, String text, String okText, String cancelText) {
        return com.codename1.ui.Dialog.show(title, text, okText, cancelText);
    }

    public static boolean Kc(String title, String text, String okText, String cancelText) {
        return show(title, text, okText, cancelText);
    }

    public static boolean showMessage(String title, String text, String okText, String cancelText) {
        return show(title, text, okText, cancelText);
    }

    public static boolean showDialog(String title, String text, String okText, String cancelText) {
        return show(title, text, okText, cancelText);
    }

    public static boolean showAlert(String title, String text, String okText, String cancelText) {
        return show(title, text, okText, cancelText);
    }

    public static boolean alert(String title, String text, String okText, String cancelText) {
        return show(title, text, okText, cancelText);
    }

    /** A modal dialog holding a component with one button per action; returns the action pressed. */
    public static Action show(String title, Component body, Action... actions) {
        com.codename1.ui.Command[] commands = new com.codename1.ui.Command[actions.length];
        for (int i = 0; i < actions.length; i++) {
            commands[i] = actions[i].getPeer();
        }
        return Action.wrap(com.codename1.ui.Dialog.show(title, body.getPeer(), commands));
    }

    public static Action Cc(String title, Component body, Action... actions) {
        return show(title, body, actions);
    }

    /** Whether dialogs size themselves to their content (Codename One's static setAutoAdjustDialogSize). */
    public static void setAutoAdjustDialogSize(boolean adjust) {
        com.codename1.ui.Dialog.setAutoAdjustDialogSize(adjust);
    }

    public static void setAnimated(boolean adjust) {
        setAutoAdjustDialogSize(adjust);
    }

    public static void setActive(boolean adjust) {
        setAutoAdjustDialogSize(adjust);
    }

    // ---- showing and closing

    public void setModal(boolean modal) {
        this.modal = modal;
    }

    /** True while a modal show of this dialog waits for it to close (a screen shown over it keeps it waiting). */
    private boolean waiting;

    /**
     * Shows the dialog (modal unless setModal(false)). Shown again while an earlier modal show still waits for it
     * (a screen opened from it returns to it), it comes back without a second wait, so the code after the call runs
     * at once, as the callers mean (MainMenuScreen's back actions refresh the menu right after showing it again).
     */
    @Override
    public void show() {
        if (waiting) {
            getDialogPeer().showModeless();
            return;
        }
        waiting = modal;
        try {
            getDialogPeer().show(0, 0, 0, 0, true, modal);
        } finally {
            if (modal) {
                waiting = false;
            }
        }
    }

    /** Shown on the way back: as show(). */
    @Override
    public void Kb() {
        show();
    }

    public void showModal() {
        show();
    }

    public void showDialog() {
        show();
    }

    /** Shows the dialog modally with the given margins from the screen edges; returns the command pressed. */
    public Action show(int top, int bottom, int left, int right) {
        return Action.wrap(getDialogPeer().show(top, bottom, left, right));
    }

    public Action showWithMargins(int top, int bottom, int left, int right) {
        return show(top, bottom, left, right);
    }

    public Action showModal(int top, int bottom, int left, int right) {
        return show(top, bottom, left, right);
    }

    public Action setMargins(int top, int bottom, int left, int right) {
        return show(top, bottom, left, right);
    }

    public Action setPadding(int top, int bottom, int left, int right) {
        return show(top, bottom, left, right);
    }

    public Action setBounds(int top, int bottom, int left, int right) {
        return show(top, bottom, left, right);
    }

    /** Shows the dialog as a popup pointing at a component; returns the command pressed. */
    public Action showPopupDialog(Component target) {
        return Action.wrap(getDialogPeer().showPopupDialog(target.getPeer()));
    }

    public Action Rc(Component target) {
        return showPopupDialog(target);
    }

    public Action showPopup(Component target) {
        return showPopupDialog(target);
    }

    public void dispose() {
        getDialogPeer().dispose();
    }

    public void E9() {
        dispose();
    }

    public void dismiss() {
        dispose();
    }

    @Override
    public void close() {
        dispose();
    }

    public void close(events.ActionEvent evt) {
        dispose();
    }

    @Override
    public void closeScreen(Object... unused) {
        dispose();
    }

    /** Takes an unused varargs parameter: some dialogs declare a private closeWindow() of their own. */
    public void closeWindow(Object... unused) {
        dispose();
    }

    public void closeDialog() {
        dispose();
    }

    public void finish() {
        dispose();
    }

    /** Whether a tap outside the dialog closes it. */
    public void setDisposeWhenPointerOutOfBounds(boolean dispose) {
        getDialogPeer().setDisposeWhenPointerOutOfBounds(dispose);
    }

    public void setCloseable(boolean dispose) {
        setDisposeWhenPointerOutOfBounds(dispose);
    }

    public void setRotationAllowed(boolean dispose) {
        setDisposeWhenPointerOutOfBounds(dispose);
    }

    public void setCancelable(boolean dispose) {
        setDisposeWhenPointerOutOfBounds(dispose);
    }

    /** Resizes the dialog to its content after changes. */
    public void growOrShrink() {
        getDialogPeer().growOrShrink();
    }

    public void pack() {
        growOrShrink();
    }

    /** Pads the form's bottom while the virtual keyboard edits (the iOS layout the callers ask for). */
    public void setFormBottomPaddingEditingMode(boolean pad) {
        getDialogPeer().setFormBottomPaddingEditingMode(pad);
    }

    public void setFullScreen(boolean pad) {
        setFormBottomPaddingEditingMode(pad);
    }

    public void setIosMode(boolean pad) {
        setFormBottomPaddingEditingMode(pad);
    }

    public void setIosLayout(boolean pad) {
        setFormBottomPaddingEditingMode(pad);
    }

    public void setMultiline(boolean pad) {
        setFormBottomPaddingEditingMode(pad);
    }

    public styles.Style getDialogStyle() {
        return new styles.Style(getDialogPeer().getDialogStyle());
    }

    public styles.Style getScreenStyle() {
        return getDialogStyle();
    }

    /** The peer dialog, which tells its screen when it is shown. */
    static class Peer extends com.codename1.ui.Dialog {
        /** The app's dialog screens close themselves (dispose/E9, their back commands); a command fired inside does not. */
        Peer() {
            setAutoDispose(false);
        }

        @Override
        protected void onShow() {
            Object w = getClientProperty(WRAPPER);
            if (w instanceof Screen) {
                ((Screen) w).onShow();
            }
        }
    }
}
