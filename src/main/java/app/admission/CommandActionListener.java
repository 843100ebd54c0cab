package app.admission;

/**
 * Forwards an action to {@link UserGroupPanel}.
 */
final class CommandActionListener implements j1.b_2 {
    /** Row handed on with the action. */
    private final j0.g_2 target;
    /**
     * Creates a listener.
     */
    private CommandActionListener(final j0.g_2 target2) {
        super();
        this.target = target2;
    }
    /**
     * Factory.
     *
     * @param target2 row handed on with the action
     * @return listener instance
     */
    public static j1.b_2 create(final j0.g_2 target2) {
        return new CommandActionListener(target2);
    }
    /**
     * Passes the action on to {@link UserGroupPanel}.
     */
    @Override
    public void g(final j1.a_2 event) {
        // Calls a static handler, so no panel instance is held; only the row and the event are
        // passed.
        UserGroupPanel.handleCommandAction(target, event);
    }
}
