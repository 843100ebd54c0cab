/*
 * Handles row clicks on the selection screen: reads the record's ID answer from the summary
 * builder, with null as the fallback, and passes it to the owner's selectId, which stores it and
 * goes back.
 */
package app.complication;

import events.ActionEvent;
import events.ActionListener;

final class ItemClickListener implements ActionListener {

    private final IntercurrenceSelectionScreen owner;

    private final AnswerSummaryBuilder item;

    private ItemClickListener(IntercurrenceSelectionScreen owner, AnswerSummaryBuilder item) {
        this.owner = owner;
        this.item = item;
    }

    public static ActionListener create(IntercurrenceSelectionScreen owner, AnswerSummaryBuilder item) {
    	return new ItemClickListener(owner, item);
    }

    @Override
    public void actionPerformed(ActionEvent evt) {
    	Long value = (Long)this.item.lookupAnswer("ID", null);
    	owner.selectId(value);
    }

}
