package db;

import java.io.IOException;

/** Framework layer: the rows of a query (Codename One's db.Cursor as its peer). */
public class Cursor {
    private final com.codename1.db.Cursor peer;

    public Cursor(com.codename1.db.Cursor peer) {
        this.peer = peer;
    }

    public com.codename1.db.Cursor getPeer() {
        return peer;
    }

    /** Moves to the next row; false past the last one. */
    public boolean next() throws IOException {
        return peer.next();
    }

    /** The row the cursor stands on. */
    public Row getRow() throws IOException {
        return new Row(peer.getRow());
    }

    /** The index of the named column, or -1. */
    public int getColumnIndex(String name) throws IOException {
        return peer.getColumnIndex(name);
    }

    public void close() throws IOException {
        peer.close();
    }
}
