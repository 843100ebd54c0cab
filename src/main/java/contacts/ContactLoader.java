package contacts;

import ui.Application;

import java.util.Hashtable;

/**
 * Loads the contact into the list model and schedules a refresh of its row
 *
 */
class ContactLoader implements Runnable {
    final ContactListModel listModel;
    final String id;
    final int index;


    ContactLoader(ContactListModel listModel, String id, int index) {
        this.listModel = listModel;
        this.id = id;
        this.index = index;
    }

    @Override
    public void run() {
        // Runs off the UI thread. The built table replaces the placeholder, and the row refresh is
        // then posted back to the UI thread.
        Contact c  = ContactStore.getContact(id);
        Hashtable h = listModel.buildProperties(c);
        listModel.contactsById.put(id, h);
        Application.getInstance().callSerially(new ContactRefresh(this));
    }
}
