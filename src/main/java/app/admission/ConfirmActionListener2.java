package app.admission;

/**
 * Forwards an action to the owning {@link UserGroupPanel}.
 */
final class ConfirmActionListener2 implements events.ActionListener {
    /** Owning panel. */
    private final UserGroupPanel owner;
    /** Row handed on with the action. */
    private final widgets.SelectableRow target;
    /** Container handed on with the action. */
    private final ui.Panel panel;
    /**
     * Creates a listener.
     */
    private ConfirmActionListener2(final UserGroupPanel owner2,
            final widgets.SelectableRow target2, final ui.Panel panel) {
        super();
        owner = owner2;
        target = target2;
        this.panel = panel;
    }
    /**
     * Factory.
     *
     * @param owner2 owning panel
     * @param target2 row handed on with the action
     * @param p container handed on with the action
     * @return listener instance
     */
    public static events.ActionListener create(final UserGroupPanel owner2,
            final widgets.SelectableRow target2, final ui.Panel p) {
        // Each call returns a new listener bound to the given owner, row and container.
        return new ConfirmActionListener2(owner2, target2, p);
    }
    /**
     * Passes the action on to the owning panel.
     */
    @Override
    public void actionPerformed(final events.ActionEvent event) {
        // Row, container and event are passed on unchanged; no state is kept between actions.
        UserGroupPanel.access$300(owner, target, panel, event);
    }
}
