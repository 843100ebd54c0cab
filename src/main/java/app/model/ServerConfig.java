// The server one client talks to and the credentials it logs in with: display name, host, port (0 = the
// protocol's default), profile (the server's database/schema), user, password and https. Builds every
// URL of the client (buildUrl) and is stored with the offline caller (registered as "AccessConfig").
package app.model;

import core.ClassRegistry;
import core.ResultCallback;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class ServerConfig implements ResultCallback {

    /** The web application every REST path of the server lives under. */
    public static final String CONTEXT = "IwRestAPI";

    private String name = "";
    private String host = "";
    private int port;
    private String profile = "";
    private String userId = "";
    private String password = "";
    private boolean https;

    public ServerConfig() {
    }

    public ServerConfig(String name, String host, int port, String profile, String userId, String password,
            boolean https) {
        this.name = name;
        this.host = host;
        this.port = port;
        this.profile = profile;
        this.userId = userId;
        this.password = password;
        this.https = https;
    }

    public String getProtocol() {
        return https ? "https" : "http";
    }

    /** protocol://host[:port] with no path (port 0 is left out). */
    public String getUrl() {
        return getProtocol() + "://" + host + (port == 0 ? "" : ":" + port);
    }

    public String getAddress() { return getUrl(); }

    public String getHomeUrl() { return getUrl(); }

    public String getServerUrl() { return getUrl(); }

    public String getBaseUrl() { return getUrl(); }

    public String getCacheDir() { return getUrl(); }

    public ServerConfig getConfig() { return this; }

    public ServerConfig getServer() { return this; }

    public ServerConfig getEndpoint() { return this; }

    /** The login session of the active client (whose parameters the screens ask about). */
    public UserSession getFeatures() {
        api.ApiClient client = com.iw.mobile.IwMobileApp.getInstance().getActiveService();
        return client == null ? null : client.getSession();
    }

    /**
     * The full URL of a server path ("/IwRestAPI/ws/..."). With forceHttps the https scheme is used
     * whatever the server is set to.
     */
    public String buildUrl(String path, boolean forceHttps) {
        String base = forceHttps ? "https://" + host + (port == 0 ? "" : ":" + port) : getUrl();
        return base + (path.startsWith("/") ? path : "/" + path);
    }

    /** The URL the user logs in through, sent back to the server in the IwCareUrlUsedUserLogin header. */
    public String getLoginUrl() {
        return buildUrl("/" + CONTEXT + "/ws/security/iwLogin", false);
    }

    public String getName() {
        return name;
    }

    public String getServerName() { return getName(); }

    public String getProductName() { return getName(); }

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }

    public boolean isHttps() {
        return https;
    }

    public String getProfile() {
        return profile;
    }

    public String getSchemaName() { return getProfile(); }

    public String getEnvironment() { return getProfile(); }

    public String getContextPath() {
        return CONTEXT;
    }

    public String getAppName() { return getContextPath(); }

    public String getUserId() {
        return userId;
    }

    public String getUserName() { return getUserId(); }

    public String getUserKey() { return getUserId(); }

    public String getCode() { return getUserId(); }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    /** A number that tells servers apart in the offline store's keys (host, port and profile). */
    public int getServiceId() {
        return Math.abs((host + ":" + port + "/" + profile).hashCode());
    }

    @Override
    public int getVersion() {
        return 1;
    }

    @Override
    public void externalize(DataOutputStream out) throws IOException {
        ClassRegistry.writeString(name, out);
        ClassRegistry.writeString(host, out);
        out.writeInt(port);
        ClassRegistry.writeString(profile, out);
        ClassRegistry.writeString(userId, out);
        ClassRegistry.writeString(password, out);
        out.writeBoolean(https);
    }

    @Override
    public void internalize(int version, DataInputStream in) throws IOException {
        name = ClassRegistry.readString(in);
        host = ClassRegistry.readString(in);
        port = in.readInt();
        profile = ClassRegistry.readString(in);
        userId = ClassRegistry.readString(in);
        password = ClassRegistry.readString(in);
        https = in.readBoolean();
    }

    @Override
    public String getObjectId() {
        return "AccessConfig";
    }

    @Override
    public String toString() {
        return name + " " + getUrl() + " " + profile + " " + userId;
    }
}
