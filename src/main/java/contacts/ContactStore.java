package contacts;

import ui.Application;

/**
 * Thin layer on top of the system contacts
 *
 */
public class ContactStore {

	/**
	 * Returns a list of the ids of the system contacts that can be queried.
	 */
	public static String[] getContactIds() {
		return Application.getInstance().listContactIds(false);
	}
	
	/**
	 * Called from ContactLoader's background task with ids taken from getContactIds.
	 */
	public static Contact getContact(String id) {
		return Application.getInstance().findContact(id);
	}
}
