/*
 * Binds a list screen to one intercurrence and forwards each click, with its event, to
 * IntercurrenceListScreen.openDetails.
 */
package app.complication;

import events.ActionEvent;
import events.ActionListener;

final class DetailsClickListener implements ActionListener {

    private final IntercurrenceListScreen owner;

    private final Intercurrence item;

    private DetailsClickListener(IntercurrenceListScreen owner, Intercurrence item) {
        this.owner = owner;
        this.item = item;
    }

    /**
     * Factory for the private constructor; createItemRow makes one listener per row.
     */
    public static ActionListener create(IntercurrenceListScreen owner, Intercurrence item) {
    	return new DetailsClickListener(owner, item);
    }

    @Override
    public void actionPerformed(ActionEvent evt) {
		IntercurrenceListScreen.openDetails(owner, item, evt);
    }

}
