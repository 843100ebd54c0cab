package core;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.Map;

/**
 * Framework layer: Codename One's io.Util under the code's name: the registry of storable record classes
 * (core.ResultCallback), the reading and writing of values and records on data streams, stream copying and
 * the closing of streams and databases.
 */
public final class ClassRegistry {
    private ClassRegistry() {
    }

    /** Registers a core.ResultCallback class under its object id, so that stored records of it can be read. */
    public static void register(String id, Class<?> type) {
        com.codename1.io.Util.register(id, type);
    }

    /** Writes a string that may be null. */
    public static void writeString(String s, DataOutputStream out) throws IOException {
        com.codename1.io.Util.writeUTF(s, out);
    }

    public static void Y(String s, DataOutputStream out) throws IOException {
        writeString(s, out);
    }

    /** Reads a string written by writeString (null included). */
    public static String readString(DataInputStream in) throws IOException {
        return com.codename1.io.Util.readUTF(in);
    }

    public static String I(DataInputStream in) throws IOException {
        return readString(in);
    }

    /** Writes a value (string, number, date, array, collection, map or registered record) or null. */
    public static void writeObject(Object o, DataOutputStream out) throws IOException {
        com.codename1.io.Util.writeObject(o, out);
    }

    public static void writeStringList(List<String> list, DataOutputStream out) throws IOException {
        writeObject(list, out);
    }

    public static void writeMap(Map<?, ?> map, DataOutputStream out) throws IOException {
        writeObject(map, out);
    }

    /** Reads a value written by writeObject. */
    public static Object readObject(DataInputStream in) throws IOException {
        return com.codename1.io.Util.readObject(in);
    }

    public static List<?> readList(DataInputStream in) throws IOException {
        return (List<?>) readObject(in);
    }

    /** Copies {@code in} to {@code out} and closes both. */
    public static void copy(InputStream in, OutputStream out) throws IOException {
        com.codename1.io.Util.copy(in, out);
    }

    public static void c(InputStream in, OutputStream out) throws IOException {
        copy(in, out);
    }

    /** Closes a stream, reader, writer, database or cursor, ignoring errors; null does nothing. */
    public static void close(Object o) {
        if (o instanceof db.Database) {
            o = ((db.Database) o).getPeer();
        } else if (o instanceof db.Cursor) {
            o = ((db.Cursor) o).getPeer();
        }
        com.codename1.io.Util.cleanup(o);
    }

    public static void b(Object o) {
        close(o);
    }
}
