package app.activity;

/**
 * Forwards each event, unchanged, to Handlers.handleEvent along with the owner fixed at creation.
 */
final class DelegatingListener implements j1.b_2 {

    private final Handlers owner;

    private DelegatingListener(Handlers owner) { this.owner = owner; }

    public static j1.b_2 create(Handlers owner) {
        return new DelegatingListener(owner);
    }

    @Override
    public void g(j1.a_2 evt) {
        Handlers.handleEvent(owner, evt); // call the helper
    }
}
