/*
 * Passes each action event unchanged to EvolutionRowActionListener_actionPerformed on the
 * EvolutionScreen captured by create, letting that screen method act wherever an ActionListener
 * object is expected.
 */
package app.evolution;

import events.ActionEvent;
import events.ActionListener;

final class OuterActionListener implements ActionListener{
    private final EvolutionScreen outer;

    private OuterActionListener(EvolutionScreen outer){
        this.outer = outer;
    }

    public static ActionListener create(EvolutionScreen outer){
        return new OuterActionListener(outer);
    }

    @Override
    public void actionPerformed(ActionEvent event){
        outer.EvolutionRowActionListener_actionPerformed(event);
    }

}
