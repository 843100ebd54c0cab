package db;

import java.io.IOException;

/**
 * Framework layer: an SQLite database (Codename One's db.Database as its peer), opened through
 * ui.Application.openOrCreate and closed through core.ClassRegistry.close.
 */
public class Database {
    private final com.codename1.db.Database peer;

    public Database(com.codename1.db.Database peer) {
        this.peer = peer;
    }

    public com.codename1.db.Database getPeer() {
        return peer;
    }

    /** Runs a statement that returns no rows. */
    public void execute(String sql) throws IOException {
        peer.execute(sql);
    }

    /** Runs a statement whose ? placeholders take {@code params} in order. */
    public void executeUpdate(String sql, Object... params) throws IOException {
        peer.execute(sql, params);
    }

    /** Runs a query; the cursor stands before its first row. */
    public Cursor executeQuery(String sql) throws IOException {
        return new Cursor(peer.executeQuery(sql));
    }

    public Cursor query(String sql) throws IOException {
        return executeQuery(sql);
    }

    public Cursor g(String sql) throws IOException {
        return executeQuery(sql);
    }

    /** Begins a transaction (Database.beginTransaction). */
    public void a() throws IOException {
        peer.beginTransaction();
    }

    /** Commits the transaction (Database.commitTransaction). */
    public void c() throws IOException {
        peer.commitTransaction();
    }

    /** Rolls the transaction back (Database.rollbackTransaction). */
    public void h() throws IOException {
        peer.rollbackTransaction();
    }
}
