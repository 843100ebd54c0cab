/*
 * Adapter that binds an EvolutionScreen and another ActionListener, and on each action hands both,
 * with the event, to the static EvolutionScreen.onPage.
 */
package app.evolution;

import events.ActionEvent;
import events.ActionListener;

final class PageActionListener implements ActionListener {
    private final EvolutionScreen page;
    /**
     * The wrapped listener is never called here directly; it is only passed on to onPage.
     */
    private final ActionListener handler;

    private PageActionListener(EvolutionScreen page, ActionListener handler) {
        this.page = page;
        this.handler = handler;
    }

    public static ActionListener create(EvolutionScreen page, ActionListener handler) {
        return new PageActionListener(page, handler);
    }

    @Override
    public void actionPerformed(ActionEvent event) {
        EvolutionScreen.onPage(this.page, this.handler, event);
    }
}
