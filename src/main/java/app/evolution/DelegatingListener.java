/*
 * Wraps a delegate listener for an EvolutionScreen: each event goes to EvolutionScreen.access$400,
 * which receives the owner screen, the delegate and the event.
 */
package app.evolution;

import events.ActionEvent;
import events.ActionListener;

final class DelegatingListener implements ActionListener {
    private final EvolutionScreen owner;
    private final ActionListener listener;

    private DelegatingListener(EvolutionScreen evolutionScreen, ActionListener actionListener) {
        owner = evolutionScreen;
        listener = actionListener;
    }

    public static ActionListener create(EvolutionScreen evolutionScreen, ActionListener delegate) {
        return new DelegatingListener(evolutionScreen, delegate);
    }

    @Override
    public void actionPerformed(ActionEvent actionEvent) {
        EvolutionScreen.access$400(owner, listener, actionEvent);
    }
}
