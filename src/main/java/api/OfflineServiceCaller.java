/*
 * Serves the app's API calls from a local offline cache where it can, and otherwise refuses them
 * or passes them to a wrapped online client. Each cache-aware call builds a key from cachePrefix
 * plus a REST path whose slashes become the separator, then looks the key up in OfflineCache.
 * Synchronous getters record every key they compute in pendingKeys, return a cache hit only when
 * cacheMode is 0, and otherwise call the remote client. The asynchronous lookups read the cache
 * whatever cacheMode says; on a miss, two of them hand on to the remote client and the rest report
 * a cache-miss error. Cached HTML is reworked before it is returned: template variables in an
 * embedded JSON block get the current date and time, and image-servlet URLs become data URIs read
 * from LocalCache. Most remaining operations throw ServiceException or report an offline error, a
 * few return null, -1 or empty results, and some asynchronous ones never call their callback.
 */
package api;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.Vector;

import app.format.DateFormatter2;
import app.model.Comment;
import app.model.ServerConfig;
import app.model.UserSession;
import codec.DataUri;
import com.iw.mobile.IwMobileApp;
import com.iw.mobile.OfflineCache;
import core.ClassRegistry;
import io.JsonParser;
import storage.LocalCache;
import core.ResultCallback;
import html.HtmlElement;
import html.HtmlParser;
import json.JsonWriter;
import util.StringUtils;
import ui.Dialogs;

/** Offline cache facade over {@link IwRestClient}.
 *
 * Answers read requests from OfflineCache, falling back to the remote client for some of them;
 * operations that need a connection fail with {@link ServiceException}. */
public class OfflineServiceCaller implements ApiClient, ResultCallback {
    
    /**
     * Server settings and session, copied from the wrapped client at construction or restored by
     * internalize. cachePrefix reads host, context path and schema name from config, so every
     * cache key built here depends on it.
     */
    private ServerConfig config;
    private UserSession session;
    /**
     * Wrapped online client. Synchronous getters fall back to it whenever the cache is not used,
     * and loadByIdAsync always goes to it.
     */
    private IwRestClient remote;

    /**
     * Text that closes the template variables block. extractJson cuts at the first occurrence
     * after the start marker and keeps this character in the extracted JSON.
     */
    String scopeEndMarker;
    /**
     * Text that opens the template variables block in cached HTML; the JSON taken by extractJson
     * begins right after it.
     */
    String scopeStartMarker;
    public boolean active = false;
    /**
     * Each synchronous cache-aware getter appends its key here before the lookup, on hit and on
     * miss alike; getSchedule skips this for a null date. Repeated calls append the same key
     * again, because nothing checks for duplicates.
     */
    public ArrayList<String> pendingKeys = new ArrayList<String>();
    // 0 returns cached entries directly when they exist
    private int cacheMode = -1;
    private final String unavailableMessageAlt = "operação não disponǘel offline";
    private final String unavailableMessage = "operação não disponível offline";
    /**
     * Used twice in every key: to join the parts of cachePrefix and to replace each slash of the
     * REST path. Changing it changes every key, so entries stored under the old value would no
     * longer be found.
     */
    private String separator = "_";

    /**
     * cacheMode 0 lets the synchronous getters answer from the cache. Any other value sends them
     * to the remote client even when an entry exists; the asynchronous lookups ignore it.
     */
    public OfflineServiceCaller(IwRestClient callerWeb, int cacheMode) {
        // The markers are set only here, so an instance built through this constructor is needed
        // before any cached template HTML can be processed.
        scopeStartMarker = "$scope.variables =";
        scopeEndMarker = "}";
        this.config = callerWeb.getServiceConfig();
        this.session = callerWeb.getSession();
        this.remote = callerWeb;
        this.cacheMode = cacheMode;
    }

    @Override
    public void internalize(int version, DataInputStream in) throws IOException {
        // Reads in the order externalize writes, config first and then session; a different order
        // would cast the wrong object. The remote client, cacheMode and markers are not in the
        // stored form, so internalize leaves them as they are.
        config = (ServerConfig) ClassRegistry.readObject(in);
        session = (UserSession) ClassRegistry.readObject(in);
    }

    @Override
    public void externalize(DataOutputStream out) throws IOException {
        // Writes through the getters, so the values written are exactly what cachePrefix and
        // getAccessToken read afterwards.
        ClassRegistry.writeObject(getServiceConfig(), out);
        ClassRegistry.writeObject(getSession(), out);
    }

    @Override
    public int getVersion() {
        return 1;
    }

    @Override
    public String getObjectId() {
        return "IwServiceCallerCacheBuilding";
    }

    @Override
    public ServerConfig getServiceConfig() {
        return config;
    }

    @Override
    public UserSession getSession() {
        return session;
    }

    @Override
    public String getAccessToken() { return getSession().getAccessToken(); }

    @Override
    public String getRefreshToken() {
        // Builds the service base address from config: protocol, "://", host, then ":" and the
        // port unless the port is 0, then "/IwRestAPI/ws". With port 8080 the host part reads
        // "host:8080"; with port 0 the host stands alone.
        int port = config.getPort();
        String portSuffix = port == 0 ? "" : ":" + port;
        return config.getProtocol() + "://" + config.getHost() + portSuffix + "/IwRestAPI/ws";
    }

    @Override
    public Map<String, RecordSet> login(String user, String password, String sessionId, String fcmToken) throws ServiceException, Exception {
        // Refused offline: throws at once, without touching the cache or the remote client.
        throw new ServiceException("signStandardPdf");
    }

    @Override
    public Map<String, RecordSet> signStandardPdf(String name, String data, String extra) throws ServiceException, Exception {
        throw new ServiceException("signStandardPdf");
    }

    @Override
    public void loadAllRecords(ServiceCallback<Map<String, RecordSet>> callback) {
        // Uses the same key as fetchAdmissions, so data cached for the synchronous call is served
        // here too. Unlike that call, a hit is delivered whatever cacheMode says, and on a miss
        // the remote client answers the same callback directly.
        String callCacheKey = admissionsCacheKey();
        Map<String, RecordSet> offlineResult = (Map) OfflineCache.getInstance().getCached(callCacheKey);
        if (offlineResult != null) {
            callback.onSuccess(offlineResult);
        } else {
            remote.loadAllRecords(callback);
        }
    }

    @Override
    public void loadAllAsync(ServiceCallback<Map<String, RecordSet>> callback) {
    }

    @Override
    public void loadDetailAsync(long id, ServiceCallback<Map<String, RecordSet>> callback) {

    }

    @Override
    public Map<String, RecordSet> loadById(Long id) {
        // No cache lookup and no remote call; callers get null and must handle it.
        return null;
    }

    @Override
    public void loadByIdAsync(Long id, ServiceCallback<Map<String, RecordSet>> callback) {
        // No cache key exists for this call, so it always goes to the remote client with the
        // caller's callback.
        remote.loadByIdAsync(id, callback);

    }

    @Override
    public void loadAddEvolutionDataAsync(long id, ServiceCallback<Map<String, RecordSet>> callback) {
        // A hit answers immediately, whatever cacheMode says. A miss hands the request, with the
        // same callback, to the remote client rather than reporting an error.
        String callCacheKey = addEvolutionDataKey(id);
        Map<String, RecordSet> offlineResult = (Map) OfflineCache.getInstance().getCached(callCacheKey);
        if (offlineResult != null) {
            callback.onSuccess(offlineResult);
        } else {
            remote.loadAddEvolutionDataAsync(id, callback);
        }
    }

    @Override
    public Map<String, RecordSet> createRecord(String recordType, String model, String data, String fieldSet, double numericParam, long contextId, Date date) throws ServiceException, Exception {
        throw new ServiceException("execProfCheckin");
    }

    @Override
    public Map<String, RecordSet> updateRecordDetails(String action, String target, String fieldSet, String payload, double numericParam, long contextId, Date date) throws ServiceException, Exception {
        throw new ServiceException("execProfCheckinNurseMedCheck");
    }

    @Override
    public Map<String, RecordSet> checkinNurseMedCheck(String code, long id, Date date) throws ServiceException, Exception {
        throw new ServiceException("execProfCheckinNurseMedCheck");
    }

    @Override
    public Map<String, RecordSet> getNurseMedCheckConfig(String code) throws ServiceException, Exception {
        throw new ServiceException("getConfigDataNurseMedCheck");
    }

    @Override
    public Map<String, RecordSet> createDraft(String recordType, String model, String data, String fieldSet, double numericParam, long contextId) throws ServiceException, Exception {
        throw new ServiceException("execProfCheckin");
    }

    @Override
    public Map<String, RecordSet> publishRecord(String action, String target, String fieldSet, String payload, double numericParam, long contextId, Date date, String comments) throws ServiceException, Exception {
        throw new ServiceException("execProfCheckinContingency");
    }

    @Override
    public void syncAsync(long lastSyncTime, Date batchDeadline, ServiceCallback<Map<String, RecordSet>> callback) {
    	
    }

    @Override
    public byte[] downloadData(long id) throws ServiceException, Exception {
        throw new ServiceException("getSignedPdfDocument");
    }

    @Override
    public byte[] downloadImage(long id) throws ServiceException, Exception {
        throw new ServiceException("getPdfDocument");
    }

    @Override
    public boolean isAllowed(long target, long feature, String context) throws ServiceException, Exception {
        throw new ServiceException("execReport");
    }

    @Override
    public Map<String, RecordSet> updateSettings(String settingsController, Map<String, Object> settingsData) throws ServiceException {
        throw new ServiceException("synchronizeNurseMedCheck");
    }

    @Override
    public boolean checkStatus(long target, long feature, int idType, int strategy, String context) throws ServiceException, Exception {
        throw new ServiceException("execReportToPdfDoc");
    }

    @Override
    public Map<String, RecordSet> uploadFile(String model, long contextId, long userId, long productId, long quantity, String data, long roomId, HashMap<String, String> scheduleDetails, ArrayList<String> idConsumablePlanList, ArrayList<String> formsList) throws ServiceException, IOException {
        throw new ServiceException("updateEvolution");
    }

    @Override
    public Map<String, RecordSet> addEvolution(int regType, Date startDate, Date endDate, long firstId, long secondId, long thirdId, String text, int firstOption, int secondOption, long fourthId, String note, int thirdOption, String label, int fourthOption, int fifthOption, ArrayList<Long> idList, Date eventDate, ArrayList<Long> otherIdList, long fifthId, long sixthId, HashMap<String, String> values, ArrayList<String> names, ArrayList<String> otherNames, String extra) throws ServiceException, IOException {
        // Wraps the -2000 offline error from offlineError, which carries English and Portuguese
        // texts, instead of a bare name.
        throw new ServiceException(offlineError("addEvolution"));
    }

    @Override
    public Map<String, RecordSet> fetchAllActive() throws ServiceException {
        throw new ServiceException("setDebugOn");
    }

    @Override
    public Map<String, RecordSet> fetchSince(long deviceId, Date category) throws ServiceException, Exception {
        throw new ServiceException("execProfCheckoutNurseMedCheck");
    }

    @Override
    public Map<String, RecordSet> fetchByOwner(long categoryId, String status, Date startDate, long endDate) throws ServiceException, Exception {
        throw new ServiceException("execProfCheckoutInformed");
    }

    @Override
    public Map<String, RecordSet> createOrder(long supplierId, String orderId, String scheduleType, double amount, long userId, Date date) throws ServiceException, Exception {
        throw new ServiceException("execProfCheckout");
    }

    @Override
    public Map<String, RecordSet> fetchPage(long supplierId, long userId, int flags, long shippingId) throws ServiceException {
        throw new ServiceException("updCleanEvent");
    }

    @Override
    public Map<String, RecordSet> postRequest(String shippingType, String orderId, String eventTag, Map<String, Object> params) throws ServiceException {
        // Forwards with the default exec mode, so it ends in the same offline refusal as
        // sendMessage.
        return sendMessage(shippingType, orderId, eventTag, params, Constants.DEFAULT_EXEC_MODE);
    }

    @Override
    public Map<String, RecordSet> sendMessage(String shippingType, String orderId, String eventTag, Map<String, Object> params, int execMode) throws ServiceException {
        // operationNotAllowedException builds the -2000 offline error around the given operation
        // name.
        throw operationNotAllowedException("execIwService");
    }

    @Override
    public void sendMessageAsync(String shippingType, String orderId, String eventTag, Map<String, Object> params, ServiceCallback<Map<String, RecordSet>> callback) {
        // The asynchronous form reports the refusal through onError instead of throwing; onSuccess
        // is never called.
        callback.onError(offlineError("execIwService"));
    }

    @Override
    public Map<String, RecordSet> fetchByIds(long orderId, long shippingId, long eventId, String orderIdStr, String deliveryDateTo, String paymentStatus) throws ServiceException {
        throw new ServiceException("setPatientGeoLocationEditCtrHist");
    }

    @Override
    public Map<String, RecordSet> addTeleconsult(RecordSet newEvol) throws ServiceException, Exception {
        throw new ServiceException("addTeleconsult");
    }

    @Override
    public Map<String, Long> countByCategory(String status, long siteId, long eventId, String siteFilter, String field) throws ServiceException, IOException {
        throw new ServiceException("uploadFile");
    }

    @Override
    public long countItems(String field) {
        // Returns a fixed -1 without any lookup, so callers that treat the result as a count must
        // check for it.
        return -1;
    }

    @Override
    public long countById(long id) {
        // Also a fixed -1L, with no cache or remote access.
        return -1L;
    }

    @Override
    public Map<String, Long> countByPeriod(String dateFrom, String dateUntil) throws ServiceException, IOException {
        // Returns an empty map instead of throwing, so callers iterate over nothing rather than
        // handling an error.
        return new HashMap<String, Long>();
    }

    @Override
    public long countByStatus(String siteName, String status, String paymentFilter) throws ServiceException, IOException {
        throw new ServiceException("uploadPatientPhoto");
    }

    @Override
    public Map<String, RecordSet> fetchByCodeAndType(String orderId, String scheduleType, String notes) throws ServiceException {
        throw new ServiceException("setPatientGeoLocation");
    }

    @Override
    public HashMap updateClothingLocation(RecordSet params) {
        // Returns null without a lookup; the RecordSet argument is not read.
        return null;
    }

    @Override
    public HashMap updateBelongingsLocation(RecordSet params) {
        return null;
    }

    @Override
    public Map<String, RecordSet> searchByTitle(String siteIdList, String fileIdList) throws ServiceException, IOException {
        throw new ServiceException("comparePersonPhoto");
    }

    @Override
    public Map<String, String> submitForm(String shippingType, String orderId, String eventTag, String formId, HashMap<String, String> orderItem) throws ServiceException {
        throw operationNotAllowedException("execConsistPluggedFunctionSync");
    }

    @Override
    public Map<String, RecordSet> getEventCheckMonit(RecordSet responseEventSet) {

        return null;
    }

    @Override
    public void submitFormAsync(String shippingType, String orderId, String eventTag, String paymentType, String formId, HashMap<String, String> orderItem, ServiceCallback<Map<String, RecordSet>> callback) {
        callback.onError(offlineError("execPluggedFunctionAsync"));
    }

    @Override
    public ArrayList<Comment> listComments(long eventId) throws ServiceException {
        // An anonymous ArrayList subclass created empty; callers see an empty list of comments.
        return new ArrayList<Comment>() {};
    }

    @Override
    public void fetchRangeAsync(long widgetId, long pageSize, int total, Date start, Date end, ServiceCallback<Map<String, RecordSet>> callback) {
        // No cache key exists for this date-range form, so it always reports the offline refusal
        // through the callback.
        callback.onError(offlineError("getEvolutions(long idAdmission, long idTemplate, int regtype, Date startDate, Date endDate)"));
    }

    @Override
    public void fetchPageAsync(long widgetId, int total, ServiceCallback<Map<String, RecordSet>> callback) {
        // The key uses widgetId and total, in that order, as the last two path segments. A hit is
        // narrowed by filterEvolutions to evolutions whose own consult entry is cached. A miss
        // reports the -2001 error without trying the remote client.
        String cacheKey = evolutionsByRegTypeKey(widgetId, total);
        Map<String, RecordSet> offlineResult = (Map) OfflineCache.getInstance().getCached(cacheKey);
        if (offlineResult != null) {
            callback.onSuccess(filterEvolutions(offlineResult));
        } else {
            callback.onError(cacheMissError("getEvolutions(long idAdmssion, int regType)"));
        }
    }

    @Override
    public void deleteAsync(long parentId, ServiceCallback<Map<String, RecordSet>> callback) {

        // Lists one parent's evolutions from the cache and keeps only those that can also be
        // opened offline; there is no remote fallback.
        String callCacheKey = evolutionsByAdmissionKey(parentId);
        Map<String, RecordSet> offlineResult = (Map) OfflineCache.getInstance().getCached(callCacheKey);
        if (offlineResult != null) {
            callback.onSuccess(filterEvolutions(offlineResult));
        } else {
            callback.onError(cacheMissError("getEvolutions(long idAdmssion)"));
        }
    }

    @Override
    public void fetchByIdAsync(long templateId, ServiceCallback<Map<String, RecordSet>> callback) {
        // Summary-sheet HTML has its servlet images inlined before delivery. The cached map must
        // contain rsHtml with at least one record, or resolveImageSources throws.
        String callCacheKey = summarySheetKey(templateId);
        Map<String, RecordSet> offlineResult = (Map) OfflineCache.getInstance().getCached(callCacheKey);
        if (offlineResult != null) {
            callback.onSuccess(resolveImageSources(offlineResult));
        }
        else {
            callback.onError(cacheMissError("getSummarySheet"));
        }
    }

    @Override
    public void fetchHistoryAsync(long face, Date code, int topMargin, ServiceCallback<Map<String, RecordSet>> callback) {

    }

    @Override
    public void fetchDateRangeAsync(Date dateFrom, Date dateUntil, ServiceCallback<Map<String, RecordSet>> callback) {
        // Both dates become path segments, so a range cached under other bounds is not found even
        // if it covers this one.
        String callCacheKey = scheduleRangeKey(dateFrom, dateUntil);
        Map<String, RecordSet> offlineResult = (Map) OfflineCache.getInstance().getCached(callCacheKey);
        if (offlineResult != null) {
            callback.onSuccess(offlineResult);
        }
        else{
            callback.onError(cacheMissError("getMySchedule"));
        }

    }

    @Override
    public void fetchSinceAsync(Date template, ServiceCallback<Map<String, RecordSet>> callback) {
        // Uses the single-date schedule key, the same one getSchedule records and reads.
        String callCacheKey = scheduleKey(template);
        Map<String, RecordSet> offlineResult = (Map) OfflineCache.getInstance().getCached(callCacheKey);
        if (offlineResult != null) {
            callback.onSuccess(offlineResult);
        }
        else{
            callback.onError(cacheMissError("getMySchedule"));
        }
    }

    @Override
    public void fetchWindowAsync(long folderId, long templateId, long widgetId, ServiceCallback<Map<String, RecordSet>> callback) {
        // On a hit, the embedded template variables are refreshed with the current date and time
        // before the callback sees them.
        String callCacheKey = templateTextKey(folderId, templateId, widgetId);
        Map<String, RecordSet> offlineResult = (Map) OfflineCache.getInstance().getCached(callCacheKey);
        if (offlineResult != null) {
            offlineResult = processHtmlTemplate(offlineResult);
            callback.onSuccess(offlineResult);
        } else {
            callback.onError(cacheMissError("getIwTemplateByIdText(idTemplate, idText, idAdmission)"));
        }
    }

    @Override
    public void fetchBatchAsync(ArrayList<Long> identifiers, ServiceCallback<Map<String, RecordSet>> callback) {
        // The ids form the key in list order, so [7, 9] and [9, 7] look up different entries.
        String cacheKey = evolutionsConsultKey(identifiers);
        Map<String, RecordSet> offlineResult = (Map) OfflineCache.getInstance().getCached(cacheKey);
        if (offlineResult != null) {
            callback.onSuccess(resolveImageSources(offlineResult));
        } else {
            callback.onError(cacheMissError("getEvolutions(ArrayList<Long> evolIdList)"));
        }
    }

    @Override
    public void pushAsync(final String deviceToken, final Map<String, Object> authParams, final ServiceCallback<Map<String, RecordSet>> callback) throws ServiceException {
        // Throws rather than reporting through the callback, so callers must catch the exception
        // even though the method is asynchronous.
        throw new ServiceException("synchronizeNurseMedCheck");
    }

    public String addEvolutionDataKey(long id) {
        // For id 42 the key is cachePrefix + "_" +
        // "_IwRestAPI_ws_medicalRecord_evolutions_getData4AddEvolution_42". The leading slash of
        // the path becomes an underscore, so two underscores join the prefix and the path.
        String nodeIdUri = "/IwRestAPI/ws/medicalRecord/evolutions/getData4AddEvolution/" + id;
        nodeIdUri = StringUtils.replace(nodeIdUri, "/", separator);
        return cachePrefix() + separator + nodeIdUri;
    }

    public String evolutionsByAdmissionKey(long id) {
        // Same key scheme as addEvolutionDataKey, with byIdAdmission and the id as the last
        // segments.
        String nodeIdUri = "/IwRestAPI/ws/medicalRecord/evolutions/byIdAdmission/" + id;
        nodeIdUri = StringUtils.replace(nodeIdUri, "/", separator);
        return cachePrefix() + separator + nodeIdUri;
    }

    public String evolutionsByRegTypeKey(long id, int idTemplate) {
        // The id and the second number become two trailing segments joined by the separator, for
        // example "_5_3" for 5 and 3.
        String nodeIdUri = "/IwRestAPI/ws/medicalRecord/evolutions/byIdAdmissionRegType/" + id + "/" + idTemplate;
        nodeIdUri = StringUtils.replace(nodeIdUri, "/", separator);
        return cachePrefix() + separator + nodeIdUri;
    }

    public String scheduleKey(Date date) {
        // Slashes in the formatted date are turned into underscores before the whole path is
        // converted, so the date stays in one key segment.
        String nodeIdUri = "/IwRestAPI/ws/medicalRecord/mySchedule/" + StringUtils.replace(IwMobileApp.getInstance().formatDateBr(date), "/", "_");
        nodeIdUri = StringUtils.replace(nodeIdUri, "/", separator);
        return cachePrefix() + separator + nodeIdUri;
    }

    public String scheduleRangeKey(Date dateFrom, Date dateUntil) {
        // Like scheduleKey but with two date segments, start date first and end date second.
        String nodeIdUri = "/IwRestAPI/ws/medicalRecord/mySchedule/" + StringUtils.replace(IwMobileApp.getInstance().formatDateBr(dateFrom), "/", "_") + "/" + StringUtils.replace(IwMobileApp.getInstance().formatDateBr(dateUntil), "/", "_");
        nodeIdUri = StringUtils.replace(nodeIdUri, "/", separator);
        return cachePrefix() + separator + nodeIdUri;
    }

    public String templateTextKey(long folderId, long templateId, long widgetId) {
        // Segments follow the argument order folderId, templateId, widgetId; swapping any two
        // looks up a different entry.
        String nodeIdUri = "/IwRestAPI/ws/medicalRecord/evolutions/getTemplateByIdText/" + folderId + "/" + templateId + "/" + widgetId;
        nodeIdUri = StringUtils.replace(nodeIdUri, "/", separator);
        return cachePrefix() + separator + nodeIdUri;
    }

    @Override
    public Map<String, RecordSet> fetchByFilters(String orderId, String shippingId, String addrLine, String area, String addressTerm, String addressArea, String status, String paymentType, String userName, String addrCompl) throws ServiceException {
        // The long text names the online operation in the offline error message; nothing is looked
        // up.
        throw operationNotAllowedException("getAdmissions(idAdmission,idContract,patientName,carePlanRegister,onlyMyEnroll,IDProfessional,qrCode,zoneCode,idHealthProvider)");
    }

    @Override
    public Map<String, RecordSet> fetchDefault() throws ServiceException {
        throw operationNotAllowedException("clearCache");
    }

    @Override
    public Map<String, RecordSet> fetchCurrent() throws ServiceException {
        throw new ServiceException("setDebugOff");
    }

    @Override
    public Map<String, RecordSet> fetchByKeyword(String orderId) throws ServiceException {
        throw operationNotAllowedException("getAdmissions(idDepartment)");
    }

    @Override
    public Map<String, RecordSet> searchRecords(String shippingType, String orderId, String shippingId, boolean onlyContingencies) throws ServiceException {
        throw operationNotAllowedException("Obter Pacientes");
    }

    /**
     * Shared by the synchronous refusals so they all carry the same -2000 offline error.
     */
    private ServiceException operationNotAllowedException(String operation) {
        return new ServiceException(offlineError(operation));
    }

    private ServiceError cacheMissError(String methodName) {
        // Code -2001 marks a cache miss and -2000 an offline refusal, both with status 404. Each
        // carries an English and a Portuguese text built around the name passed in.
        return new ServiceError(-2001, 404, "Data for [" + methodName + "]" + "not available in cache.", "Dados para [" + methodName + "]" + "não estão presentes no cache.");
    }

    private ServiceError offlineError(String operation) {
        return new ServiceError(-2000, 404, operation + ": operation not allowed offline", operation + ": operação não disponível offline");
    }

    /**
     * Checks the entry that getEvolutionsByIds would use for a one-element list. An evolution
     * counts as available only if it was cached on its own, not merely as part of a multi-id
     * consult.
     */
    private boolean hasCachedEvolution(long id) {

        ArrayList<Long> evolutionIds = new ArrayList<Long>();
        evolutionIds.add(id);
        String url = evolutionsConsultKey(evolutionIds);
        Map<String, RecordSet> cache = (Map) OfflineCache.getInstance().getCached(url);
        if (cache != null) {
            return true;
        } else {
            return false;
        }
    }

    private Map<String, RecordSet> processHtmlTemplate(Map<String, RecordSet> offlineResult) {
        // Reads the first field of the first record of rsHtml. A missing set or an empty record
        // list throws here, before the map is changed.
        String html = offlineResult.get("rsHtml").records.get(0).fields.get(0).getText();
        html = expandTemplateJson(html);
        DataField d = new DataField("HTML", "String", html);
        // Replaces rsHtml with a one-field set named HTML that holds the updated text; the map
        // passed in is changed and returned.
        offlineResult.put("rsHtml", DataSetBuilder.build(new DataField[] { d }));
        return offlineResult;
    }

    private String expandTemplateJson(String html) {
        try {
            // The order matters: extract the JSON text, parse it, refresh the date and time
            // variables, write it back with real booleans, and then swap the old text for the new
            // one inside the HTML.
            String jsonStr = extractJson(html);
            Map map = parseJsonToMap(jsonStr);
            map = formatDynamicVariables(map);
            String newJson = toJsonWithBooleans(map);
            html = StringUtils.replace(html, jsonStr, newJson);
        } catch (Exception e) {

            // Any failure, such as a missing marker or unparsable JSON, is printed and the
            // unchanged HTML is returned, so a template without a variables block still loads.
            System.out.println("IWDEBUG: " + e.getMessage());
        }
        return html;
    }

    private Map<String, RecordSet> filterEvolutions(Map<String, RecordSet> offlineResult) {
        RecordSet rs = new RecordSet();
        // The cast assumes ID holds a Long. Records whose single-id consult entry is missing are
        // left out of the new set.
        for (Record r : offlineResult.get("rsEvolutions").records) {
            if (hasCachedEvolution((Long) r.getField("ID").getValue())) {
                rs.add(r);
            }
        }
        // The filtered set replaces rsEvolutions in the map that was passed in.
        offlineResult.put("rsEvolutions", rs);
        return offlineResult;
    }

    private Map<String, RecordSet> resolveImageSources(Map<String, RecordSet> offlineResult) {
        Map<String, String> imgMap = new HashMap<String, String>();
        // Takes the HTML from the first field of the first rsHtml record, the same place
        // processHtmlTemplate reads.
        String html = offlineResult.get("rsHtml").records.get(0).fields.get(0).getText();
        HtmlParser parser = new HtmlParser();

        try {
            ByteArrayInputStream html_in = new ByteArrayInputStream(html.getBytes());
            // The HTML is parsed only to find img tags; the replacement below works on the raw
            // text, so markup outside the src values is kept.
            Vector<HtmlElement> list = (Vector<HtmlElement>) parser.parse(new InputStreamReader(html_in, "UTF-8")).getElementsByTag("img");
            Iterator<HtmlElement> iterator = list.iterator();
            while (iterator.hasNext()) {
                HtmlElement element = (HtmlElement) iterator.next();
                String src = element.getAttribute("src");
                String newSrc = src == null ? null : inlineImageData(src);
                // Only sources that inlineImageData actually changed are recorded. A source that
                // appears several times is stored once in the map.
                if (src == null ? newSrc != null : !src.equals(newSrc)) {
                    imgMap.put(src, newSrc);
                }
            }
        } catch (Exception e) {

            // On a parse failure, an error dialog is shown and the map keeps whatever was
            // collected so far; the HTML is still rebuilt below.
            Dialogs.showDialog("Erro", e.getMessage(), "OK", null);
        }

        Iterator<Map.Entry<String, String>> entries = imgMap.entrySet().iterator();
        while (entries.hasNext()) {
            Map.Entry<String, String> entry = entries.next();
            if (!((String) entry.getKey()).equals((String) entry.getValue())) {
                html = StringUtils.replace(html, (String) entry.getKey(), (String) entry.getValue());
            }
        }
        // Rebuilt as a one-field set named html in lower case, unlike the HTML name used by
        // processHtmlTemplate.
        DataField d = new DataField("html", "String", html);
        offlineResult.put("rsHtml", DataSetBuilder.build(new DataField[] { d }));
        return offlineResult;
    }

    private String inlineImageData(String url) {
        // Data URIs are already inline and are returned as they are.
        if (url.startsWith("data:image")) {
            return url;
        }
        if (url.indexOf("GetImageServlet") != -1) {
            String newUrl = null;
            String tmp = null;
            LocalCache cache = LocalCache.getInstance();
            // Delimiters are returned as tokens too, so the last token is the text after the final
            // "=". A source ending in "id=123" gives "123" and the key IwImage_123_png; a source
            // ending in "=" gives "=" itself.
            StringTokenizer st = new StringTokenizer(url, "=", true);
            ArrayList<String> tokens = new ArrayList<String>();
            while (st.hasMoreTokens()) {
                String token = (String) st.nextToken();
                tokens.add(token);
            }

            tmp = "IwImage_" + (String) tokens.get(tokens.size() - 1) + "_png";
            // Only PNG entries are looked up. On a cache miss or a read error, the original URL is
            // kept.
            if (cache.contains(tmp)) {
                try {
                    InputStream in = LocalCache.getInstance().getStream(tmp);
                    ByteArrayOutputStream bos = new ByteArrayOutputStream();
                    ClassRegistry.copy(in, bos);
                    // The whole image is buffered in memory and encoded into a data URI with type
                    // image/png.
                    newUrl = DataUri.toDataUri(bos.toByteArray(), "image/png");
                    return newUrl;
                } catch (IOException e) {
                }
            }
            return url;
        }
        return url;
    }

    @Override
    public Map<String, RecordSet> fetchAdmissions() throws ServiceException {
        // The key is recorded before the lookup, so it is listed even on a miss. A hit is returned
        // only in cacheMode 0; otherwise the remote result is returned, and this method stores
        // nothing in the cache.
        String callCacheKey = admissionsCacheKey();
        getPendingKeys().add(callCacheKey);
        Map<String, RecordSet> offlineResult = (Map) OfflineCache.getInstance().getCached(callCacheKey);
        if (offlineResult != null) {
            if (cacheMode == 0) {
                System.out.println("Got from cache: " + callCacheKey);
                return offlineResult;
            }
        }

        return remote.fetchAdmissions();
    }

    public String admissionsCacheKey() {
        // Gives cachePrefix + "__IwRestAPI_ws_medicalRecord_admissions"; loadAllRecords reads the
        // same entry.
        String nodeIdUri = "/IwRestAPI/ws/medicalRecord/admissions";
        nodeIdUri = StringUtils.replace(nodeIdUri, "/", separator);
        return cachePrefix() + separator + nodeIdUri;
    }

    private Map parseJsonToMap(String json) throws Exception {
        // getBytes and the reader both use the platform default charset, so the text round-trips
        // unchanged before parsing.
        ByteArrayInputStream bis = new ByteArrayInputStream(json.getBytes());
        InputStreamReader reader = new InputStreamReader(bis);
        JsonParser parser = new JsonParser();
        Map map = parser.parse(reader);

        return map;
    }

    private String extractJson(String html) throws Exception {
        // With html "x $scope.variables = {a:1} y", begin points at the marker and end at the
        // brace. The substring runs from just after the "=" through the "}", giving " {a:1}" with
        // its leading space. A nested object would be cut at its first inner closing brace.
        int begin = html.indexOf(scopeStartMarker);
        int end = html.indexOf(scopeEndMarker, begin);
        // A missing start marker gives begin -1; indexOf with -1 then searches from 0, so this
        // test is what rejects the case.
        if (begin != -1 && end != -1 && begin < end) {
            String subString = html.substring(begin + scopeStartMarker.length(), end + 1);
            return subString;
        }
        throw new Exception("Error extrating json string in html:Begin_Index=" + begin + ", End_Index=" + end);
    }

    private String toJsonWithBooleans(Map map) {
        JsonWriter jsonWriter = new JsonWriter(map);

        String out = jsonWriter.toString();

        // Turns quoted "true" and "false" values back into JSON booleans, so {"f":"true"} becomes
        // {"f":true}. A value written with a space after the colon is not matched.
        String str = StringUtils.replace(out, ":\"true\"", ":true");
        str = StringUtils.replace(str, ":\"false\"", ":false");

        return str;
    }

    private Map formatDynamicVariables(Map map) {
        // Builds a new map and leaves the parsed one untouched; keys not handled below are copied
        // with their original values.
        Map newMap = new HashMap();
        for (Map.Entry<String, Object> entry : ((Map<String, Object>) map).entrySet()) {
            Calendar calendar = Calendar.getInstance();
            DateFormatter2 dateFormatter = new DateFormatter2("dd/MM/yyyy");
            DateFormatter2 timeFormatter = new DateFormatter2("HH:mm");
            Object value;
            // Three keys are refreshed at read time: iwvar_eventdate gets today's date as
            // dd/MM/yyyy, iwvar_eventtime_ini gets the current HH:mm, and iwvar_eventtime_end is
            // cleared to an empty string.
            switch (entry.getKey()) {
                case "iwvar_eventdate":
                    value = dateFormatter.format(new Date());
                    break;
                case "iwvar_eventtime_ini":
                    value = timeFormatter.format(new Date());
                    break;
                case "iwvar_eventtime_end":
                    value = "";
                    break;
                default:
                    value = entry.getValue();
            }
            newMap.put(entry.getKey(), value);
        }
        return newMap;
    }

    public Map<String, RecordSet> getEvolutionsByAdmission(long idAdmission) throws ServiceException {

        // Same cache-first flow as fetchAdmissions. The asynchronous deleteAsync reads the same
        // key but also filters the evolutions, which this method does not.
        String callCacheKey = evolutionsByAdmissionKey(idAdmission);
        getPendingKeys().add(callCacheKey);
        Map<String, RecordSet> offlineResult = (Map) OfflineCache.getInstance().getCached(callCacheKey);
        if (offlineResult != null) {
            if (cacheMode == 0) {
                System.out.println("Got from cache: " + callCacheKey);
                return offlineResult;
            }
        } 
      
        // Falls back to the remote client's synchronous call on a miss, and also on a hit when
        // cacheMode is not 0.
        return remote.getEvolutionsByAdmissionSync(idAdmission);
    }

    public Map<String, RecordSet> getAddEvolutionData(long i) throws ServiceException {
        // Shares its key with loadAddEvolutionDataAsync, so either path can use data cached for
        // the other.
        String callCacheKey = addEvolutionDataKey(i);
        getPendingKeys().add(callCacheKey);

        Map<String, RecordSet> offlineResult = (Map) OfflineCache.getInstance().getCached(callCacheKey);
        if (offlineResult != null) {
            if (cacheMode == 0) {
                System.out.println("Got from cache: " + callCacheKey);
                return offlineResult;
            }
        }

            // Reached on a miss, or on a hit when cacheMode is not 0.
            return remote.getEvolutionDataSync(i);
        }

    public Map<String, RecordSet> getTemplateByIdText(long folderId, long templateId, long widgetId) throws ServiceException {
        // Returns the cached template as stored. Only the asynchronous fetchWindowAsync refreshes
        // the template variables.
        String callCacheKey = templateTextKey(folderId, templateId, widgetId);
        getPendingKeys().add(callCacheKey);
        Map<String, RecordSet> offlineResult = (Map) OfflineCache.getInstance().getCached(callCacheKey);
        if (offlineResult != null) {
            if (cacheMode == 0) {
                System.out.println("Got from cache: " + callCacheKey);
                return offlineResult;
            }
        }
        return remote.getTemplateByIdTextSync(folderId, templateId, widgetId);
    }
        
    public Map<String, RecordSet> getSchedule(Date category) throws ServiceException {
        // A null date returns null before any key is built or recorded.
        if (category == null)
        {
            return null;
        }
        String callCacheKey = scheduleKey(category);
        getPendingKeys().add(callCacheKey);
        Map<String, RecordSet> offlineResult = (Map) OfflineCache.getInstance().getCached(callCacheKey);
        if (offlineResult != null) {
            if (cacheMode == 0) {
                System.out.println("Got from cache: " + callCacheKey);
                return offlineResult;
            }
        }
        return remote.getMyScheduleSync(category);
    }

        public Map<String, RecordSet> getSummarySheetData(long idAdmission) throws ServiceException {
        // Unlike the other getters, a hit here returns the HTML with servlet images inlined and
        // prints no log line.
        String callCacheKey = summarySheetKey(idAdmission);
        getPendingKeys().add(callCacheKey);
            Map<String, RecordSet> offlineResult = (Map) OfflineCache.getInstance().getCached(callCacheKey);
            if (offlineResult != null) {
                if (cacheMode == 0) {
                    offlineResult = resolveImageSources(offlineResult);
                    return offlineResult;
                }
            }

        return remote.getSummarySheetSync(idAdmission);
    }

    public String summarySheetKey(long id) {
        String nodeIdUri = "/IwRestAPI/ws/medicalRecord/summarySheet/byIdAdmission/" + id;
        nodeIdUri = StringUtils.replace(nodeIdUri, "/", separator);
        return cachePrefix() + separator + nodeIdUri;
    }
    
    public Map<String, RecordSet> getEvolutionsByIds(ArrayList<Long> evolIdList) throws ServiceException {
        // A hit in cacheMode 0 is returned with its servlet images inlined, as in fetchBatchAsync.
        String callCacheKey = evolutionsConsultKey(evolIdList);
        getPendingKeys().add(callCacheKey);

        Map<String, RecordSet> offlineResult = (Map) OfflineCache.getInstance().getCached(callCacheKey);
        if (offlineResult != null) {
            if (cacheMode == 0){
                System.out.println("Got from cache: " + callCacheKey);
                return resolveImageSources(offlineResult);
            }
        }
            return remote.getConsultsSync(evolIdList);

    }

    public String evolutionsConsultKey(ArrayList<Long> evolIdList) {
        // Joins the ids with trailing commas and then drops the last comma, so [7, 9] gives "7,9".
        // The list must hold at least one id; an empty list makes substring(0, -1) throw.
        String nodeIdUri = "";
        Iterator it = evolIdList.iterator();
        while (it.hasNext()) {
            Long id = (Long) it.next();
            nodeIdUri += id.toString() + ",";
        }
        nodeIdUri = "/IwRestAPI/ws/medicalRecord/evolutions/consult/" + nodeIdUri.substring(0, nodeIdUri.length() - 1);
        nodeIdUri = StringUtils.replace(nodeIdUri, "/", separator);
        return cachePrefix() + separator + nodeIdUri;
    }

    public String cachePrefix() {
        // Host "srv", context path "app" and schema "s1" give "IWLocalCache_srv_app_s1"; different
        // servers or schemas therefore never share entries.
        ServerConfig cfg = getServiceConfig();
        return "IWLocalCache" + separator + cfg.getHost() + separator + cfg.getContextPath() + separator + cfg.getSchemaName();
    }

    public ArrayList<String> getPendingKeys() {
        // Returns the live list rather than a copy, so callers see and may change the keys
        // recorded by the getters.
        return pendingKeys;
    }

    // ---- ApiClient methods under the names this client does not use itself: each hands on to
    // ---- the method of this client that does the same work.

    @Override
    public void cancelAsync(long a, ServiceCallback<Map<String, RecordSet>> b) { loadAddEvolutionDataAsync(a, b); }

    @Override
    public byte[] downloadFile(long a) throws ServiceException, Exception { return downloadImage(a); }

    @Override
    public Map<String, RecordSet> fetchAllRecords() throws ServiceException { return fetchAdmissions(); }

    @Override
    public Map<String, RecordSet> fetchByCode(String a, String b, String c) throws ServiceException, Exception { return signStandardPdf(a, b, c); }

    @Override
    public Map<String, RecordSet> fetchById(Long a) throws ServiceException { return loadById(a); }

    @Override
    public Map<String, RecordSet> fetchByName(String a) throws ServiceException, Exception { return getNurseMedCheckConfig(a); }

    @Override
    public Map<String, RecordSet> fetchByNameAndTime(String a, long b, Date c) throws ServiceException, Exception { return checkinNurseMedCheck(a, b, c); }

    @Override
    public void fetchLatestAsync(ServiceCallback<Map<String, RecordSet>> a) { loadAllAsync(a); }

    @Override
    public long getLastUpdated(long a) { return countById(a); }

    /**
     * Despite the Sync name, this goes through getSummarySheetData: cache first in cacheMode 0,
     * remote otherwise.
     */
    @Override
    public Map<String, RecordSet> getSummarySheetSync(long a) throws ServiceException { return getSummarySheetData(a); }

    @Override
    public void refreshAsync(ServiceCallback<Map<String, RecordSet>> a) { loadAllAsync(a); }

    @Override
    public long resolveId(String a, String b, String c) throws ServiceException, IOException { return countByStatus(a, b, c); }

    @Override
    public Map<String, RecordSet> submitRecordSet(RecordSet a) throws ServiceException, Exception { return addTeleconsult(a); }

    @Override
    public Map<String, RecordSet> uploadRecordSet(RecordSet a) throws ServiceException, Exception { return updateBelongingsLocation(a); }

    @Override
    public Map<String, RecordSet> saveRecordSet(RecordSet a) throws ServiceException, Exception { return updateClothingLocation(a); }

    @Override
    public Map<String, RecordSet> submitRecordSetDraft(RecordSet a) throws ServiceException, Exception { return getEventCheckMonit(a); }

    @Override
    public Map<String, RecordSet> searchAdvanced(int a, Date b, Date c, long d, long e, long f, String g, int h, int i, long j, String k, int l, String m, int n, int o, ArrayList<Long> p, Date q, ArrayList<Long> r, long s, long t, HashMap<String, String> u, ArrayList<String> v, ArrayList<String> w, String x) throws ServiceException, IOException { return addEvolution(a, b, c, d, e, f, g, h, i, j, k, l, m, n, o, p, q, r, s, t, u, v, w, x); }

    /**
     * Public alias with the same cache-first path as getTemplateByIdText, including its
     * pendingKeys entry.
     */
    public Map<String, RecordSet> getTemplateTextData(long p, long d, long i) throws ServiceException { return getTemplateByIdText(p, d, i); }

    /** Reads (or on a miss fetches and keeps) the admissions; the callback hears the outcome. */
    public void request(ServiceCallback<Map<String, RecordSet>> callback) { loadAllRecords(callback); }
}
