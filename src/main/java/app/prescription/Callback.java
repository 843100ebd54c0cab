package app.prescription;

import api.DataField;
import api.Record;
import api.RecordSet;
import api.ServiceException;
import api.Session2;
import app.model.CacheManager;
import app.model.ComponentFactory;
import app.model.DialogFactory;
import app.model.DialogOptions;
import app.model.MessageBox;
import app.model.MessageType;
import com.iw.mobile.ColorPalette;
import com.iw.mobile.IwMobileApp;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Controller of the nurse's care check ("Checagem de Cuidados"). It keeps the schedules of the
 * professional's shift and what the check screens need (MCAP and MGLB copies of the server's
 * CAP and GLB tables, parameters and constants) in a local SQLite database, runs the screens'
 * queries and writes there, and synchronizes with the server in the background: rows written
 * here (SYNCED = 0) and deletions are sent back first, then every table is read again.
 * The session it works for carries the professional's shift as its id.
 */
public class Callback {

	public enum Kind { CLINICVAR }

	public enum Operation { ADDCLINICVAR }

	public enum VarAction { ADDCLINICVAR }

	/** A constant of the clinical variables (IFRCONSTANT) with its items by key. */
	public static class VarConstant {
		public final Long id;
		public final String name;
		public final LinkedHashMap<Integer, String> items;

		VarConstant(Long id, String name, LinkedHashMap<Integer, String> items) {
			this.id = id;
			this.name = name;
			this.items = items;
		}
	}

	/** The constant a clinical variable of a group takes its values from. */
	public static class ConstantKey extends VarConstant {
		ConstantKey(VarConstant c) {
			super(c.id, c.name, c.items);
		}
	}

	/** The chosen item of a constant: its key is the value recorded for the variable. */
	public static class ConstantItem {
		private final Integer key;
		private final String text;

		ConstantItem(Integer key, String text) {
			this.key = key;
			this.text = text;
		}

		public Integer get() {
			return key;
		}

		public Integer getRaw() {
			return key;
		}

		public String toString() {
			return text;
		}
	}

	/** The picker of a constant's items that stands for a clinical variable in a check list. */
	public static class VarControl extends ui.Panel {
		private final DialogFactory.MapSelectDialog picker;

		VarControl(VarConstant constant) {
			super(new layouts.BorderLayout());
			HashMap<Integer, String> items = new HashMap<Integer, String>();
			if (constant != null) {
				items.putAll(constant.items);
			}
			picker = new DialogFactory().createIndexedDialog(constant == null ? "" : constant.name, items, true);
			add("Center", picker);
		}

		/** The chosen item, or null when none is chosen. */
		public ConstantItem getSelected() {
			int key = picker.getIndex();
			return key < 0 ? null : new ConstantItem(Integer.valueOf(key), picker.getText());
		}
	}

	/** The same picker in the clinical-variable group entry. */
	public static class ConstantValue extends VarControl {
		ConstantValue(ConstantKey key) {
			super(key);
		}

		public ConstantItem getValue() {
			return getSelected();
		}
	}

	/** Local table, server table, key column, and "1" when the check writes it and sends it back. */
	static final String[][] TABLES = {
		{"MCAPPRESCRIPSCHED", "CAPPRESCRIPSCHED", "IDPRESCRIPSCHED", "1"},
		{"MCAPPRESCSCHEDEX", "CAPPRESCSCHEDEX", "ID", "1"},
		{"MCAPPRESCRIPMATMEDEX", "CAPPRESCRIPMATMEDEX", "ID", "1"},
		{"MCAPCLINICVAR", "CAPCLINICVAR", "ID", "1"},
		{"MCAPCLINICVARREGIST", "CAPCLINICVARREGIST", "ID", "1"},
		{"MCAPNURSENOTE", "CAPNURSENOTE", "ID", "1"},
		{"MCAPPRESCRIPMATMED", "CAPPRESCRIPMATMED", "ID", "0"},
		{"MCAPSHIFTITEMADM", "CAPSHIFTITEMADM", "ID", "0"},
		{"MGLBCLINICVAR", "GLBCLINICVAR", "ID", "0"},
		{"MGLBCLINICVARGRP", "GLBCLINICVARGRP", "ID", "0"},
		{"MGLBCLINICVARGRPDET", "GLBCLINICVARGRPDET", "ID", "0"},
		{"MGLBCLINICVARPAT", "GLBCLINICVARPAT", "ID", "0"},
		{"MGLBCOSTCENTER", "GLBCOSTCENTER", "ID", "0"},
		{"MIFRPARAMETER", "IFRPARAMETER", "ID", "0"},
		{"MIFRCONSTANT", "IFRCONSTANT", "ID", "0"},
		{"MIFRCONSTANTITEM", "IFRCONSTANTITEM", "ID", "0"}
	};

	/** Column types of the local tables by column name (Long, Integer, Double, String). */
	private static volatile Map<String, String> TYPES = new HashMap<String, String>();

	/** The columns of each local table, and the database they were read from. */
	private static volatile Map<String, Set<String>> COLUMNS = new HashMap<String, Set<String>>();
	private static volatile String columnsOf;
	private static final Object OPENING = new Object();

	/** The controller whose background synchronization runs (the last one started). */
	private static volatile Callback running;

	private final Session2 session;
	private volatile boolean syncing = false;
	private boolean started = false;
	private boolean pendingOnly = true;
	private String filter = "";
	private String status = null;
	private ui.Panel activityList;
	private ui.Panel contentPanel;
	private ui.Panel itemList;
	private final Set<Long> selected = new HashSet<Long>();

	public Callback(Session2 session) {
		this.session = session;
	}

	/**
	 * The care check of the logged professional (the main menu's "Checagem de Cuidados"): the
	 * activity list, whose Menu button opens the check's own menu; that menu's back command
	 * returns to the owner screen and its logout command is parentRef.
	 */
	public static void openPrimaryForm(Session2 context, final ui.Screen owner, ui.Action parentRef) {
		Session2 shift = new Session2(context.getProfShiftId().longValue(), context.getUserName());
		MainMenuScreen menu = new MainMenuScreen(shift, new HashMap(), new Callback(shift));
		menu.kb(new ui.Action("Voltar") {
			@Override
			public void actionPerformed(events.ActionEvent event) {
				owner.showBack();
			}
		});
		menu.setLogoutCommand(parentRef);
		menu.openActivities();
	}

	public Session2 getSession() {
		return session;
	}

	// ------------------------------------------------------------------ database

	/** The local database of a server profile (the session's key). */
	public String getDatabaseName(String key) {
		return "iwcheck_" + (key == null ? "default" : key.replaceAll("[^A-Za-z0-9]", "_"));
	}

	public String getConnectionKey(String key) {
		return getDatabaseName(key);
	}

	public String getConnectionName(String key) {
		return getDatabaseName(key);
	}

	public String resolveDatabase(String key) {
		return getDatabaseName(key);
	}

	/**
	 * Opens the check's database, one opening at a time: the synchronization's thread and the UI thread opening a new
	 * database at once lost its file (the SQLite driver checks that it can write by creating the file and deleting it
	 * again, under the other's connection).
	 */
	private db.Database open() throws java.io.IOException {
		String name = getDatabaseName(session.getKey());
		db.Database db;
		synchronized (OPENING) {
			db = ui.Application.getInstance().openOrCreate(name);
		}
		if (COLUMNS.isEmpty() || !name.equals(columnsOf)) {
			loadTypes(db);
			columnsOf = name;
		}
		return db;
	}

	private static void close(db.Database db, db.Database tx) {
		if (db != null && db != tx) {
			core.ClassRegistry.close(db);
		}
	}

	private static void loadTypes(db.Database db) throws java.io.IOException {
		Map<String, String> types = new HashMap<String, String>();
		Map<String, Set<String>> columns = new HashMap<String, Set<String>>();
		for (String[] t : TABLES) {
			Set<String> names = new HashSet<String>();
			for (Record c : read(db, "PRAGMA table_info(" + t[0] + ")").records) {
				String type = String.valueOf(c.getField("type").getValue()).toUpperCase();
				String name = String.valueOf(c.getField("name").getValue()).toUpperCase();
				names.add(name);
				types.put(name, type.startsWith("BIGINT") ? "Long" : type.startsWith("INT") ? "Integer" : type.startsWith("REAL") ? "Double" : "String");
			}
			if (!names.isEmpty()) {
				columns.put(t[0], names);
			}
		}
		TYPES = types;
		COLUMNS = columns;
	}

	/** True when the local table has that column. */
	private static boolean hasColumn(String table, String column) {
		Set<String> names = COLUMNS.get(table.toUpperCase());
		return names != null && names.contains(column.toUpperCase());
	}

	/** Runs a query (values as parameters) on db and reads all its rows. */
	private static RecordSet read(db.Database db, String sql, Object... params) throws java.io.IOException {
		db.Cursor cursor = new db.Cursor(db.getPeer().executeQuery(sql, params));
		try {
			return toRows(cursor);
		} finally {
			cursor.close();
		}
	}

	private static RecordSet toRows(db.Cursor cursor) throws java.io.IOException {
		RecordSet rs = new RecordSet();
		com.codename1.db.Cursor c = cursor.getPeer();
		int n = c.getColumnCount();
		while (c.next()) {
			com.codename1.db.Row row = c.getRow();
			Record r = new Record();
			for (int i = 0; i < n; i++) {
				String name = c.getColumnName(i);
				String type = TYPES.get(name.toUpperCase());
				String text = row.getString(i);
				r.add(new DataField(name, type == null ? guessType(text) : type, convert(type, text)));
			}
			rs.add(r);
		}
		return rs;
	}

	private static String guessType(String text) {
		if (text == null) {
			return "String";
		}
		try {
			Long.parseLong(text);
			return "Long";
		} catch (NumberFormatException e) {
		}
		try {
			Double.parseDouble(text);
			return text.trim().length() > 0 && !text.trim().endsWith(".") ? "Double" : "String";
		} catch (NumberFormatException e) {
			return "String";
		}
	}

	private static Object convert(String type, String text) {
		if (text == null) {
			return null;
		}
		if (type == null) {
			type = guessType(text);
		}
		try {
			if ("Long".equals(type)) {
				return text.indexOf('.') >= 0 ? Long.valueOf((long) Double.parseDouble(text)) : Long.valueOf(text);
			}
			if ("Integer".equals(type)) {
				return text.indexOf('.') >= 0 ? Integer.valueOf((int) Double.parseDouble(text)) : Integer.valueOf(text);
			}
			if ("Double".equals(type)) {
				return Double.valueOf(text);
			}
		} catch (NumberFormatException e) {
			return text;
		}
		return text;
	}

	/** The value a field is stored as (dates as milliseconds, booleans as 0/1). */
	private static Object sqlValue(Object v) {
		if (v instanceof Date) {
			return Long.valueOf(((Date) v).getTime());
		}
		if (v instanceof java.util.Calendar) {
			return Long.valueOf(((java.util.Calendar) v).getTime().getTime());
		}
		if (v instanceof Boolean) {
			return Integer.valueOf(((Boolean) v).booleanValue() ? 1 : 0);
		}
		return v;
	}

	/** SELECT cols FROM table [WHERE where] [ORDER BY order] on tx, or on a connection of its own. */
	private RecordSet select(db.Database tx, String table, String cols, String where, String order, Object... params) {
		String sql = "SELECT " + (cols == null || cols.trim().length() == 0 ? "*" : cols) + " FROM " + table
				+ (where == null || where.trim().length() == 0 ? "" : " WHERE " + where)
				+ (order == null || order.trim().length() == 0 ? "" : " ORDER BY " + order);
		db.Database db = null;
		try {
			db = tx != null ? tx : open();
			return read(db, sql, params);
		} catch (java.io.IOException e) {
			logError("Falha na consulta ao cache [" + sql + "]: " + e.getMessage());
			throw new IllegalStateException(e.getMessage(), e);
		} finally {
			close(db, tx);
		}
	}

	public RecordSet query(String table, String cols, String where, String order) {
		return select(null, table, cols, where, order);
	}

	public RecordSet queryRecords(String table, String cols, String where, String order) {
		return select(null, table, cols, where, order);
	}

	public RecordSet select(String table, String cols, String where, String order) {
		return select(null, table, cols, where, order);
	}

	public RecordSet selectRecords(String table, String cols, String where, String order) {
		return select(null, table, cols, where, order);
	}

	public RecordSet queryCache(String table, String cols, String where, String order) {
		return select(null, table, cols, where, order);
	}

	public RecordSet select(db.Database tx, String table, String cols, String where, String order) {
		return select(tx, table, cols, where, order, new Object[0]);
	}

	public RecordSet selectWith(db.Database tx, String table, String cols, String where, String order) {
		return select(tx, table, cols, where, order, new Object[0]);
	}

	public RecordSet selectRecordsTx(db.Database tx, String table, String cols, String where, String order) {
		return select(tx, table, cols, where, order, new Object[0]);
	}

	/** Runs a query the activity list built (buildQuery). */
	public RecordSet executeQuery(String sql) throws java.io.IOException {
		db.Database db = open();
		try {
			return read(db, sql);
		} finally {
			close(db, null);
		}
	}

	/** The rows of a cursor a screen opened on the local database, typed by their columns. */
	public RecordSet toRecordSet(db.Cursor cursor) throws java.io.IOException {
		return toRows(cursor);
	}

	public RecordSet loadResult(db.Cursor cursor) throws java.io.IOException {
		return toRows(cursor);
	}

	// ------------------------------------------------------------------ writes

	private static boolean isControl(String name) {
		return "WHERE".equalsIgnoreCase(name) || "NEWROW".equalsIgnoreCase(name);
	}

	private static String keyOf(String table) {
		for (String[] t : TABLES) {
			if (t[0].equalsIgnoreCase(table)) {
				return t[2];
			}
		}
		return "ID";
	}

	private void requireWritable() {
		if (syncing) {
			throw new IllegalStateException("Aguarde o t\u00e9rmino do sincronismo...");
		}
	}

	/**
	 * Writes each record into table: its WHERE field picks the rows to change and the other
	 * fields (never the table's key) are set; the rows are marked to be sent back.
	 */
	private int updateAll(db.Database tx, String table, RecordSet rs) throws java.io.IOException {
		db.Database db = tx != null ? tx : open();
		int count = 0;
		try {
			for (Record r : rs.records) {
				StringBuilder set = new StringBuilder();
				List<Object> params = new ArrayList<Object>();
				String where = null;
				for (DataField f : r.fields) {
					if ("WHERE".equalsIgnoreCase(f.getName())) {
						where = (String) f.getValue();
					} else if (!isControl(f.getName()) && !f.getName().equalsIgnoreCase(keyOf(table))
							&& hasColumn(table, f.getName())) {
						set.append(f.getName()).append(" = ?, ");
						params.add(sqlValue(f.getValue()));
					}
				}
				set.append("SYNCED = 0");
				db.executeUpdate("UPDATE " + table + " SET " + set + (where == null || where.trim().length() == 0 ? "" : " WHERE " + where),
						params.toArray());
				count++;
			}
		} finally {
			close(db, tx);
		}
		return count;
	}

	/** Inserts the records (a missing ID gets a new one); answers them as stored. */
	private RecordSet insertAll(db.Database tx, String table, RecordSet rs) throws java.io.IOException {
		db.Database db = tx != null ? tx : open();
		RecordSet out = new RecordSet();
		try {
			for (Record r : rs.records) {
				Record row = new Record();
				for (DataField f : r.fields) {
					if (!isControl(f.getName()) && hasColumn(table, f.getName()) && row.getField(f.getName()) == null) {
						row.add(new DataField(f.getName().toUpperCase(), f.getType(), sqlValue(f.getValue())));
					}
				}
				String key = keyOf(table);
				if (row.getField(key) == null || row.getField(key).getValue() == null) {
					RecordSet max = read(db, "SELECT MAX(" + key + ") AS MAXID FROM " + table);
					Object m = max.records.get(0).getField("MAXID").getValue();
					long next = Math.max(m == null ? 0L : ((Number) m).longValue() + 1, 1000000000L);
					if (row.getField(key) == null) {
						row.add(new DataField(key, "Long", null));
					}
					row.getField(key).setValue(Long.valueOf(next));
				}
				StringBuilder cols = new StringBuilder();
				StringBuilder marks = new StringBuilder();
				List<Object> params = new ArrayList<Object>();
				for (DataField f : row.fields) {
					cols.append(f.getName()).append(", ");
					marks.append("?, ");
					params.add(f.getValue());
				}
				db.executeUpdate("INSERT INTO " + table + " (" + cols + "SYNCED) VALUES (" + marks + "0)", params.toArray());
				out.add(row);
			}
		} finally {
			close(db, tx);
		}
		return out;
	}

	public RecordSet insert(String table, RecordSet rs) throws java.io.IOException {
		requireWritable();
		return insertAll(null, table, rs);
	}

	public RecordSet insert(String table, RecordSet rs, db.Database tx) throws java.io.IOException {
		return insertAll(tx, table, rs);
	}

	public RecordSet insertRecords(String table, RecordSet rs) throws java.io.IOException {
		requireWritable();
		return insertAll(null, table, rs);
	}

	public RecordSet insertRecords(String table, RecordSet rs, db.Database tx) throws java.io.IOException {
		return insertAll(tx, table, rs);
	}

	public void update(String table, RecordSet rs) throws java.io.IOException {
		requireWritable();
		updateAll(null, table, rs);
	}

	public void update(String table, RecordSet rs, db.Database tx) throws java.io.IOException {
		updateAll(tx, table, rs);
	}

	public void updateRecords(String table, RecordSet rs) throws java.io.IOException {
		requireWritable();
		updateAll(null, table, rs);
	}

	public void updateRecords(String table, RecordSet rs, db.Database tx) throws java.io.IOException {
		updateAll(tx, table, rs);
	}

	/** The realization (or non-realization) of schedules: rows of MCAPPRESCRIPSCHED by WHERE. */
	public void updateSchedules(RecordSet rs) throws java.io.IOException {
		requireWritable();
		updateAll(null, "MCAPPRESCRIPSCHED", rs);
	}

	public void updateSchedules(db.Database tx, RecordSet rs) throws java.io.IOException {
		updateAll(tx, "MCAPPRESCRIPSCHED", rs);
	}

	public void save(RecordSet rs) throws java.io.IOException {
		updateSchedules(rs);
	}

	public void saveRecords(String table, RecordSet rs) throws java.io.IOException {
		requireWritable();
		updateAll(null, table, rs);
	}

	public void saveToCache(String table, RecordSet rs) throws java.io.IOException {
		requireWritable();
		updateAll(null, table, rs);
	}

	/** Sets an expression (e.g. "N = (N - 1)") on the rows of where, in tx. */
	public void updateWhere(String table, String setExpr, String where, db.Database tx) throws java.io.IOException {
		tx.execute("UPDATE " + table + " SET " + setExpr + ", SYNCED = 0 WHERE " + where);
	}

	/** Deletes rows, remembering the keys of those the server has, to delete them there too. */
	public void deleteRecords(String table, String where, db.Database tx) throws java.io.IOException {
		String key = keyOf(table);
		for (Record r : read(tx, "SELECT " + key + " FROM " + table + " WHERE " + where).records) {
			tx.executeUpdate("INSERT INTO MSYNCDELETE (TABLENAME, KEYVALUE) VALUES (?, ?)", table, r.getField(key).getValue());
		}
		tx.execute("DELETE FROM " + table + " WHERE " + where);
	}

	/**
	 * Times of preparation, realization or finish (MCAPPRESCSCHEDEX): a record with NEWROW 1
	 * becomes a new row linked to the schedules its WHERE picks; any other updates the row its
	 * WHERE picks.
	 */
	public void saveRecords(RecordSet rs) throws java.io.IOException {
		requireWritable();
		db.Database db = open();
		try {
			db.a();
			for (Record r : rs.records) {
				DataField newRow = r.getField("NEWROW");
				RecordSet one = new RecordSet();
				one.add(r);
				if (newRow != null && Integer.valueOf(1).equals(newRow.getValue())) {
					Record ex = insertAll(db, "MCAPPRESCSCHEDEX", one).records.get(0);
					Record link = new Record();
					link.add(r.getField("WHERE"));
					link.add(new DataField("IDPRESCSCHEDEX", "Long", ex.getField("ID").getValue()));
					RecordSet links = new RecordSet();
					links.add(link);
					updateAll(db, "MCAPPRESCRIPSCHED", links);
				} else {
					updateAll(db, "MCAPPRESCSCHEDEX", one);
				}
			}
			db.c();
		} catch (java.io.IOException e) {
			db.h();
			throw e;
		} finally {
			close(db, null);
		}
	}

	/**
	 * Records clinical variables: each record becomes a registration of the variable
	 * (MCAPCLINICVAR, known by its IDCACHE) holding its value (MCAPCLINICVARREGIST), and the
	 * schedules of checked have their check list done (CLINICVARPEND 1).
	 */
	public void saveVariables(RecordSet records, RecordSet checked) throws java.io.IOException {
		requireWritable();
		db.Database db = open();
		try {
			db.a();
			for (Record r : records.records) {
				Record head = new Record();
				Record value = new Record();
				for (DataField f : r.fields) {
					String n = f.getName().toUpperCase();
					if (n.equals("VARVALUE") || n.equals("IDCLINICVARGRPDET")) {
						value.add(f);
					}
					if (!n.equals("VARVALUE") && !n.equals("ID")) {
						head.add(f);
					}
				}
				value.add(new DataField("IDCLINICVAR", "Long", r.getField("IDCACHE").getValue()));
				RecordSet h = new RecordSet();
				h.add(head);
				insertAll(db, "MCAPCLINICVAR", h);
				RecordSet v = new RecordSet();
				v.add(value);
				insertAll(db, "MCAPCLINICVARREGIST", v);
			}
			for (Record g : checked.records) {
				DataField sched = g.getField("IDPRESCRIPSCHED");
				if (sched != null && sched.getValue() != null) {
					db.executeUpdate("UPDATE MCAPPRESCRIPSCHED SET CLINICVARPEND = 1, SYNCED = 0 WHERE IDPRESCRIPSCHED = ?", sched.getValue());
				}
			}
			db.c();
		} catch (java.io.IOException e) {
			db.h();
			throw e;
		} finally {
			close(db, null);
		}
	}

	public void saveCache(RecordSet records, RecordSet checked) throws java.io.IOException {
		saveVariables(records, checked);
	}

	// ------------------------------------------------------------------ synchronization

	public boolean isSyncing() {
		return syncing;
	}

	public boolean isSynchronizing() {
		return syncing;
	}

	public boolean isBusy() {
		return syncing;
	}

	public boolean getServerPath() {
		return syncing;
	}

	/**
	 * Starts the background synchronization (at once, then every IWMOBILE_CHECK_SYNC_INTERVAL
	 * seconds) until another controller starts its own.
	 */
	public void start() {
		if (started) {
			return;
		}
		started = true;
		running = this;
		Thread t = new Thread(new Runnable() {
			public void run() {
				while (running == Callback.this) {
					boolean ok = sync();
					ui.Application.getInstance().callSerially(CallbackRunnable.create(Callback.this, ok));
					long seconds = 300;
					try {
						seconds = Long.parseLong(getParameter("IWMOBILE_CHECK_SYNC_INTERVAL").trim());
					} catch (Exception e) {
					}
					try {
						Thread.sleep(Math.max(seconds, 10) * 1000L);
					} catch (InterruptedException e) {
						return;
					}
				}
			}
		}, "care-check-sync");
		t.setDaemon(true);
		t.start();
	}

	/**
	 * After a synchronization, on the UI thread: the activity list shows the new state, also while it is still coming
	 * in (a synchronization that ends during the list's transition left it empty until the next one).
	 */
	public void onComplete(boolean ok) {
		if (!ok) {
			log("Sincronismo da checagem n\u00e3o conclu\u00eddo" + (status == null ? "" : ": " + status));
		}
		if (activityList != null && activityList.getComponentForm() instanceof ScheduleListScreen2) {
			ScheduleListScreen2 screen = (ScheduleListScreen2) activityList.getComponentForm();
			screen.loadActivities(screen.isFilterActive());
		}
	}

	/**
	 * Sends the rows written here and the deletions back to the server, then reads every table
	 * again (creating the local tables from the server's column dictionary the first time).
	 * False, with nothing read, when the server cannot be reached.
	 */
	public boolean sync() {
		synchronized (Callback.class) {
			return syncNow();
		}
	}

	private boolean syncNow() {
		syncing = true;
		db.Database db = null;
		try {
			db = open();
			createTables(db);
			push(db);
			pull(db);
			status = null;
			return true;
		} catch (Exception e) {
			status = e instanceof ServiceException ? ComponentFactory.formatErrors(((ServiceException) e).getErrors()) : e.getMessage();
			logError("Falha no sincronismo da checagem: " + status);
			return false;
		} finally {
			close(db, null);
			syncing = false;
		}
	}

	private void createTables(db.Database db) throws Exception {
		db.execute("CREATE TABLE IF NOT EXISTS MSYNCDELETE (TABLENAME TEXT, KEYVALUE BIGINT)");
		{
			for (String[] t : TABLES) {
				Set<String> have = new HashSet<String>();
				for (Record c : read(db, "PRAGMA table_info(" + t[0] + ")").records) {
					have.add(String.valueOf(c.getField("name").getValue()).toUpperCase());
				}
				RecordSet cols = ComponentFactory.getColumns(session, t[1]);
				for (Record c : cols.records) {
					String name = ((String) c.getField("COLUMNNAME").getValue()).toUpperCase();
					Integer attrib = (Integer) c.getField("ATTRIBTYPE").getValue();
					int a = attrib == null ? -1 : attrib.intValue();
					String type = a == 0 || a == 3 ? "BIGINT" : a == 1 ? "INTEGER" : a == 2 ? "REAL" : "TEXT";
					if (have.isEmpty()) {
						db.execute("CREATE TABLE " + t[0] + " (" + name + " " + type + ", SYNCED INTEGER)");
						have.add("SYNCED");
					} else if (!have.contains(name)) {
						db.execute("ALTER TABLE " + t[0] + " ADD COLUMN " + name + " " + type);
					}
					have.add(name);
				}
			}
			loadTypes(db);
		}
	}

	private void push(db.Database db) throws Exception {
		for (Record d : read(db, "SELECT TABLENAME, KEYVALUE FROM MSYNCDELETE").records) {
			String table = (String) d.getField("TABLENAME").getValue();
			Record key = new Record();
			key.add(new DataField(keyOf(table), "Long", d.getField("KEYVALUE").getValue()));
			ComponentFactory.deleteRecords(session, serverTable(table), one(key));
			db.executeUpdate("DELETE FROM MSYNCDELETE WHERE TABLENAME = ? AND KEYVALUE = ?", table, d.getField("KEYVALUE").getValue());
		}
		for (String[] t : TABLES) {
			if (!"1".equals(t[3])) {
				continue;
			}
			RecordSet rows = read(db, "SELECT ROWID AS SYNCROWID, * FROM " + t[0] + " WHERE SYNCED = 0");
			for (Record r : rows.records) {
				Record out = new Record();
				for (DataField f : r.fields) {
					if (!f.getName().equalsIgnoreCase("SYNCED") && !f.getName().equalsIgnoreCase("SYNCROWID")) {
						out.add(f);
					}
				}
				out.add(new DataField("_KEYNAME", "String", t[2]));
				ComponentFactory.saveRecords(session, t[1], one(out));
				db.executeUpdate("UPDATE " + t[0] + " SET SYNCED = 1 WHERE ROWID = ? AND SYNCED = 0", r.getField("SYNCROWID").getValue());
			}
		}
	}

	private void pull(db.Database db) throws Exception {
		for (String[] t : TABLES) {
			// tables without IDPROFSHIFT are read whole
			RecordSet rows = ComponentFactory.queryTable(session, t[1], null,
					ComponentFactory.createFilter(new DataField("IDPROFSHIFT", "Long", session.getId())), null);
			db.a();
			try {
				db.execute("DELETE FROM " + t[0] + " WHERE SYNCED IS NULL OR SYNCED <> 0");
				for (Record r : rows == null ? new ArrayList<Record>() : rows.records) {
					DataField key = r.getField(t[2]);
					if (key != null && !read(db, "SELECT 1 FROM " + t[0] + " WHERE " + t[2] + " = ?", sqlValue(key.getValue())).records.isEmpty()) {
						continue;
					}
					StringBuilder cols = new StringBuilder();
					StringBuilder marks = new StringBuilder();
					List<Object> params2 = new ArrayList<Object>();
					for (DataField f : r.fields) {
						if (hasColumn(t[0], f.getName()) && !f.getName().equalsIgnoreCase("SYNCED")) {
							cols.append(f.getName()).append(", ");
							marks.append("?, ");
							params2.add(sqlValue(f.getValue()));
						}
					}
					db.executeUpdate("INSERT INTO " + t[0] + " (" + cols + "SYNCED) VALUES (" + marks + "1)", params2.toArray());
				}
				db.c();
			} catch (java.io.IOException e) {
				db.h();
				throw e;
			}
		}
	}

	private static RecordSet one(Record r) {
		RecordSet rs = new RecordSet();
		rs.add(r);
		return rs;
	}

	private static String serverTable(String local) {
		for (String[] t : TABLES) {
			if (t[0].equalsIgnoreCase(local)) {
				return t[1];
			}
		}
		return local;
	}

	// ------------------------------------------------------------------ parameters and flags

	/** A parameter (MIFRPARAMETER) by name, or null. */
	public String getParameter(String name) {
		try {
			RecordSet rs = select(null, "MIFRPARAMETER", "PARAMVALUE", "NAME = ?", null, name);
			return rs.records.isEmpty() ? null : rs.records.get(0).getField("PARAMVALUE").getString();
		} catch (RuntimeException e) {
			return null;
		}
	}

	/** A parameter (MIFRPARAMETER) by id, or null. */
	public String getParameter(long id) {
		try {
			RecordSet rs = select(null, "MIFRPARAMETER", "PARAMVALUE", "ID = ?", null, Long.valueOf(id));
			return rs.records.isEmpty() ? null : rs.records.get(0).getField("PARAMVALUE").getString();
		} catch (RuntimeException e) {
			return null;
		}
	}

	/** A text of the check (the insulin schema's markers), "" when missing. */
	public String getText(String name) {
		String v = getParameter(name);
		return v == null ? "" : v;
	}

	private boolean flag(String name, boolean byDefault) {
		String v = getParameter(name);
		return v == null ? byDefault : "1".equals(v.trim());
	}

	public String getQrCodeMode() {
		return flag("IWMOBILE_CHECK_QRCODE", false) ? "1" : "0";
	}

	public boolean isQrEnabled() {
		return flag("IWMOBILE_CHECK_QRCODE", false);
	}

	public boolean isBarcodeEnabled() {
		return flag("IWMOBILE_CHECK_BARCODE", true);
	}

	public boolean isCheckListEnabled() {
		return flag("IWMOBILE_CHECK_CLINICVAR", true);
	}

	public boolean usesClinicVars() {
		return isCheckListEnabled();
	}

	public boolean isAuthorizRuleBlocked() {
		return isCheckListEnabled();
	}

	public boolean isConsumptionEnabled() {
		return flag("IWMOBILE_CHECK_CONSUMPTION", true);
	}

	public boolean isActive() {
		return flag("IWMOBILE_CHECK_AUTO_CONSUMPTION", true);
	}

	public boolean skipsConsumptionCheck() {
		return flag("IWMOBILE_CHECK_SKIP_CONSUMPTION", false);
	}

	public int getNotesMode() {
		return flag("IWMOBILE_CHECK_NOTES", true) ? 1 : 0;
	}

	public boolean hidesConclusionDate() {
		return flag("IWMOBILE_CHECK_HIDE_CONCLUSION", false);
	}

	public boolean isConclusionDateHidden() {
		return hidesConclusionDate();
	}

	public boolean isExactQuantityRequired() {
		return flag("IWMOBILE_CHECK_EXACT_QUANTITY", false);
	}

	public boolean isLowerQuantityBlocked() {
		return flag("IWMOBILE_CHECK_BLOCK_LOWER_QUANTITY", false);
	}

	public boolean isAwarenessOptional() {
		return flag("IWMOBILE_CHECK_AWARENESS_OPTIONAL", false);
	}

	private boolean headerEnabled() {
		return flag("IWMOBILE_CHECK_PATIENT_HEADER", true);
	}

	public boolean hasHeader() {
		return headerEnabled();
	}

	public boolean hasAdmissionHeader() {
		return headerEnabled();
	}

	public boolean isPatientHeaderEnabled() {
		return headerEnabled();
	}

	public boolean hasAdmissionInfo() {
		return headerEnabled();
	}

	public boolean isOwnerHeaderEnabled() {
		return headerEnabled();
	}

	public boolean isInfoEnabled() {
		return headerEnabled();
	}

	/** The help of the check's lists (parameter IWMOBILE_CHECK_HELP), as a panel of text. */
	public ui.Panel getHelpText() {
		ui.Panel panel = new ui.Panel(layouts.BoxLayout.vertical());
		panel.setScrollableY(true);
		panel.add(new widgets.SpanLabel(getText("IWMOBILE_CHECK_HELP")));
		return panel;
	}

	public ui.Panel getContext() {
		return getHelpText();
	}

	// ------------------------------------------------------------------ the shift and its schedules

	public void setPendingOnly(boolean pendingOnly) {
		this.pendingOnly = pendingOnly;
	}

	public boolean isOnlyPending() {
		return pendingOnly;
	}

	public void setFilter(String filter) {
		this.filter = filter == null ? "" : filter;
	}

	/** The shift's admissions as a comma-separated list ("" when none). */
	public String getAdmissionIds() {
		StringBuilder ids = new StringBuilder();
		for (Record r : select(null, "MCAPSHIFTITEMADM", "DISTINCT IDADMISSION", "IDPROFSHIFT = ?", "IDADMISSION", session.getId()).records) {
			ids.append(ids.length() > 0 ? "," : "").append(r.getField("IDADMISSION").getValue());
		}
		return ids.toString();
	}

	/** The shift item the professional works in (the first of the shift), or null. */
	public Record getSelectedRecord() {
		RecordSet rs = select(null, "MCAPSHIFTITEMADM", null, "IDPROFSHIFT = ?", "IDSHIFTITEM", session.getId());
		return rs.records.isEmpty() ? null : rs.records.get(0);
	}

	public String getProviderName() {
		Record r = getSelectedRecord();
		return r == null || r.getField("HEALTHPROVIDERNAME") == null ? "" : r.getField("HEALTHPROVIDERNAME").getString();
	}

	/**
	 * The activity list: the shift's schedules (materials left out) with the date and hour
	 * labels, pending ones only when asked; with checkFilter the activity filter applies.
	 */
	public String buildQuery(boolean checkFilter, boolean withLabels) {
		String admissions = getAdmissionIds();
		if (admissions.length() == 0) {
			return null;
		}
		return "SELECT " + (withLabels ? "strftime('%d/%m/%Y', SCHEDULEDATE / 1000, 'unixepoch', 'localtime') AS LABELDATE,"
				+ " strftime('%H:%M', SCHEDULEDATE / 1000, 'unixepoch', 'localtime') AS LABELDATEHOUR, " : "")
				+ "* FROM MCAPPRESCRIPSCHED WHERE IDPROFSHIFT = " + session.getId().longValue()
				+ " AND IDADMISSION IN (" + admissions + ") AND IDPRESCRIPMAT IS NULL"
				+ (pendingOnly ? " AND (REALIZEDDATE IS NULL AND SIGN <> 6)" : "")
				+ (checkFilter ? filter : "") + " ORDER BY SCHEDULEDATE, IDPRESCRIPNURSE, PATIENTNAME";
	}

	public boolean isScheduleOwned(Long scheduleId) {
		return !select(null, "MCAPPRESCRIPSCHED", "IDPRESCRIPSCHED", "IDPRESCRIPSCHED = ? AND IDPROFSHIFT = ?", null,
				scheduleId, session.getId()).records.isEmpty();
	}

	public boolean isPrescriptionItem(Long scheduleId) {
		return !select(null, "MCAPPRESCRIPSCHED", "IDPRESCRIPSCHED", "IDPRESCRIPSCHED = ? AND IDPRESCRIPITEM IS NOT NULL", null,
				scheduleId).records.isEmpty();
	}

	/** The schedules opened in their detail screen show as selected in the patient list. */
	public void select(Long scheduleId) {
		selected.add(scheduleId);
	}

	public boolean isSelected(Long scheduleId) {
		return selected.contains(scheduleId);
	}

	/** The schedule row holding the pending counts (NPMAT/NPMED and their checked counts): the owner when there is one. */
	public RecordSet getPendingCounts(db.Database tx, Long scheduleId, Long ownerId, Long itemId, Long nurseId) {
		return select(tx, "MCAPPRESCRIPSCHED", "IDPRESCRIPSCHED, NPMAT, NPMED, NPMATCHECKED, NPMEDCHECKED",
				"IDPRESCRIPSCHED = ?" + (itemId != null ? " AND IDPRESCRIPITEM = " + itemId.longValue() : "")
						+ (nurseId != null ? " AND IDPRESCRIPNURSE = " + nurseId.longValue() : ""),
				null, ownerId != null ? ownerId : scheduleId);
	}

	public RecordSet findPrescriptionSchedule(db.Database tx, Long scheduleId, Long ownerId, Long itemId, Long nurseId) {
		return getPendingCounts(tx, scheduleId, ownerId, itemId, nurseId);
	}

	/**
	 * The admission's last glucose reading (the clinical variable of CAP_DEXTRO_CLINICVAR) with
	 * its EVENTDATE and VARVALUE, or null when there is none.
	 */
	public RecordSet getLastGlucoseReading(db.Database tx, Long admissionId) {
		String variable = getParameter("CAP_DEXTRO_CLINICVAR");
		RecordSet rs = select(tx, "MCAPCLINICVARREGIST A INNER JOIN MCAPCLINICVAR B ON (A.IDCLINICVAR = B.IDCACHE OR A.IDCLINICVAR = B.ID)"
				+ " INNER JOIN MGLBCLINICVARGRPDET C ON (A.IDCLINICVARGRPDET = C.ID)",
				"B.EVENTDATE AS EVENTDATE, A.VARVALUE AS VARVALUE", "B.IDADMISSION = ? AND C.IDCLINICVAR = ?",
				"B.EVENTDATE DESC", admissionId, variable == null ? Long.valueOf(-1) : Long.valueOf(variable.trim()));
		if (rs.records.isEmpty()) {
			return null;
		}
		RecordSet last = new RecordSet();
		last.add(rs.records.get(0));
		return last;
	}

	public RecordSet findAdmission(db.Database tx, Long admissionId) {
		return getLastGlucoseReading(tx, admissionId);
	}

	/** True when the reading is older than CAP_DEXTRO_VALIDITY_HOURS (default 6) hours. */
	public boolean isOutdated(RecordSet reading) {
		if (reading == null || reading.records.isEmpty() || reading.records.get(0).getField("EVENTDATE").getValue() == null) {
			return false;
		}
		long hours = 6;
		try {
			hours = Long.parseLong(getParameter("CAP_DEXTRO_VALIDITY_HOURS").trim());
		} catch (Exception e) {
		}
		long when = ((Long) reading.records.get(0).getField("EVENTDATE").getValue()).longValue();
		return System.currentTimeMillis() - when > hours * 3600000L;
	}

	public boolean isBlocked(RecordSet reading) {
		return isOutdated(reading);
	}

	public boolean isEmpty(RecordSet reading) {
		return isOutdated(reading);
	}

	/** The text of a reading too old for the insulin dose. */
	public String describeRecord(RecordSet reading) {
		Record r = reading.records.get(0);
		return "\u00daltima Medi\u00e7\u00e3o: " + r.getField("VARVALUE").getString() + " em "
				+ IwMobileApp.getInstance().formatDateTime(new Date(((Long) r.getField("EVENTDATE").getValue()).longValue()))
				+ " (fora da validade para a dose)";
	}

	/** The health provider group of an admission (for its clinical-variable groups), or null. */
	public Long findHealthProviderGroup(Long admissionId) {
		RecordSet rs = select(null, "MCAPSHIFTITEMADM", "IDHEALTHPROVGROUP", "IDADMISSION = ?", null, admissionId);
		return rs.records.isEmpty() ? null : (Long) rs.records.get(0).getField("IDHEALTHPROVGROUP").getValue();
	}

	/** Clinical variables may be recorded for the admissions of the shift only. */
	public boolean checkAccess(Long admissionId, Operation operation) {
		return admissionId != null && !select(null, "MCAPSHIFTITEMADM", "IDADMISSION", "IDPROFSHIFT = ? AND IDADMISSION = ?", null,
				session.getId(), admissionId).records.isEmpty();
	}

	/** The check list's title: the patient of the admission. */
	public String findClinicVars(Long admissionId, VarAction action) {
		return "Check List - " + patientName(admissionId);
	}

	/** The caption of the variable groups tab with the number of groups of the admission. */
	public String getClinicData(Long admissionId, Kind kind) {
		Long group = findHealthProviderGroup(admissionId);
		int n = select(null, "MGLBCLINICVARGRP", "ID", group == null ? "IDHEALTHPROVGROUP IS NULL" : "IDHEALTHPROVGROUP IS NULL OR IDHEALTHPROVGROUP = " + group.longValue(), null).records.size();
		return "Grupos de Vari\u00e1veis (" + n + ")";
	}

	/** The notes tab caption with the number of notes of the admission. */
	public String getAdmissionNotes(Long admissionId, String label) {
		int n = select(null, "MCAPNURSENOTE", "ID", "IDADMISSION = ?", null, admissionId).records.size();
		return (label == null || label.length() == 0 ? "Anota\u00e7\u00f5es" : label) + " (" + n + ")";
	}

	public String buildTitle(Long admissionId, String title) {
		return title + " - " + patientName(admissionId);
	}

	public String getScreenTitle(Long admissionId, String title) {
		return buildTitle(admissionId, title);
	}

	private String patientName(Long admissionId) {
		RecordSet rs = select(null, "MCAPSHIFTITEMADM", "PATIENTNAME", "IDADMISSION = ?", null, admissionId);
		return rs.records.isEmpty() ? "[" + admissionId + "]" : rs.records.get(0).getField("PATIENTNAME").getString();
	}

	/** A constant (MIFRCONSTANT) and its active items, or null. */
	public VarConstant findConstant(Long id) {
		RecordSet c = select(null, "MIFRCONSTANT", "ID, NAME", "ID = ?", null, id);
		if (c.records.isEmpty()) {
			return null;
		}
		LinkedHashMap<Integer, String> items = new LinkedHashMap<Integer, String>();
		for (Record r : select(null, "MIFRCONSTANTITEM", "KEYINDEX, TRANSLATION", "IDCONSTANT = ? AND (CANCELED IS NULL OR CANCELED <> 1)",
				"KEYINDEX", id).records) {
			items.put((Integer) r.getField("KEYINDEX").getValue(), r.getField("TRANSLATION").getString());
		}
		// its caption: the text of its name (CacheManager.translate), the name itself when there is none
		return new VarConstant(id, CacheManager.translate(session, c.records.get(0).getField("NAME").getString()), items);
	}

	public ConstantKey findConstantKey(Long id) {
		VarConstant c = findConstant(id);
		return c == null ? null : new ConstantKey(c);
	}

	public VarControl createControl(VarConstant constant) {
		return new VarControl(constant);
	}

	public ConstantValue buildConstantValue(ConstantKey key) {
		return new ConstantValue(key);
	}

	private HashMap<Integer, String> constantItems(String name) {
		HashMap<Integer, String> items = new HashMap<Integer, String>();
		RecordSet c = select(null, "MIFRCONSTANT", "ID", "NAME = ?", null, name);
		if (!c.records.isEmpty()) {
			items.putAll(findConstant((Long) c.records.get(0).getField("ID").getValue()).items);
		}
		return items;
	}

	/** The reasons for not performing a schedule (constant CAP_NOTREALIZED_REASON). */
	public HashMap<Integer, String> getReasons() {
		return constantItems("CAP_NOTREALIZED_REASON");
	}

	/** The reasons for a late realization (constant CAP_DELAY_REASON). */
	public HashMap<Integer, String> getDelayReasons() {
		return constantItems("CAP_DELAY_REASON");
	}

	// ------------------------------------------------------------------ screens' helpers

	/** The patient line of an admission: "[id] name". */
	private ui.Button2 patientHeader(Long admissionId) {
		ui.Button2 label = ComponentFactory.createLabel(true, "[" + admissionId + "] " + patientName(admissionId), ColorPalette.colorNavy);
		label.getAllStyles().setMarginUnit((byte) 2);
		label.getAllStyles().setMargin(1, 1, 1, 1);
		return label;
	}

	public ui.Button2 buildHeader(Long admissionId) {
		return patientHeader(admissionId);
	}

	public ui.Button2 buildAdmissionHeader(Long admissionId) {
		return patientHeader(admissionId);
	}

	public ui.Button2 createPatientHeader(Long admissionId) {
		return patientHeader(admissionId);
	}

	public ui.Button2 createAdmissionPanel(Long admissionId) {
		return patientHeader(admissionId);
	}

	public ui.Button2 createOwnerButton(Long admissionId) {
		return patientHeader(admissionId);
	}

	public ui.Button2 createInfo(Long admissionId) {
		return patientHeader(admissionId);
	}

	public void setActivityList(ui.Panel panel) {
		activityList = panel;
	}

	public void registerContentPanel(ui.Panel panel) {
		contentPanel = panel;
	}

	public void registerItemList(ui.Panel panel) {
		itemList = panel;
	}

	public void log(String text) {
		com.codename1.io.Log.p(text);
	}

	public void logError(String text) {
		com.codename1.io.Log.p(text, com.codename1.io.Log.ERROR);
	}

	public void onError(String text) {
		logError(text);
		showError(text);
	}

	public void showError(String text) {
		MessageBox.show(MessageType.ERROR, DialogOptions.OK, text);
	}

	public void showMessage(String text) {
		MessageBox.show(MessageType.INFORMATION, DialogOptions.OK, text);
	}

	/** A notice of the last operation (shown as a toast). */
	public void setStatus(String text) {
		status = text;
		toast.Toast.makeText(IwMobileApp.getInstance().getPayload(), text, 0).show();
	}

	/** A failed activity list: the list is told to be refreshed by the next synchronization. */
	public void handleError() {
		log("Lista de atividades sem dados do cache" + (status == null ? "" : ": " + status));
	}

	/** Drops what was kept of the last lists (after a failed read). */
	public void reset() {
		selected.clear();
		COLUMNS = new HashMap<String, Set<String>>();
	}

	public void resetCache() {
		reset();
	}

	public void hideProgress() {
		if (itemList != null) {
			itemList.revalidate();
		}
	}
}
