/*
 * Adapts EvolutionScreen.deleteButton_actionPerformed to the ActionListener interface: create
 * captures the screen, and each event is then handed to that method unchanged.
 */
package app.evolution;

import events.ActionEvent;
import events.ActionListener;

final class DeleteActionListener implements ActionListener{
    private final EvolutionScreen outer;

    private DeleteActionListener(EvolutionScreen outer){
        this.outer = outer;
    }

    public static ActionListener create(EvolutionScreen outer) {return new DeleteActionListener(outer);
    }

    @Override
    public void actionPerformed(ActionEvent event){
        outer.deleteButton_actionPerformed(event);
    }

}
