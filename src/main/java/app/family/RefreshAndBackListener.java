package app.family;

/**
 * Forwards each event, together with the stored controller and label, to
 * TelephoneListScreen.onPhoneSelected. Instances are created only through of().
 */
final class RefreshAndBackListener implements events.ActionListener {
    private final TelephoneListScreen controller;
    private final String label;

    private RefreshAndBackListener(TelephoneListScreen controller, String label) {
        this.controller = controller;
        this.label = label;
    }

    public static events.ActionListener of(TelephoneListScreen controller, String label) {
        return new RefreshAndBackListener(controller, label);
    }

    @Override
    public void actionPerformed(events.ActionEvent event) {
        TelephoneListScreen.onPhoneSelected(controller, label, event);
    }
}
