package app.admission;

/**
 * Handler for the {@code PinEntryScreen} cancel button – resets the PIN mode to zero.
 */
final class PinCancelListener implements events.ActionListener {

    private final PinEntryScreen owner;

    private PinCancelListener(PinEntryScreen owner) {
        this.owner = owner;
    }

    /**
     * Convenient factory returning a fresh listener bound to the given screen.
     */
    public static events.ActionListener create(PinEntryScreen target) {
        return new PinCancelListener(target);
    }

    /**
     * Mode 0 lets getPinMode tell a cancel apart from a confirm, which sets 1.
     */
    @Override
    public void actionPerformed(events.ActionEvent event) {
        // Reset PIN mode to default (0)
        owner.pinMode = 0;

        // pinMode is set before E9() so that anything run from it already reads 0.
        owner.E9();
    }
}
