package app.prescription2;

import api.DataField;
import api.Record;
import api.RecordSet;
import api.ServiceException;
import api.Session2;
import app.model.CacheManager;
import app.model.ComponentFactory;
import app.model.DialogOptions;
import app.model.MessageBox;
import app.model.MessageType;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

/**
 * One online prescription of an admission (the missing class its callers name FormConfig or
 * Prescription): the CAPPRESCRIPTION header, the admission's attributes, and the CAPPRESCRIPITEM
 * records grouped by ITEM into medication groups. Items are edited in memory and written by save;
 * release, sign, lock and delete go to the server at once (BOGetPrescriptionMobile /
 * BOSetPrescriptionMobile).
 */
public class FormConfig {

	static final String GET_BO = "BOGetJavaExec";
	static final String GET_MTS = "BOGetPrescriptionMobile";
	static final String SET_BO = "BOSetJavaExec";
	static final String SET_MTS = "BOSetPrescriptionMobile";

	/** The CAPPRESCRIPITEM columns (IFRTABLECOLUMN), read once per login; a new item takes them. */
	private static RecordSet itemColumns = null;

	private Session2 session;
	private RecordSet header = new RecordSet();
	private HashMap<String, Object> parameters = new HashMap<String, Object>();
	private RecordSet items = new RecordSet();
	private TreeMap<String, MedicationGroup> groups = new TreeMap<String, MedicationGroup>();
	/** Saved item records taken off the prescription; save deletes them on the server. */
	private RecordSet removed = new RecordSet();
	private boolean headerChanged = false;
	private boolean readOnly = false;
	private boolean editions = false;
	/** The latest version (CAPPRESCRIPEDITION) of the saved prescription, null while it has none. */
	private Record lastVersion = null;

	/**
	 * A medication group: the records sharing one ITEM number (one per subitem and reference).
	 */
	public class MedicationGroup {
		private RecordSet records;
		private boolean changed = false;

		MedicationGroup(RecordSet records) {
			this.records = records;
		}

		public RecordSet getItems() {
			return records;
		}

		public RecordSet getRecords() { return getItems(); }

		public RecordSet getRecordSet() { return getItems(); }

		public RecordSet getData() { return getItems(); }

		/** Replaces the records (an editor's result); the group keeps its ITEM number. */
		public void setItems(RecordSet rs) {
			records = rs;
		}

		public int getItemNumber() {
			Object item = first() == null ? null : first().getField("ITEM").getValue();
			return item == null ? 0 : ((Number) item).intValue();
		}

		public int getItem() { return getItemNumber(); }

		/** MEDICAMENTTYPE of the group. */
		public int getType() {
			Object type = first() == null ? null : first().getField("MEDICAMENTTYPE").getValue();
			return type == null ? 0 : ((Number) type).intValue();
		}

		/** EDITIONTYPE of the group: 0 normal, 1 suspended, 2 ended by an alteration, 3 altered, 4 added. */
		public int getState() {
			DataField f = first() == null ? null : first().getField("EDITIONTYPE");
			return f == null || f.getValue() == null ? 0 : ((Number) f.getValue()).intValue();
		}

		/**
		 * The edition type of the group's own edition (its records carry an EDITIONDATE once suspended,
		 * altered or added by an edition), -1 for an item as first prescribed, which editions alter.
		 */
		public int getUserId() {
			DataField date = first() == null ? null : first().getField("EDITIONDATE");
			return date == null || date.getValue() == null ? -1 : getState();
		}

		public boolean isPersisted() {
			return first() != null && first().getField("ID").getValue() != null;
		}

		public boolean isNew() { return !isPersisted(); }

		public boolean isChanged() {
			return changed || records.hasChanges();
		}

		public void setChanged(boolean changed) {
			this.changed = changed;
		}

		private Record first() {
			return records.records.isEmpty() ? null : records.records.get(0);
		}
	}

	/** A prescription read from the server (a row of GetPrescription). */
	public FormConfig(Session2 session, Record row) {
		this.session = session;
		takeHeader(row);
		try {
			loadItems();
		} catch (ServiceException ex) {
			MessageBox.show(MessageType.ERROR, DialogOptions.OK, "Itens da prescrição: " + ComponentFactory.formatError(ex.getError()));
		}
	}

	/** A new prescription of the session's admission, from now to the same hour tomorrow. */
	public FormConfig(Session2 session) {
		this.session = session;
		Calendar c = Calendar.getInstance();
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		Date start = c.getTime();
		c.add(Calendar.DAY_OF_MONTH, 1);
		Date end = c.getTime();
		Record row = new Record();
		row.add(new DataField("ID", "Long", null));
		row.add(new DataField("IDADMISSION", "Long", session.getAdmissionId()));
		row.add(new DataField("STARTDATE", "Date", start));
		row.add(new DataField("ENDDATE", "Date", end));
		row.add(new DataField("HORIZONDATE", "Date", end));
		row.add(new DataField("IDPROFMEDICAL", "Long", session.getProfessionalId()));
		row.add(new DataField("IDPROFMEDICALORIG", "Long", session.getProfessionalId()));
		row.add(new DataField("MEDICALNAME", "String", session.getUserName()));
		row.add(new DataField("MEDICALREGNUMBER", "String", session.getUser().getNotes()));
		row.add(new DataField("MEDICALSIGNED", "Integer", Integer.valueOf(0)));
		row.add(new DataField("MEDICALSIGNEDDATE", "Date", null));
		row.add(new DataField("MEDICALLIBERATION", "Date", null));
		row.add(new DataField("NURSINGLIBERATION", "Date", null));
		header.add(row);
		headerChanged = true;
		try {
			RecordSet admission = query("GetAdmissionAttributes", "ID", session.getAdmissionId());
			if (admission.records.size() > 0) {
				for (DataField f : admission.records.get(0).fields) {
					parameters.put(f.getName().toUpperCase(), f.getValue());
				}
			}
		} catch (ServiceException ex) {
			MessageBox.show(MessageType.ERROR, DialogOptions.OK, "Nova prescrição: " + ComponentFactory.formatError(ex.getError()));
		}
	}

	/** The prescriptions of an admission, newest first. */
	public static ArrayList<FormConfig> listByAdmission(Session2 session) throws ServiceException {
		ArrayList<FormConfig> list = new ArrayList<FormConfig>();
		for (Record row : query(session, "GetPrescription", "IDADMISSION", session.getAdmissionId()).records) {
			list.add(new FormConfig(session, row));
		}
		return list;
	}

	public static void clearCache() {
		itemColumns = null;
	}

	// ------------------------------------------------------------------ server calls

	private static RecordSet query(Session2 session, String service, String field, Object value) throws ServiceException {
		RecordSet filter = new RecordSet();
		Record r = new Record();
		r.add(new DataField(field, value instanceof Long ? "Long" : "Integer", value));
		filter.add(r);
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("rsFilter", filter);
		params.put("rsInput", new RecordSet());
		return (RecordSet) session.execute(GET_BO, GET_MTS, service, params).get("rsResult");
	}

	private RecordSet query(String service, String field, Object value) throws ServiceException {
		return query(session, service, field, value);
	}

	private RecordSet update(String service, RecordSet rows) throws ServiceException {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("rsInput", rows);
		params.put("IDPERSON", session.getPersonId());
		return (RecordSet) session.execute(SET_BO, SET_MTS, service, params).get("rsResult");
	}

	/** Writes some header fields of the saved prescription at once and keeps them locally. */
	private void updateHeader(Object... namesAndValues) throws ServiceException {
		RecordSet rs = new RecordSet();
		Record r = new Record();
		r.add(new DataField("ID", "Long", getId()));
		for (int i = 0; i < namesAndValues.length; i += 2) {
			Object v = namesAndValues[i + 1];
			r.add(new DataField((String) namesAndValues[i], v instanceof Date ? "Date" : v instanceof Long ? "Long"
					: v instanceof Integer ? "Integer" : "String", v == null ? "_NULL_" : v));
		}
		r.add(new DataField("_KEYNAME", "String", "ID"));
		r.add(new DataField("_SETNULL", "String", "_NULL_"));
		rs.add(r);
		update("UpdPrescription", rs);
		for (int i = 0; i < namesAndValues.length; i += 2) {
			setHeaderField((String) namesAndValues[i], namesAndValues[i + 1], false);
		}
	}

	private void takeHeader(Record row) {
		header = new RecordSet();
		Record h = new Record();
		for (DataField f : row.fields) {
			String name = f.getName().toUpperCase();
			// the admission's attributes come with the row (GetPrescription joins CAPADMISSION)
			if (name.startsWith("ADM_")) {
				parameters.put(name.substring(4), f.getValue());
			} else {
				h.add(new DataField(f.getName(), f.getType(), f.getValue()));
			}
		}
		header.add(h);
		headerChanged = false;
	}

	private void setHeaderField(String name, Object value, boolean changed) {
		Record h = header.records.get(0);
		DataField f = h.getField(name);
		if (f == null) {
			f = new DataField(name, value instanceof Date ? "Date" : value instanceof Long ? "Long"
					: value instanceof Integer ? "Integer" : "String", null);
			h.add(f);
		}
		f.setValue(value);
		f.setModified(changed);
	}

	private void loadItems() throws ServiceException {
		items = getId() == null ? new RecordSet() : query("GetPrescripItem", "IDPRESCRIPTION", getId());
		ComponentFactory.sortBy(items, "SUBITEM");
		ComponentFactory.sortBy(items, "ITEM");
		for (Record r : items.records) {
			addControlFields(r, 0);
			ComponentFactory.setModified(r, false);
		}
		removed = new RecordSet();
		buildGroups();
		lastVersion = null;
		if (getId() != null) {
			for (Record v : ComponentFactory.execute(session, Long.valueOf(1896), 101, filterOf("IDPRESCRIPTION", getId())).records) {
				lastVersion = v;
			}
		}
	}

	private static void addControlFields(Record r, int newRow) {
		if (r.getField("_NEWROW") == null) {
			r.add(new DataField("_NEWROW", "Integer", Integer.valueOf(newRow)));
		} else {
			r.getField("_NEWROW").setValue(Integer.valueOf(newRow));
		}
		if (r.getField("_KEYNAME") == null) {
			r.add(new DataField("_KEYNAME", "String", "ID"));
		}
	}

	private void buildGroups() {
		groups = new TreeMap<String, MedicationGroup>();
		for (Record r : items.records) {
			Object item = r.getField("ITEM").getValue();
			String key = key(item == null ? 0 : ((Number) item).intValue());
			MedicationGroup g = groups.get(key);
			if (g == null) {
				g = new MedicationGroup(new RecordSet());
				groups.put(key, g);
			}
			g.getItems().add(r);
		}
	}

	private static String key(int item) {
		String s = "00000" + item;
		return s.substring(s.length() - 6);
	}

	private int nextItemNumber() {
		int max = 0;
		for (MedicationGroup g : groups.values()) {
			max = Math.max(max, g.getItemNumber());
		}
		return max + 1;
	}

	// ------------------------------------------------------------------ header

	public Session2 getSession() {
		return session;
	}

	public Long getId() {
		return (Long) getValue("ID");
	}

	/** The prescription's number: its id once saved, null before. */
	public Long getNumber() { return getId(); }

	public Object getValue(String name) {
		DataField f = header.records.isEmpty() ? null : header.records.get(0).getField(name);
		return f == null ? null : f.getValue();
	}

	public Object getHeaderValue(String name) { return getValue(name); }

	public Object getProperty(String name) { return getValue(name); }

	public Object getValueOrDefault(String name, Object defaultValue) {
		Object v = getValue(name);
		return v == null ? defaultValue : v;
	}

	/** The header record (one). */
	public RecordSet getRecords() {
		return header;
	}

	public RecordSet getRecordSet() { return getRecords(); }

	/** The admission's attributes (IDADMISSION, IDHEALTHPROVIDER, ADMISSIONTYPE, HEALTHCARETYPE, IDCONTRACT). */
	public HashMap<String, Object> getParameters() {
		return parameters;
	}

	public HashMap<String, Object> getProperties() { return getParameters(); }

	public HashMap<String, Object> getAttributes() { return getParameters(); }

	public HashMap<String, Object> getFilters() { return getParameters(); }

	public HashMap<String, Object> getScopeId() { return getParameters(); }

	public HashMap<String, Object> getUnitId() { return getParameters(); }

	public HashMap<String, Object> getSettings() { return getParameters(); }

	public HashMap<String, Object> x() { return getParameters(); }

	/** The admission's contract, which responsibility and coverage depend on. */
	public Object K() {
		return parameters.get("IDCONTRACT");
	}

	/**
	 * Material search criteria: the contract first, as "IDCONTRACT=n", then the categories the
	 * contract covers (CTRCONTRACTCATEGORY); none without a contract.
	 */
	public ArrayList<String> getCategoryList() {
		ArrayList<String> list = new ArrayList<String>();
		if (K() != null) {
			list.add("IDCONTRACT=" + K());
			try {
				RecordSet filter = new RecordSet();
				Record f = new Record();
				f.add(new DataField("IDCONTRACT", "Long", K()));
				filter.add(f);
				for (Record r : ComponentFactory.query(session, "CTRCONTRACTCATEGORY", new RecordSet(), filter, "NAME").records) {
					list.add(r.getField("NAME").getString());
				}
			} catch (ServiceException ex) {
				MessageBox.show(MessageType.ERROR, DialogOptions.OK, "Cobertura do contrato: " + ComponentFactory.formatError(ex.getError()));
			}
		}
		return list;
	}

	// ------------------------------------------------------------------ state

	public boolean isSaved() {
		return getId() != null;
	}

	public boolean isNew() { return !isSaved(); }

	public boolean isCreating() { return isNew(); }

	public boolean isInsertMode() { return isNew(); }

	public boolean isEditMode() { return isSaved() && isEditable(); }

	private boolean flag(String name) {
		Object v = getValue(name);
		return v != null && ((Number) v).intValue() != 0;
	}

	/**
	 * Signed as it now stands: by its latest version, or without versions by its own signature (the
	 * header's, which the versions list shows as version 0).
	 */
	public boolean isSigned() {
		return lastVersion == null ? flag("MEDICALSIGNED") : "1".equals(lastVersion.getField("MEDICALSIGNED").getString());
	}

	public boolean hasProfessional() {
		return getValue("IDPROFMEDICAL") != null;
	}

	/** Released by the doctor (MEDICALLIBERATION holds the release time). */
	public boolean isReleased() {
		return getValue("MEDICALLIBERATION") != null;
	}

	/** A released prescription whose items the pharmacy already delivered cannot be unreleased. */
	public boolean isReleaseLocked() {
		Object delivered = getValue("PHARMDELIVERED");
		int d = delivered == null ? 0 : ((Number) delivered).intValue();
		return isReleased() && d != 0 && d != 5;
	}

	public boolean isAudited() {
		return flag("AUDITED");
	}

	public boolean isSuspended() {
		return flag("SUSPENDED");
	}

	/** The validity has ended. */
	public boolean isClosed() {
		Date end = (Date) getValue("ENDDATE");
		return end != null && !end.after(new Date());
	}

	public boolean isOpen() { return !isClosed(); }

	/** The signer is the prescription's professional. */
	public boolean canSign() {
		Object prof = getValue("IDPROFMEDICAL");
		return prof == null || prof.equals(session.getProfessionalId());
	}

	/** Edits go through the lock when the prescription is saved. */
	public boolean requiresLock() {
		return isSaved();
	}

	public boolean canEditAfterEnd() {
		return "1".equals(CacheManager.getSystemParameter(session, "CAP_PRESC_EDIT_AFTER_END", "0"));
	}

	public boolean usesDigitalSignature() {
		return session.getUser().isDigitalSignEnabled();
	}

	public boolean isOffline() {
		return !session.isOnline();
	}

	public void setReadOnly(boolean readOnly) {
		this.readOnly = readOnly;
	}

	public boolean isEditable() {
		return !readOnly;
	}

	/** Reordering renumbers saved items, so it needs an editable prescription. */
	public boolean canReorder() { return isEditable(); }

	/** Edits of a delivered, blocked or audited prescription are made as editions (change, suspend). */
	public void setBlocked(boolean blocked) {
		this.editions = blocked;
	}

	public boolean hasEditions() {
		return editions;
	}

	/** Items added under editions need the time the addition takes effect. */
	public boolean requiresElementTime() { return hasEditions(); }

	public boolean isStartDateLocked() { return hasEditions(); }

	public boolean isStartDateFixed() { return hasEditions(); }

	public boolean isEditing() { return hasEditions(); }

	public boolean k0() { return hasEditions(); }

	/** Locked for header edits: read only, or edited through editions. */
	public boolean isLocked() {
		return readOnly || editions;
	}

	/** Items take their medicament type's default SEQ. */
	public boolean usesSequence() {
		return "1".equals(CacheManager.getSystemParameter(session, "CAP_PRESC_MEDTYPE_SEQ", "1"));
	}

	public boolean usesMedicamentSequence() { return usesSequence(); }

	public boolean hasSequence() { return usesSequence(); }

	public boolean useDefaultSequence() { return usesSequence(); }

	public boolean assignsSequence() { return usesSequence(); }

	public boolean isSequenced() { return usesSequence(); }

	/** Items added to a running prescription start now rather than at the prescription's start. */
	public boolean isForceNow() {
		Date start = (Date) getValue("STARTDATE");
		return isSaved() && start != null && start.before(new Date());
	}

	/** Inactive frequencies are marked while the prescription can be edited. */
	public boolean isFrequencyCheckEnabled() { return isEditable(); }

	/** Some group holds more than one record. */
	public boolean isGrouped() {
		for (MedicationGroup g : groups.values()) {
			if (g.getItems().records.size() > 1) {
				return true;
			}
		}
		return false;
	}

	/** The prescription being edited on the server: this one once saved. */
	public FormConfig getActivePrescription() {
		return isSaved() ? this : null;
	}

	public boolean hasChanges() {
		if (headerChanged || header.hasChanges() || removed.records.size() > 0) {
			return true;
		}
		for (MedicationGroup g : groups.values()) {
			if (g.isChanged()) {
				return true;
			}
		}
		return false;
	}

	/** Status colours of the number: released green, signed blue, saved grey; none before saving. */
	public Integer getStatusForeground() {
		return isSaved() ? Integer.valueOf(0xffffff) : null;
	}

	public int getStatusBackground() {
		return isReleased() ? 0x2e8b57 : isSigned() ? 0x1e5aa0 : 0x808080;
	}

	// ------------------------------------------------------------------ items

	public RecordSet getItems() {
		RecordSet all = new RecordSet();
		for (MedicationGroup g : groups.values()) {
			for (Record r : g.getItems().records) {
				all.add(r);
			}
		}
		return all;
	}

	/** The items, for the antimicrobial control: not the originals an alteration ended (edition type 2). */
	public RecordSet getCode() {
		RecordSet all = getItems();
		for (MedicationGroup g : groups.values()) {
			if (g.getState() == 2) {
				all.records.removeAll(g.getItems().records);
			}
		}
		return all;
	}

	public TreeMap<String, MedicationGroup> getMedicationGroups() {
		return groups;
	}

	public TreeMap<String, MedicationGroup> getGroups() { return getMedicationGroups(); }

	private Record newItemRecord() throws ServiceException {
		if (itemColumns == null) {
			itemColumns = ComponentFactory.getColumns(session, "CAPPRESCRIPITEM");
		}
		Record r = new Record();
		for (Record c : itemColumns.records) {
			String name = c.getField("COLUMNNAME").getString();
			Object t = c.getField("ATTRIBTYPE").getValue();
			int type = t == null ? 4 : ((Number) t).intValue();
			r.add(new DataField(name, type == 0 ? "Long" : type == 1 ? "Integer" : type == 2 ? "Double"
					: type == 3 ? "Date" : "String", null));
		}
		return r;
	}

	/**
	 * A new group of the medicament type with one empty record, numbered after the last item. The
	 * element time, when given, fills the edition fields.
	 */
	public MedicationGroup addMedicationGroup(Integer medicamentType, FieldFormat elementTime) {
		Record r;
		try {
			r = newItemRecord();
		} catch (ServiceException ex) {
			MessageBox.show(MessageType.ERROR, DialogOptions.OK, "Novo item: " + ComponentFactory.formatError(ex.getError()));
			r = new Record();
		}
		int item = nextItemNumber();
		Date start = (Date) getValue("STARTDATE");
		if (isForceNow()) {
			Calendar c = Calendar.getInstance();
			c.add(Calendar.MINUTE, 1);
			start = c.getTime();
		}
		set(r, "IDPRESCRIPTION", getId());
		set(r, "ITEM", Integer.valueOf(item));
		set(r, "SUBITEM", Integer.valueOf(1));
		set(r, "REFERENCE", Integer.valueOf(1));
		set(r, "MEDICAMENTTYPE", medicamentType);
		set(r, "STARTDATE", start);
		set(r, "ENDDATE", getValue("HORIZONDATE"));
		set(r, "CONTROLTYPE", Integer.valueOf(0));
		set(r, "ACTIVE", Integer.valueOf(1));
		set(r, "QUANTITY", Double.valueOf(0));
		if (elementTime != null) {
			edition(r, elementTime, elementTime.getMinLength());
			set(r, "STARTDATE", elementTime.getDefaultDate());
		} else {
			set(r, "EDITIONTYPE", Integer.valueOf(0));
			set(r, "EDITIONSEQ", Integer.valueOf(0));
		}
		addControlFields(r, 1);
		RecordSet rs = new RecordSet();
		rs.add(r);
		MedicationGroup g = new MedicationGroup(rs);
		g.setChanged(true);
		groups.put(key(item), g);
		return g;
	}

	private static void set(Record r, String name, Object value) {
		DataField f = r.getField(name);
		if (f == null) {
			f = new DataField(name, value instanceof Date ? "Date" : value instanceof Long ? "Long"
					: value instanceof Integer ? "Integer" : value instanceof Double ? "Double" : "String", null);
			r.add(f);
		}
		f.setValue(value);
	}

	/** Takes the group off the prescription; its saved records are deleted on save. */
	public void removeItem(MedicationGroup group) {
		for (Record r : group.getItems().records) {
			if (r.getField("ID").getValue() != null) {
				removed.add(r);
			}
		}
		groups.values().remove(group);
	}

	/** Takes an unsaved group off the prescription. */
	public boolean removeFromPrescription(MedicationGroup group) {
		removeItem(group);
		return true;
	}

	public void removeAllItems() {
		for (MedicationGroup g : new ArrayList<MedicationGroup>(groups.values())) {
			removeItem(g);
		}
	}

	/** Fills the edition fields of a record from a justification. */
	private static void edition(Record r, FieldFormat ff, int seq) {
		set(r, "EDITIONTYPE", Integer.valueOf(ff.getMaxLength()));
		set(r, "EDITIONSEQ", Integer.valueOf(seq));
		set(r, "EDITIONREMARKS", ff.getMask());
		// the dialog's classification is its selected index (-1: none), its justification the category
		set(r, "EDITIONCLASSIF", ff.getSelectedIndex() < 0 ? null : Integer.valueOf(ff.getSelectedIndex()));
		set(r, "EDITIONJUST", ff.getCategory());
		set(r, "EDITIONDATE", ff.getDefaultDate());
	}

	private static int editionSeq(MedicationGroup group) {
		DataField f = group.getItems().records.get(0).getField("EDITIONSEQ");
		return f == null || f.getValue() == null ? 0 : ((Number) f.getValue()).intValue();
	}

	/**
	 * Suspends the group from the justification's date: its records end then and carry the
	 * suspension as their edition.
	 */
	public void updateItem(MedicationGroup group, FieldFormat ff) {
		int seq = editionSeq(group) + 1;
		for (Record r : group.getItems().records) {
			edition(r, ff, seq);
			set(r, "ENDDATE", ff.getDefaultDate());
		}
		group.setChanged(true);
	}

	/**
	 * Alters the group from the justification's date: the group ends then, and a copy under a new
	 * item number starts then as the altered edition, returned for editing.
	 */
	public MedicationGroup createChange(MedicationGroup group, FieldFormat ff) {
		int seq = editionSeq(group) + 1;
		int item = nextItemNumber();
		RecordSet copies = new RecordSet();
		for (Record r : group.getItems().records) {
			Record c = ComponentFactory.copyRecord(r, false, true);
			set(c, "ID", null);
			set(c, "ITEM", Integer.valueOf(item));
			set(c, "STARTDATE", ff.getDefaultDate());
			set(c, "ENDDATE", getValue("HORIZONDATE"));
			edition(c, ff, seq);
			addControlFields(c, 1);
			copies.add(c);
			// the original ends as the altered item (edition type 2), which the editor no longer opens
			edition(r, ff, seq);
			set(r, "EDITIONTYPE", Integer.valueOf(2));
			set(r, "ENDDATE", ff.getDefaultDate());
		}
		group.setChanged(true);
		MedicationGroup g = new MedicationGroup(copies);
		groups.put(key(item), g);
		return g;
	}

	/**
	 * Recomputes supplier and payer of the items from the contract's responsibility rules
	 * (CTRRESPONSIBILITY by medicament type). Mode 1 leaves items whose responsibility was
	 * changed by hand (OVERRESPONSIBILITY 1).
	 */
	public void recalcResponsibility(int mode) {
		try {
			RecordSet filter = new RecordSet();
			Record f = new Record();
			f.add(new DataField("IDCONTRACT", "Long", K()));
			filter.add(f);
			RecordSet rules = ComponentFactory.query(session, "CTRRESPONSIBILITY", new RecordSet(), filter, null);
			for (MedicationGroup g : groups.values()) {
				for (Record r : g.getItems().records) {
					DataField over = r.getField("OVERRESPONSIBILITY");
					if (mode == 1 && over != null && over.getValue() != null && ((Number) over.getValue()).intValue() == 1) {
						continue;
					}
					Record rule = ComponentFactory.findRecord(rules, "MEDICAMENTTYPE", r.getField("MEDICAMENTTYPE").getValue());
					if (rule == null) {
						continue;
					}
					Integer supplier = (Integer) rule.getField("SUPPLIER").getValue();
					set(r, "SUPPLIER", supplier);
					set(r, "PAYER", rule.getField("PAYER").getValue());
					set(r, "PHARMACYITEM", supplier == null ? null : Integer.valueOf(supplier.intValue() == 0 ? 1 : 0));
					set(r, "OVERRESPONSIBILITY", Integer.valueOf(0));
					g.setChanged(true);
				}
			}
		} catch (ServiceException ex) {
			MessageBox.show(MessageType.ERROR, DialogOptions.OK, "Recálculo de responsabilidade: " + ComponentFactory.formatError(ex.getError()));
		}
	}

	/** Fills the display names of standard-form items (frequency and application type). */
	public static void prepareProfileItems(Session2 session, RecordSet profileItems) {
		for (Record r : profileItems.records) {
			DataField freq = r.getField("IDFREQUENCY");
			if (freq != null && freq.getValue() != null && r.getField("FREQUENCYNAME") != null) {
				r.getField("FREQUENCYNAME").setValue(CacheManager.getFrequencyName(session, null, (Long) freq.getValue()));
			}
			DataField appType = r.getField("IDAPPLICATIONTYPE");
			if (appType != null && appType.getValue() != null && r.getField("APPLICATIONTYPENAME") != null) {
				r.getField("APPLICATIONTYPENAME").setValue(CacheManager.getApplicationTypeName(session, (Long) appType.getValue()));
			}
		}
	}

	// ------------------------------------------------------------------ saving and reloading

	/**
	 * Writes the header (when new or changed), deletes the removed items and writes the changed
	 * ones, then reads everything back. Service errors reach the caller.
	 */
	public boolean save() throws ServiceException {
		Record h = header.records.get(0);
		if (!isSaved() || headerChanged || h.isChanged()) {
			RecordSet rs = new RecordSet();
			Record w = ComponentFactory.copyRecord(h, false, true);
			w.add(new DataField("_NEWROW", "Integer", Integer.valueOf(isSaved() ? 0 : 1)));
			w.add(new DataField("_KEYNAME", "String", "ID"));
			rs.add(w);
			RecordSet saved = update("UpdPrescription", rs);
			if (!isSaved()) {
				setHeaderField("ID", saved.records.get(0).getField("ID").getValue(), false);
			}
		}
		if (removed.records.size() > 0) {
			RecordSet del = new RecordSet();
			for (Record r : removed.records) {
				Record k = new Record();
				k.add(new DataField("ID", "Long", r.getField("ID").getValue()));
				del.add(k);
			}
			Map<String, Object> params = new HashMap<String, Object>();
			params.put("rsFilter", del);
			session.execute(SET_BO, SET_MTS, "DelPrescripItem", params);
		}
		RecordSet changed = new RecordSet();
		for (MedicationGroup g : groups.values()) {
			if (!g.isChanged()) {
				continue;
			}
			for (Record r : g.getItems().records) {
				Record w = ComponentFactory.copyRecord(r, false, true);
				ComponentFactory.removeField(w, "DURATION_X");
				set(w, "IDPRESCRIPTION", getId());
				set(w, "_NEWROW", Integer.valueOf(r.getField("ID").getValue() == null ? 1 : 0));
				changed.add(w);
			}
		}
		if (changed.records.size() > 0) {
			update("UpdPrescripItem", changed);
		}
		if (editions) {
			addVersion();
		}
		reload();
		return true;
	}

	/**
	 * An edition saved on a released prescription is a new version (CAPPRESCRIPEDITION) of it, not
	 * yet signed.
	 */
	private void addVersion() throws ServiceException {
		RecordSet versions = ComponentFactory.execute(session, Long.valueOf(1896), 101, filterOf("IDPRESCRIPTION", getId()));
		int number = 0;
		for (Record v : versions.records) {
			Object n = v.getField("VERSIONNUMBER").getValue();
			number = Math.max(number, n == null ? 0 : ((Number) n).intValue());
		}
		Record v = new Record();
		v.add(new DataField("IDPRESCRIPTION", "Long", getId()));
		v.add(new DataField("VERSIONNUMBER", "Integer", Integer.valueOf(number + 1)));
		v.add(new DataField("IDPROFMEDICAL", "Long", session.getProfessionalId()));
		v.add(new DataField("IDPROFESSIONAL", "Long", session.getProfessionalId()));
		v.add(new DataField("PROFMEDICALNAME", "String", session.getUserName()));
		v.add(new DataField("EDITIONDATE", "Date", new Date()));
		v.add(new DataField("MEDICALLIBERATION", "Date", getValue("MEDICALLIBERATION")));
		v.add(new DataField("MEDICALSIGNED", "Integer", Integer.valueOf(0)));
		v.add(new DataField("_NEWROW", "Integer", Integer.valueOf(1)));
		RecordSet rs = new RecordSet();
		rs.add(v);
		update("UpdPrescripEdition", rs);
	}

	private static RecordSet filterOf(String field, Object value) {
		RecordSet filter = new RecordSet();
		Record r = new Record();
		r.add(new DataField(field, "Long", value));
		filter.add(r);
		return filter;
	}

	/** Writes renumbered items (reordering) and reads the prescription back. */
	public boolean saveItems(RecordSet records) {
		try {
			update("UpdPrescripItem", records);
			reload();
			return true;
		} catch (ServiceException ex) {
			MessageBox.show(MessageType.ERROR, DialogOptions.OK, "Salva da prescrição: " + ComponentFactory.formatError(ex.getError()));
			return false;
		}
	}

	/** Reads header and items again from the server; local changes are dropped. */
	public void reload() {
		if (!isSaved()) {
			return;
		}
		try {
			RecordSet rs = query("GetPrescription", "ID", getId());
			if (rs.records.size() > 0) {
				takeHeader(rs.records.get(0));
			}
			loadItems();
		} catch (ServiceException ex) {
			MessageBox.show(MessageType.ERROR, DialogOptions.OK, "Prescrição: " + ComponentFactory.formatError(ex.getError()));
		}
	}

	/** Drops the unsaved changes. */
	public void clear() {
		if (isSaved()) {
			reload();
		} else {
			groups.clear();
			removed = new RecordSet();
		}
	}

	public void reloadItems() {
		try {
			loadItems();
		} catch (ServiceException ex) {
			MessageBox.show(MessageType.ERROR, DialogOptions.OK, "Itens da prescrição: " + ComponentFactory.formatError(ex.getError()));
		}
	}

	// ------------------------------------------------------------------ actions on the server

	/** Releases the prescription to nursing and pharmacy, or takes the release back. */
	public boolean toggleRelease() {
		try {
			if (isReleased()) {
				updateHeader("MEDICALLIBERATION", null, "IDPROFLIBERATION", null);
			} else {
				updateHeader("MEDICALLIBERATION", new Date(), "IDPROFLIBERATION", session.getProfessionalId());
			}
			return true;
		} catch (ServiceException ex) {
			MessageBox.show(MessageType.ERROR, DialogOptions.OK, "Liberação da prescrição: " + ComponentFactory.formatError(ex.getError()));
			return false;
		}
	}

	/** Signs the prescription as its professional: its own signature first, then its latest version's. */
	public boolean sign() {
		try {
			if (lastVersion == null || !flag("MEDICALSIGNED")) {
				updateHeader("MEDICALSIGNED", Integer.valueOf(1), "MEDICALSIGNEDDATE", new Date(), "IDPROFSIGN", session.getProfessionalId());
			} else {
				signVersion(lastVersion.getField("ID").getValue());
			}
			return true;
		} catch (ServiceException ex) {
			MessageBox.show(MessageType.ERROR, DialogOptions.OK, "Assinatura da prescrição: " + ComponentFactory.formatError(ex.getError()));
			return false;
		}
	}

	/**
	 * Opens the digital signature of the prescription (version 0) or of one of its versions, on
	 * its PDF document; the latest version, once its signature is applied, is signed.
	 */
	public void signDigitally(Long prescriptionId, Long versionId, Long pdfDocumentId, boolean latest) throws Exception {
		PrescriptionSignDialog dialog = new PrescriptionSignDialog(session, this, versionId, pdfDocumentId);
		dialog.show();
		if (latest && dialog.getDigitalSignId() != null && !dialog.isSignPending() && isSigned(dialog.getDigitalSignId())) {
			signVersion(versionId);
		}
	}

	/** Marks a version (CAPPRESCRIPEDITION) signed now; the prescription is read back. */
	private void signVersion(Object versionId) throws ServiceException {
		Record v = new Record();
		v.add(new DataField("ID", "Long", versionId));
		v.add(new DataField("MEDICALSIGNED", "Integer", Integer.valueOf(1)));
		v.add(new DataField("MEDICALSIGNEDDATE", "Date", new Date()));
		RecordSet rs = new RecordSet();
		rs.add(v);
		ComponentFactory.saveRecords(session, "CAPPRESCRIPEDITION", rs);
		reload();
	}

	/** True once the signature record has its signing date (the dialog creates it before any signing). */
	private boolean isSigned(Long digitalSignId) throws ServiceException {
		RecordSet rs = ComponentFactory.query(session, "GLBDIGITALSIGN", ComponentFactory.columns("DIGITALSIGNDATE"),
				filterOf("ID", digitalSignId), null);
		return !rs.records.isEmpty() && rs.records.get(0).getField("DIGITALSIGNDATE").getValue() != null;
	}

	/** Deletes the saved prescription and its items after confirmation. */
	public boolean delete() {
		if (!MessageBox.show(MessageType.CONFIRMATION, DialogOptions.YES_NO, "Confirma a exclusão da prescrição " + getId() + "?")) {
			return false;
		}
		try {
			RecordSet filter = new RecordSet();
			Record f = new Record();
			f.add(new DataField("IDPRESCRIPTION", "Long", getId()));
			filter.add(f);
			Map<String, Object> params = new HashMap<String, Object>();
			params.put("rsFilter", filter);
			session.execute(SET_BO, SET_MTS, "DelPrescripItem", params);
			filter = new RecordSet();
			f = new Record();
			f.add(new DataField("ID", "Long", getId()));
			filter.add(f);
			params.put("rsFilter", filter);
			session.execute(SET_BO, SET_MTS, "DelPrescription", params);
			return true;
		} catch (ServiceException ex) {
			MessageBox.show(MessageType.ERROR, DialogOptions.OK, "Exclusão da prescrição: " + ComponentFactory.formatError(ex.getError()));
			return false;
		}
	}

	/**
	 * Locks the prescription for the current user (LOCKUSER) and answers false; answers true, with a
	 * message, when another user holds it. With check false only the lock is read.
	 */
	public boolean isLocked(boolean check) {
		reload();
		Object holder = getValue("LOCKUSER");
		String me = session.getUserId();
		if (holder != null && !holder.equals(me)) {
			MessageBox.show(MessageType.INFORMATION, DialogOptions.OK, "Prescrição em edição por " + holder + ".");
			return true;
		}
		if (check) {
			try {
				updateHeader("LOCKUSER", me, "LOCKDATE", new Date());
			} catch (ServiceException ex) {
				MessageBox.show(MessageType.ERROR, DialogOptions.OK, "Bloqueio da prescrição: " + ComponentFactory.formatError(ex.getError()));
				return true;
			}
		}
		return false;
	}

	/** Releases (false) or takes (true) the edit lock. */
	public void setLocked(boolean locked) throws ServiceException {
		if (locked) {
			updateHeader("LOCKUSER", session.getUserId(), "LOCKDATE", new Date());
		} else {
			updateHeader("LOCKUSER", null, "LOCKDATE", null);
		}
	}

	/** The printable HTML of a prescription (optionally of one medicament type), or null. */
	public static String getPrescriptionHtml(Session2 session, Long prescriptionId, Integer medicamentType) {
		try {
			RecordSet filter = new RecordSet();
			Record f = new Record();
			f.add(new DataField("IDPRESCRIPTION", "Long", prescriptionId));
			f.add(new DataField("MEDICAMENTTYPE", "Integer", medicamentType));
			filter.add(f);
			Map<String, Object> params = new HashMap<String, Object>();
			params.put("rsFilter", filter);
			params.put("rsInput", new RecordSet());
			RecordSet rs = (RecordSet) session.execute(GET_BO, GET_MTS, "GetPrintPreviewHTML", params).get("rsResult");
			return rs == null || rs.records.isEmpty() ? null : rs.records.get(0).getField("HTML").getString();
		} catch (Exception ex) {
			return null;
		}
	}
}
