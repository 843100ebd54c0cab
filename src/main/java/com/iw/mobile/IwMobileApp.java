package com.iw.mobile;

import api.ApiClient;
import api.DataField;
import api.IwRestClient;
import api.OfflineServiceCaller2;
import api.Record;
import api.RecordSet;
import api.ServiceException;
import api.Session2;
import app.admission.DebugDialog;
import app.main.MainStateMachine;
import app.model.CacheManager;
import app.model.ServerAddress;
import app.model.ServerConfig;
import app.model.UserSession;
import builder.Resources;

import com.codename1.io.FileSystemStorage;
import com.codename1.io.Log;
import com.codename1.io.Storage;
import com.codename1.io.Util;
import com.codename1.l10n.SimpleDateFormat;
import com.codename1.ui.Display;
import com.codename1.ui.Image;
import com.codename1.ui.plaf.UIManager;
import com.codename1.ui.util.ImageIO;
import com.codename1.capture.Capture;
import com.codename1.util.Base64;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.Vector;

/**
 * The app singleton (callers also name it MobileApp, App and MobileApplication) and, through its
 * subclass AppMain, the lifecycle object that the host creates: init(Object), start(), stop(),
 * destroy(). It holds the login state (the online REST client, the offline caller, offline mode),
 * the server list kept in Codename One Storage, the parameters read after login, and the helpers
 * that format dates, build server paths and name cached files.
 */
public class IwMobileApp {

    /** Debug-menu levels passed to showDebugMenu; level 1 adds the debug command. */
    public final int DEBUG = 1;
    public final int DEBUG_MODE_SHOW = 1;
    public final int DEBGU_MENU_LEVEL = 1;

    private static final String SERVERS_KEY = "IwServerAddressList";
    private static final String OFFLINE_MODE_KEY = "IwOfflineMode";
    private static final String EQUIPMENT_KEY = "IwEquipmentId";
    private static final String LAST_CLEAN_KEY = "IwLastCacheClean";
    private static final String OFFLINE_CALLER_KEY = "IwServiceCallerOffline_";
    private static final String BUNDLE = "/messages_pt.properties";
    private static final String IMAGE_PATH = "/IwRestAPI/ws/medicalRecord/getImage/";
    private static final String PDF_PATH = "/IwRestAPI/ws/medicalRecord/documents/getPdfDocument/";
    private static final String RESOURCE_PATH = "/IwRestAPI/resources/";
    private static final String FAMILY_PREFIX = "_IWFAMILY_";

    private static IwMobileApp instance;

    private Object hostContext;
    private ui.Screen stoppedScreen;
    private MainStateMachine stateMachine;
    private app.admission.LoginScreen loginScreen;

    private IwRestClient restClient;
    private OfflineServiceCaller2 offlineServices;
    private Session2 session;
    private Long admissionId;
    private boolean pendingArgumentRead;
    private boolean serverListChanged;
    private boolean nurseMedCheck;
    private Date scheduleDate;

    private String statusColor = "black";
    private int statusLevel = -1;
    private boolean alerts;

    private ui.Screen mainScreen;
    private ui.Screen previousScreen;

    // Password policy from security/spp ("policy/minLength/expiration").
    private Integer passwordPolicy = Integer.valueOf(0);
    private Integer passwordMinLength = Integer.valueOf(0);
    private Integer passwordExpiration = Integer.valueOf(0);

    // Server parameters that MainMenuScreen.loadParameters copies here.
    private String customerDocUrl;
    private String customerChannelUrl;
    private String qrCodeActive;
    private String qrCodeValidityDays;
    private String cacheOfflineStyle = ".";
    private String cacheOfflineMaxPatients;

    public IwMobileApp() {
        instance = this;
    }

    public static IwMobileApp getInstance() {
        if (instance == null) {
            new IwMobileApp();
        }
        return instance;
    }

    public static IwMobileApp m0() {
        return getInstance();
    }

    public static IwMobileApp instance() {
        return getInstance();
    }

    // ------------------------------------------------------------------ lifecycle

    /**
     * Called once by the host with its context (the Android activity, or nothing on the desktop):
     * loads the Portuguese labels and turns on the global toolbar.
     */
    public void init(Object context) {
        hostContext = context;
        loadLabels();
        com.codename1.ui.Toolbar.setGlobalToolbar(true);
    }

    /**
     * Shows the screen that was current when the app was stopped, or builds the state machine,
     * whose Main form opens the login screen.
     */
    public void start() {
        if (stoppedScreen != null) {
            stoppedScreen.show();
            return;
        }
        stateMachine = new MainStateMachine("/theme");
    }

    public void stop() {
        stoppedScreen = getCurrentForm();
        if (stoppedScreen instanceof ui.Dialogs) {
            ((ui.Dialogs) stoppedScreen).dispose();
            stoppedScreen = getCurrentForm();
        }
    }

    public void destroy() {
        clearSession();
    }

    private void loadLabels() {
        InputStream in = Display.getInstance().getResourceAsStream(getClass(), BUNDLE);
        if (in == null) {
            return;
        }
        try {
            com.codename1.io.Properties labels = new com.codename1.io.Properties();
            labels.load(new java.io.InputStreamReader(in, "UTF-8"));
            Hashtable<String, String> bundle = new Hashtable<String, String>();
            for (String key : labels.stringPropertyNames()) {
                bundle.put(key, labels.getProperty(key));
            }
            UIManager.getInstance().setBundle(bundle);
        } catch (java.io.IOException e) {
            Log.e(e);
        } finally {
            Util.cleanup(in);
        }
    }

    // ------------------------------------------------------------------ services

    /** The service the screens talk to: the REST client while online, the offline caller otherwise. */
    public ApiClient getActiveService() {
        if (isOnline() && restClient != null) {
            return restClient;
        }
        return offlineServices;
    }

    public ApiClient C0() {
        return getActiveService();
    }

    public ApiClient getApiClient() {
        return getActiveService();
    }

    public ApiClient getService() {
        return getActiveService();
    }

    public ApiClient getSession() {
        return getActiveService();
    }

    public ApiClient getConnection() {
        return getActiveService();
    }

    public ApiClient getController() {
        return getActiveService();
    }

    public ApiClient getConfig() {
        return getActiveService();
    }

    public ApiClient getSettings() {
        return getActiveService();
    }

    public ApiClient getLoginContext() {
        return getActiveService();
    }

    public ApiClient getContext() {
        return getActiveService();
    }

    public ApiClient getRecordService() {
        return getActiveService();
    }

    public ApiClient getRemoteService() {
        return getActiveService();
    }

    /** The client of the session (its config and user profile), the off-line one after an off-line login. */
    public ApiClient getRestClient() {
        return getActiveService();
    }

    public IwRestClient getOnlineService() {
        return restClient;
    }

    public void setRestClient(IwRestClient client) {
        restClient = client;
    }

    public OfflineServiceCaller2 getOfflineService() {
        return offlineServices;
    }

    public OfflineServiceCaller2 getServiceCaller() {
        return getOfflineService();
    }

    public void setOfflineServices(OfflineServiceCaller2 caller) {
        offlineServices = caller;
    }

    /**
     * Keeps the offline caller of a successful online login in Storage, under its server and user,
     * so that a later offline login on that server finds it.
     */
    public void initOfflineServices(OfflineServiceCaller2 caller) {
        ServerConfig config = caller.getServiceConfig();
        Storage.getInstance().writeObject(
                offlineCallerKey(config.getHost(), config.getPort(), config.getProfile(), config.getUserId()), caller);
    }

    /** The offline caller kept for this server and the user typed on the login screen, or null when none was kept. */
    public OfflineServiceCaller2 getOfflineServices(ServerAddress address) {
        Object stored = Storage.getInstance().readObject(offlineCallerKey(address.getHost(), address.getPort(),
                address.getDatabase(), loginScreen.getSelectedUser().trim()));
        return stored instanceof OfflineServiceCaller2 ? (OfflineServiceCaller2) stored : null;
    }

    private String offlineCallerKey(String host, int port, String database, String user) {
        return OFFLINE_CALLER_KEY + host + "_" + port + "_" + database + "_" + user;
    }

    /** Cache-key builder for the replies of the active server and user. */
    public api.OfflineCache getOfflineCache() {
        return new api.OfflineCache(getActiveService().getServiceConfig());
    }

    // ------------------------------------------------------------------ online / offline state

    /** The switch of OfflineModeScreen, kept across runs. */
    public boolean isOfflineMode() {
        return Boolean.TRUE.equals(Storage.getInstance().readObject(OFFLINE_MODE_KEY));
    }

    public void setOfflineMode(boolean offline) {
        Storage.getInstance().writeObject(OFFLINE_MODE_KEY, Boolean.valueOf(offline));
    }

    public boolean isOnline() {
        return !isOfflineMode();
    }

    public boolean isSyncMode() {
        return isOnline();
    }

    /** Online mode with a logged-in REST client, i.e. the server can be reached. */
    public boolean hasConnection() {
        return isOnline() && restClient != null;
    }

    public boolean isConnected() {
        return hasConnection();
    }

    public boolean hasReliableConnection() {
        return hasConnection();
    }

    /** A read-only session: the family portal of a locked server, where records are only viewed. */
    public boolean isOnlineServiceReady() {
        return app.admission.LoginScreen.isCurrentServerLocked();
    }

    /** True while OfflineCache.runSync loads the offline data. */
    public boolean isSyncRunning() {
        return OfflineCache.getInstance().isLoading();
    }

    /** Whether the logged-in user belongs to at least one health provider. */
    public boolean canSync(Session2 context) {
        RecordSet providers = getActiveService().getSession().getUser().getHealthProviders();
        return providers != null && !providers.records.isEmpty();
    }

    // ------------------------------------------------------------------ server list

    /** The servers kept on this device, in the order they were added. */
    public ArrayList<ServerAddress> getServers() {
        ArrayList<ServerAddress> servers = new ArrayList<ServerAddress>();
        Object stored = Storage.getInstance().readObject(SERVERS_KEY);
        if (stored instanceof java.util.Collection) {
            for (Object o : (java.util.Collection) stored) {
                if (o instanceof ServerAddress) {
                    servers.add((ServerAddress) o);
                }
            }
        }
        return servers;
    }

    /** Keeps this list as the device's servers. */
    public void saveServers(ArrayList<ServerAddress> servers) {
        Storage.getInstance().writeObject(SERVERS_KEY, new Vector<ServerAddress>(servers));
        serverListChanged = true;
    }

    /**
     * Adds a server from its attributes: name, host, port, database, user, https ("1"/"0") and,
     * for a family (locked) server, its password.
     */
    public void addServer(ArrayList<String> attributes, boolean family) throws Exception {
        ServerAddress server = new ServerAddress(System.currentTimeMillis(), "", "", "", "", 0, false);
        applyServerAttributes(server, attributes, family);
        ArrayList<ServerAddress> servers = getServers();
        servers.add(server);
        saveServers(servers);
    }

    public void addServerFromList(ArrayList<String> attributes, boolean family) throws Exception {
        addServer(attributes, family);
    }

    /** Overwrites a kept server with new attributes (same order as addServer). */
    public void updateServer(ServerAddress server, ArrayList<String> attributes, boolean family) throws Exception {
        applyServerAttributes(server, attributes, family);
        updateServerEntry(server);
    }

    /** Replaces the kept server that has the same id. */
    public void updateServerEntry(ServerAddress server) {
        ArrayList<ServerAddress> servers = getServers();
        for (int i = 0; i < servers.size(); i++) {
            if (servers.get(i).getId() == server.getId()) {
                servers.set(i, server);
            }
        }
        saveServers(servers);
    }

    public void saveServer(ServerAddress server) {
        updateServerEntry(server);
    }

    /** Removes the kept server that has the same id. */
    public void removeServer(ServerAddress server) {
        ArrayList<ServerAddress> servers = getServers();
        for (int i = servers.size() - 1; i >= 0; i--) {
            if (servers.get(i).getId() == server.getId()) {
                servers.remove(i);
            }
        }
        saveServers(servers);
    }

    private void applyServerAttributes(ServerAddress server, ArrayList<String> a, boolean family) throws Exception {
        if (a.size() < 6) {
            throw new Exception("Informe nome, host, porta, banco, usuário e https do servidor.");
        }
        String name = a.get(0).trim();
        String host = a.get(1).trim();
        if (name.length() == 0 || host.length() == 0) {
            throw new Exception("Nome e host do servidor são obrigatórios.");
        }
        int port;
        try {
            port = Integer.parseInt(a.get(2).trim());
        } catch (NumberFormatException e) {
            throw new Exception("Porta inválida: " + a.get(2));
        }
        server.setDisplayName(name);
        server.setHost(host);
        server.setPort(port);
        server.setDomain(a.get(3).trim());
        server.setUser(a.get(4).trim());
        server.setSecure("1".equals(a.get(5).trim()));
        server.setPasswordEnabled(family && a.size() > 6);
        server.setPassword(family && a.size() > 6 ? a.get(6) : null);
    }

    /** The shareable key of a server: its "%"-separated attributes, Base64 encoded. */
    public String encodeServerKey(String serverText) {
        try {
            return Base64.encodeNoNewline(serverText.getBytes("UTF-8"));
        } catch (java.io.UnsupportedEncodingException e) {
            throw new RuntimeException(e.getMessage());
        }
    }

    /** Reads a server key; a key pasted as plain text (with its "%" separators) is taken as is. */
    public String decodeServerKey(String key) throws Exception {
        String text = key.trim();
        if (text.startsWith(FAMILY_PREFIX) || text.indexOf('%') >= 0) {
            return text;
        }
        byte[] bytes = Base64.decode(text.getBytes("UTF-8"));
        if (bytes == null) {
            throw new Exception("Informação de login inválida.");
        }
        return new String(bytes, "UTF-8");
    }

    public boolean isServerListChanged() {
        return serverListChanged;
    }

    public void setServerListChanged(boolean changed) {
        serverListChanged = changed;
    }

    // ------------------------------------------------------------------ session

    /** The login screen starts without a session. */
    public void prepareLogin() {
        clearSession();
        serverListChanged = false;
    }

    /** The session the menus run in: security levels are read for it. */
    public void startSession(Session2 newSession) {
        session = newSession;
        SecurityCache.setSession(newSession);
    }

    public void clearSession() {
        restClient = null;
        offlineServices = null;
        endSession();
    }

    /** Forgets the session's screens and state; the service clients stay until a login replaces them. */
    private void endSession() {
        session = null;
        admissionId = null;
        mainScreen = null;
        previousScreen = null;
        statusColor = "black";
        statusLevel = -1;
        alerts = false;
    }

    /** The login screen the app returns to on logout (MainStateMachine builds it). */
    public void setLoginScreen(app.admission.LoginScreen screen) {
        loginScreen = screen;
    }

    /**
     * Ends the session ("Sair") and shows the login screen again, with the kept user and password
     * of the selected server filled in.
     */
    public void logout() {
        clearCache();
        // the clients stay: the caller may still read them (the main menu's exit refreshes its buttons)
        endSession();
        if (loginScreen != null) {
            loginScreen.setPasswordText("");
            loginScreen.reloadServers();
            loginScreen.Kb();
        }
    }

    /**
     * Drops the server data held in memory (parameters, constants, security levels). The
     * parameter cache reloads its eager part from the server, so it is reset only while a service
     * is active (an online login resets it again).
     */
    public void clearCache() {
        if (getActiveService() != null) {
            CacheManager.reset();
        }
        SecurityCache.reset();
        Storage.getInstance().clearCache();
    }

    /**
     * "Limpar cache" of CacheCleanScreen (the first commit's MobileApp.clearCache, a method apart from
     * the login's clearCache above): removes the replies kept for offline use with their files, and
     * notes when.
     */
    public void clearOfflineCache() {
        OfflineCache.getInstance().clearLocalCacheEntries();
        Storage.getInstance().writeObject(LAST_CLEAN_KEY, new Date());
    }

    /** When clearOfflineCache last ran, or null. */
    public Date getLastServerDate() {
        Object stored = Storage.getInstance().readObject(LAST_CLEAN_KEY);
        return stored instanceof Date ? (Date) stored : null;
    }

    /** Removes the delivery protocols kept offline. */
    public void clearServerCache() {
        storage.LocalCache.getInstance().remove(OfflineCache.getInstance().deliveryProtocolPrefix());
    }

    /** Removes the check-in/check-out entries kept offline. */
    public void clearLocalData() {
        storage.LocalCache.getInstance().remove(OfflineCache.getInstance().checkinCheckoutKey());
    }

    /** Removes the QR-code reads kept offline. */
    public void l() {
        storage.LocalCache.getInstance().remove(OfflineCache.getInstance().admQrCodeReadKey());
    }

    /** The equipment (CAPMOBILEEQUIPMENT id) this device is registered as, or null. */
    public Long getEquipmentId() {
        Object stored = Storage.getInstance().readObject(EQUIPMENT_KEY);
        return stored instanceof Long ? (Long) stored : null;
    }

    public void saveEquipmentId(Long equipmentId) {
        Storage.getInstance().writeObject(EQUIPMENT_KEY, equipmentId);
    }

    public void clearEquipmentCache() {
        Storage.getInstance().deleteStorageFile(EQUIPMENT_KEY);
    }

    /**
     * Reads the admission that the device's equipment is linked to (CAPMOBILEEQUIPMENT.IDADMISSION);
     * getAdmissionId returns it afterwards.
     */
    public void registerEquipment(Session2 context, Long equipmentId) throws ServiceException {
        admissionId = null;
        if (equipmentId == null) {
            return;
        }
        Record filter = new Record();
        filter.add(new DataField("ID", "Long", equipmentId));
        RecordSet rsFilter = new RecordSet();
        rsFilter.add(filter);
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("TableName", "CAPMOBILEEQUIPMENT");
        params.put("rsFilter", rsFilter);
        params.put("rsInput", new RecordSet());
        params.put("OrderBy", "ID");
        params.put("Security", 0);
        RecordSet rs = (RecordSet) context.execute("BOGetDpcExec", "MtsGetExeDpcTable", "GetRecord", params).get("rsResult");
        if (rs != null && !rs.records.isEmpty() && rs.records.get(0).getField("IDADMISSION") != null) {
            admissionId = (Long) rs.records.get(0).getField("IDADMISSION").getValue();
        }
    }

    public Long getAdmissionId() {
        return admissionId;
    }

    /** An admission id the app was started with (the host's "AppArg"), handed out once. */
    public Long getPendingAdmissionId() {
        if (pendingArgumentRead) {
            return null;
        }
        pendingArgumentRead = true;
        String arg = Display.getInstance().getProperty("AppArg", null);
        if (arg == null) {
            return null;
        }
        try {
            return Long.valueOf(arg.trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** System parameter IWMOBILE_DEVICE_AUTHORIZATION: only registered devices may enter. */
    public boolean isDeviceAuthorizationRequired() {
        return "1".equals(CacheManager.getSystemParameterOrDefault("IWMOBILE_DEVICE_AUTHORIZATION", "0"));
    }

    /** The agreement template the user must accept (IwIDTemplateAgreement), or null. */
    public Long getTermsText(Session2 context) {
        UserSession user = getActiveService().getSession();
        return user == null ? null : user.getAgreementTemplateId();
    }

    public void setNurseMedCheck(boolean enabled) {
        nurseMedCheck = enabled;
    }

    /**
     * Nurse medication-check users start in the care-check list; its back command is the given
     * logout command.
     */
    public void startNurseMedCheck(Session2 context, ui.Screen loginScreen, ui.Action logout) throws Exception {
        if (nurseMedCheck) {
            openPrimaryForm(context, loginScreen, logout);
        }
    }

    /**
     * Opens the care-check list ("Checagem de Cuidados", app.prescription.ScheduleListScreen2) on the
     * prescription part's controller app.prescription.Callback.
     */
    public void openPrimaryForm(Session2 context, ui.Screen owner, ui.Action parentRef) throws Exception {
        app.prescription.Callback.openPrimaryForm(context, owner, parentRef);
    }

    /**
     * Reads the user's notifications (IFRMSGNOTIFICATION) and sets the status colour: red with
     * pending unread ones, yellow with unread ones, green without.
     */
    public void pollNotifications() {
        try {
            Record filter = new Record();
            filter.add(new DataField("IDTargetUser", "String", getActiveUser()));
            RecordSet rsFilter = new RecordSet();
            rsFilter.add(filter);
            Map<String, Object> params = new HashMap<String, Object>();
            params.put("TableName", "IFRMSGNOTIFICATION");
            params.put("rsFilter", rsFilter);
            params.put("rsInput", new RecordSet());
            params.put("OrderBy", "ID");
            params.put("Security", 0);
            RecordSet rs = (RecordSet) new Session2(-1L, "")
                    .execute("BOGetDpcExec", "MtsGetExeDpcTable", "GetRecord", params).get("rsResult");
            int unread = 0;
            int pending = 0;
            if (rs != null) {
                for (Record r : rs.records) {
                    if (r.getField("READED") == null || !Integer.valueOf(1).equals(r.getField("READED").getValue())) {
                        unread++;
                        if (r.getField("PENDING") != null && Integer.valueOf(1).equals(r.getField("PENDING").getValue())) {
                            pending++;
                        }
                    }
                }
            }
            statusColor = pending > 0 ? "red" : unread > 0 ? "yellow" : "green";
            statusLevel = pending > 0 ? 2 : unread > 0 ? 1 : 0;
            alerts = pending > 0;
        } catch (Exception e) {
            Log.e(e);
            statusColor = "black";
        }
    }

    /**
     * The professional's authorization for an admission (DPC 172/-121 on IDADMISSION and
     * IDPROFESSIONAL: fields Authorized and Cause), or null when none is scheduled.
     */
    public Record findProfessionalAdmissionRecord(Long admission) throws ServiceException {
        Record filter = new Record();
        filter.add(new DataField("IDADMISSION", "Long", admission));
        filter.add(new DataField("IDPROFESSIONAL", "Long", Long.valueOf(getActiveService().getSession().getUser().getIdProfessional())));
        RecordSet rsFilter = new RecordSet();
        rsFilter.add(filter);
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("ID", 0L);
        params.put("FormID", 172L);
        params.put("KeyIndex", -121);
        params.put("rsFilter", rsFilter);
        params.put("rsInput", new RecordSet());
        RecordSet rs = getActiveService().postRequest("BOGetDpcExec", "MtsGetExeDpcTable", "GetRecordSql", params).get("rsResult");
        return rs == null || rs.records.isEmpty() ? null : rs.records.get(0);
    }

    /** Registers the professional's entry in a shift item (CAPSHIFTITEM); true when the server stored it. */
    public boolean registerEntry(String professionalId, Long shiftItemId, Date when, boolean contingency) throws ServiceException {
        return updateShiftItem(shiftItemId, "PROFREALIZEDSTART", when, professionalId);
    }

    /** Registers the exit from a shift item (CAPSHIFTITEM); true when the server did not store it. */
    public boolean registerExit(Long shiftItemId, Date when, boolean contingency) throws ServiceException {
        return !updateShiftItem(shiftItemId, "PROFREALIZEDEND", when, null);
    }

    private boolean updateShiftItem(Long shiftItemId, String dateField, Date when, String professionalId) throws ServiceException {
        Record row = new Record();
        row.add(new DataField("_NEWROW", "Integer", Integer.valueOf(0)));
        row.add(new DataField("_KEYNAME", "String", "ID"));
        row.add(new DataField("ID", "Long", shiftItemId));
        row.add(new DataField(dateField, "Date", when));
        if (professionalId != null) {
            row.add(new DataField("IDPROFESSIONAL", "Long", Long.valueOf(professionalId)));
        }
        RecordSet input = new RecordSet();
        input.add(row);
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("TableName", "CAPSHIFTITEM");
        params.put("rsInput", input);
        Map<String, RecordSet> result = getActiveService().postRequest("BOSetDpcExec", "MtsSetExeDpcTable", "UpdRecord", params);
        return result != null && result.get("rsResult") != null;
    }

    /** When the offline data was last loaded (OfflineCache.runSync), or null. */
    public Date getLastSyncTime() {
        return OfflineCache.getInstance().getLastSyncTime();
    }

    public String getStatusColor() {
        return statusColor;
    }

    /** The status level; -1 once the user opened the notifications, which greys the icon. */
    public void setStatusLevel(int level) {
        statusLevel = level;
        if (level < 0) {
            statusColor = "black";
        }
    }

    public boolean hasAlerts() {
        return alerts;
    }

    public void setScheduleDate(Date date) {
        scheduleDate = date;
    }

    public void setMainScreen(ui.Screen screen) {
        mainScreen = screen;
    }

    public ui.Screen getPreviousScreen() {
        return previousScreen;
    }

    public void setPreviousScreen(ui.Screen screen) {
        previousScreen = screen;
    }

    /** The form on display. */
    public ui.Screen getCurrentForm() {
        return (ui.Screen) ui.Component.wrap(Display.getInstance().getCurrent());
    }

    /** What the toasts are shown over: the form on display. */
    public Object getPayload() {
        return getCurrentForm();
    }

    /** The user id of the logged-in user. */
    public String getActiveUser() {
        return getActiveService().getSession().getUser().getUserId();
    }

    // ------------------------------------------------------------------ password policy (security/spp)

    public void setFallbackEventLimit(int policy) {
        passwordPolicy = Integer.valueOf(policy);
    }

    public void setFallbackCheckinLimit(int minLength) {
        passwordMinLength = Integer.valueOf(minLength);
    }

    public void setCounterC(int expirationDays) {
        passwordExpiration = Integer.valueOf(expirationDays);
    }

    /** Minimum password length. */
    public Integer getMaxPendingEvents() {
        return passwordMinLength;
    }

    /** Password rule level: 1 mixed case, 2 also a digit, 3 also a special character. */
    public Integer getMaxPendingSync() {
        return passwordPolicy;
    }

    // ------------------------------------------------------------------ server parameters (IFRPARAMETER)

    public void setFlagText(String docUrl) {
        customerDocUrl = docUrl;
    }

    public void setSecondLabel(String channelUrl) {
        customerChannelUrl = channelUrl;
    }

    public String getSecondLabel() {
        return customerChannelUrl;
    }

    public void setFlagValue(String active) {
        qrCodeActive = active;
    }

    /** The customer's document URL (IW_DOC_URL_CUSTOMER, stored by setFlagText). */
    public String getFlagValue() {
        return customerDocUrl;
    }

    /** CAP_ADMISSION_QRCODE_ACTIVE is "1": the QR-code button is offered. */
    public boolean isFlagSet() {
        return "1".equals(qrCodeActive);
    }

    public void setTeleconsultDays(String validityDays) {
        qrCodeValidityDays = validityDays;
    }

    public void setLastFlag(String style) {
        cacheOfflineStyle = style;
    }

    /** IWMOBILE_CACHE_OFFLINE_STYLE, "." when offline caching is off. */
    public String getTagPrefix() {
        return cacheOfflineStyle;
    }

    public void setAlternateLabel(String maxPatients) {
        cacheOfflineMaxPatients = maxPatients;
    }

    public String getAlternateLabel() {
        return cacheOfflineMaxPatients;
    }

    /** IWMOBILE_CACHEOFFLINE_MAX_PAC as a number (patients times templates per offline cache), -1 when unset. */
    public int parseTagId() {
        try {
            return cacheOfflineMaxPatients == null ? -1 : Integer.parseInt(cacheOfflineMaxPatients.trim());
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    // ------------------------------------------------------------------ features behind security resources

    /** A feature is on when the user's security level for IWMobile_Block_<name> is 1. */
    private boolean isFeatureOn(String name) {
        return SecurityCache.getSecLevel("IWMobile_Block_" + name) == 1;
    }

    public boolean isEntryWithoutQrBlocked() {
        return isFeatureOn("EntryWithoutQr");
    }

    public boolean isScheduleEditBlocked() {
        return isFeatureOn("ScheduleEdit");
    }

    public boolean isReportsBlocked() {
        return isFeatureOn("Reports");
    }

    public boolean isSeniorClothBlocked() {
        return isFeatureOn("SeniorCloth");
    }

    public boolean isSeniorBelongingsBlocked() {
        return isFeatureOn("SeniorBelongings");
    }

    public boolean isEventCheckMonitBlocked() {
        return isFeatureOn("EventCheckMonit");
    }

    public boolean isNurseMedCheckProfStaffBlocked() {
        return isFeatureOn("NurseMedCheckProfStaff");
    }

    public boolean isExceptionFamilyBlocked() {
        return isFeatureOn("ExceptionFamily");
    }

    public boolean isTeleconsultAddBlocked() {
        return isFeatureOn("TeleconsultAdd");
    }

    public boolean isPatientOnlyMyEnrollBlocked() {
        return isFeatureOn("PatientOnlyMyEnroll");
    }

    public boolean isAdmissionInsertBlocked() {
        return isFeatureOn("AdmissionInsert");
    }

    public boolean isEntryAuthorizRuleBlocked() {
        return isFeatureOn("EntryAuthorizRule");
    }

    public boolean isTelephoneEditionBlocked() {
        return isFeatureOn("TelephoneEdition");
    }

    public boolean isPrCheckExcepBlocked() {
        return isFeatureOn("PrCheckExcep");
    }

    public boolean isPrCheckIntercBlocked() {
        return isFeatureOn("PrCheckInterc");
    }

    public boolean isTeleconsultPrescCheckBlocked() {
        return isFeatureOn("TeleconsultPrescCheck");
    }

    // ------------------------------------------------------------------ login parameters (rsIwParameters)

    private UserSession loginParameters() {
        ApiClient service = getActiveService();
        return service == null ? null : service.getSession();
    }

    /** The parameters are the built-in defaults (the server sent no rsIwParameters row). */
    public boolean isSyncEnabled() {
        UserSession p = loginParameters();
        return p == null || p.isUsingDefaultParameters();
    }

    /** IwMobileImageTotalSize, in KB. */
    public int getCacheLimit() {
        UserSession p = loginParameters();
        return p == null ? 0 : p.getImageTotalSize();
    }

    /** Largest upload, in bytes. */
    public int getMaxUploadSize() {
        return getCacheLimit() * 1024;
    }

    /** IwMobileImageWidth: the width images are scaled to, in pixels. */
    public int getImageQuality() {
        UserSession p = loginParameters();
        return p == null || p.getImageWidth() <= 0 ? 1024 : p.getImageWidth();
    }

    /** IwMobileEvolHoriz, in days. */
    public int getCacheTimeout() {
        UserSession p = loginParameters();
        return p == null ? 0 : p.getEvolHoriz();
    }

    /** The product home page. */
    public String getServerUrl() {
        UserSession p = loginParameters();
        return p == null ? null : p.getHomePageUrl();
    }

    /** The privacy policy page. */
    public String getServerPath() {
        UserSession p = loginParameters();
        return p == null ? null : p.getSecurityPolicyUrl();
    }

    /** The customer's manual (IW_DOC_URL_CUSTOMER) when set, else the manual for this platform. */
    public String getManualUrl() {
        if (customerDocUrl != null && customerDocUrl.trim().length() > 0) {
            return customerDocUrl;
        }
        UserSession p = loginParameters();
        if (p == null) {
            return null;
        }
        return isIosDevice() ? p.getIosManualPageUrl() : p.getManualPageUrl();
    }

    public String getChannelUrl() {
        UserSession p = loginParameters();
        return p == null ? null : p.getIwChannelUrl();
    }

    /** The question asked before the device location is used, "." or null for none. */
    public String getDeviceCode() {
        UserSession p = loginParameters();
        return p == null ? null : p.getGpsAccessMsg();
    }

    // ------------------------------------------------------------------ labels

    /** The label for a key ("TT_Back" ...), the key itself when there is none. */
    public String translate(String key) {
        return UIManager.getInstance().localize(key, key);
    }

    public String getLabel(String key) {
        return translate(key);
    }

    public String getText(String key) {
        return translate(key);
    }

    public String getText(Session2 context, String key) {
        return translate(key);
    }

    public String getString(String key) {
        return translate(key);
    }

    public String localize(String key) {
        return translate(key);
    }

    public String getOperatorName(Session2 context, String text) {
        return getText(context, text);
    }

    // ------------------------------------------------------------------ dates and text

    private static String format(String pattern, Date date) {
        return date == null ? "" : new SimpleDateFormat(pattern).format(date);
    }

    public String formatDate(Date date) {
        return format("dd/MM/yyyy", date);
    }

    public String formatDateBr(Date date) {
        return formatDate(date);
    }

    public String formatShortDate(Date date) {
        return format("dd/MM/yy", date);
    }

    public String formatDateTime(Date date) {
        return format("dd/MM/yyyy HH:mm:ss", date);
    }

    public String I(Date date) {
        return formatDateTime(date);
    }

    public String formatDateTimeShort(Date date) {
        return format("dd/MM/yyyy HH:mm", date);
    }

    public String formatTime(Date date) {
        return format("HH:mm:ss", date);
    }

    public String formatTimeShort(Date date) {
        return format("HH:mm", date);
    }

    /** Midnight of the same day. */
    public Date truncateToDay(Date date) {
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTime();
    }

    /** "street, complement - district - city/state", leaving out the empty parts. */
    public String formatAddress(String street, String complement, String district, String city, String state) {
        StringBuilder sb = new StringBuilder(street == null ? "" : street.trim());
        if (complement != null && complement.trim().length() > 0) {
            sb.append(sb.length() > 0 ? ", " : "").append(complement.trim());
        }
        if (district != null && district.trim().length() > 0) {
            sb.append(sb.length() > 0 ? " - " : "").append(district.trim());
        }
        if (city != null && city.trim().length() > 0) {
            sb.append(sb.length() > 0 ? " - " : "").append(city.trim());
        }
        if (state != null && state.trim().length() > 0) {
            sb.append(city != null && city.trim().length() > 0 ? "/" : sb.length() > 0 ? " - " : "").append(state.trim());
        }
        return sb.toString();
    }

    /** Distance in metres between two points (haversine). */
    public double distance(double lat1, double lon1, double lat2, double lon2) {
        double r = 6371000d;
        double dLat = Math.toRadians(lat2 - lat1);
        double dLon = Math.toRadians(lon2 - lon1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return r * 2 * com.codename1.util.MathUtil.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    /** The error texts of a service error, each once. */
    public ArrayList<String> extractErrorMessages(ServiceException e) {
        ArrayList<String> messages = new ArrayList<String>();
        RecordSet errors = e.getErrors();
        if (errors != null) {
            for (Record r : errors.records) {
                String text = r.getField("translation") != null ? r.getField("translation").getText() : null;
                if (text != null && !messages.contains(text)) {
                    messages.add(text);
                }
            }
        }
        if (messages.isEmpty() && e.getMessage() != null) {
            messages.add(e.getMessage());
        }
        return messages;
    }

    public ArrayList<String> getErrorMessages(ServiceException e) {
        return extractErrorMessages(e);
    }

    // ------------------------------------------------------------------ device

    public boolean isIosDevice() {
        return "ios".equals(Display.getInstance().getPlatformName());
    }

    public boolean isAndroid() {
        return "and".equals(Display.getInstance().getPlatformName());
    }

    public boolean useWideTimePadding() {
        return isIosDevice();
    }

    /** The camera icon is used when the device has a camera. */
    public boolean useAlternateImageIcon() {
        return Capture.hasCamera();
    }

    public boolean useAlternateIcon() {
        return useAlternateImageIcon();
    }

    /** Opens navigation to "lat,lon"; without coordinates, to the address. */
    public void openWaze(String location, String address) {
        String url;
        if (location != null && location.indexOf(',') > 0) {
            url = "https://waze.com/ul?ll=" + Util.encodeUrl(location.trim()) + "&navigate=yes";
        } else {
            url = "https://waze.com/ul?q=" + Util.encodeUrl(address == null ? "" : address) + "&navigate=yes";
        }
        Display.getInstance().execute(url);
    }

    // ------------------------------------------------------------------ debug

    /** Adds the "Debug" command (DebugDialog) to a screen's menu at debug level 1 and above. */
    public void showDebugMenu(ui.Screen screen, int level) {
        if (level < DEBUG) {
            return;
        }
        com.codename1.ui.Command debug = new com.codename1.ui.Command("Debug") {
            @Override
            public void actionPerformed(com.codename1.ui.events.ActionEvent evt) {
                new DebugDialog().show();
            }
        };
        com.codename1.ui.Form form = screen.getFormPeer();
        if (form.getToolbar() != null) {
            form.getToolbar().addCommandToOverflowMenu(debug);
        } else {
            form.addCommand(debug);
        }
    }

    public void registerScreen(ui.Screen screen, int level) {
        showDebugMenu(screen, level);
    }

    public void registerForm(ui.Screen screen, int level) {
        showDebugMenu(screen, level);
    }

    public void attachScreen(ui.Screen screen, int level) {
        showDebugMenu(screen, level);
    }

    public void initAccess(ui.Screen screen, int level) {
        showDebugMenu(screen, level);
    }

    /**
     * Remote debug (DebugDialog, TT_Remote_Debug): the server starts its debug log (system/debug/on)
     * and names its file (FILEPATH of rsResult). Errors reach the dialog.
     */
    public void enableDebug() throws ServiceException {
        RecordSet rs = getOnlineService().fetchAllActive().get("rsResult");
        DataField path = rs == null || rs.records.isEmpty() ? null : rs.records.get(0).getField("FILEPATH");
        debugPath = path == null || path.getString() == null ? "" : path.getString();
        debugEnabled = true;
    }

    /** Stops the server's debug log (system/debug/off); the path stays as the last file written. */
    public void disableDebug() throws ServiceException {
        getOnlineService().fetchCurrent();
        debugEnabled = false;
    }

    public boolean isDebugEnabled() {
        return debugEnabled;
    }

    /** The server's debug log file, "" when none was started. */
    public String getDebugPath() {
        return debugPath;
    }

    private boolean debugEnabled;
    private String debugPath = "";

    // ------------------------------------------------------------------ resources and images

    /** The state machine's resources (the app's images). */
    public Resources getResources() {
        return stateMachine != null ? stateMachine.getResources() : null;
    }

    /** An image of the app by file name. */
    public ui.Icon getResourceFor(String name) {
        Resources res = getResources();
        if (res != null) {
            return res.getIcon(name);
        }
        try {
            return new ui.Icon(Image.createImage(name.startsWith("/") ? name : "/" + name));
        } catch (java.io.IOException e) {
            Log.e(e);
            return null;
        }
    }

    public ui.Icon getImage(String name) {
        return getResourceFor(name);
    }

    /** A text resource of the app ("" when absent). */
    public String readResource(String path) {
        InputStream in = Display.getInstance().getResourceAsStream(getClass(), path);
        if (in == null) {
            return "";
        }
        try {
            return Util.readToString(in, "UTF-8");
        } catch (java.io.IOException e) {
            Log.e(e);
            return "";
        } finally {
            Util.cleanup(in);
        }
    }

    /**
     * Writes a copy of a picked image scaled to getImageQuality() pixels wide (never wider than
     * the original) as JPEG, and returns its path.
     */
    public String scaleDownImage(String path) {
        FileSystemStorage fs = FileSystemStorage.getInstance();
        InputStream in = null;
        OutputStream out = null;
        try {
            in = fs.openInputStream(path);
            Image img = Image.createImage(in);
            int width = Math.min(getImageQuality(), img.getWidth());
            Image scaled = img.getWidth() > width ? img.scaledWidth(width) : img;
            String target = fs.getAppHomePath() + "IwScaled_" + System.currentTimeMillis() + ".jpg";
            out = fs.openOutputStream(target);
            ImageIO.getImageIO().save(scaled, out, ImageIO.FORMAT_JPEG, 0.8f);
            return target;
        } catch (java.io.IOException e) {
            Log.e(e);
            return path;
        } finally {
            Util.cleanup(in);
            Util.cleanup(out);
        }
    }

    public String formatImage(String path) {
        return scaleDownImage(path);
    }

    public String compressImage(String path) {
        return scaleDownImage(path);
    }

    private static String cacheName(String kind, String a, String b) {
        return kind + "_" + a + "_" + b + "_png";
    }

    /** Cache name of a patient photo. */
    public String imageName(String admission, String person, String image) {
        return "IwPhoto_" + admission + "_" + person + "_" + image + "_png";
    }

    public String mainBelongingsImageName(String id, String image) {
        return cacheName("IwBelongingsMain", id, image);
    }

    public String belongingsImageName(String id, String image) {
        return cacheName("IwBelongings", id, image);
    }

    public String belongingsExceptionImageName(String id, String image) {
        return cacheName("IwBelongingsException", id, image);
    }

    public String mainClothImageName(String id, String image) {
        return cacheName("IwClothMain", id, image);
    }

    public String getMainImageKey(String id, String image) {
        return mainClothImageName(id, image);
    }

    public String getImageKey(String id, String image) {
        return cacheName("IwCloth", id, image);
    }

    public String clothExceptionImageName(String id, String image) {
        return cacheName("IwClothException", id, image);
    }

    public String initialLogoName(String id) {
        return "IwInitialLogo_" + id + "_png";
    }

    // ------------------------------------------------------------------ server paths

    /** URL of a stored image (or file) by id on the current server, built as the REST client builds its URLs. */
    public String buildEvaluationUrl(Long imageId) {
        return getActiveService().getServiceConfig().buildUrl(IMAGE_PATH + imageId, false);
    }

    public String buildEvaluationUrl(long imageId) {
        return buildEvaluationUrl(Long.valueOf(imageId));
    }

    public String buildEvaluationImageUrl(Long imageId) {
        return buildEvaluationUrl(imageId);
    }

    public String buildEvaluationImageUrl(long imageId) {
        return buildEvaluationUrl(Long.valueOf(imageId));
    }

    public String getImageUrl(Long imageId) {
        return buildEvaluationUrl(imageId);
    }

    public String getImageUrl(long imageId) {
        return buildEvaluationUrl(Long.valueOf(imageId));
    }

    public String o0(Long imageId) {
        return buildEvaluationUrl(imageId);
    }

    public String getPhotoPath(Long imageId) {
        return buildEvaluationUrl(imageId);
    }

    /** Path of a PDF document by id. */
    public String getPdfUrl(long documentId) {
        return PDF_PATH + documentId;
    }

    /** Full URL of a resource file of the server (customer logos ...). */
    public String buildResourceUrl(Object context, String name) {
        return getActiveService().getServiceConfig().buildUrl(RESOURCE_PATH + name, false);
    }

    /** The admission of that ID as the offline cache kept the admissions (rsAdmissions), or null. */
    public Record cachedAdmission(Object admissionId) {
        try {
            return app.model.ComponentFactory.findRecord(getActiveService().getRecordSets().get("rsAdmissions"), "ID", admissionId);
        } catch (ServiceException e) {
            return null;
        }
    }

    /**
     * Registers the professional's entry (check-in) at the patient of admission recordId while
     * offline: kept by OfflineCache until CacheSyncPanel sends it (geoPatient and geoProfessional are
     * the "lat,long" positions, tolerance the allowed distance). Returns the admission, or null
     * after showing why it was not kept (one entry per admission).
     */
    public String checkInWithoutDate(String geoPatient, String geoProfessional, String patientId, String userId,
            double tolerance, Date lastSync, String recordId) {
        // the entry's name ("Paciente: ..." of CacheSyncPanel): the patient's name as the cache kept the admissions
        Record admission = cachedAdmission(recordId);
        String patientName = admission != null && admission.getField("PATIENTNAME") != null
                ? admission.getField("PATIENTNAME").getString() : patientId;
        String refused = OfflineCache.getInstance().addCheckinWithoutNotes(-1, new Date().getTime(), recordId, userId,
                geoPatient, geoProfessional, tolerance, patientName);
        if (refused != null) {
            app.model.MessageBox.show(app.model.MessageType.INFORMATION, app.model.DialogOptions.OK, refused);
            return null;
        }
        return recordId;
    }
}
