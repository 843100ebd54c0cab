// The context a screen works in: the admission (patient) it is about, -1 when none, and its patient's
// name. Its service calls go to the app's active client (online: the REST client, offline: the
// offline caller), and it answers who the logged user is from that client's session. Also reached as
// api.Session, data.Session and api.Connection. app.model.UserSession (the login session) is one too,
// with no admission.
package api;

import app.model.ServerConfig;
import app.model.UserRecord;
import app.model.UserSession;
import com.iw.mobile.IwMobileApp;

import java.util.HashMap;
import java.util.Map;

public class Session2 {

    private final Long admissionId;
    private final String patientName;

    public Session2(long admissionId, String patientName) {
        this.admissionId = Long.valueOf(admissionId);
        this.patientName = patientName;
    }

    /** The client the calls go to: the app's active one. */
    protected ApiClient client() {
        return IwMobileApp.getInstance().getActiveService();
    }

    /** The login session of the active client. */
    protected UserSession userSession() {
        return client().getSession();
    }

    // ---- the admission

    public Long getAdmissionId() {
        return admissionId;
    }

    public Long getId() { return getAdmissionId(); }

    public Long getPatientId() { return getAdmissionId(); }

    public Long getCode() { return getAdmissionId(); }

    public Long getUserLogin() { return getAdmissionId(); }

    public String getPatientName() {
        return patientName;
    }

    public String getName() { return getPatientName(); }

    public String getDescription() { return getPatientName(); }

    public String getUserContext() { return getPatientName(); }

    // ---- the logged user

    public UserRecord getUser() {
        return userSession().getUser();
    }

    /** The user's login id. */
    public String getUserId() {
        return getUser().getUserId();
    }

    public String getUserName() {
        return getUser().getUserName();
    }

    public String e() { return getUserName(); }

    public String getProfessionalName() { return getUserName(); }

    public String getProfessionalLabel() { return getUserName(); }

    public String getUserEmail() {
        return getUser().getEmail();
    }

    public Long getPersonId() {
        return Long.valueOf(getUser().getIdPerson());
    }

    public Long getProfessionalId() {
        return Long.valueOf(getUser().getIdProfessional());
    }

    public Long getProfShiftId() { return getProfessionalId(); }

    public Long getProfessionalShiftId() { return getProfessionalId(); }

    /** The user's branches (health providers), as the branch pickers query them. */
    public UserRecord newQuery() { return getUser(); }

    // ---- the server

    public ServerConfig getServerConfig() {
        return client().getServiceConfig();
    }

    /** The server's profile (database) this session works on. */
    public String getKey() {
        return getServerConfig().getProfile();
    }

    public String getDatabaseKey() { return getKey(); }

    public String getDbId() { return getKey(); }

    public String getDatabaseId() { return getKey(); }

    public String getDatabase() { return getKey(); }

    public String getPassword() {
        return getServerConfig().getPassword();
    }

    /** protocol://host[:port] of the server (the base image and file paths are joined to). */
    public String getServerUrl() {
        return getServerConfig().getUrl();
    }

    public String getBaseUrl() { return getServerUrl(); }

    public boolean isOnline() {
        return IwMobileApp.getInstance().isOnline();
    }

    public boolean i() { return isOnline(); }

    public boolean isServerAvailable() { return isOnline(); }

    // ---- service calls (directExecution/execute: project, class, service and the parameters)

    /** Runs a named service and waits; the reply's record sets by name (read with a cast). */
    public HashMap execute(String project, String className, String service, Map<String, Object> params)
            throws ServiceException {
        return client().execute(project, className, service, params);
    }

    public HashMap call(String project, String className, String service, Map<String, Object> params) throws ServiceException { return execute(project, className, service, params); }

    public HashMap invoke(String project, String className, String service, Map<String, Object> params) throws ServiceException { return execute(project, className, service, params); }

    public HashMap callService(String project, String className, String service, Map<String, Object> params) throws ServiceException { return execute(project, className, service, params); }

    public HashMap executeService(String project, String className, String service, Map<String, Object> params) throws ServiceException { return execute(project, className, service, params); }

    public HashMap invokeService(String project, String className, String service, Map<String, Object> params) throws ServiceException { return execute(project, className, service, params); }

    public HashMap request(String project, String className, String service, Map<String, Object> params) throws ServiceException { return execute(project, className, service, params); }

    public HashMap b(String project, String className, String service, Map<String, Object> params) throws ServiceException { return execute(project, className, service, params); }

    /** Runs a named service without waiting; the callback hears the reply on the UI thread. */
    public void executeAsync(String project, String className, String service, Map<String, Object> params,
            ServiceCallback<Map<String, RecordSet>> callback) {
        client().sendMessageAsync(project, className, service, params, callback);
    }

    public void execute(String project, String className, String service, Map<String, Object> params, ServiceCallback<Map<String, RecordSet>> callback) { executeAsync(project, className, service, params, callback); }

    public void callAsync(String project, String className, String service, Map<String, Object> params, ServiceCallback<Map<String, RecordSet>> callback) { executeAsync(project, className, service, params, callback); }

    public void call(String project, String className, String service, Map<String, Object> params, ServiceCallback<Map<String, RecordSet>> callback) { executeAsync(project, className, service, params, callback); }

    public void callService(String project, String className, String service, Map<String, Object> params, ServiceCallback<Map<String, RecordSet>> callback) { executeAsync(project, className, service, params, callback); }

    public void request(String project, String className, String service, Map<String, Object> params, ServiceCallback<Map<String, RecordSet>> callback) { executeAsync(project, className, service, params, callback); }

    public void invoke(String project, String className, String service, Map<String, Object> params, ServiceCallback<Map<String, RecordSet>> callback) { executeAsync(project, className, service, params, callback); }

    public void invokeAsync(String project, String className, String service, Map<String, Object> params, ServiceCallback<Map<String, RecordSet>> callback) { executeAsync(project, className, service, params, callback); }

    public void a(String project, String className, String service, Map<String, Object> params, ServiceCallback<Map<String, RecordSet>> callback) { executeAsync(project, className, service, params, callback); }
}
