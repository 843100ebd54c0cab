/*
 * Passes each action event, together with its owning EvolutionScreen, to
 * EvolutionScreen.access$300. create is the only way to build one, since the constructor is
 * private.
 */
package app.evolution;

import events.ActionEvent;
import events.ActionListener;

final class ForwardingListener implements ActionListener {
    private final EvolutionScreen owner;

    private ForwardingListener(EvolutionScreen evolutionScreen) {
        owner = evolutionScreen;
    }

    public static ActionListener create(EvolutionScreen evolutionScreen) {
        return new ForwardingListener(evolutionScreen);
    }

    @Override
    public void actionPerformed(ActionEvent actionEvent) {
        EvolutionScreen.access$300(owner, actionEvent);
    }
}
