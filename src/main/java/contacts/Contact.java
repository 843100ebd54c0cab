/*
 * Holds a contact's id, names, photo and tables of emails and phones. Single email and phone
 * values take priority over those tables, and the display name falls back through several of these
 * fields.
 */
package contacts;

import ui.Icon;

import java.util.Collection;
import java.util.Hashtable;

/**
 * Prototype for a contact in the system
 */

public class Contact {
	private String displayName;
	private Hashtable emails;
	private Hashtable contactInfo;
	private long timestamp;
	private String firstName;
	private String lastName;
	private String id; 
	private Hashtable phones; 
	private Icon photo;
	private String sortKey;
	
	/**
	 * The computed name is saved back into displayName, so it is only recomputed when displayName
	 * is null or empty. The order is "first last" when both are set, then phone, email, first
	 * name, last name, and finally the id; e.g. with no first name and a phone of "555", the
	 * result is "555".
	 */
	public String getDisplayName() {
		if ((displayName == null) || ("".equals(displayName))) {
			if (this.lastName != null && this.firstName != null) {
				displayName = firstName + " " + lastName;
			} else if (getPhone() != null) {
				displayName = getPhone(); 
			} else if (getEmail() != null) {
				displayName = getEmail();
			} else if (getFirstName() != null) {
				displayName = getFirstName();
			} else if (getLastName() != null) {
				displayName = getLastName();
			} else 
				displayName = id; // whatever we have
		}
		return displayName;
	}
	
	public Hashtable getEmails() {
		return emails;
	}
	
	public String getLastName() {
		return lastName;
	}
	
	public String getFirstName() {
		return firstName;
	}
	
	public String getId() {
		return id;
	}
	
	public Hashtable getPhones() {
		return phones;
	}
	
	public Icon getPhoto() {
		return photo;
	}
	
	/**
	 * An explicit email wins; otherwise the first value of the emails table is returned. Hashtable
	 * iteration order is not insertion order, and this result is not cached.
	 */
	public String getEmail() {
		if (email == null) {
			if (emails != null) {
				Collection col = emails.values();
				if (col.size() > 0) {
					return (String) col.iterator().next();
				}
			}
		} else {
			return email;
		}
		return null;
	}
	
	/**
	 * Same rule as getEmail: an explicit phone wins, otherwise the first value found in the phones
	 * table.
	 */
	public String getPhone() {
		if (phone == null) {
			if (phones != null) {
				Collection col = phones.values();
				if (col.size() > 0) {
					return (String) col.iterator().next();
				}
			} 
		}
		return phone;
	}
	
	private String email;
	private String phone;

	public void setContactInfo(Hashtable cInfo) {
		contactInfo = cInfo;

	}

	public void setTimestamp(long timeStamp2) {
		timestamp = timeStamp2;
		
	}

	public void setDisplayName(String displayName2) {
		displayName = displayName2;
		
	}

	public void setEmails(Hashtable emails) {
		this.emails = emails;		
	}

	public void setLastName(String string) {
		lastName = string;
	}

	public void setFirstName(String string) {
		firstName = string;
		
	}

	public void setId(String string) {
		
		id = string;
	}

	public void setSortKey(String string) {
		sortKey = string;
	}

	public void setPhones(Hashtable hashtable) {
		phones = hashtable;
		
	}

	public void setPhoto(Icon defaultPersonPicture) {
		photo = defaultPersonPicture;
		
	}

	public void setEmail(String string) {
		email = string; 
		
	}

	public void setPhone(String cell) {
		phone = cell;
		
	}

}
