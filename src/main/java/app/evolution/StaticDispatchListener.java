/*
 * Stateless singleton listener that routes every action event to the static
 * EvolutionScreen.dispatchStatic; the private constructor keeps INSTANCE the only object.
 */
package app.evolution;

import events.ActionEvent;
import events.ActionListener;

final class StaticDispatchListener implements ActionListener {
    private static final StaticDispatchListener INSTANCE = new StaticDispatchListener();

    public static ActionListener instance() {
        return INSTANCE;
    }

    @Override
    public void actionPerformed(ActionEvent event) {
        EvolutionScreen.dispatchStatic(event);
    }

    private StaticDispatchListener() {}
}
