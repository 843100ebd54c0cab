package app.admission;

/**
 * Forwards every event to owner.handleAction with the data, button and source fixed at creation;
 * it keeps no other state.
 */
final class OwnerActionListener implements j1.b_2 {
    private final ConsultSchedulePanel owner;
    private final j0.g_2 data;
    private final h1.h0_2 button;
    private final h1.o_2 source;

    private OwnerActionListener(ConsultSchedulePanel owner, j0.g_2 data, h1.h0_2 button, h1.o_2 source) {
        this.owner = owner;
        this.data = data;
        this.button = button;
        this.source = source;
    }

    public static j1.b_2 create(ConsultSchedulePanel owner, j0.g_2 data, h1.h0_2 button, h1.o_2 source) {
        return new OwnerActionListener(owner, data, button, source);
    }

    @Override
    public void g(j1.a_2 e) {
        owner.handleAction(data, button, source, e);
    }
}
