/*
 * Adapts a selection event to ProtocolPanel's static handleItem, passing along the panel and
 * DeliveryTracking item captured at creation; create is the only way to build one, since the
 * constructor is private.
 */
package app.family;

final class PhoneActionListener implements events.ActionListener {
    private final ProtocolPanel owner;
    private final DeliveryTracking item;

    private PhoneActionListener(ProtocolPanel owner, DeliveryTracking item) {
        this.owner = owner;
        this.item = item;
    }

    public static events.ActionListener create(ProtocolPanel owner,
        DeliveryTracking item) {
        return new PhoneActionListener(owner, item);
    }

    @Override
    public void actionPerformed(events.ActionEvent ev) {
        ProtocolPanel.handleItem(owner, item, ev);
    }
}
