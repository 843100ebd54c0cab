package ui;

/**
 * Framework layer: a command (Codename One's Command as its peer). Codename One fires the peer; the peer hands
 * the event on to this action. Subclasses override {@code actionPerformed}, {@code g} or {@code perform}: the
 * base body of each name runs the one the subclass overrides, so a call under any name reaches it. An action
 * that overrides none does nothing when fired, like a plain Codename One Command.
 */
public class Action {
    static final String WRAPPER = "ui.Action.wrapper";

    private final com.codename1.ui.Command peer;
    private boolean running;

    public Action(String name) {
        this(new Peer(name));
    }

    protected Action(com.codename1.ui.Command peer) {
        this.peer = peer;
        peer.putClientProperty(WRAPPER, this);
    }

    public com.codename1.ui.Command getPeer() {
        return peer;
    }

    /** The code's action for a Codename One command (the same object each time), or null. */
    public static Action wrap(com.codename1.ui.Command c) {
        if (c == null) {
            return null;
        }
        Object w = c.getClientProperty(WRAPPER);
        if (w instanceof Action) {
            return (Action) w;
        }
        return new Action(c);
    }

    public String getCommandName() {
        return peer.getCommandName();
    }

    public String c() {
        return getCommandName();
    }

    public String getName() {
        return getCommandName();
    }

    public void setCommandName(String name) {
        peer.setCommandName(name);
    }

    /** The value the action stands for: its name. */
    public Object getValue() {
        return getCommandName();
    }

    // ---- firing: the names subclasses override; each base body runs the one the subclass overrides

    private static final String[] BODIES = {"actionPerformed", "g", "perform", "onAction", "run", "onClick"};

    public void actionPerformed(events.ActionEvent evt) {
        dispatch("actionPerformed", evt);
    }

    public void g(events.ActionEvent evt) {
        dispatch("g", evt);
    }

    public void perform(events.ActionEvent evt) {
        dispatch("perform", evt);
    }

    public void onAction(events.ActionEvent evt) {
        dispatch("onAction", evt);
    }

    public void run(events.ActionEvent evt) {
        dispatch("run", evt);
    }

    public void onClick(events.ActionEvent evt) {
        dispatch("onClick", evt);
    }

    public void fire(events.ActionEvent evt) {
        actionPerformed(evt);
    }

    public void refresh(events.ActionEvent evt) {
        actionPerformed(evt);
    }

    public void open(events.ActionEvent evt) {
        actionPerformed(evt);
    }

    /**
     * Runs the body the subclass overrides. A base body reached from the override itself (a super call, or a
     * call under another name while it runs) does nothing, as Codename One's Command.actionPerformed does.
     */
    private void dispatch(String called, events.ActionEvent evt) {
        Class<?> cls = getClass();
        if (running || Overrides.below(cls, Action.class, called, events.ActionEvent.class)) {
            return;
        }
        running = true;
        try {
            for (String name : BODIES) {
                if (Overrides.below(cls, Action.class, name, events.ActionEvent.class)) {
                    switch (name) {
                        case "actionPerformed":
                            actionPerformed(evt);
                            break;
                        case "g":
                            g(evt);
                            break;
                        case "perform":
                            perform(evt);
                            break;
                        case "onAction":
                            onAction(evt);
                            break;
                        case "run":
                            run(evt);
                            break;
                        default:
                            onClick(evt);
                            break;
                    }
                    return;
                }
            }
        } finally {
            running = false;
        }
    }

    @Override
    public String toString() {
        return getCommandName();
    }

    /** The peer command: when Codename One fires it, the code's action runs. */
    static class Peer extends com.codename1.ui.Command {
        Peer(String name) {
            super(name);
        }

        @Override
        public void actionPerformed(com.codename1.ui.events.ActionEvent evt) {
            Object w = getClientProperty(WRAPPER);
            if (w instanceof Action) {
                ((Action) w).actionPerformed(new events.ActionEvent(evt));
            }
        }
    }
}
