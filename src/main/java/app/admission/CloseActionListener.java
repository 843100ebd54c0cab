package app.admission;

/**
 * Forwards an action to the owning {@link DataSetBuilder}.
 */
final class CloseActionListener implements j1.b_2 {
    /** Owning view. */
    private final DataSetBuilder owner;
    /**
     * Creates a listener.
     */
    private CloseActionListener(final DataSetBuilder owner2) {
        super();
        this.owner = owner2;
    }
    /**
     * Factory.
     *
     * @param owner2 owning view
     * @return listener instance
     */
    public static j1.b_2 create(final DataSetBuilder owner2) {
        return new CloseActionListener(owner2);
    }
    /**
     * Passes the action on to the owning view.
     */
    @Override
    public void g(final j1.a_2 event) {
        // Only the event is passed; this listener holds no row or other state.
        owner.handleCloseAction(event);
    }
}
