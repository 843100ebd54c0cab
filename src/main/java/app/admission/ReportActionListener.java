/*
 * Passes each action event, together with the ServerAddress fixed at creation, to its ReportScreen
 * owner's handleRequest.
 */
package app.admission;

import app.model.ServerAddress;

final class ReportActionListener implements events.ActionListener {

    private final ReportScreen owner;

    private final ServerAddress request;


    private ReportActionListener(ReportScreen owner, ServerAddress request) {
        this.owner = owner;
        this.request = request;
    }

    /**
     * The constructor is private, so callers get instances only through this factory, typed as a
     * plain events.ActionListener.
     */
    public static events.ActionListener create(ReportScreen owner, ServerAddress request) {
        return new ReportActionListener(owner, request);
    }

    @Override
    public void actionPerformed(events.ActionEvent event) {
        this.owner.handleRequest(this.request, event);
    }
}
