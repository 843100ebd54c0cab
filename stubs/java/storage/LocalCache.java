package storage;

import java.io.IOException;
import java.io.InputStream;

/**
 * Framework layer: the app's private key-value store (Codename One's io.Storage as its peer). Objects go in
 * through Codename One's serialisation (strings, numbers, dates, byte arrays, collections, maps and the
 * registered core.ResultCallback records); raw entries (downloaded images, files) are read as streams.
 */
public class LocalCache {
    private static LocalCache instance;

    private final com.codename1.io.Storage peer;

    private LocalCache(com.codename1.io.Storage peer) {
        this.peer = peer;
    }

    public static synchronized LocalCache getInstance() {
        if (instance == null) {
            instance = new LocalCache(com.codename1.io.Storage.getInstance());
        }
        return instance;
    }

    public static LocalCache h() {
        return getInstance();
    }

    public com.codename1.io.Storage getPeer() {
        return peer;
    }

    public boolean exists(String name) {
        return peer.exists(name);
    }

    public boolean contains(String name) {
        return exists(name);
    }

    public boolean e(String name) {
        return exists(name);
    }

    /** The object stored under {@code name}, or null when there is none or it cannot be read. */
    public Object readObject(String name) {
        return peer.readObject(name);
    }

    public Object get(String name) {
        return readObject(name);
    }

    public Object k(String name) {
        return readObject(name);
    }

    /** Stores {@code o} under {@code name}; false when it could not be written. */
    public boolean put(String name, Object o) {
        return peer.writeObject(name, o);
    }

    public boolean l(String name, Object o) {
        return put(name, o);
    }

    /** The raw content of the entry {@code name}. */
    public InputStream open(String name) throws IOException {
        return peer.createInputStream(name);
    }

    public InputStream createInputStream(String name) throws IOException {
        return open(name);
    }

    public InputStream openStream(String name) throws IOException {
        return open(name);
    }

    public InputStream getStream(String name) throws IOException {
        return open(name);
    }

    public InputStream read(String name) throws IOException {
        return open(name);
    }

    public InputStream a(String name) throws IOException {
        return open(name);
    }

    /** The names of all entries. */
    public String[] keys() {
        return peer.listEntries();
    }

    public String[] listNames() {
        return keys();
    }

    public void remove(String name) {
        peer.deleteStorageFile(name);
    }

    public void invalidate(String name) {
        remove(name);
    }
}
