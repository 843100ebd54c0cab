/*
 * Adapts a DocumentAttachmentsForm to ActionListener by passing each event, together with its
 * owning form, to that form's static handleRowClick.
 */
package app.activity;

import events.ActionEvent;
import events.ActionListener;

/**
 * Forwards action events to a DocumentAttachmentsForm.
 */
final class RowClickListener implements ActionListener {
    private final DocumentAttachmentsForm owner;

    private RowClickListener(DocumentAttachmentsForm owner) {
        this.owner = owner;
    }

    /**
     * The constructor is private, so this factory is the only way to create one.
     */
    public static ActionListener of(DocumentAttachmentsForm owner) {
        return new RowClickListener(owner);
    }

    @Override
    public void actionPerformed(ActionEvent event) {
        DocumentAttachmentsForm.handleRowClick(owner, event);
    }
}
