package app.admission;

/**
 * Forwards an action to {@link UserGroupPanel}.
 */
final class CommandActionListener implements events.ActionListener {
    /** Row handed on with the action. */
    private final widgets.SelectableRow target;
    /**
     * Creates a listener.
     */
    private CommandActionListener(final widgets.SelectableRow target2) {
        super();
        this.target = target2;
    }
    /**
     * Factory.
     *
     * @param target2 row handed on with the action
     * @return listener instance
     */
    public static events.ActionListener create(final widgets.SelectableRow target2) {
        return new CommandActionListener(target2);
    }
    /**
     * Passes the action on to {@link UserGroupPanel}.
     */
    @Override
    public void actionPerformed(final events.ActionEvent event) {
        // Calls a static handler, so no panel instance is held; only the row and the event are
        // passed.
        UserGroupPanel.access$400(target, event);
    }
}
