package core;

/**
 * Framework layer: a record that Codename One can store and read back (Codename One's io.Externalizable, which
 * it is): its class is registered under its object id with core.ClassRegistry.register, then it goes into
 * storage.LocalCache (Storage.writeObject) or inside another record (ClassRegistry.writeObject). The four
 * members are Codename One's: getVersion, externalize, internalize, getObjectId.
 */
public interface ResultCallback extends com.codename1.io.Externalizable {
}
