package app.admission;

/**
 * Forwards every event to owner.onRowClicked with the data, button and source fixed at creation;
 * it keeps no other state.
 */
final class OwnerActionListener implements events.ActionListener {
    private final ConsultSchedulePanel owner;
    private final widgets.SelectableRow data;
    private final ui.Button2 button;
    private final ui.Component source;

    private OwnerActionListener(ConsultSchedulePanel owner, widgets.SelectableRow data, ui.Button2 button, ui.Component source) {
        this.owner = owner;
        this.data = data;
        this.button = button;
        this.source = source;
    }

    public static events.ActionListener create(ConsultSchedulePanel owner, widgets.SelectableRow data, ui.Button2 button, ui.Component source) {
        return new OwnerActionListener(owner, data, button, source);
    }

    @Override
    public void actionPerformed(events.ActionEvent e) {
        owner.onRowClicked(data, button, source, e);
    }
}
