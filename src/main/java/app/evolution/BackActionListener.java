/*
 * Adapter that forwards each action event, with the EvolutionScreen it was created for, to the
 * static EvolutionScreen.onBack.
 */
package app.evolution;

import events.ActionEvent;
import events.ActionListener;

final class BackActionListener implements ActionListener {
    private final EvolutionScreen backPage;

    private BackActionListener(EvolutionScreen backPage) {
        this.backPage = backPage;
    }

    /**
     * This is the only way to build one, since the constructor is private.
     */
    public static ActionListener create(EvolutionScreen backPage) {
        return new BackActionListener(backPage);
    }

    @Override
    public void actionPerformed(ActionEvent event) {
        EvolutionScreen.onBack(this.backPage, event);
    }
}
