/*
 * Keeps a list of contact ids plus a table mapping each id to a property Hashtable with the keys
 * id, fname, lname, displayName, icon, phone, email and contact. getItem returns those properties,
 * and when an id has none yet it stores a "Loading..." placeholder and queues a ContactLoader in
 * the background. The loader writes the real properties into contactsById, then ContactRefresh
 * resets the row so the list fetches them again.
 */
package contacts;

import ui.Application;
import ui.Icon;

import lists.ItemList;

import java.util.Hashtable;

/**
 * Responsible for lazily loading all the contacts from the system address book...
 *
 */

public class ContactListModel extends ItemList{
	private Icon defaultIcon;
	
	/**
	 * Package-private so ContactLoader can store the loaded properties directly.
	 */
	Hashtable contactsById = new Hashtable();
	
	public ContactListModel(String ...s) {
		super(s);
	}
	
	/**
	 * Hashtable rejects null keys and values, so missing pieces are simply left out of the row.
	 */
	private void putIfPresent(Hashtable table, String key, Object value) {
		if (value != null & key != null) {
			table.put(key, value);
		}
	}
	
	/**
	 * A null contact produces the placeholder row, with every text field set to "Loading..." and
	 * no id or contact entry.
	 */
	final Hashtable buildProperties(Contact i) {
		String id = null;
		Icon contactImage = defaultIcon;
		String fname = "";
		String lname = "";
		String dName = "";
		String phone = "";
		String email = "";
		if (i == null) {
			id = null;
			fname = phone = email = lname = dName = "Loading...";
			contactImage = defaultIcon;
		} else {
			id = i.getId();
			fname = i.getFirstName();
			lname = i.getLastName();
			dName = i.getDisplayName();
			contactImage = i.getPhoto();
			if (contactImage == null) 
				contactImage = defaultIcon;
			
			phone = getPhoneNumber(i);
			email = getEmailAddress(i);
		}
		Hashtable table = new Hashtable();
		putIfPresent(table, "id", id);
		putIfPresent(table, "fname", fname);
		putIfPresent(table, "lname", lname);
		putIfPresent(table, "displayName", dName);
		putIfPresent(table, "icon", contactImage);
		putIfPresent(table, "phone", phone);
		putIfPresent(table, "email", email);
		if (i != null) {
			table.put("contact", i);
		}
		return table;
	}
	

	/**
	 * The first key in the emails table's enumeration is used when no single email is set.
	 */
	private String getEmailAddress(Contact contact) {
		String email = null;
		if (contact.getEmail() != null) {
			return contact.getEmail();
		} else {
			Hashtable emails = contact.getEmails();
			if (emails != null && emails.size() > 0) {
				String key = (String) emails.keys().nextElement();
				email = (String) emails.get(key);
			}
		}
		return email;
	}

	private String getPhoneNumber(Contact ii) {
		String phone = null;
		if (ii.getPhone() != null) {
			return ii.getPhone();
		} else {
			Hashtable phones = ii.getPhones();
			if (phones != null) {
				if (phones.size() > 0) {
					String key = (String) phones.keys().nextElement();
					phone = (String) phones.get(key);
				} 
			}
		}
		return phone;
	}
	
	/**
	 * Ids, Contacts and ready-made property tables are accepted; a table must carry an "id" entry,
	 * and any other type is ignored.
	 */
	@Override
	public void addItem(Object o) {
		if (o instanceof String) {
			super.addItem(o);
		} else if (o instanceof Contact) {
			Contact c = (Contact) o;
			super.addItem(c.getId());
			contactsById.put(c.getId(), buildProperties(c));
		} else if (o instanceof Hashtable) {
			Hashtable row = (Hashtable) o;
			super.addItem(row.get("id"));
			contactsById.put(row.get("id"), o);
		}
	}
	
	@Override
	public Object getItem(int index) {
		String name = (String) super.getItem(index);
		Hashtable contactProperties = (Hashtable) contactsById.get(name);
		// The placeholder is stored before the load is queued, so repeated calls for the same row
		// before loading finishes do not start another load.
		if (contactProperties == null) {
			// placeholder until the contact is loaded in the background
			contactProperties = buildProperties(null);
			contactsById.put(name, contactProperties);
			Application.getInstance().executeAsync(new ContactLoader(this, name, index));
			
		} 
		return contactProperties;
	}
	
	@Override
	public void removeItem(int index) {
		// The id is read before removal because the index no longer points to it afterwards.
		String id = (String) super.getItem(index);
		super.removeItem(index);
		contactsById.remove(id);
	}
}
