package app.admission;

/**
 * Forwards every event to owner.handleRefresh with the data and container captured when create was
 * called.
 */
final class OwnerRefreshListener implements j1.b_2 {
    private final ConsultSchedulePanel owner;
    private final j0.g_2 data;
    private final h1.r_2 container;

    private OwnerRefreshListener(ConsultSchedulePanel owner, j0.g_2 data, h1.r_2 container) {
        this.owner = owner;
        this.data = data;
        this.container = container;
    }

    public static j1.b_2 create(ConsultSchedulePanel owner, j0.g_2 data, h1.r_2 container) {
        return new OwnerRefreshListener(owner, data, container);
    }

    @Override
    public void g(j1.a_2 e) {
        owner.handleRefresh(data, container, e);
    }
}
