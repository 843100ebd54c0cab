// Listener of a MultiItemSelector's value field: opens the record picker.
package app.pdf;

/**
 * The listener of a MultiItemSelector's value field (the chosen items): a tap opens the picker of
 * records again, with the chosen ones marked.
 */
final class ValueFieldListener implements events.ActionListener {
    private final MultiItemSelector owner;

    private ValueFieldListener(MultiItemSelector owner) {
        this.owner = owner;
    }

    public static events.ActionListener create(MultiItemSelector owner) {
        return new ValueFieldListener(owner);
    }

    @Override
    public void actionPerformed(events.ActionEvent event) {
        this.owner.openSelector();
    }
}
