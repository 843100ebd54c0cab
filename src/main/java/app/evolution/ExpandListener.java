/*
 * Forwards every action event to EvolutionScreen.onExpand together with the screen given to the
 * factory, so a static handler can work on that screen instance.
 */
package app.evolution;

import events.ActionEvent;
import events.ActionListener;

final class ExpandListener implements ActionListener {
    private final EvolutionScreen owner;

    private ExpandListener(EvolutionScreen owner) {
        this.owner = owner;
    }

    public static ActionListener of(EvolutionScreen owner) {
        return new ExpandListener(owner);
    }

    @Override
    public void actionPerformed(ActionEvent event) {
        EvolutionScreen.onExpand(this.owner, event);
    }
}
