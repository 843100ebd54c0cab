/*
 * Forwards an action to DocumentAttachmentsForm.access$400 along with the owner form and a name
 * fixed at creation, so one form receives a different name from each listener it creates.
 */
package app.activity;

import events.ActionEvent;
import events.ActionListener;

final class NamedForwardingAction implements ActionListener {

    private final DocumentAttachmentsForm owner;

    private final String name;

    private NamedForwardingAction(DocumentAttachmentsForm owner, String name) {
        this.owner = owner;
        this.name = name;
    }

    public static ActionListener create(DocumentAttachmentsForm owner, String name) {
        return new NamedForwardingAction(owner, name);
    }

    @Override
    public void actionPerformed(ActionEvent event) {
        DocumentAttachmentsForm.access$400(owner, name, event);
    }

}
