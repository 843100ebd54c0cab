/*
 * Forwards every action event to EvolutionScreen.onCollapse together with the screen given to the
 * factory, so a static handler can work on that screen instance.
 */
package app.evolution;

import events.ActionEvent;
import events.ActionListener;

final class CollapseListener implements ActionListener {
    private final EvolutionScreen owner;

    private CollapseListener(EvolutionScreen owner) {
        this.owner = owner;
    }

    public static ActionListener of(EvolutionScreen owner) {
        return new CollapseListener(owner);
    }

    @Override
    public void actionPerformed(ActionEvent event) {
        EvolutionScreen.onCollapse(this.owner, event);
    }
}
