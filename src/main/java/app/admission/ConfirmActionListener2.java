package app.admission;

/**
 * Forwards an action to the owning {@link UserGroupPanel}.
 */
final class ConfirmActionListener2 implements j1.b_2 {
    /** Owning panel. */
    private final UserGroupPanel owner;
    /** Row handed on with the action. */
    private final j0.g_2 target;
    /** Container handed on with the action. */
    private final h1.r_2 panel;
    /**
     * Creates a listener.
     */
    private ConfirmActionListener2(final UserGroupPanel owner2,
            final j0.g_2 target2, final h1.r_2 panel) {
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
    public static j1.b_2 create(final UserGroupPanel owner2,
            final j0.g_2 target2, final h1.r_2 p) {
        // Each call returns a new listener bound to the given owner, row and container.
        return new ConfirmActionListener2(owner2, target2, p);
    }
    /**
     * Passes the action on to the owning panel.
     */
    @Override
    public void g(final j1.a_2 event) {
        // Row, container and event are passed on unchanged; no state is kept between actions.
        owner.UpdateItem(target, panel, event);
    }
}
