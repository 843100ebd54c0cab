/*
 * Holds the logged-in user's identity, permission flags, and branch and department record sets
 * under generic field names. Many alias methods give screens their own names for the same fields.
 * Only the user key, email, phone, timestamp, active flag, lastSync, sequence, notes and tags go
 * through externalize and internalize; the record sets and the other flags are not written. A few
 * methods read the active client or the security cache on each call instead of stored fields.
 */
package app.model;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.List;

import api.RecordSet;
import core.ClassRegistry;
import core.ResultCallback;

public class UserRecord implements ResultCallback
{
	private String userKey;
	private String email;
	private String phone;
	private List<String> tags;
	private RecordSet primaryPages;
	private RecordSet secondaryPages;
	private long timestamp;
	private long lastSync;
	private int sequence;
	private boolean active;
	private String notes;

	// fields below are not serialized
	private boolean readOnly = false;
	private boolean enabled = false;
	private boolean required = false;
	private boolean selectable = false;
	private boolean deletable = false;
	private boolean saved = false;
	private boolean modified = false;
	private boolean checked = false;
	private boolean archived = false;
	private boolean locked = false;
	private boolean pinned = false;
	private boolean admin = false;
	private boolean verified = false;
	private boolean initialized = true;
	private int level = 0;
	private int count = 0;
	/**
	 * Public and defaulting to 1, which is the value isPinRequired tests for.
	 */
	public int mode = 1;
	
	public UserRecord() 
	{
		// -1 marks lastSync and sequence as unset; a fresh record keeps these values when
		// internalize reads a stream whose version is not 2.
		lastSync = -1;
		sequence = -1;
		active = false;
		notes = "";
		count = 0;
		level = 0;
	}

	public int getCount() 
	{
		return count;
	}

	public int getLevel() 
	{
		return level;
	}

	public boolean isReadOnly() 
	{
		return readOnly;
	}

	public boolean isEnabled() 
	{
		return enabled;
	}

	public boolean isRequired() 
	{
		return required;
	}

	public boolean isSelectable() 
	{
		return selectable;
	}

	public boolean isDeletable() 
	{
		return deletable;
	}

	public boolean isSaved() 
	{
		return saved;
	}

	public boolean isModified() 
	{
		return modified;
	}

	public boolean isChecked() 
	{
		return checked;
	}

	public boolean isArchived() 
	{
		return archived;
	}

	public boolean isLocked() 
	{
		return locked;
	}

	public boolean isPinned() 
	{
		return pinned;
	}

	public boolean isAdmin() 
	{
		return admin;
	}

	public boolean isVerified() 
	{
		return verified;
	}
	
	public boolean isActive()
	{
		return active;
	}
	
	public String getEmail() 
	{
		return email;
	}
	
	public String getPhone() 
	{
		return phone;
	}
	
	public String getUserKey() 
	{
		return userKey;
	}
	
	public long getTimestamp() 
	{
		return timestamp;
	}
	
	/**
	 * True for every mode except 2, including the default 1.
	 */
	public boolean isModeNotTwo() 
	{
		return mode != 2;
	}
	
	public long getLastSync()
	{
		return lastSync;
	}
	
	public String getNotes()
	{
		return notes;
	}
	
	public int getSequence()
	{
		return sequence;
	}
	
	public RecordSet getSecondaryPages() 
	{
		return secondaryPages;
	}
	
	public RecordSet getPrimaryPages() 
	{
		return primaryPages;
	}
	
	public void setSelectable(boolean selectable) 
	{
		this.selectable = selectable;
	}

	public void setDeletable(boolean deletable) 
	{
		this.deletable = deletable;
	}

	public void setReadOnly(boolean readOnly) 
	{
		this.readOnly = readOnly;
	}

	public void setEnabled(boolean enabled) 
	{
		this.enabled = enabled;
	}

	public void setRequired(boolean required) 
	{
		this.required = required;
	}
	
	public void setPinned(boolean pinned) 
	{
		this.pinned = pinned;
	}

	public void setSaved(boolean saved) 
	{
		this.saved = saved;
	}

	/**
	 * Unboxing makes a null argument throw here, and the same holds for setCount and setLevel.
	 */
	public void setMode(Integer mode) 
	{
		this.mode = mode;
	}

	public void setCount(Integer count) 
	{
		this.count = count;
	}

	public void setUserKey(String userKey) 
	{
		this.userKey = userKey;
	}

	public void setTimestamp(long timestamp) 
	{
		this.timestamp = timestamp;
	}

	public void setLastSync(long lastSync) 
	{
		this.lastSync = lastSync;
	}

	public void setArchived(boolean archived) 
	{
		this.archived = archived;
	}

	public void setModified(boolean modified) 
	{
		this.modified = modified;
	}

	public void setChecked(boolean checked) 
	{
		this.checked = checked;
	}

	public void setAdmin(boolean admin) 
	{
		this.admin = admin;
	}

	public void setLevel(Integer level) 
	{
		this.level = level;
	}

	public void setVerified(boolean verified) 
	{
		this.verified = verified;
	}
	
	public void setActive(boolean active)
	{
		this.active = active;
	}
	
	public void setEmail(String email) 
	{
		this.email = email;
	}

	public void setPhone(String phone) 
	{
		this.phone = phone;
	}

	public void setNotes(String value) 
	{
		this.notes = value;
	}

	public void setSequence(int value) 
	{
		this.sequence = value;
	}
	
	public void setSecondaryPages(RecordSet secondaryPages) 
	{
		this.secondaryPages = secondaryPages;
	}
	
	public void setPrimaryPages(RecordSet primaryPages) 
	{
		this.primaryPages = primaryPages;
	}

	public void setTags(List<String> tags) 
	{
		this.tags = tags;
	}
	
	@Override
	public void externalize(DataOutputStream out) throws IOException 
	{
		// Writes the layout internalize reads for version 2: three strings, timestamp, active
		// flag, lastSync, sequence, notes, then the tag list; the read side must follow this
		// order.
		ClassRegistry.writeString(getUserKey(),out);
		ClassRegistry.writeString(getEmail(),out);
		ClassRegistry.writeString(getPhone(),out);
		out.writeLong(getTimestamp());
		out.writeBoolean(isActive());
		out.writeLong(getLastSync());
		out.writeInt(getSequence());
		ClassRegistry.writeString(getNotes(), out);
		ClassRegistry.writeStringList(tags, out);
	}

	@Override
	public int getVersion() 
	{
		// internalize reads lastSync, sequence and notes only when it is given this version.
		return 2;
	}

	@Override
	public String getObjectId() 
	{
		return "User";
	}

	@Override
	public void internalize(int version, DataInputStream in) throws IOException 
	{
		setUserKey(ClassRegistry.readString(in));
		setEmail(ClassRegistry.readString(in));
		setPhone(ClassRegistry.readString(in));
		setTimestamp(in.readLong());
		// The active flag is read back with the identity fields in every version.
		setActive(in.readBoolean());

		// Any other version, such as 1, skips these three fields and goes straight to the tags.
		if (version == 2) {
			setLastSync(in.readLong());
			setSequence(in.readInt());
			setNotes(ClassRegistry.readString(in));
		}

		// Unchecked cast of whatever list the stream holds; this class has no getter for tags.
		setTags((List<String>) ClassRegistry.readList(in));
	}

	// ---- The login's names for the fields above (IwRestClient.login sets them from rsUserInfo; the
	// screens read them under their own names). userKey=userId, email=userName, timestamp=idPerson,
	// lastSync=idProfessional, sequence=registryType, notes=registryNumber, primaryPages=health
	// providers (branches), secondaryPages=departments (sectors), admin=isSysAdministrator,
	// selectable/deletable=canDoParameterizedSearch/2, enabled=canDoPrescription, required=
	// canDoException, checked=canDoIntercurrence, verified=canViewContracts, saved=isMatDeliveryCtr,
	// active=isMatDeliveryMulti (stored, so an offline login keeps it), archived=canSeniorAddPatient,
	// pinned=userPasswBypassEnabled, locked=myPatientsAutoSearchEnabled, level=digitalSign,
	// mode=certificatePin, count=mobileAgreementDsp.

	public void setUserId(String userId) { setUserKey(userId); }

	/**
	 * getUserId, getLogin, getUsername and toString all return the user key.
	 */
	public String getUserId() { return getUserKey(); }

	public String getLogin() { return getUserKey(); }

	public String getUsername() { return getUserKey(); }

	public void setUserName(String userName) { setEmail(userName); }

	/**
	 * getUserName and getName both return the email field.
	 */
	public String getUserName() { return getEmail(); }

	public String getName() { return getEmail(); }

	public void setIdPerson(long idPerson) { setTimestamp(idPerson); }

	public long getIdPerson() { return getTimestamp(); }

	public void setIdProfessional(long idProfessional) { setLastSync(idProfessional); }

	public long getIdProfessional() { return getLastSync(); }

	public long getProfessionalId() { return getLastSync(); }

	/**
	 * getIdProfessional, getProfessionalId and getId all read lastSync, so they give -1 until it
	 * is set.
	 */
	public long getId() { return getLastSync(); }

	public long m() { return getLastSync(); }

	public void setRegistryType(int registryType) { setSequence(registryType); }

	public void setRegistryNumber(String registryNumber) { setNotes(registryNumber); }

	public void setSysAdministrator(boolean b) { setAdmin(b); }

	public boolean isUnrestrictedAccess() { return isAdmin(); }

	public void setCanDoParameterizedSearch(boolean b) { setSelectable(b); }

	public void setCanDoParameterizedSearch2(boolean b) { setDeletable(b); }

	public void setCanDoPrescription(boolean b) { setEnabled(b); }

	public void setCanDoException(boolean b) { setRequired(b); }

	public void setCanDoIntercurrence(boolean b) { setChecked(b); }

	public void setCanViewContracts(boolean b) { setVerified(b); }

	public void setMatDeliveryCtr(boolean b) { setSaved(b); }

	/** The material-delivery control profile: its menu is the schedule alone, its agenda spans days. */
	public boolean isScheduleQueryEnabled() { return isSaved(); }

	/**
	 * Resolves to the saved flag, which externalize does not write, so a freshly created record
	 * filled by internalize reports false until the flag is set again.
	 */
	public boolean isScheduleProfile() { return isScheduleQueryEnabled(); }

	public void setMatDeliveryMulti(boolean b) { setActive(b); }

	/** The multi-delivery profile: its menu offers deliveries, its agenda spans days. */
	public boolean isScheduleQueryMultiEnabled() { return isActive(); }

	/**
	 * Resolves to the active flag, which, unlike saved, goes through serialization.
	 */
	public boolean isDeliveryProfile() { return isScheduleQueryMultiEnabled(); }

	/**
	 * Reads the same saved flag as isScheduleProfile, not the active flag behind
	 * isDeliveryProfile.
	 */
	public boolean isDeliveryManagerProfile() { return isScheduleQueryEnabled(); }

	/** Edits of prescriptions are blocked for a user who may not prescribe. */
	public boolean A() { return !isEnabled(); }

	public void setCanSeniorAddPatient(boolean b) { setArchived(b); }

	public void setUserPasswBypassEnabled(boolean b) { setPinned(b); }

	/** The user may confirm without typing the password again (userPasswBypassEnabled). */
	public boolean skipsConfirmation() { return isPinned(); }

	/**
	 * Writes locked directly, and isLocked reads it back.
	 */
	public void setMyPatientsAutoSearchEnabled(boolean b) {
		this.locked = b;
	}

	public void setDigitalSign(int digitalSign) { setLevel(digitalSign); }

	/** Digital signature is enabled for the user (digitalSign 1). */
	public boolean getSignatureEnabled() { return getLevel() == 1; }

	/**
	 * canSign, isDigitalSignEnabled and getSignatureEnabled always agree; a level of 0 or 2 gives
	 * false.
	 */
	public boolean canSign() { return getSignatureEnabled(); }

	public boolean isDigitalSignEnabled() { return getSignatureEnabled(); }

	/**
	 * certificatePin lands in the public mode field, which both isModeNotTwo and isPinRequired
	 * test.
	 */
	public void setCertificatePin(int certificatePin) { setMode(certificatePin); }

	/** Signing asks for the certificate PIN (certificatePin 1, the default). */
	public boolean isPinRequired() { return mode == 1; }

	public boolean requiresPin() { return isPinRequired(); }

	public void setMobileAgreementDsp(int mobileAgreementDsp) { setCount(mobileAgreementDsp); }

	/** 1 once the user accepted the terms of use of the mobile app, else 0. */
	public int getTermsStatus() { return getCount(); }

	/**
	 * One record set serves as health providers, branches, business units, facilities, records,
	 * listAll and fetchServices; each of these getters returns the same object.
	 */
	public void setHealthProviders(RecordSet healthProviders) { setPrimaryPages(healthProviders); }

	public RecordSet getHealthProviders() { return getPrimaryPages(); }

	public RecordSet getBranches() { return getPrimaryPages(); }

	public RecordSet getBusinessUnits() { return getPrimaryPages(); }

	public RecordSet getFacilities() { return getPrimaryPages(); }

	public RecordSet getRecords() { return getPrimaryPages(); }

	public RecordSet listAll() { return getPrimaryPages(); }

	public RecordSet fetchServices() { return getPrimaryPages(); }

	public void setDepartments(RecordSet departments) { setSecondaryPages(departments); }

	/**
	 * Departments and sectors share the secondaryPages record set.
	 */
	public RecordSet fetchSectors() { return getSecondaryPages(); }

	/**
	 * getProfile, getProfessional, getSecurity and the getters below them down to getEntity return
	 * this record itself, so a chained call reads the same fields.
	 */
	public UserRecord getProfile() { return this; }

	public UserRecord getProfessional() { return this; }

	public UserRecord getSecurity() { return this; }

	/** Medical gases are handled through the pharmacy module (security resource IWMobile_PharmacyGas at level 1). */
	public boolean isPharmacyGasEnabled() {
		// Asked of the security cache on each call and not stored in this record.
		return com.iw.mobile.SecurityCache.getSecLevel("IWMobile_PharmacyGas") == 1;
	}

	public UserRecord getCompany() { return this; }

	public UserRecord getUnit() { return this; }

	public UserRecord getAccount() { return this; }

	public UserRecord getDataInterface() { return this; }

	public UserRecord getSchema() { return this; }

	public UserRecord getEntity() { return this; }

	public UserRecord N() { return this; }

	/** The user's branches, as the branch pickers query them. */
	public RecordSet execute() { return getHealthProviders(); }

	/** protocol://host[:port] of the active server (images and files are fetched from there). */
	public String getCacheDir() {
		// Looked up on each call, and null when the app has no active client.
		api.ApiClient client = com.iw.mobile.IwMobileApp.getInstance().getActiveService();
		return client == null ? null : client.getServiceConfig().getUrl();
	}

	public String s() { return getCacheDir(); }

	/** The user's login id (what a user stands for in a text field). */
	@Override
	public String toString() {
		// Null until a user key is set.
		return getUserId();
	}

	/** The password the user logged in with (the active client's). */
	public String getPassword() {
		// This class has no password field; the value comes from the active client's service
		// configuration each time, and is null without an active client.
		api.ApiClient client = com.iw.mobile.IwMobileApp.getInstance().getActiveService();
		return client == null ? null : client.getServiceConfig().getPassword();
	}

}
