package contacts;

/**
 * Holds the name parts; this class offers setters only.
 */
public class ContactName {
	private String surname;
	private String firstName;
	private String middleName;
	private String nickname;
	private String title;
	/**
	 * Sets the Title component of the name.
	 */
	public void setTitle(String title) {
		this.title = title;
	}
	/**
	 * Sets the Given Name  component of the name.
	 */
	public void setGivenName(String firstName) {
		this.firstName = firstName;
	}

	public void setNickname(String s) {
		nickname = s ;

	}

	public void setMiddleName(String s) {
		middleName = s;

	}

	public void setSurname(String s) {
		surname = s;

	}

}
