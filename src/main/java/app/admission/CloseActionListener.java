package app.admission;

/**
 * Forwards an action to the owning {@link DataSetBuilder}.
 */
final class CloseActionListener implements events.ActionListener {
    /** Owning view. */
    private final HomeScreen owner;
    /**
     * Creates a listener.
     */
    private CloseActionListener(final HomeScreen owner2) {
        super();
        this.owner = owner2;
    }
    /**
     * Factory.
     *
     * @param owner2 owning view
     * @return listener instance
     */
    public static events.ActionListener create(final HomeScreen owner2) {
        return new CloseActionListener(owner2);
    }
    /**
     * Passes the action on to the owning view.
     */
    @Override
    public void actionPerformed(final events.ActionEvent event) {
        // Only the event is passed; this listener holds no row or other state.
        HomeScreen.access$300(owner, event);
    }
}
