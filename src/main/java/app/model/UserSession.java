// What a login gives (a Session2 with no admission): the session tokens sent back as headers (IwCareIdle, IwUserp), the logged user
// (UserRecord) and the server's parameters for the mobile app (rsIwParameters: password policy, BRule*
// rights as 0/1, URLs, image limits ...). Stored with the offline caller (registered as "AccessToken").
// The screens reach it through many names of the client (getSession, getUserData, getUserProfile,
// getContext ...) and read the user and the server from it under many names too.
package app.model;

import api.ApiClient;
import api.Session2;
import com.iw.mobile.IwMobileApp;
import core.ClassRegistry;
import core.ResultCallback;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

public class UserSession extends Session2 implements ResultCallback {

    private String idle;
    private String userp;
    private UserRecord user = new UserRecord();
    /** The server parameters by name; values are Integer, String, Long or Boolean. */
    private final LinkedHashMap<String, Object> parameters = new LinkedHashMap<String, Object>();
    /** True for a session read back from the device's store (offline), false for a fresh login. */
    private boolean cached;
    private boolean active;

    public UserSession() {
        super(-1L, "");
    }

    /** A login session answers for its own user. */
    @Override
    protected UserSession userSession() {
        return this;
    }

    // ---- tokens

    public String getIdle() {
        return idle;
    }

    public void setIdle(String idle) {
        this.idle = idle;
    }

    public String getAccessToken() { return getIdle(); }

    public String getSessionId() { return getIdle(); }

    /** The server profile the session works on (what uploads send as PROFILE). */
    public String getToken() { return getKey(); }

    public String getSessionKey() { return getKey(); }

    public String getRootDir() { return getKey(); }

    public String g() { return getKey(); }

    public String getUserp() {
        return userp;
    }

    public void setUserp(String userp) {
        this.userp = userp;
    }

    public boolean isActive() {
        return active;
    }

    /** Marks the session in use (the screens set it when a work flow starts). */
    public void setActive(boolean active) {
        this.active = active;
    }

    public UserSession getSession() { return this; }

    /** True when the session came from the device's store rather than from a login just made. */
    public boolean isCached() {
        return cached;
    }

    public UserSession getSecurity() { return this; }

    public UserSession getContext() { return this; }

    public UserSession getState() { return this; }

    public UserSession getCache() { return this; }

    /** Marks the session in use again (each scan or parse of a code counts as activity). */
    public void reset() {
        setActive(true);
    }

    /** Drops the cached constants, translations and system parameters; they are read again when asked. */
    public void clear() {
        CacheManager.reset();
    }

    /** Drops the cached security levels; the next check reads them from the server again. */
    public void load() {
        com.iw.mobile.SecurityCache.reset();
    }

    // ---- the user

    public UserRecord getUser() {
        return user;
    }

    public void setUser(UserRecord user) {
        this.user = user;
    }

    public UserRecord getProfessional() { return getUser(); }

    public UserRecord getUserInfo() { return getUser(); }

    public UserRecord getSettings() { return getUser(); }

    public UserRecord getPermissions() { return getUser(); }

    public UserRecord getProfile() { return getUser(); }

    public UserRecord getCompany() { return getUser(); }

    public UserRecord getDataService() { return getUser(); }

    public UserRecord getHealthProviders() { return getUser(); }

    public UserRecord getDataInterface() { return getUser(); }

    public UserRecord N() { return getUser(); }

    public boolean getSignatureEnabled() { return getUser().getSignatureEnabled(); }

    public UserRecord getSchema() { return getUser(); }

    public UserRecord getEntity() { return getUser(); }

    /** The account's id: the user's person id. */
    @Override
    public Long getId() {
        return Long.valueOf(user.getIdPerson());
    }

    // ---- the server of the active client

    /** The configuration of the client this session belongs to (the active one). */
    public ServerConfig getServer() {
        ApiClient client = IwMobileApp.getInstance().getActiveService();
        return client == null ? null : client.getServiceConfig();
    }

    public ServerConfig getServerInfo() { return getServer(); }

    public ServerConfig getResources() { return getServer(); }

    public ServerConfig getEndpoint() { return getServer(); }

    public ServerConfig getConfig() { return getServer(); }

    public String getIdentifier() {
        ServerConfig server = getServer();
        return server == null ? null : server.getAppName();
    }

    // ---- parameters

    private void put(String name, Object value) {
        parameters.put(name, value);
    }

    private int getInt(String name) {
        Object v = parameters.get(name);
        return v instanceof Number ? ((Number) v).intValue() : 0;
    }

    private String getText(String name) {
        Object v = parameters.get(name);
        return v == null ? null : v.toString();
    }

    public void setUsingDefaultParameters(boolean b) { put("usingDefaultParameters", Boolean.valueOf(b)); }

    /** True when the server sent no parameter row and the built-in defaults apply. */
    public boolean isUsingDefaultParameters() {
        return Boolean.TRUE.equals(parameters.get("usingDefaultParameters"));
    }

    /** The server's own parameters are in force (it sent a parameter row). */
    public boolean isEnabled() { return !isUsingDefaultParameters(); }

    public UserSession getFeatures() { return this; }

    public void setPasswordPolicy(int v) { put("IwSecPasswordPolicy", v); }

    public void setPasswordMinLength(int v) { put("IwSecPasswordMinLength", v); }

    public void setPasswordExpiration(int v) { put("IwSecPasswordExpiration", v); }

    public void setMapsApiKey(String v) { put("IwSysGoogleMapsApiKey", v); }

    public void setAllowUploadProfGeoLoc(int v) { put("BRuleAllowUploadProfGeoLoc", v); }

    public void setVibrateWhenUnreadNotifications(int v) { put("BRuleVibrateWhenUnreadNofifications", v); }

    public void setCanAddAgenda(int v) { put("BRuleCanAddAgenda", v); }

    public void setCanAccessMyPatients(int v) { put("BRuleCanAccessMyPatients", v); }

    public void setCanViewEquipments(int v) { put("BRuleCanViewEquipments", v); }

    public void setCanViewEquipmentKits(int v) { put("BRuleCanViewEquipmentKits", v); }

    public void setCanViewGasRecharge(int v) { put("BRuleCanViewGasRecharge", v); }

    public void setCanViewMatMedConsumption(int v) { put("BRuleCanViewMatMedConsumption", v); }

    public void setCanViewTestRequest(int v) { put("BRuleCanViewTestRequest", v); }

    public void setBlockWithoutCheckInstructions(int v) { put("bRuleBlockWithoutCheckInstructions", v); }

    public void setMustUseElectronicSignature(int v) { put("BRuleMustUseElectronicSignature", v); }

    public boolean requiresSignature() { return getInt("BRuleMustUseElectronicSignature") == 1; }

    public void setCanViewNurseMedCheck(int v) { put("BRuleCanViewNurseMedCheck", v); }

    /** The user works in nurse medication check mode (BRuleCanViewNurseMedCheck). */
    public boolean isNurseMedCheck() { return getInt("BRuleCanViewNurseMedCheck") == 1; }

    public void setCanViewCleaningActivities(int v) { put("BRuleCanViewCleanningActivities", v); }

    /** The user goes straight to the shift/cleaning menu after login (BRuleCanViewCleanningActivities). */
    public boolean isAutoLogin() { return getInt("BRuleCanViewCleanningActivities") == 1; }

    public void setCanViewMyPatients(int v) { put("BRuleCanViewMyPatients", v); }

    public boolean canViewPatients() { return getInt("BRuleCanViewMyPatients") == 1; }

    public void setCanViewMyAgenda(int v) { put("BRuleCanViewMyAgenda", v); }

    public boolean canViewSchedule() { return getInt("BRuleCanViewMyAgenda") == 1; }

    public void setCanEditPatientPhoto(int v) { put("BRuleCanEditPatientPhoto", v); }

    public boolean canEditPhotos() { return getInt("BRuleCanEditPatientPhoto") == 1; }

    public void setCanDoMultipleCheckin(int v) { put("BRuleCanDoMultipleCheckin", v); }

    public void setCanInsertDocument(int v) { put("BRuleCanInsertDocument", v); }

    public void setCanEditAdmissionQrCode(int v) { put("BRuleCanEditAdmissionQrCode", v); }

    public void setCanDoCareStaffNotification(int v) { put("BRuleCanDoCareStaffNotification", v); }

    public void setCanDoMatDeliveryProtocol(int v) { put("BRuleCanDoMatDeliveryProtocol", v); }

    public void setCanViewEvolInfoClin(int v) { put("BRuleCanViewEvolInfoClin", v); }

    public void setCanViewEvolEvaluation(int v) { put("BRuleCanViewEvolEvaluation", v); }

    public void setCanViewEvolStandalone(int v) { put("BRuleCanViewEvolStandalone", v); }

    public void setHomePageUrl(String v) { put("IwSoftwareHomePageUrl", v); }

    public String getHomePageUrl() { return getText("IwSoftwareHomePageUrl"); }

    public void setManualPageUrl(String v) { put("IwMobileManualPageUrl", v); }

    public String getManualPageUrl() { return getText("IwMobileManualPageUrl"); }

    public void setIosManualPageUrl(String v) { put("IwMobileIOSManualPageUrl", v); }

    public String getIosManualPageUrl() { return getText("IwMobileIOSManualPageUrl"); }

    public void setIwChannelUrl(String v) { put("IwMobileIwChannelUrl", v); }

    public String getIwChannelUrl() { return getText("IwMobileIwChannelUrl"); }

    public void setCacheOfflinePeriod(String v) { put("IwMobileCacheOfflinePeriod", v); }

    public void setGpsAccessMsg(String v) { put("IwMobileGPSAccessMsg", v); }

    public String getGpsAccessMsg() { return getText("IwMobileGPSAccessMsg"); }

    public void setNavigatorAccessMsg(String v) { put("IwMobileNavigatorAccessMsg", v); }

    public void setSecurityPolicyUrl(String v) { put("IwMobileSecurityPolicyUrl", v); }

    public String getSecurityPolicyUrl() { return getText("IwMobileSecurityPolicyUrl"); }

    public void setImageTotalSize(int v) { put("IwMobileImageTotalSize", v); }

    public int getImageTotalSize() { return getInt("IwMobileImageTotalSize"); }

    public void setImageWidth(int v) { put("IwMobileImageWidth", v); }

    public int getImageWidth() { return getInt("IwMobileImageWidth"); }

    public void setEvolHoriz(int v) { put("IwMobileEvolHoriz", v); }

    public int getEvolHoriz() { return getInt("IwMobileEvolHoriz"); }

    public void setDigitalSignUrl(String v) { put("IwDigitalSignUrl", v); }

    public void setCodBarEan13(int v) { put("IwMobileCodBarEAN13", v); }

    public void setAgreementTemplateId(Long v) { put("IwIDTemplateAgreement", v); }

    public Long getAgreementTemplateId() {
        Object v = parameters.get("IwIDTemplateAgreement");
        return v instanceof Number ? Long.valueOf(((Number) v).longValue()) : null;
    }

    // ---- storage (offline login keeps the last session of each server)

    @Override
    public int getVersion() {
        return 1;
    }

    @Override
    public void externalize(DataOutputStream out) throws IOException {
        ClassRegistry.writeString(idle, out);
        ClassRegistry.writeString(userp, out);
        ClassRegistry.writeObject(user, out);
        // the user's own layout leaves out myPatientsAutoSearchEnabled, which offline "Meus pacientes" reads
        out.writeBoolean(user.isLocked());
        out.writeInt(parameters.size());
        for (Map.Entry<String, Object> e : parameters.entrySet()) {
            ClassRegistry.writeString(e.getKey(), out);
            Object v = e.getValue();
            if (v instanceof Integer) {
                out.writeByte('I');
                out.writeInt((Integer) v);
            } else if (v instanceof Long) {
                out.writeByte('L');
                out.writeLong((Long) v);
            } else if (v instanceof Boolean) {
                out.writeByte('B');
                out.writeBoolean((Boolean) v);
            } else if (v == null) {
                out.writeByte('N');
            } else {
                out.writeByte('S');
                ClassRegistry.writeString(v.toString(), out);
            }
        }
    }

    @Override
    public void internalize(int version, DataInputStream in) throws IOException {
        idle = ClassRegistry.readString(in);
        userp = ClassRegistry.readString(in);
        user = (UserRecord) ClassRegistry.readObject(in);
        user.setMyPatientsAutoSearchEnabled(in.readBoolean());
        parameters.clear();
        int n = in.readInt();
        for (int i = 0; i < n; i++) {
            String name = ClassRegistry.readString(in);
            switch (in.readByte()) {
                case 'I': parameters.put(name, Integer.valueOf(in.readInt())); break;
                case 'L': parameters.put(name, Long.valueOf(in.readLong())); break;
                case 'B': parameters.put(name, Boolean.valueOf(in.readBoolean())); break;
                case 'N': parameters.put(name, null); break;
                default: parameters.put(name, ClassRegistry.readString(in)); break;
            }
        }
        cached = true;
    }

    @Override
    public String getObjectId() {
        return "AccessToken";
    }

    /** BRuleCanAddAgenda: the user may schedule consults of a visit (app/admission AdmissionScreen). */
    public boolean canAddAgenda() { return getInt("BRuleCanAddAgenda") == 1; }

    /** BRuleCanViewEquipments: the patient's rented equipment (app/equipment RentalScreen). */
    public boolean canViewEquipments() { return getInt("BRuleCanViewEquipments") == 1; }

    /** BRuleCanViewEquipmentKits: the disposable materials of the equipment (app/equipment RentalMaterialsPanel). */
    public boolean canViewEquipmentKits() { return getInt("BRuleCanViewEquipmentKits") == 1; }

    /** BRuleCanViewGasRecharge: the patient's medical-gas recharges (app/gas RechargeScreen). */
    public boolean canViewGasRecharge() { return getInt("BRuleCanViewGasRecharge") == 1; }

    /** BRuleCanViewMatMedConsumption: the consumption of the patient's kit materials (app/delivery MaterialKitPanel). */
    public boolean canViewMatMedConsumption() { return getInt("BRuleCanViewMatMedConsumption") == 1; }

    /** BRuleCanViewTestRequest: the patient's test requests (app/attachment AttachmentScreen). */
    public boolean canViewTestRequest() { return getInt("BRuleCanViewTestRequest") == 1; }

    /** BRuleCanDoMatDeliveryProtocol: the delivery of the patient's Mat/Med protocol (app/delivery DeliveryRegistrationScreen). */
    public boolean canDoMatDeliveryProtocol() { return getInt("BRuleCanDoMatDeliveryProtocol") == 1; }
}
