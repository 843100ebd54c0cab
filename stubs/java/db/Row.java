package db;

import java.io.IOException;

/** Framework layer: one row of a query (Codename One's db.Row as its peer); columns by index. */
public class Row {
    private final com.codename1.db.Row peer;

    public Row(com.codename1.db.Row peer) {
        this.peer = peer;
    }

    public com.codename1.db.Row getPeer() {
        return peer;
    }

    public long getLong(int index) throws IOException {
        return peer.getLong(index);
    }

    public int getInteger(int index) throws IOException {
        return peer.getInteger(index);
    }

    public String getString(int index) throws IOException {
        return peer.getString(index);
    }
}
