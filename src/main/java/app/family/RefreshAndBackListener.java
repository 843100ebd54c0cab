package app.family;

/**
 * Forwards each event, together with the stored controller and label, to
 * TelephoneListScreen.onRefreshAndBack. Instances are created only through of().
 */
final class RefreshAndBackListener implements j1.b_2 {
    private final TelephoneListScreen controller;
    private final String label;

    private RefreshAndBackListener(TelephoneListScreen controller, String label) {
        this.controller = controller;
        this.label = label;
    }

    public static j1.b_2 of(TelephoneListScreen controller, String label) {
        return new RefreshAndBackListener(controller, label);
    }

    @Override
    public void g(j1.a_2 event) {
        TelephoneListScreen.onRefreshAndBack(controller, label, event);
    }
}
