// The app's shared static helpers: server table queries and updates, record helpers, error texts, dates, labels and icons.
package app.model;

import api.DataField;
import api.Record;
import api.RecordSet;
import api.ServiceError;
import api.ServiceException;
import api.Session2;
import api.TextCallback;
import com.iw.mobile.IwMobileApp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import ui.TextArea;

/**
 * Static helpers shared by every screen: queries and updates of the server's tables through
 * {@link Session2}, record and record-set helpers, error texts, dates, and the small labels, text
 * areas and icons that the list cards are built from. Each purpose has one method; the other names
 * that callers use for it are one-line members that call it.
 */
public class ComponentFactory {

	private static final String GET_BO = "BOGetDpcExec";
	private static final String GET_MTS = "MtsGetExeDpcTable";
	private static final String SET_BO = "BOSetDpcExec";
	private static final String SET_MTS = "MtsSetExeDpcTable";
	/** Stored queries (GetRecordSql) of the generic form 172 are run with this record id. */
	private static final Long NO_ID = 0L;
	/** Codename One font constants: system face, plain/bold style, small/medium size. */
	private static final int FACE_SYSTEM = 0;
	private static final int STYLE_PLAIN = 0;
	private static final int STYLE_BOLD = 1;
	private static final int SIZE_MEDIUM = 0;
	private static final int SIZE_SMALL = 8;
	private static final int DISABLED_COLOR = 0xa0a0a0;
	private static final int SEPARATOR_COLOR = 0xd0d0d0;

	// ------------------------------------------------------------------ queries and updates

	/** Reads rows of a table (GetRecord): the columns of rsInput, the rows matching rsFilter. */
	public static RecordSet queryTable(Session2 session, String table, RecordSet rsInput,
			RecordSet rsFilter, String orderBy) throws ServiceException {
		Map<String, Object> params = new HashMap<>();
		params.put("rsInput", rsInput != null ? rsInput : new RecordSet());
		params.put("rsFilter", rsFilter != null ? rsFilter : new RecordSet());
		params.put("TableName", table);
		params.put("OrderBy", orderBy != null ? orderBy : "");
		params.put("Security", 0);
		return result(session.execute(GET_BO, GET_MTS, "GetRecord", params));
	}

	public static RecordSet query(Session2 s, String t, RecordSet in, RecordSet f, String o) throws ServiceException { return queryTable(s, t, in, f, o); }
	public static RecordSet queryRecords(Session2 s, String t, RecordSet in, RecordSet f, String o) throws ServiceException { return queryTable(s, t, in, f, o); }
	public static RecordSet getRecords(Session2 s, String t, RecordSet in, RecordSet f, String o) throws ServiceException { return queryTable(s, t, in, f, o); }
	public static RecordSet loadTable(Session2 s, String t, RecordSet in, RecordSet f, String o) throws ServiceException { return queryTable(s, t, in, f, o); }
	public static RecordSet loadRecords(Session2 s, String t, RecordSet in, RecordSet f, String o) throws ServiceException { return queryTable(s, t, in, f, o); }
	public static RecordSet loadReference(Session2 s, String t, RecordSet in, RecordSet f, String o) throws ServiceException { return queryTable(s, t, in, f, o); }
	public static RecordSet runQuery(Session2 s, String t, RecordSet in, RecordSet f, String o) throws ServiceException { return queryTable(s, t, in, f, o); }
	public static RecordSet select(Session2 s, String t, RecordSet in, RecordSet f, String o) throws ServiceException { return queryTable(s, t, in, f, o); }
	public static RecordSet selectRecords(Session2 s, String t, RecordSet in, RecordSet f, String o) throws ServiceException { return queryTable(s, t, in, f, o); }
	public static RecordSet queryRecordSet(Session2 s, String t, RecordSet in, RecordSet f, String o) throws ServiceException { return queryTable(s, t, in, f, o); }
	public static RecordSet findRecords(Session2 s, String t, RecordSet in, RecordSet f, String o) throws ServiceException { return queryTable(s, t, in, f, o); }

	/** Reads rows of two joined tables (GetRecordJoin); the first table is A, the joined one B. */
	public static RecordSet queryJoin(Session2 session, String table, String joinTable,
			String orderBy, String join, RecordSet rsInput, RecordSet rsFilter)
			throws ServiceException {
		Map<String, Object> params = new HashMap<>();
		params.put("rsInput", rsInput != null ? rsInput : new RecordSet());
		params.put("rsFilter", rsFilter != null ? rsFilter : new RecordSet());
		params.put("TableName", table);
		params.put("JoinTableName", joinTable);
		params.put("Join", join);
		params.put("OrderBy", orderBy != null ? orderBy : "");
		params.put("Security", 0);
		return result(session.execute(GET_BO, GET_MTS, "GetRecordJoin", params));
	}

	public static RecordSet queryJoined(Session2 s, String t, String j, String o, String on, RecordSet in, RecordSet f) throws ServiceException { return queryJoin(s, t, j, o, on, in, f); }

	/** Runs a stored query (GetRecordSql) of a form, by form id and key index, with a filter. */
	public static RecordSet executeOperation(Session2 session, Long formId, int keyIndex,
			RecordSet rsFilter) throws ServiceException {
		Map<String, Object> params = new HashMap<>();
		params.put("ID", NO_ID);
		params.put("FormID", formId);
		params.put("KeyIndex", keyIndex);
		params.put("rsFilter", rsFilter != null ? rsFilter : new RecordSet());
		params.put("rsInput", new RecordSet());
		return result(session.execute(GET_BO, GET_MTS, "GetRecordSql", params));
	}

	public static RecordSet execute(Session2 s, Long form, int key, RecordSet f) throws ServiceException { return executeOperation(s, form, key, f); }
	public static RecordSet query(Session2 s, Long form, int key, RecordSet f) throws ServiceException { return executeOperation(s, form, key, f); }
	public static RecordSet queryRecords(Session2 s, Long form, int key, RecordSet f) throws ServiceException { return executeOperation(s, form, key, f); }
	public static RecordSet queryRows(Session2 s, Long form, int key, RecordSet f) throws ServiceException { return executeOperation(s, form, key, f); }
	public static RecordSet runQuery(Session2 s, Long form, int key, RecordSet f) throws ServiceException { return executeOperation(s, form, key, f); }
	public static RecordSet updateRecords(Session2 s, Long form, int key, RecordSet f) throws ServiceException { return executeOperation(s, form, key, f); }

	/** Runs one SELECT statement on the server (ExecuteSql) and returns its rows. */
	public static RecordSet executeQuery(Session2 session, String sql) throws ServiceException {
		Map<String, Object> params = new HashMap<>();
		params.put("ID", NO_ID);
		params.put("SQL", sql);
		params.put("Security", 0);
		return result(session.execute(GET_BO, GET_MTS, "ExecuteSql", params));
	}

	public static RecordSet executeSql(Session2 s, String sql) throws ServiceException { return executeQuery(s, sql); }
	public static RecordSet query(Session2 s, String sql) throws ServiceException { return executeQuery(s, sql); }

	/** Inserts or updates the rows of rsInput in a table (UpdRecord); returns the saved rows. */
	public static RecordSet saveRecords(Session2 session, String table, RecordSet rsInput)
			throws ServiceException {
		Map<String, Object> params = new HashMap<>();
		params.put("rsInput", rsInput != null ? rsInput : new RecordSet());
		params.put("TableName", table);
		return result(session.execute(SET_BO, SET_MTS, "UpdRecord", params));
	}

	public static RecordSet save(Session2 s, String t, RecordSet rs) throws ServiceException { return saveRecords(s, t, rs); }
	public static RecordSet update(Session2 s, String t, RecordSet rs) throws ServiceException { return saveRecords(s, t, rs); }
	public static RecordSet updateRecords(Session2 s, String t, RecordSet rs) throws ServiceException { return saveRecords(s, t, rs); }
	public static RecordSet updateTable(Session2 s, String t, RecordSet rs) throws ServiceException { return saveRecords(s, t, rs); }
	public static RecordSet saveTable(Session2 s, String t, RecordSet rs) throws ServiceException { return saveRecords(s, t, rs); }
	public static RecordSet saveRecordSet(Session2 s, String t, RecordSet rs) throws ServiceException { return saveRecords(s, t, rs); }
	public static RecordSet insertRows(Session2 s, String t, RecordSet rs) throws ServiceException { return saveRecords(s, t, rs); }
	public static RecordSet execute(Session2 s, String t, RecordSet rs) throws ServiceException { return saveRecords(s, t, rs); }
	public static RecordSet j(Session2 s, String t, RecordSet rs) throws ServiceException { return saveRecords(s, t, rs); }
	public static RecordSet o0(Session2 s, String t, RecordSet rs) throws ServiceException { return saveRecords(s, t, rs); }

	/** Deletes the rows of a table that match the records of rsFilter (DelRecord). */
	public static RecordSet deleteRecords(Session2 session, String table, RecordSet rsFilter)
			throws ServiceException {
		Map<String, Object> params = new HashMap<>();
		params.put("rsFilter", rsFilter != null ? rsFilter : new RecordSet());
		params.put("TableName", table);
		return result(session.execute(SET_BO, SET_MTS, "DelRecord", params));
	}

	public static RecordSet deleteRows(Session2 s, String t, RecordSet rs) throws ServiceException { return deleteRecords(s, t, rs); }
	public static RecordSet removeRecords(Session2 s, String t, RecordSet rs) throws ServiceException { return deleteRecords(s, t, rs); }

	/** Calls any named service with an input and a parameter record set; returns its rsResult. */
	public static RecordSet callService(Session2 session, String project, String className,
			String service, RecordSet rsInput, RecordSet rsParams) throws ServiceException {
		Map<String, Object> params = new HashMap<>();
		params.put("rsInput", rsInput != null ? rsInput : new RecordSet());
		params.put("rsParams", rsParams != null ? rsParams : new RecordSet());
		params.put("rsFilter", rsParams != null ? rsParams : new RecordSet());
		return result(session.execute(project, className, service, params));
	}

	/**
	 * The column dictionary of a table: one row per column with COLUMNNAME and ATTRIBTYPE
	 * (0 Long, 1 Integer, 2 Double, 3 Date, other String), in column order.
	 */
	public static RecordSet getColumns(Session2 session, String table) throws ServiceException {
		return queryTable(session, "IFRTABLECOLUMN", fieldList("COLUMNNAME", "ATTRIBTYPE"),
				createFilter(new DataField("TABLENAME", "String", table.toUpperCase())), "SEQ");
	}

	public static RecordSet loadColumns(Session2 s, String t) throws ServiceException { return getColumns(s, t); }

	/**
	 * The rows of a table, all their columns and the name of the code in valueField (an SC column)
	 * as valueField + "NAME" (GetRecordScc), ordered by groupField and then valueField (with
	 * distinctOnly, one row per pair of their values; without it the rows are kept as read).
	 * domain filters the rows; it may be null.
	 */
	public static RecordSet queryGrouped(Session2 session, String table, String valueField,
			String groupField, boolean distinctOnly, RecordSet domain) throws ServiceException {
		Map<String, Object> params = new HashMap<>();
		params.put("rsInput", new RecordSet());
		params.put("rsFilter", domain != null ? domain : new RecordSet());
		params.put("TableName", table);
		params.put("SccColumn", valueField);
		params.put("SCAlias", valueField + "NAME");
		params.put("OrderBy", groupField + ", " + valueField);
		params.put("Security", 0);
		RecordSet rows = result(session.execute(GET_BO, GET_MTS, "GetRecordScc", params));
		if (!distinctOnly) {
			return rows;
		}
		RecordSet distinct = new RecordSet();
		ArrayList<String> seen = new ArrayList<>();
		for (Record r : rows.records) {
			String key = valueOf(r, groupField) + "|" + valueOf(r, valueField);
			if (!seen.contains(key)) {
				seen.add(key);
				distinct.add(r);
			}
		}
		return distinct;
	}

	/**
	 * The "$LOWER" default of a frequency field: the ID of the frequency that comes first in the
	 * frequencies' order (the lowest non-negative SEQ) under the given conditions, as text; null
	 * when there is none. fieldName names the field whose default is asked (IDFREQUENCY).
	 */
	public static String findLowestValue(Session2 session, String fieldName, HashMap<String, Object> conditions) {
		RecordSet frequencies = CacheManager.getFrequency(session, conditions);
		Record lowest = null;
		Integer lowestSeq = null;
		if (frequencies != null) {
			for (Record r : frequencies.records) {
				Object seq = valueOf(r, "SEQ");
				if (seq instanceof Integer && (Integer) seq >= 0 && (lowestSeq == null || (Integer) seq < lowestSeq)) {
					lowestSeq = (Integer) seq;
					lowest = r;
				}
			}
		}
		Object id = lowest != null ? valueOf(lowest, "ID") : null;
		return id != null ? id.toString() : null;
	}

	private static RecordSet result(Map response) {
		Object rs = response != null ? response.get("rsResult") : null;
		return rs instanceof RecordSet ? (RecordSet) rs : new RecordSet();
	}

	// ------------------------------------------------------------------ history, messages, mail

	/**
	 * Writes one history entry (GlbHistory): the referenced id, history type and transaction code,
	 * the session's person and professional, now, and the text (long texts go to the text table).
	 */
	public static RecordSet logEvent(Session2 session, int historyType, int transaction,
			Object referenceId, String text) throws ServiceException {
		Record r = new Record();
		r.add(referenceId instanceof String ? new DataField("ID", "String", referenceId)
				: new DataField("ID", "Long", referenceId));
		r.add(new DataField("HistoryType", "Integer", historyType));
		r.add(new DataField("TransactionType", "Integer", transaction));
		r.add(new DataField("IDPerson", "Long", session.getPersonId()));
		r.add(new DataField("IDProfessional", "Long", session.getProfessionalId()));
		r.add(new DataField("TransactionDate", "Date", new Date()));
		r.add(new DataField("IDText", "Long", null));
		boolean shortText = text != null && text.length() < 4000;
		r.add(new DataField("Text", "String", shortText ? null : text));
		r.add(new DataField("Description", "String", shortText ? text : null));
		r.add(new DataField("TableNameText", "String", "GlbHistoryText"));
		r.add(new DataField("_NEWROW", "Integer", 1));
		r.add(new DataField("_KEYNAME", "String", "ID"));
		r.add(new DataField("_SETNULL", "String", ""));
		RecordSet rs = new RecordSet();
		rs.add(r);
		Map<String, Object> params = new HashMap<>();
		params.put("rsInput", rs);
		params.put("TableName", "GlbHistory");
		return result(session.execute("BOSetGlbConfig", "MtsSetCfgGlobal", "UpdRecord", params));
	}

	public static RecordSet logHistory(Session2 s, int type, int op, Object id, String text) throws ServiceException { return logEvent(s, type, op, id, text); }
	public static RecordSet saveLog(Session2 s, int type, int op, Object id, String text) throws ServiceException { return logEvent(s, type, op, id, text); }
	public static RecordSet q0(Session2 s, int type, int op, Object id, String text) throws ServiceException { return logEvent(s, type, op, id, text); }

	/**
	 * Sends the server's message number messageId (its text from the message table with args in
	 * place) as a notification about the referenced admission (null: about nobody).
	 */
	public static RecordSet sendMessage(Session2 session, String referenceId, String messageId,
			String... args) throws ServiceException {
		String text = MessageBox.getFormattedText(Integer.parseInt(messageId.trim()), args);
		Map<String, Object> params = new HashMap<>();
		params.put("IDSenderUser", session.getUserId());
		params.put("IDMessage", Long.valueOf(messageId.trim()));
		params.put("IDReference", referenceId != null ? Long.valueOf(referenceId.trim()) : null);
		params.put("Subject", firstLine(text));
		params.put("DateMsg", new Date());
		params.put("TEXT", text);
		return result(session.execute("BOSetIfrExec", "MtsSetExeMessage", "SendMessage", params));
	}

	public static RecordSet sendNotice(Session2 s, String ref, String id, String... args) throws ServiceException { return sendMessage(s, ref, id, args); }

	/** Sends an e-mail through the server, tagged with the history type and operation. */
	public static RecordSet sendMail(Session2 session, int entityType, int operation, String to,
			String body) throws ServiceException {
		Map<String, Object> params = new HashMap<>();
		params.put("IDMsgEntityType", entityType);
		params.put("Operation", operation);
		params.put("IDSenderUser", session.getUserId());
		params.put("To", to);
		params.put("Subject", firstLine(body));
		params.put("TEXT", body);
		return result(session.execute("BOSetIfrExec", "MtsSetExeMessage", "SendMail", params));
	}

	/** The text of message number id of the server's message table. */
	public static String getText(Session2 session, Long id) {
		return MessageBox.getText(id.intValue());
	}

	public static String loadMessageText(Session2 s, Long id) { return getText(s, id); }
	public static String loadText(Session2 s, Long id) { return getText(s, id); }
	public static String loadTemplate(Session2 s, Long id) { return getText(s, id); }
	public static String getHelpText(Session2 s, Long id) { return getText(s, id); }

	private static String firstLine(String text) {
		if (text == null) {
			return "";
		}
		int nl = text.indexOf('\n');
		return nl < 0 ? text : text.substring(0, nl);
	}

	// ------------------------------------------------------------------ record sets

	/** A record set of one record with the given column names, no values: the rsInput of a query. */
	public static RecordSet fieldList(String... names) {
		Record r = new Record();
		for (String name : names) {
			r.add(new DataField(name, "String", null));
		}
		RecordSet rs = new RecordSet();
		rs.add(r);
		return rs;
	}

	public static RecordSet createInputFields(String... n) { return fieldList(n); }
	public static RecordSet createFieldList(String... n) { return fieldList(n); }
	public static RecordSet createFieldSet(String... n) { return fieldList(n); }
	public static RecordSet createColumns(String... n) { return fieldList(n); }
	public static RecordSet createMetadata(String... n) { return fieldList(n); }
	public static RecordSet buildColumns(String... n) { return fieldList(n); }
	public static RecordSet columns(String... n) { return fieldList(n); }
	public static RecordSet fields(String... n) { return fieldList(n); }
	public static RecordSet selectFields(String... n) { return fieldList(n); }
	public static RecordSet mapAlias(String... n) { return fieldList(n); }
	public static RecordSet queryByKey(String... n) { return fieldList(n); }
	public static RecordSet keyedRecordSet(String... n) { return fieldList(n); }

	/** A record set of one record holding the given fields: the rsFilter of a query. */
	public static RecordSet createFilter(DataField... fields) {
		Record r = new Record();
		for (DataField f : fields) {
			r.add(f);
		}
		RecordSet rs = new RecordSet();
		rs.add(r);
		return rs;
	}

	public static RecordSet query(DataField... f) { return createFilter(f); }

	/** Whether a record holds a field of that name (names compare without case). */
	public static boolean hasField(Record record, String name) {
		return field(record, name) != null;
	}

	/** Whether the rows of a record set hold a column of that name (an empty set holds none). */
	public static boolean hasField(RecordSet rs, String name) {
		return rs != null && !rs.records.isEmpty() && hasField(rs.records.get(0), name);
	}

	public static boolean hasColumn(RecordSet rs, String n) { return hasField(rs, n); }
	public static boolean hasColumn(Record r, String n) { return hasField(r, n); }
	public static boolean containsField(RecordSet rs, String n) { return hasField(rs, n); }
	public static boolean containsField(Record r, String n) { return hasField(r, n); }
	public static boolean containsFlag(RecordSet rs, String n) { return hasField(rs, n); }
	public static boolean R(RecordSet rs, String n) { return hasField(rs, n); }
	public static boolean R(Record r, String n) { return hasField(r, n); }

	/** The first record whose key column holds the value (compared as text), or null. */
	public static Record findRecord(RecordSet rs, String column, Object key) {
		if (rs == null || key == null) {
			return null;
		}
		for (Record r : rs.records) {
			Object v = valueOf(r, column);
			if (v != null && v.toString().equals(key.toString())) {
				return r;
			}
		}
		return null;
	}

	/**
	 * The records whose fields all equal the given fields' values (names without case, values
	 * compared as text; a null value matches null). The source set is left as it is.
	 */
	public static RecordSet filter(RecordSet rs, DataField... criteria) {
		RecordSet out = new RecordSet();
		if (rs != null) {
			for (Record r : rs.records) {
				if (matches(r, true, criteria)) {
					out.add(r);
				}
			}
		}
		return out;
	}

	public static RecordSet filterRecords(RecordSet rs, DataField... c) { return filter(rs, c); }
	public static RecordSet filterBy(RecordSet rs, DataField... c) { return filter(rs, c); }
	public static RecordSet filterByField(RecordSet rs, DataField... c) { return filter(rs, c); }
	public static RecordSet findRecords(RecordSet rs, DataField... c) { return filter(rs, c); }
	public static RecordSet query(RecordSet rs, DataField... c) { return filter(rs, c); }
	public static RecordSet b0(RecordSet rs, DataField... c) { return filter(rs, c); }

	/**
	 * The records whose text fields contain the given fields' texts, ignoring case and accents
	 * (exact: the whole text must be equal instead).
	 */
	public static RecordSet filterText(boolean exact, RecordSet rs, DataField... criteria) {
		RecordSet out = new RecordSet();
		if (rs != null) {
			for (Record r : rs.records) {
				if (matches(r, exact, criteria)) {
					out.add(r);
				}
			}
		}
		return out;
	}

	public static RecordSet filterRecords(boolean e, RecordSet rs, DataField... c) { return filterText(e, rs, c); }
	public static RecordSet filterByText(boolean e, RecordSet rs, DataField... c) { return filterText(e, rs, c); }
	public static RecordSet filter(boolean e, RecordSet rs, DataField... c) { return filterText(e, rs, c); }
	public static RecordSet c0(boolean e, RecordSet rs, DataField... c) { return filterText(e, rs, c); }

	/** Keeps in the record set only the records that match the fields (see filter). */
	public static RecordSet addFilter(RecordSet rs, DataField... criteria) {
		RecordSet kept = filter(rs, criteria);
		rs.records.clear();
		rs.records.addAll(kept.records);
		return rs;
	}

	private static boolean matches(Record r, boolean exact, DataField... criteria) {
		for (DataField c : criteria) {
			if (c == null) {
				continue;
			}
			Object v = valueOf(r, c.getName());
			Object want = c.getValue();
			if (want == null || v == null) {
				if (want != v) {
					return false;
				}
			} else if (exact) {
				if (!plain(v.toString()).equals(plain(want.toString()))) {
					return false;
				}
			} else if (!plain(v.toString()).contains(plain(want.toString()))) {
				return false;
			}
		}
		return true;
	}

	/** Lower case without accents, for text comparisons. */
	private static String plain(String s) {
		String from = "áàâãäéèêëíìîïóòôõöúùûüçñ";
		String to = "aaaaaeeeeiiiiooooouuuucn";
		StringBuilder sb = new StringBuilder(s.trim().toLowerCase());
		for (int i = 0; i < sb.length(); i++) {
			int k = from.indexOf(sb.charAt(i));
			if (k >= 0) {
				sb.setCharAt(i, to.charAt(k));
			}
		}
		return sb.toString();
	}

	/** Orders the records by the value of a column (nulls first). */
	public static RecordSet sortBy(RecordSet rs, final String column, final boolean ascending) {
		Collections.sort(rs.records, new Comparator<Record>() {
			@Override
			public int compare(Record a, Record b) {
				Object va = valueOf(a, column);
				Object vb = valueOf(b, column);
				int c;
				if (va == null || vb == null) {
					c = va == vb ? 0 : (va == null ? -1 : 1);
				} else if (va instanceof Comparable && va.getClass() == vb.getClass()) {
					c = ((Comparable) va).compareTo(vb);
				} else {
					c = va.toString().compareTo(vb.toString());
				}
				return ascending ? c : -c;
			}
		});
		return rs;
	}

	public static RecordSet sortBy(RecordSet rs, String column) { return sortBy(rs, column, true); }

	/** Orders the records by their first column, the key. */
	public static RecordSet sort(RecordSet rs, boolean ascending) {
		if (rs.records.isEmpty() || rs.records.get(0).fields.isEmpty()) {
			return rs;
		}
		return sortBy(rs, rs.records.get(0).fields.get(0).getName(), ascending);
	}

	public static RecordSet sortRecords(RecordSet rs) { return sort(rs, true); }

	/** A new record set holding copies of the records (field states kept). */
	public static RecordSet copyRecordSet(RecordSet rs) {
		RecordSet out = new RecordSet();
		if (rs != null) {
			for (Record r : rs.records) {
				out.add(copyRecord(r));
			}
		}
		return out;
	}

	public static RecordSet copyRecords(RecordSet rs) { return copyRecordSet(rs); }
	public static RecordSet cloneRecords(RecordSet rs) { return copyRecordSet(rs); }
	public static RecordSet cloneRecordSet(RecordSet rs) { return copyRecordSet(rs); }
	public static RecordSet copyOf(RecordSet rs) { return copyRecordSet(rs); }

	/** A new record set holding copies of the records, see copyRecord(Record, boolean, boolean). */
	public static RecordSet copyRecordSet(RecordSet rs, boolean keepState, boolean modified) {
		RecordSet out = new RecordSet();
		if (rs != null) {
			for (Record r : rs.records) {
				out.add(copyRecord(r, keepState, modified));
			}
		}
		return out;
	}

	/** A record set holding a copy of one record. */
	public static RecordSet toRecordList(Record record) {
		RecordSet rs = new RecordSet();
		rs.add(copyRecord(record));
		return rs;
	}

	/**
	 * A copy of a record: the same fields with the same names, types and values. keepState keeps
	 * each field's modified and required flags; otherwise every field's modified flag is set to
	 * modified (true: the copy is written as a whole, as a new row is).
	 */
	public static Record copyRecord(Record record, boolean keepState, boolean modified) {
		Record copy = new Record();
		if (record == null) {
			return copy;
		}
		for (DataField f : record.fields) {
			DataField c = new DataField(f.getName(), f.getType(), f.getValue());
			c.setMandatory(f.isMandatory());
			c.setModified(keepState ? f.isModified() : modified);
			copy.add(c);
		}
		return copy;
	}

	public static Record copyRecord(Record r) { return copyRecord(r, true, false); }
	public static Record cloneRecord(Record r) { return copyRecord(r, true, false); }
	public static Record duplicate(Record r) { return copyRecord(r, true, false); }
	public static Record createFrom(Record r) { return copyRecord(r, true, false); }
	public static Record toRecord(Record r) { return copyRecord(r, true, false); }
	public static Record d(Record r) { return copyRecord(r, true, false); }
	public static Record copy(Record r) { return copyRecord(r, true, false); }
	public static Record copy(Record r, boolean keep, boolean mod) { return copyRecord(r, keep, mod); }

	/** Copies the values of the source's fields into the same-named fields of the target. */
	public static void copyValues(Record source, Record target) {
		for (DataField f : source.fields) {
			DataField t = field(target, f.getName());
			if (t != null) {
				t.setValue(f.getValue());
			}
		}
	}

	public static void mergeInto(Record s, Record t) { copyValues(s, t); }
	public static void mergeRecords(Record s, Record t) { copyValues(s, t); }
	public static void saveEntry(Record s, Record t) { copyValues(s, t); }

	/** Sets a field of the record to null. */
	public static void clearField(Record record, String name) {
		DataField f = field(record, name);
		if (f != null) {
			f.setValue(null);
		}
	}

	public static void resetField(Record r, String n) { clearField(r, n); }

	/** Removes a column from every record of the set. */
	public static void removeField(RecordSet rs, String name) {
		for (Record r : rs.records) {
			removeField(r, name);
		}
	}

	/** Removes a field from the record. */
	public static void removeField(Record record, String name) {
		for (Iterator<DataField> it = record.fields.iterator(); it.hasNext();) {
			if (it.next().getName().equalsIgnoreCase(name)) {
				it.remove();
			}
		}
	}

	public static void removeColumn(RecordSet rs, String n) { removeField(rs, n); }
	public static void removeFieldFromRecords(RecordSet rs, String n) { removeField(rs, n); }

	/** Sets or clears the required (not null) flag of a column in every record of the set. */
	public static void setFieldRequired(RecordSet rs, boolean required, String name) {
		for (Record r : rs.records) {
			setFieldRequired(r, required, name);
		}
	}

	/** Sets or clears the required (not null) flag of a field. */
	public static void setFieldRequired(Record record, boolean required, String name) {
		DataField f = field(record, name);
		if (f != null) {
			f.setMandatory(required);
		}
	}

	public static void setFieldNonNull(RecordSet rs, boolean b, String n) { setFieldRequired(rs, b, n); }
	public static void setFieldNonNull(Record r, boolean b, String n) { setFieldRequired(r, b, n); }
	public static void setFieldMandatory(RecordSet rs, boolean b, String n) { setFieldRequired(rs, b, n); }
	public static void setFieldMandatory(Record r, boolean b, String n) { setFieldRequired(r, b, n); }
	public static void markField(RecordSet rs, boolean b, String n) { setFieldRequired(rs, b, n); }

	/** Sets the modified flag of every field of the record, so that all of it is written. */
	public static void setModified(Record record, boolean modified) {
		for (DataField f : record.fields) {
			f.setModified(modified);
		}
	}

	public static void markModified(Record r, boolean b) { setModified(r, b); }
	public static void setNewRecord(Record r, boolean b) { setModified(r, b); }
	public static void normalize(Record r, boolean b) { setModified(r, b); }
	public static void convertQuantities(Record r, boolean b) { setModified(r, b); }

	/** The field of that name (without case), or null. */
	private static DataField field(Record record, String name) {
		if (record == null || name == null) {
			return null;
		}
		for (DataField f : record.fields) {
			if (name.equalsIgnoreCase(f.getName())) {
				return f;
			}
		}
		return null;
	}

	private static Object valueOf(Record record, String name) {
		DataField f = field(record, name);
		return f != null ? f.getValue() : null;
	}

	// ------------------------------------------------------------------ errors

	/** The text of a service error: its message, then its detail when that says more. */
	public static String formatError(ServiceError error) {
		if (error == null) {
			return "";
		}
		String message = error.getMessage();
		String detail = error.getDetail();
		if (message == null || message.length() == 0) {
			return detail != null ? detail : "";
		}
		if (detail != null && detail.length() > 0 && !message.contains(detail)) {
			return message + "\n" + detail;
		}
		return message;
	}

	/** The text of the errors of a reply, as formatError gives it. */
	public static String formatError(RecordSet errors) {
		if (errors == null || errors instanceof ServiceError) {
			return formatError((ServiceError) errors);
		}
		return formatError(new ServiceError(errors));
	}

	public static String formatErrors(RecordSet e) { return formatError(e); }
	public static String describeError(ServiceError e) { return formatError(e); }
	public static String errorMessage(ServiceError e) { return formatError(e); }
	public static String describe(ServiceError e) { return formatError(e); }
	public static String getErrorMessage(ServiceError e) { return formatError(e); }
	public static String translateError(ServiceError e) { return formatError(e); }
	public static String formatDetails(ServiceError e) { return formatError(e); }
	public static String formatMessage(ServiceError e) { return formatError(e); }
	public static String u(ServiceError e) { return formatError(e); }
	public static String format(ServiceError e) { return formatError(e); }

	// ------------------------------------------------------------------ dates

	/** Date and time as the app shows them, "dd/MM/yyyy HH:mm"; null gives "". */
	public static String formatDate(Date date) {
		return date != null ? new app.format.DateFormatter2("dd/MM/yyyy HH:mm").format(date) : "";
	}

	/** A calendar set to the date (now when null). */
	public static Calendar toCalendar(Date date) {
		Calendar c = Calendar.getInstance();
		c.setTime(date != null ? date : new Date());
		return c;
	}

	public static Calendar createCalendar(Date d) { return toCalendar(d); }
	public static Calendar getCalendar() { return toCalendar(null); }
	public static Calendar currentDate() { return toCalendar(null); }
	public static Calendar now() { return toCalendar(null); }

	/** A calendar set to the start (00:00) of the date's day. */
	public static Calendar toDayCalendar(Date date) {
		Calendar c = toCalendar(date);
		c.set(Calendar.HOUR_OF_DAY, 0);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		return c;
	}

	public static Calendar toDateCalendar(Date d) { return toDayCalendar(d); }

	public static Date toDate(Calendar calendar) {
		return calendar != null ? calendar.getTime() : null;
	}

	/** The date without seconds and milliseconds, as the forms enter it. */
	public static Date normalizeDate(Date date) {
		if (date == null) {
			return null;
		}
		Calendar c = toCalendar(date);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		return c.getTime();
	}

	// ------------------------------------------------------------------ labels and text

	/**
	 * A label in a color, bold or plain, for the cards of the lists. It is a button drawn as a
	 * label, so that a caller can make it react to taps ("Ver detalhes").
	 */
	public static ui.Button createLabel(boolean bold, String text, int color) {
		return label(bold, text, color, SIZE_MEDIUM);
	}

	/** The same label in the small font, for codes and ids under a title. */
	public static ui.Button createSmallLabel(boolean bold, String text, int color) {
		return label(bold, text, color, SIZE_SMALL);
	}

	public static ui.Button createButton(boolean b, String t, int c) { return createLabel(b, t, c); }
	public static ui.Button createTextButton(boolean b, String t, int c) { return createLabel(b, t, c); }
	public static ui.Button createTitleLabel(boolean b, String t, int c) { return createLabel(b, t, c); }
	public static ui.Button createTextLabel(boolean b, String t, int c) { return createLabel(b, t, c); }
	public static ui.Button createInlineLabel(boolean b, String t, int c) { return createLabel(b, t, c); }
	public static ui.Button createDetailLabel(boolean b, String t, int c) { return createLabel(b, t, c); }
	public static ui.Button createBadge(boolean b, String t, int c) { return createLabel(b, t, c); }
	public static ui.Button createLinkButton(boolean b, String t, int c) { return createLabel(b, t, c); }
	public static ui.Button createInfoButton(boolean b, String t, int c) { return createLabel(b, t, c); }
	public static ui.Button createStyledLabel(boolean b, String t, int c) { return createLabel(b, t, c); }
	public static ui.Button createTag(boolean b, String t, int c) { return createLabel(b, t, c); }
	public static ui.Button createTypeLabel(boolean b, String t, int c) { return createLabel(b, t, c); }
	public static ui.Button createTitleButton(boolean b, String t, int c) { return createLabel(b, t, c); }
	public static ui.Button createCaption(boolean b, String t, int c) { return createLabel(b, t, c); }
	public static ui.Button createCenteredLabel(boolean b, String t, int c) { return createLabel(b, t, c); }
	public static ui.Button createBoldLabel(boolean b, String t, int c) { return createLabel(b, t, c); }
	public static ui.Button createTextComponent(boolean b, String t, int c) { return createLabel(b, t, c); }
	public static ui.Button createTextField(boolean b, String t, int c) { return createLabel(b, t, c); }
	public static ui.Button createText(boolean b, String t, int c) { return createLabel(b, t, c); }
	public static ui.Button createToggle(boolean b, String t, int c) { return createLabel(b, t, c); }
	public static ui.Button buildTextButton(boolean b, String t, int c) { return createLabel(b, t, c); }
	public static ui.Button buildValueLabel(boolean b, String t, int c) { return createLabel(b, t, c); }
	public static ui.Button B(boolean b, String t, int c) { return createLabel(b, t, c); }
	public static ui.Button z(boolean b, String t, int c) { return createLabel(b, t, c); }
	public static ui.Button createCaptionButton(boolean b, String t, int c) { return createLabel(b, t, c); }
	public static ui.Button createLabeledButton(boolean b, String t, int c) { return createLabel(b, t, c); }
	public static ui.Button createCodeLabel(boolean b, String t, int c) { return createLabel(b, t, c); }

	/** A label with its own text and background colors (a header or a highlighted tag). */
	public static ui.Button createColoredLabel(boolean bold, String text, int color, int background) {
		ui.Button label = label(bold, text, color, SIZE_MEDIUM);
		styles.Style style = label.getAllStyles();
		style.setBgColor(background);
		style.setBgTransparency(255);
		return label;
	}


	/** A header bar across the screen: the text in its colors on a bar of the background color. */
	public static ui.Panel createHeader(boolean bold, String text, int color, int background) {
		ui.Panel bar = new ui.Panel(new layouts.BorderLayout());
		styles.Style style = bar.getAllStyles();
		style.setBgColor(background);
		style.setBgTransparency(255);
		bar.add("Center", createColoredLabel(bold, text, color, background));
		return bar;
	}

	public static ui.Panel createHeaderLabel(boolean b, String t, int c, int bg) { return createHeader(b, t, c, bg); }
	public static ui.Button createTitleLabel(boolean b, String t, int c, int bg) { return createColoredLabel(b, t, c, bg); }
	public static ui.Button createLabel(boolean b, String t, int c, int bg) { return createColoredLabel(b, t, c, bg); }

	/**
	 * A text that wraps over as many lines as it needs, drawn like a label; editable makes it an
	 * input area instead.
	 */
	public static ui.TextArea createText(boolean bold, String text, int color, boolean editable) {
		ui.TextArea area = new ui.TextArea(text != null ? text : "");
		area.setUIID(editable ? "TextArea" : "Label");
		area.setEditable(editable);
		area.setFocusable(editable);
		area.setGrowByContent(true);
		styles.Style style = area.getAllStyles();
		style.setFgColor(color);
		style.setFont(ui.Font.createSystemFont(FACE_SYSTEM, bold ? STYLE_BOLD : STYLE_PLAIN, SIZE_MEDIUM));
		return area;
	}

	public static ui.TextArea createLabel(boolean b, String t, int c, boolean e) { return createText(b, t, c, e); }
	public static ui.TextArea createTextArea(boolean b, String t, int c, boolean e) { return createText(b, t, c, e); }
	public static ui.TextArea createTextField(boolean b, String t, int c, boolean e) { return createText(b, t, c, e); }
	public static ui.TextArea createTitleLabel(boolean b, String t, int c, boolean e) { return createText(b, t, c, e); }
	public static ui.TextArea createTextLabel(boolean b, String t, int c, boolean e) { return createText(b, t, c, e); }
	public static ui.TextArea createMultilineLabel(boolean b, String t, int c, boolean e) { return createText(b, t, c, e); }
	public static ui.TextArea createValueLabel(boolean b, String t, int c, boolean e) { return createText(b, t, c, e); }
	public static ui.TextArea createValue(boolean b, String t, int c, boolean e) { return createText(b, t, c, e); }
	public static ui.TextArea createTitle(boolean b, String t, int c, boolean e) { return createText(b, t, c, e); }
	public static ui.TextArea createTitledLabel(boolean b, String t, int c, boolean e) { return createText(b, t, c, e); }
	public static ui.TextArea createStatusLabel(boolean b, String t, int c, boolean e) { return createText(b, t, c, e); }
	public static ui.TextArea createComponent(boolean b, String t, int c, boolean e) { return createText(b, t, c, e); }
	public static ui.TextArea createCell(boolean b, String t, int c, boolean e) { return createText(b, t, c, e); }
	public static ui.TextArea createBoldText(boolean b, String t, int c, boolean e) { return createText(b, t, c, e); }
	public static ui.TextArea buildLabel(boolean b, String t, int c, boolean e) { return createText(b, t, c, e); }
	public static ui.TextArea N(boolean b, String t, int c, boolean e) { return createText(b, t, c, e); }
	public static ui.TextArea Q(boolean b, String t, int c, boolean e) { return createText(b, t, c, e); }

	private static ui.Button label(boolean bold, String text, int color, int size) {
		ui.Button label = new ui.Button(text != null ? text : "");
		label.setUIID("Label");
		// it stays still when focused, as a label does (Codename One focuses the first button as its screen opens)
		label.setTickerEnabled(false);
		styles.Style style = label.getAllStyles();
		style.setFgColor(color);
		style.setFont(ui.Font.createSystemFont(FACE_SYSTEM, bold ? STYLE_BOLD : STYLE_PLAIN, size));
		return label;
	}

	/** A thin horizontal line between the parts of a screen. */
	public static ui.Panel createSeparator() {
		ui.Panel line = new ui.Panel();
		styles.Style style = line.getAllStyles();
		style.setBgColor(SEPARATOR_COLOR);
		style.setBgTransparency(255);
		style.setPaddingUnit((byte) 0);
		style.setPadding(1, 0, 0, 0);
		style.setMarginUnit((byte) 0);
		style.setMargin(0, 0, 0, 0);
		return line;
	}

	public static ui.Panel createSpacer() { return createSeparator(); }
	public static ui.Panel createHeader() { return createSeparator(); }
	public static ui.Panel D() { return createSeparator(); }

	// ------------------------------------------------------------------ icons

	/** A material-font icon drawn with a component's style (its color and font size). */
	public static ui.IconFactory createIcon(styles.Style style, char icon) {
		return ui.IconFactory.createMaterial(icon, style);
	}

	/** A material-font icon in the button style, grayed when the button is disabled. */
	public static ui.IconFactory createIcon(boolean enabled, char icon) {
		styles.Style style = styles.StyleFactory.getInstance().getComponentStyle("Button");
		if (!enabled) {
			style.setFgColor(DISABLED_COLOR);
		}
		return createIcon(style, icon);
	}

	/** A material-font icon in the button style, as large as the font. */
	public static ui.IconFactory createIcon(ui.Font font, char icon) {
		styles.Style style = styles.StyleFactory.getInstance().getComponentStyle("Button");
		style.setFont(font);
		return createIcon(style, icon);
	}

	public static ui.IconFactory createFontIcon(styles.Style s, char i) { return createIcon(s, i); }
	public static ui.IconFactory iconFor(styles.Style s, char i) { return createIcon(s, i); }
	public static ui.IconFactory materialIcon(styles.Style s, char i) { return createIcon(s, i); }
	public static ui.IconFactory renderIcon(styles.Style s, char i) { return createIcon(s, i); }
	public static ui.IconFactory iconFor(boolean e, char i) { return createIcon(e, i); }
	public static ui.IconFactory stateIcon(boolean e, char i) { return createIcon(e, i); }
	public static ui.IconFactory createStateIcon(boolean e, char i) { return createIcon(e, i); }
	public static ui.IconFactory withIcon(boolean e, char i) { return createIcon(e, i); }
	public static ui.IconFactory w(boolean e, char i) { return createIcon(e, i); }
	public static ui.IconFactory glyphIcon(ui.Font f, char i) { return createIcon(f, i); }
	public static ui.IconFactory withIcon(ui.Font f, char i) { return createIcon(f, i); }

	/** The customer's logo of the app's resources. */
	public static ui.Icon getLogo() {
		return IwMobileApp.getInstance().getResourceFor("customerlogotype.gif");
	}

	// ------------------------------------------------------------------ screens and devices

	/**
	 * Fits a screen's content into the screen less the given margins, in percent of the screen
	 * height (top, bottom) and width (left, right).
	 */
	public static void fitDialog(ui.Screen screen, int top, int bottom, int left, int right) {
		styles.Style style = screen.getContentPane().getAllStyles();
		style.setMarginUnit((byte) 2);
		style.setMargin(top * screenMillimeters(true) / 100, bottom * screenMillimeters(true) / 100,
				left * screenMillimeters(false) / 100, right * screenMillimeters(false) / 100);
		screen.revalidate();
	}

	private static int screenMillimeters(boolean height) {
		ui.Application app = ui.Application.getInstance();
		int pixels = height ? app.getScreenHeight() : app.getScreenWidth();
		return Math.max(1, pixels / Math.max(1, app.convertToPixels(1)));
	}

	/** Shows a page of the web in a screen of its own; back returns through the given action. */
	public static void showBrowser(String title, String url, ui.Action back) {
		ui.Screen screen = new ui.Screen(title, new layouts.BorderLayout());
		ui.Browser browser = new ui.Browser();
		browser.setURL(url);
		screen.add("Center", browser);
		screen.setBackCommand(back);
		screen.getToolbar().addCommandToLeftBar(back);
		screen.show();
	}

	/**
	 * Downloads an image or document kept on the server (GlbImage id) to the app's file store and
	 * opens it with the device's viewer.
	 */
	public static void openAttachment(Session2 session, String name, Long imageId) {
		String path = storage.FileStore.getInstance().getAppHomePath() + "IwAttachment_"
				+ (name != null ? name : "") + "_" + imageId + ".pdf";
		boolean loaded = new api.ImageDownloader().download(
				IwMobileApp.getInstance().getConnection().getConfig().getServer().getUrl(),
				IwMobileApp.getInstance().getPdfUrl(imageId), path, true);
		if (loaded) {
			ui.Application.getInstance().execute(path);
		} else {
			MessageBox.show(MessageType.ERROR, DialogOptions.OK, "Falha ao obter o arquivo " + imageId + ".");
		}
	}

	public static void showImage(Session2 s, String name, Long id) { openAttachment(s, name, id); }

	/**
	 * Reads a QR code or a bar code. The desktop has no camera scanner, so the code is typed into
	 * a dialog; an empty or cancelled entry reports nothing.
	 */
	public static void scanCode(boolean qrCode, TextCallback callback) {
		String code = readTypedCode(qrCode);
		if (code != null) {
			callback.onSuccess(code);
		}
	}

	public static void scanQrCode(boolean q, TextCallback c) { scanCode(q, c); }
	public static void scanBarcode(boolean q, TextCallback c) { scanCode(q, c); }
	/** The "Modo QRCode" switch says whether a QR code (on) or a bar code is read. */
	public static void readCode(widget.Switch qrCodeMode, TextCallback c) { scanCode(qrCodeMode.isOn(), c); }

	private static String readTypedCode(boolean qrCode) {
		ui.TextField input = new ui.TextField();
		input.setHint(qrCode ? "QR Code" : "Código de barras");
		ui.Action ok = new ui.Action("OK");
		ui.Action cancel = new ui.Action("Cancelar");
		ui.Action chosen = ui.Dialogs.show(qrCode ? "Leitura de QR Code" : "Leitura de código de barras",
				input, ok, cancel);
		String text = input.getText();
		return chosen == ok && text != null && text.trim().length() > 0 ? text.trim() : null;
	}
}
