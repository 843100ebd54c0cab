/*
 * Forwards every action event to EvolutionScreen.onToggle together with the screen given to the
 * factory, so a static handler can work on that screen instance.
 */
package app.evolution;

import events.ActionEvent;
import events.ActionListener;

final class ToggleListener implements ActionListener {
    private final EvolutionScreen owner;

    private ToggleListener(EvolutionScreen owner) {
        this.owner = owner;
    }

    public static ActionListener of(EvolutionScreen owner) {
        return new ToggleListener(owner);
    }

    @Override
    public void actionPerformed(ActionEvent event) {
        EvolutionScreen.onToggle(this.owner, event);
    }
}
