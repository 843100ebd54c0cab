/*
 * Adapts an action event into a call to EvolutionScreen.onClick, passing along the screen captured
 * by the factory so the static handler knows which instance to act on.
 */
package app.evolution;

import events.ActionEvent;
import events.ActionListener;

final class ClickListener implements ActionListener {
    private final EvolutionScreen owner;

    private ClickListener(EvolutionScreen owner) {
        this.owner = owner;
    }

    public static ActionListener of(EvolutionScreen owner) {
        return new ClickListener(owner);
    }

    @Override
    public void actionPerformed(ActionEvent event) {
        EvolutionScreen.onClick(this.owner, event);
    }
}
