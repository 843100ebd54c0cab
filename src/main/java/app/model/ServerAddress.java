/*
 * Serializable record of one server connection: id, display name, user, domain, host, port and
 * secure flag, plus a password stored inside the host string rather than in its own slot.
 * externalize writes the fields in a fixed order as version 2, appending the password to the host
 * through hostWithPassword. internalize reads that order back, and version 1 data lacks the
 * trailing secure flag. setHost splits the password off again, so a round trip restores both host
 * and password.
 */
package app.model;

import core.ResultCallback;
import core.ClassRegistry;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class ServerAddress implements ResultCallback {
    private String password;
    private boolean passwordEnabled = false;
    private long id = 0;
    private String displayName = null;
    private String user = null;
    private String domain = null;
    private String host = null;
    private int port = 0;
    private boolean secure = false;

    public ServerAddress() {
    }

    /**
     * Appends the marker and password only when a password is set and enabled; otherwise only the
     * plain host is written.
     */
    private String hostWithPassword() {
        if (getPassword() != null && this.passwordEnabled) {
            return this.host + "_IWFAMILY_PASS=" + getPassword();
        }
        return this.host;
    }

    /**
     * Private, so the id comes only from the constructor or from internalize.
     */
    private void setId(long id) {
        this.id = id;
    }

    public String getUser() {
        return this.user;
    }

    @Override // storage.ResultCallback
    public void externalize(DataOutputStream stream) throws IOException {
        // The field order here must match internalize.
        stream.writeLong(getId());
        ClassRegistry.writeString(getDisplayName(), stream);
        ClassRegistry.writeString(getUser(), stream);
        ClassRegistry.writeString(getDomain(), stream);
        ClassRegistry.writeString(hostWithPassword(), stream);
        stream.writeInt(getPort());
        stream.writeBoolean(isSecure());
    }

    public long getId() {
        return this.id;
    }

    @Override // storage.ResultCallback
    public int getVersion() {
        // Version 2 data carries the trailing secure flag; version 1 data does not.
        return 2;
    }

    public String getDisplayName() {
        return this.displayName;
    }

    public String getPassword() {
        return this.password;
    }

    public int getPort() {
        return this.port;
    }

    public String getDomain() {
        return this.domain;
    }

    public String getHost() {
        return this.host;
    }

    @Override // storage.ResultCallback
    public String getObjectId() {
        return "IwServerAddress";
    }

    public boolean isSecure() {
        return this.secure;
    }

    public boolean isPasswordEnabled() {
        return this.passwordEnabled;
    }

    @Override // storage.ResultCallback
    public void internalize(int version, DataInputStream stream) throws IOException {
        // Version 1 has no secure flag, so secure keeps its current value, which is false on a new
        // object.
        if (version == 1) {
            setId(stream.readLong());
            setDisplayName(ClassRegistry.readString(stream));
            setUser(ClassRegistry.readString(stream));
            setDomain(ClassRegistry.readString(stream));
            setHost(ClassRegistry.readString(stream));
            setPort(stream.readInt());
            return;
        }
        setId(stream.readLong());
        setDisplayName(ClassRegistry.readString(stream));
        setUser(ClassRegistry.readString(stream));
        setDomain(ClassRegistry.readString(stream));
        // setHost also restores any password that hostWithPassword embedded.
        setHost(ClassRegistry.readString(stream));
        setPort(stream.readInt());
        setSecure(stream.readBoolean());
    }

    public void setUser(String user) {
        this.user = user;
    }

    public void setSecure(boolean secure) {
        this.secure = secure;
    }

    public void setPasswordEnabled(boolean passwordEnabled) {
        this.passwordEnabled = passwordEnabled;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public void setDomain(String domain) {
        this.domain = domain;
    }

    // A password embedded after the marker is split off the host
    public void setHost(String host) {
        // For example, "srv_IWFAMILY_PASS=abc" leaves host "srv" and password "abc", because the
        // marker is 15 characters long. A marker at index 0 is not split off, and a null host
        // throws NullPointerException.
        int start = host.indexOf("_IWFAMILY_PASS=");
        if (start > 0) {
            // A host without the marker leaves passwordEnabled and password as they were.
            this.passwordEnabled = true;
            setPassword(host.substring(start + 15));
            host = host.substring(0, start);
        }
        this.host = host;
    }

    @Override
    public String toString() {
        // May return null when no display name is set.
        return getDisplayName();
    }

    /**
     * Assigns host directly, so any marker in it is not split off and password stays null.
     */
    public ServerAddress(long id, String displayName, String host, String domain, String user, int port, boolean secure) {
        this.id = id;
        this.displayName = displayName;
        this.user = user;
        this.domain = domain;
        this.host = host;
        this.port = port;
        this.secure = secure;
    }

    // ---- the names the screens use: name = display name, database = domain (the server's
    // profile), userId = user, https = secure, locked = password kept with the server (added
    // from a family key), timestamp = id.

    public String getName() { return getDisplayName(); }

    public String getDatabase() { return getDomain(); }

    public String getUserId() { return getUser(); }

    public String getLogin() { return getUser(); }

    public void setUserId(String userId) { setUser(userId); }

    public boolean isHttps() { return isSecure(); }

    public boolean isLocked() { return isPasswordEnabled(); }

    public long getTimestamp() { return getId(); }
}
