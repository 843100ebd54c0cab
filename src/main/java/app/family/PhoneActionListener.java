package app.family;

/**
 * Holds a fixed owner and item and passes each action event to ProtocolPanel.handleItem with them.
 */
final class PhoneActionListener implements j1.b_2 {
    private final ProtocolPanel owner;
    private final DeliveryTracking item;

    private PhoneActionListener(ProtocolPanel owner, DeliveryTracking item) {
        this.owner = owner;
        this.item = item;
    }

    public static j1.b_2 create(ProtocolPanel owner,
        DeliveryTracking item) {
        return new PhoneActionListener(owner, item);
    }

    @Override
    public void g(j1.a_2 ev) {
        ProtocolPanel.handleItem(owner, item, ev);
    }
}
