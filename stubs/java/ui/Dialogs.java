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

    /** A modal show that waits: the dialog and the screen it was shown over. */
    private static final class Wait {
        final Dialogs dialog;
        final com.codename1.ui.Form over;
        boolean ended;

        Wait(Dialogs dialog, com.codename1.ui.Form over) {
            this.dialog = dialog;
            this.over = over;
        }
    }

    /** The modal shows under way, first shown first. */
    private static final java.util.List<Wait> waits = new java.util.ArrayList<>();

    /** The screen this dialog was last shown over. */
    private com.codename1.ui.Form shownOver;

    /** The command last pressed in the dialog. */
    private com.codename1.ui.Command lastCommand;

    /** Whether a modal show of this dialog still waits. */
    private boolean isWaiting() {
        for (Wait w : waits) {
            if (w.dialog == this && !w.ended) {
                return true;
            }
        }
        return false;
    }

    /** Shows the dialog with the given margins, waiting (wait, and modal) as show() tells; returns the command pressed. */
    private Action open(int top, int bottom, int left, int right, boolean wait) {
        boolean waiting = isWaiting();
        com.codename1.ui.Form front = com.codename1.ui.Display.getInstance().getCurrent();
        Object over = front == null ? null : front.getClientProperty(WRAPPER);
        if (front != peer && over instanceof Dialogs && ((Dialogs) over).shownOver == peer) {
            // back from a dialog opened over it: that one closes, as Codename One goes back (and this one is not
            // tinted); this one keeps the screen it was shown over
            ((Dialogs) over).getDialogPeer().dispose();
            if (!waiting) {
                getDialogPeer().setPreviousForm(shownOver);
            }
        } else if (!waiting && front != peer) {
            // shown afresh: over the screen in front, which Codename One takes as its previous form
            shownOver = front;
            getDialogPeer().setPreviousForm(null);
        }
        lastCommand = null;
        getDialogPeer().show(top, bottom, left, right, true, false);
        if (waiting || !wait || !modal) {
            return null;
        }
        Wait w = new Wait(this, shownOver);
        waits.add(w);
        try {
            while (!w.ended) {
                com.codename1.ui.Display.getInstance().invokeAndBlock(() -> com.codename1.io.Util.sleep(40));
            }
        } finally {
            waits.remove(w);
        }
        return Action.wrap(lastCommand);
    }

    /** A screen is shown: the dialogs shown over it, or after it while it waited, are left (their waits end). */
    static void shown(com.codename1.ui.Form screen) {
        for (int i = 0; i < waits.size(); i++) {
            Wait w = waits.get(i);
            if (w.over == screen || !w.ended && w.dialog.peer == screen) {
                for (int j = w.over == screen ? i : i + 1; j < waits.size(); j++) {
                    waits.get(j).ended = true;
                }
                return;
            }
        }
    }

    /**
     * Shows the dialog, modal unless setModal(false). A modal show waits (as Codename One's does) until the dialog is
     * disposed, or until it is left: the code leaves its screens by showing again one it came from
     * (MainMenuScreen.this.Kb(), a logout showing the login screen), which ends the waits of the dialogs shown since.
     * A dialog whose modal show still waits, or one shown on the way back (Kb), comes back without a second wait, so
     * the code after the call runs at once. The wait holds none of Codename One's few invokeAndBlock threads (each
     * only sleeps briefly), so screens opened from screens can't use them up.
     */
    @Override
    public void show() {
        open(0, 0, 0, 0, true);
    }

    /** Shown on the way back: without a wait. */
    @Override
    public void Kb() {
        open(0, 0, 0, 0, false);
    }

    public void showModal() {
        show();
    }

    public void showDialog() {
        show();
    }

    /**
     * Repaints; a dialog whose modal show waits while another of the app's screens is in front is shown again
     * instead: the twins write repaint() where the others write Kb() on the way back (AdmissionPanel's list and
     * registration back actions: vlrScreen.setScreenTitle(Config.getTitle()); vlrScreen.repaint(), elsewhere
     * Fb(Config.n()); Kb()).
     */
    @Override
    public void repaint() {
        com.codename1.ui.Form front = com.codename1.ui.Display.getInstance().getCurrent();
        if (front != peer && (front instanceof Peer || front instanceof Screen.Peer) && isWaiting()) {
            Kb();
        } else {
            super.repaint();
        }
    }

    /** Shows the dialog with the given margins from the screen edges, as show(); returns the command pressed. */
    public Action show(int top, int bottom, int left, int right) {
        return open(top, bottom, left, right, true);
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

    /** Closes the dialog; a modeless dialog shown over it and in front closes with it, so the screen under it is shown. */
    public void dispose() {
        com.codename1.ui.Form front = com.codename1.ui.Display.getInstance().getCurrent();
        getDialogPeer().dispose();
        Object over = front == null ? null : front.getClientProperty(WRAPPER);
        if (front != peer && over instanceof Dialogs && ((Dialogs) over).shownOver == peer) {
            ((com.codename1.ui.Dialog) front).dispose();
        }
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
            shown(this);
            Object w = getClientProperty(WRAPPER);
            if (w instanceof Screen) {
                ((Screen) w).onShow();
            }
        }

        /** The field set to edit on show starts editing once shown, as on a form (Codename One's dialog skips that). */
        @Override
        protected void onShowCompleted() {
            if (getEditOnShow() != null) {
                getEditOnShow().startEditingAsync();
            }
        }

        /** Ends the waits of the dialog's modal shows. */
        @Override
        public void dispose() {
            super.dispose();
            for (Wait w : waits) {
                if (w.dialog.peer == this) {
                    w.ended = true;
                }
            }
        }

        @Override
        protected void actionCommand(com.codename1.ui.Command cmd) {
            super.actionCommand(cmd);
            Object w = getClientProperty(WRAPPER);
            if (w instanceof Dialogs) {
                ((Dialogs) w).lastCommand = cmd;
            }
        }
    }
}
