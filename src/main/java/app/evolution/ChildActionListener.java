/*
 * Passes each action event unchanged to EvolutionRowActionListener_1_actionPerformed on the
 * EvolutionScreen given to create, so that screen method can be registered wherever an
 * ActionListener object is required.
 */
package app.evolution;

import events.ActionEvent;
import events.ActionListener;

final class ChildActionListener implements ActionListener{
    private final EvolutionScreen outer;

    private ChildActionListener(EvolutionScreen outer){
        this.outer = outer;
    }

    public static ActionListener create(EvolutionScreen outer){
        return new ChildActionListener(outer);
    }

    @Override
    public void actionPerformed(ActionEvent event){
        outer.EvolutionRowActionListener_1_actionPerformed(event);
    }

}
