/*
 * Adapts a ConsultSchedulePanel callback to an events.ActionListener: create binds one row and its
 * container, and every later event reruns the selection handler for that same pair.
 */
package app.admission;

/**
 * Forwards every event to owner.onRowSelectionChanged with the data and container captured when create was
 * called.
 */
final class OwnerRefreshListener implements events.ActionListener {
    private final ConsultSchedulePanel owner;
    private final widgets.SelectableRow data;
    private final ui.Panel container;

    private OwnerRefreshListener(ConsultSchedulePanel owner, widgets.SelectableRow data, ui.Panel container) {
        this.owner = owner;
        this.data = data;
        this.container = container;
    }

    public static events.ActionListener create(ConsultSchedulePanel owner, widgets.SelectableRow data, ui.Panel container) {
        return new OwnerRefreshListener(owner, data, container);
    }

    @Override
    public void actionPerformed(events.ActionEvent e) {
        // The event itself is dropped; only the captured row and container reach the owner.
        owner.onRowSelectionChanged(data, container);
    }
}
