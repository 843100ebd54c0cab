/*
 * Declares the client contract for backend calls: abstract methods do the work, synchronous ones
 * return results directly (record sets keyed by name, bytes, ids, flags), and the void
 * asynchronous ones hand their result to a ServiceCallback. The default methods hold no state;
 * each passes its arguments, in the same order, to one abstract method, so an implementation has
 * to supply only the abstract members. Because forwarding is by position, the meaning of each
 * value on the wire is set by the target's parameters, not by the default's parameter names. A few
 * defaults derive a value first: uploadFile(long, String) cuts the file name from the path and
 * reads the server profile, and getCareIdle and getUser read through getSession.
 */
package api;

import app.model.Comment;
import app.model.ServerConfig;
import app.model.UserSession;
import app.model.UserRecord;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

// Backend operations; the asynchronous variants deliver their results through the given callback.
public interface ApiClient {

    /**
     * The four report defaults (execReport, generateReport, runReport, downloadReport) land here,
     * passing the report id as userId, the reference id as recordSetId and the file name as
     * action.
     */
    boolean isAllowed(long userId, long recordSetId, String action) throws ServiceException, Exception;

    /**
     * Backs every UserSession accessor below, and also getCareIdle and getUser, which dereference
     * the result, so a null session makes those two throw NullPointerException.
     */
    UserSession getSession();

    Map<String, RecordSet> submitRecordSet(RecordSet recordSet) throws ServiceException, Exception;

    /**
     * getConfig, getServerConfig and getServer return this value as is; uploadFile(long, String)
     * calls getProfile on it, so it must not be null there.
     */
    ServerConfig getServiceConfig();

    /**
     * synchronizeNurseMedCheck with a callback forwards here, its device id becoming event and its
     * calls map becoming data.
     */
    void pushAsync(String event, Map<String, Object> data, ServiceCallback<Map<String, RecordSet>> callback) throws ServiceException, Exception;

    /**
     * Takes a boxed Long, so getIndicatorComments, loadById and getProfessionalShifts pass a null
     * id through without unboxing.
     */
    Map<String, RecordSet> fetchById(Long id) throws ServiceException;

    /**
     * execProfCheckoutInformed maps idAdmission to userId, profile to sortBy, date to refDate and
     * its id to offset.
     */
    Map<String, RecordSet> fetchByOwner(long userId, String sortBy, Date refDate, long offset) throws ServiceException, Exception;

    /**
     * Both checkinNurseMedCheck and the three-argument execProfCheckinNurseMedCheck reach this
     * method with the same arguments.
     */
    Map<String, RecordSet> fetchByNameAndTime(String fileNumber, long id, Date issueDate) throws ServiceException, Exception;

    /**
     * Target of setPatientGeoLocationEditCtrHist, which passes its six arguments a to f in order.
     */
    Map<String, RecordSet> fetchByIds(long pubId, long bizId, long ownerId, String extra, String keyword, String value) throws ServiceException;

    Map<String, RecordSet> uploadRecordSet(RecordSet recordSet) throws ServiceException, Exception;

    /**
     * The callback form of getAdmissions ends here, while the no-argument getAdmissions goes to
     * fetchAdmissions instead.
     */
    void loadAllRecords(ServiceCallback<Map<String, RecordSet>> callback);

    /**
     * getSignedPdfDocument returns these bytes unchanged.
     */
    byte[] downloadData(long recordId) throws ServiceException, Exception;

    byte[] downloadFile(long recordId) throws ServiceException, Exception;

    /**
     * The six-argument getEvolutions forwards here, so idPatient arrives as endId and regType as
     * pageSize.
     */
    void fetchRangeAsync(long startId, long endId, int pageSize, Date fromDate, Date toDate, ServiceCallback<Map<String, RecordSet>> callback);

    /**
     * getCommentList passes its agenda id here as recordId.
     */
    ArrayList<Comment> listComments(long recordId) throws ServiceException;

    /**
     * getMySchedule with one date uses this; the two-date form uses fetchDateRangeAsync.
     */
    void fetchSinceAsync(Date refDate, ServiceCallback<Map<String, RecordSet>> callback);

    /**
     * searchPatients and queryPatients both forward here: status becomes query, idAdmission
     * filterKey, patientName filterValue and the mobile flag becomes fuzzy.
     */
    Map<String, RecordSet> searchRecords(String query, String filterKey, String filterValue, boolean fuzzy) throws ServiceException;

    void fetchLatestAsync(ServiceCallback<Map<String, RecordSet>> callback);

    /**
     * The synchronous synchronizeNurseMedCheck forwards its device id as configKey and its calls
     * map as settings.
     */
    Map<String, RecordSet> updateSettings(String configKey, Map<String, Object> settings) throws ServiceException, Exception;

    /**
     * addEvolution forwards its 24 arguments a to x to these 24 parameters one for one, so
     * reordering either list changes what the server receives.
     */
    Map<String, RecordSet> searchAdvanced(int type, Date startDate, Date endDate, long anchorId, long toId, long fromValue, String category, int flagA, int flagB, long token, String code, int subtype, String header, int scope, int limit, ArrayList<Long> tags, Date issuedDate, ArrayList<Long> relatedIds, long employeeId, long officeId, HashMap<String, String> meta, ArrayList<String> tagsA, ArrayList<String> tagsB, String region) throws ServiceException, IOException;

    /**
     * getEvolutions(long, Date, callback) lands here with the admission id as syncId.
     */
    void syncAsync(long syncId, Date refDate, ServiceCallback<Map<String, RecordSet>> callback);

    /**
     * getEvolution passes its evolution id here.
     */
    void loadDetailAsync(long recordId, ServiceCallback<Map<String, RecordSet>> callback);

    /**
     * Both getAddEvolutionFormData and loadAddEvolutionDataAsync forward the admission id here.
     */
    void cancelAsync(long recordId, ServiceCallback<Map<String, RecordSet>> callback);

    /**
     * Ten-argument overload returning record sets; updateEvolution forwards here. The five- and
     * two-argument uploadFile defaults below differ in arity and return Map<String, Long> instead.
     */
    Map<String, RecordSet> uploadFile(String category, long subjectId, long bizTypeId, long orderId, long faceId, String issuedTo, long loginId, HashMap<String, String> tags, ArrayList<String> assets, ArrayList<String> signature) throws ServiceException, IOException;

    /**
     * The six-argument execProfCheckin maps profile to pubId, idUser to region, geoPat to orderNo,
     * geoProf to status, tolerance to amount and idAdmission to startDate.
     */
    Map<String, RecordSet> createDraft(String pubId, String region, String orderNo, String status, double amount, long startDate) throws ServiceException, Exception;

    /**
     * getSessionId returns this value.
     */
    String getAccessToken();

    /**
     * execProfCheckinContingency forwards here, its timeStamp arriving as sla and its contingency
     * string as type.
     */
    Map<String, RecordSet> publishRecord(String pubId, String region, String orderNo, String status, double amount, long startDate, Date sla, String type) throws ServiceException, Exception;

    /**
     * The two-date getMySchedule forwards minDate and maxDate here as fromDate and toDate.
     */
    void fetchDateRangeAsync(Date fromDate, Date toDate, ServiceCallback<Map<String, RecordSet>> callback);

    /**
     * getIwTemplateByIdText passes p, d and i here as the three longs in that order.
     */
    void fetchWindowAsync(long startDate1, long startDate2, long startDate3, ServiceCallback<Map<String, RecordSet>> callback);

    /**
     * The five-argument execIwService forwards project, className and service as the three
     * strings, params as amount and its timeout as currency.
     */
    Map<String, RecordSet> sendMessage(String propertyId, String targetId, String sessionId, Map<String, Object> amount, int currency) throws ServiceException;

    /**
     * Both execute and the four-argument execIwService reach this method: project becomes
     * providerId, className avtarUrl, service senderName and params recordSet.
     */
    Map<String, RecordSet> postRequest(String providerId, String avtarUrl, String senderName, Map<String, Object> recordSet) throws ServiceException;

    /**
     * Both callback forms, execIwService and call, end here with the same argument order as
     * postRequest.
     */
    void sendMessageAsync(String propertyId, String sellerId, String author, Map<String, Object> upload, ServiceCallback<Map<String, RecordSet>> callback);

    /**
     * updCleanEvent passes a, b, c and d here in order, c being the int.
     */
    Map<String, RecordSet> fetchPage(long groupId, long orderDurationId, int pageProperties2, long pageServerId) throws ServiceException;

    /**
     * getEvolutions(long, callback) forwards the admission id here.
     */
    void deleteAsync(long recordId, ServiceCallback<Map<String, RecordSet>> callback);

    /**
     * getEvolutions(long, Date, int, callback) lands here, so regType arrives as pageSize.
     */
    void fetchHistoryAsync(long recordId, Date refDate, int pageSize, ServiceCallback<Map<String, RecordSet>> callback);

    /**
     * The seven-argument execProfCheckinNurseMedCheck forwards here, its tolerance becoming
     * newMaxAmount and idAdmission customerId.
     */
    Map<String, RecordSet> updateRecordDetails(String headline, String propertyId, String status, String note, double newMaxAmount, long customerId, Date dueDate) throws ServiceException, Exception;

    /**
     * The four-string signStandardPdf forwards here, so a, b, c and d arrive as email, password,
     * deviceId and token.
     */
    Map<String, RecordSet> login(String email, String password, String deviceId, String token) throws ServiceException, Exception;

    /**
     * getEvolutions(long, int, callback) lands here with the admission id as typeId and regType as
     * pageSize.
     */
    void fetchPageAsync(long typeId, int pageSize, ServiceCallback<Map<String, RecordSet>> callback);

    /**
     * getSummarySheet with a callback uses this, which is separate from the synchronous
     * getSummarySheetSync.
     */
    void fetchByIdAsync(long recordId, ServiceCallback<Map<String, RecordSet>> callback);

    /**
     * getConfigDataNurseMedCheck and getNurseMedCheckConfig both pass the professional code here.
     */
    Map<String, RecordSet> fetchByName(String categoryName) throws ServiceException, Exception;

    /**
     * lookupPatientId returns this count; neither declares a checked exception.
     */
    long countItems(String query);

    /**
     * execProfCheckout maps id to customerId, profile to pubId, geoPat to region, tolerance to
     * amount, idAdmission to startDate and timeStamp to endDate.
     */
    Map<String, RecordSet> createOrder(long customerId, String pubId, String region, double amount, long startDate, Date endDate) throws ServiceException, Exception;

    /**
     * The seven-argument execProfCheckin forwards here, so its geoPat string lands in the String
     * amount parameter and tolerance in qty.
     */
    Map<String, RecordSet> createRecord(String pubId, String region, String amount, String status, double qty, long orderDate, Date extra) throws ServiceException, Exception;

    Map<String, RecordSet> saveRecordSet(RecordSet recordSet) throws ServiceException, Exception;

    /**
     * comparePersonPhoto passes the photo path as headline and the person id as filterKey.
     */
    Map<String, RecordSet> searchByTitle(String headline, String filterKey) throws ServiceException, IOException;

    /**
     * Six upload defaults end here (uploadFile twice, uploadImage, uploadFiles, uploadDocument,
     * queryIds, e), passing profile, reference id, reference type, variable name and path into
     * these five slots in order.
     */
    Map<String, Long> countByCategory(String propertyId, long orderDate, long toDate, String region, String status) throws ServiceException, IOException;

    Map<String, RecordSet> submitRecordSetDraft(RecordSet recordSet) throws ServiceException, Exception;

    /**
     * The three ten-argument admission defaults forward here unchanged, so status lands in
     * depositAccount and idHealthProvider in pubId.
     */
    Map<String, RecordSet> fetchByFilters(String depositAccount, String sellerId, String role, String token, String status, String searchKeyword, String sortField, String city, String type, String pubId) throws ServiceException;

    /**
     * getProfShifts passes its boxed professional id here, null included.
     */
    void loadByIdAsync(Long recordId, ServiceCallback<Map<String, RecordSet>> callback);

    /**
     * clearCache returns this result.
     */
    Map<String, RecordSet> fetchDefault() throws ServiceException;

    /**
     * Both lookupFile and countById return this value for the person id.
     */
    long getLastUpdated(long recordId);

    /**
     * setDebugOff returns this result.
     */
    Map<String, RecordSet> fetchCurrent() throws ServiceException;

    Map<String, Long> countByPeriod(String dateFrom, String dateTo) throws ServiceException, IOException;

    /**
     * getEvolutions with a list of ids forwards the list here unchanged.
     */
    void fetchBatchAsync(ArrayList<Long> ids, ServiceCallback<Map<String, RecordSet>> callback);

    /**
     * The three-string signStandardPdf forwards here; fetchByCodeAndType has the same shape but
     * declares only ServiceException.
     */
    Map<String, RecordSet> fetchByCode(String code, String type, String status) throws ServiceException, Exception;

    /**
     * execReportToPdfDoc passes a, b, c, d and e here in order.
     */
    boolean checkStatus(long orderId, long typeId, int fromState, int toState, String userId) throws ServiceException, Exception;

    /**
     * getBaseUrl returns this value.
     */
    String getRefreshToken();

    /**
     * execProfCheckoutNurseMedCheck passes its id as anchorId and its date as refDate.
     */
    Map<String, RecordSet> fetchSince(long anchorId, Date refDate) throws ServiceException, Exception;

    /**
     * setDebugOn returns this result.
     */
    Map<String, RecordSet> fetchAllActive() throws ServiceException;

    /**
     * setPatientGeoLocation forwards its three strings here.
     */
    Map<String, RecordSet> fetchByCodeAndType(String code, String type, String status) throws ServiceException;

    Map<String, RecordSet> fetchAllRecords() throws ServiceException;

    long resolveId(String key, String type, String value) throws ServiceException, IOException;

    /**
     * execConsistPluggedFunctionSync forwards here, so idText, idTemplate, idPatient and
     * idAdmission arrive as firstName, lastName, email and password.
     */
    Map<String, String> submitForm(String firstName, String lastName, String email, String password, HashMap<String, String> form) throws ServiceException;

    /**
     * execPluggedFunctionAsync forwards its seven arguments here in order.
     */
    void submitFormAsync(String firstName, String lastName, String email, String password, String extra, HashMap<String, String> form, ServiceCallback<Map<String, RecordSet>> callback);

    /**
     * findPatients passes the department id here as keyword.
     */
    Map<String, RecordSet> fetchByKeyword(String keyword) throws ServiceException;

    // ------------------------------------------------------------------------------------------
    // The rest of the client, added with the stand-in's transport. The three clients were written
    // under different names for the same calls: the methods above and the abstract ones below are
    // the canonical names (IwRestClient's); the default methods are the other names the screens and
    // the two offline callers use, each handing on to its canonical method.

    Map<String, RecordSet> fetchAdmissions() throws ServiceException;

    /**
     * saveRecords forwards its record set here.
     */
    Map<String, RecordSet> addTeleconsult(RecordSet rsTeleconsult) throws ServiceException, Exception;

    /**
     * executeQuery forwards its filter record set here.
     */
    Map<String, RecordSet> getEventCheckMonit(RecordSet rsFilter) throws ServiceException, Exception;

    /**
     * The one-letter default F forwards here.
     */
    Map<String, RecordSet> updateClothingLocation(RecordSet rsClothingList) throws ServiceException, Exception;

    /**
     * execute(RecordSet) forwards here; it is picked over the four-argument execute by its
     * parameter list.
     */
    Map<String, RecordSet> updateBelongingsLocation(RecordSet rsInput) throws ServiceException, Exception;

    /** Uploads a patient photo file and links it to the person; returns the saved image id. */
    long countByStatus(String patientId, String requesterKey, String filePath) throws ServiceException, IOException;

    /** The unsigned PDF of a document (GET documents/getPdfDocument/id). */
    byte[] downloadImage(long documentId) throws ServiceException, Exception;

    /** The user's reports (GET system/reports, rsReports). */
    void refreshAsync(ServiceCallback<Map<String, RecordSet>> callback);

    // ---- generic service execution (directExecution/execute with _projectName/_className/_serviceName)

    /** Runs a named service and waits; the reply's record sets by name (a HashMap, read with a cast). */
    default HashMap execute(String project, String className, String service, Map<String, Object> params) throws ServiceException {
        // Copies postRequest's reply into a new HashMap, so changes a caller makes to the result
        // do not touch the map the implementation returned. The HashMap copy constructor throws
        // NullPointerException if postRequest returns null.
        return new HashMap<String, RecordSet>(postRequest(project, className, service, params));
    }

    /**
     * call, invoke, callService, request and b all go through execute, so each also returns a
     * fresh copy.
     */
    default HashMap call(String project, String className, String service, Map<String, Object> params) throws ServiceException { return execute(project, className, service, params); }

    default HashMap invoke(String project, String className, String service, Map<String, Object> params) throws ServiceException { return execute(project, className, service, params); }

    default HashMap callService(String project, String className, String service, Map<String, Object> params) throws ServiceException { return execute(project, className, service, params); }

    default HashMap request(String project, String className, String service, Map<String, Object> params) throws ServiceException { return execute(project, className, service, params); }

    default HashMap b(String project, String className, String service, Map<String, Object> params) throws ServiceException { return execute(project, className, service, params); }

    /**
     * Unlike execute, returns postRequest's map itself, without copying.
     */
    default Map<String, RecordSet> execIwService(String project, String className, String service, Map<String, Object> params) throws ServiceException { return postRequest(project, className, service, params); }

    /**
     * The timeout arrives at sendMessage as its int currency parameter.
     */
    default Map<String, RecordSet> execIwService(String project, String className, String service, Map<String, Object> params, int timeout) throws ServiceException { return sendMessage(project, className, service, params, timeout); }

    /**
     * Declares no checked exception because sendMessageAsync declares none.
     */
    default void execIwService(String project, String className, String service, Map<String, Object> params, ServiceCallback<Map<String, RecordSet>> callback) { sendMessageAsync(project, className, service, params, callback); }

    /**
     * Picked over the four-argument call when a callback is passed; it goes to sendMessageAsync,
     * not execute.
     */
    default void call(String project, String className, String service, Map<String, Object> params, ServiceCallback<Map<String, RecordSet>> callback) { sendMessageAsync(project, className, service, params, callback); }

    // ---- reads

    default Map<String, RecordSet> getAdmissions() throws ServiceException { return fetchAdmissions(); }

    /**
     * Same name as the no-argument getAdmissions but a different target, loadAllRecords.
     */
    default void getAdmissions(ServiceCallback<Map<String, RecordSet>> callback) { loadAllRecords(callback); }

    /** The admissions as last read (offline: from the device's cache). */
    default Map<String, RecordSet> getRecordSets() throws ServiceException { return fetchAdmissions(); }

    /**
     * Same forwarding as queryPatients.
     */
    default Map<String, RecordSet> searchPatients(String status, String idAdmission, String patientName, boolean mobile) throws ServiceException { return searchRecords(status, idAdmission, patientName, mobile); }

    default Map<String, RecordSet> queryPatients(String status, String idAdmission, String patientName, boolean mobile) throws ServiceException { return searchRecords(status, idAdmission, patientName, mobile); }

    /**
     * The department id goes to fetchByKeyword as a plain keyword.
     */
    default Map<String, RecordSet> findPatients(String idDepartment) throws ServiceException { return fetchByKeyword(idDepartment); }

    /**
     * getAutocompleteData, searchAdmissions and queryAdmissions forward identically to
     * fetchByFilters.
     */
    default Map<String, RecordSet> getAutocompleteData(String status, String idAdmission, String idContract, String patientName, String carePlanRegister, String onlyMyEnroll, String idProfessional, String qrCode, String zoneCode, String idHealthProvider) throws ServiceException {
        return fetchByFilters(status, idAdmission, idContract, patientName, carePlanRegister, onlyMyEnroll, idProfessional, qrCode, zoneCode, idHealthProvider);
    }

    default Map<String, RecordSet> searchAdmissions(String status, String idAdmission, String idContract, String patientName, String carePlanRegister, String onlyMyEnroll, String idProfessional, String qrCode, String zoneCode, String idHealthProvider) throws ServiceException {
        return fetchByFilters(status, idAdmission, idContract, patientName, carePlanRegister, onlyMyEnroll, idProfessional, qrCode, zoneCode, idHealthProvider);
    }

    default Map<String, RecordSet> queryAdmissions(String status, String idAdmission, String idContract, String patientName, String carePlanRegister, String onlyMyEnroll, String idProfessional, String qrCode, String zoneCode, String idHealthProvider) throws ServiceException {
        return fetchByFilters(status, idAdmission, idContract, patientName, carePlanRegister, onlyMyEnroll, idProfessional, qrCode, zoneCode, idHealthProvider);
    }

    /**
     * Goes to the callback-based fetchByIdAsync; loadRecord uses getSummarySheetSync instead.
     */
    default void getSummarySheet(long idAdmission, ServiceCallback<Map<String, RecordSet>> callback) { fetchByIdAsync(idAdmission, callback); }

    /**
     * Chosen by overload resolution on the parameter list; this form goes to deleteAsync.
     */
    default void getEvolutions(long idAdmission, ServiceCallback<Map<String, RecordSet>> callback) { deleteAsync(idAdmission, callback); }

    /**
     * The int regType makes this overload distinct from the Date forms.
     */
    default void getEvolutions(long idAdmission, int regType, ServiceCallback<Map<String, RecordSet>> callback) { fetchPageAsync(idAdmission, regType, callback); }

    /**
     * The Date form without a type goes to syncAsync.
     */
    default void getEvolutions(long idAdmission, Date dateMin, ServiceCallback<Map<String, RecordSet>> callback) { syncAsync(idAdmission, dateMin, callback); }

    /**
     * Adds regType to the previous form and goes to fetchHistoryAsync instead.
     */
    default void getEvolutions(long idAdmission, Date dateMin, int regType, ServiceCallback<Map<String, RecordSet>> callback) { fetchHistoryAsync(idAdmission, dateMin, regType, callback); }

    /**
     * Forwards to fetchRangeAsync in order.
     */
    default void getEvolutions(long idAdmission, long idPatient, int regType, Date startDate, Date endDate, ServiceCallback<Map<String, RecordSet>> callback) { fetchRangeAsync(idAdmission, idPatient, regType, startDate, endDate, callback); }

    /**
     * Forwards the id list to fetchBatchAsync.
     */
    default void getEvolutions(ArrayList<Long> idEvolutions, ServiceCallback<Map<String, RecordSet>> callback) { fetchBatchAsync(idEvolutions, callback); }

    /**
     * Forwards to loadDetailAsync.
     */
    default void getEvolution(long idEvolution, ServiceCallback<Map<String, RecordSet>> callback) { loadDetailAsync(idEvolution, callback); }

    /**
     * Same target as loadAddEvolutionDataAsync.
     */
    default void getAddEvolutionFormData(long idAdmission, ServiceCallback<Map<String, RecordSet>> callback) { cancelAsync(idAdmission, callback); }

    default void loadAddEvolutionDataAsync(long idAdmission, ServiceCallback<Map<String, RecordSet>> callback) { cancelAsync(idAdmission, callback); }

    /**
     * p, d and i pass through in order.
     */
    default void getIwTemplateByIdText(long p, long d, long i, ServiceCallback<Map<String, RecordSet>> callback) { fetchWindowAsync(p, d, i, callback); }

    /**
     * One date goes to fetchSinceAsync.
     */
    default void getMySchedule(Date minDate, ServiceCallback<Map<String, RecordSet>> callback) { fetchSinceAsync(minDate, callback); }

    default void getMySchedule(Date minDate, Date maxDate, ServiceCallback<Map<String, RecordSet>> callback) { fetchDateRangeAsync(minDate, maxDate, callback); }

    /**
     * The boxed id goes to loadByIdAsync without unboxing.
     */
    default void getProfShifts(Long idProfessional, ServiceCallback<Map<String, RecordSet>> callback) { loadByIdAsync(idProfessional, callback); }

    /**
     * getIndicatorComments, loadById and getProfessionalShifts share one target, fetchById.
     */
    default Map<String, RecordSet> getIndicatorComments(Long idProfessional) throws ServiceException { return fetchById(idProfessional); }

    default Map<String, RecordSet> loadById(Long idProfessional) throws ServiceException { return fetchById(idProfessional); }

    default Map<String, RecordSet> getProfessionalShifts(Long idProfessional) throws ServiceException { return fetchById(idProfessional); }

    /**
     * Forwards to listComments.
     */
    default ArrayList<Comment> getCommentList(long idAgenda) throws ServiceException { return listComments(idAgenda); }

    /**
     * loadUserData and loadAllAsync both go to refreshAsync.
     */
    default void loadUserData(ServiceCallback<Map<String, RecordSet>> callback) { refreshAsync(callback); }

    default void loadAllAsync(ServiceCallback<Map<String, RecordSet>> callback) { refreshAsync(callback); }

    /**
     * Shares its target, fetchByName, with getNurseMedCheckConfig.
     */
    default Map<String, RecordSet> getConfigDataNurseMedCheck(String profCode) throws ServiceException, Exception { return fetchByName(profCode); }

    default Map<String, RecordSet> getNurseMedCheckConfig(String profCode) throws ServiceException, Exception { return fetchByName(profCode); }

    /**
     * The callback-free form goes to updateSettings; the next overload goes to pushAsync.
     */
    default Map<String, RecordSet> synchronizeNurseMedCheck(String deviceId, Map<String, Object> calls) throws ServiceException, Exception { return updateSettings(deviceId, calls); }

    /**
     * Declares checked exceptions even though pushAsync is the only call.
     */
    default void synchronizeNurseMedCheck(String deviceId, Map<String, Object> calls, ServiceCallback<Map<String, RecordSet>> callback) throws ServiceException, Exception { pushAsync(deviceId, calls, callback); }

    /**
     * Returns the Map<String, String> that submitForm gives back.
     */
    default Map<String, String> execConsistPluggedFunctionSync(String idText, String idTemplate, String idPatient, String idAdmission, HashMap<String, String> args) throws ServiceException { return submitForm(idText, idTemplate, idPatient, idAdmission, args); }

    /**
     * funcName lands in submitFormAsync's email slot.
     */
    default void execPluggedFunctionAsync(String idText, String idTemplate, String funcName, String idPatient, String idAdmission, HashMap<String, String> args, ServiceCallback<Map<String, RecordSet>> callback) { submitFormAsync(idText, idTemplate, funcName, idPatient, idAdmission, args, callback); }

    // ---- check-in / check-out

    default Map<String, RecordSet> execProfCheckin(String profile, String idUser, String geoPat, String geoProf, double tolerance, long idAdmission, Date timeStamp) throws ServiceException, Exception { return createRecord(profile, idUser, geoPat, geoProf, tolerance, idAdmission, timeStamp); }

    /**
     * The overload without a timestamp goes to createDraft; the seven-argument one goes to
     * createRecord.
     */
    default Map<String, RecordSet> execProfCheckin(String profile, String idUser, String geoPat, String geoProf, double tolerance, long idAdmission) throws ServiceException, Exception { return createDraft(profile, idUser, geoPat, geoProf, tolerance, idAdmission); }

    /**
     * The contingency string is the extra eighth argument, sent as publishRecord's type.
     */
    default Map<String, RecordSet> execProfCheckinContingency(String profile, String idUser, String geoPat, String geoProf, double tolerance, long idAdmission, Date timeStamp, String contingency) throws ServiceException, Exception { return publishRecord(profile, idUser, geoPat, geoProf, tolerance, idAdmission, timeStamp, contingency); }

    /**
     * Forwards to createOrder.
     */
    default Map<String, RecordSet> execProfCheckout(long id, String profile, String geoPat, double tolerance, long idAdmission, Date timeStamp) throws ServiceException, Exception { return createOrder(id, profile, geoPat, tolerance, idAdmission, timeStamp); }

    /**
     * Forwards to fetchByOwner.
     */
    default Map<String, RecordSet> execProfCheckoutInformed(long idAdmission, String profile, Date date, long id) throws ServiceException, Exception { return fetchByOwner(idAdmission, profile, date, id); }

    /**
     * The seven-argument overload goes to updateRecordDetails, the three-argument one to
     * fetchByNameAndTime.
     */
    default Map<String, RecordSet> execProfCheckinNurseMedCheck(String profile, String idUser, String geoPat, String geoProf, double tolerance, long idAdmission, Date timeStamp) throws ServiceException, Exception { return updateRecordDetails(profile, idUser, geoPat, geoProf, tolerance, idAdmission, timeStamp); }

    /**
     * Same target and arguments as checkinNurseMedCheck.
     */
    default Map<String, RecordSet> execProfCheckinNurseMedCheck(String profCode, long idAdmission, Date date) throws ServiceException, Exception { return fetchByNameAndTime(profCode, idAdmission, date); }

    default Map<String, RecordSet> checkinNurseMedCheck(String profCode, long idAdmission, Date date) throws ServiceException, Exception { return fetchByNameAndTime(profCode, idAdmission, date); }

    /**
     * Forwards to fetchSince.
     */
    default Map<String, RecordSet> execProfCheckoutNurseMedCheck(long id, Date date) throws ServiceException, Exception { return fetchSince(id, date); }

    /**
     * Forwards to fetchByIds.
     */
    default Map<String, RecordSet> setPatientGeoLocationEditCtrHist(long a, long b, long c, String d, String e, String f) throws ServiceException { return fetchByIds(a, b, c, d, e, f); }

    /**
     * Forwards to fetchByCodeAndType.
     */
    default Map<String, RecordSet> setPatientGeoLocation(String a, String b, String c) throws ServiceException { return fetchByCodeAndType(a, b, c); }

    /**
     * Forwards to fetchPage.
     */
    default Map<String, RecordSet> updCleanEvent(long a, long b, int c, long d) throws ServiceException { return fetchPage(a, b, c, d); }

    // ---- record-set writes under the screens' names

    default Map<String, RecordSet> F(RecordSet rsClothingList) throws ServiceException, Exception { return updateClothingLocation(rsClothingList); }

    /**
     * Distinct from the four-argument execute by parameter type.
     */
    default Map<String, RecordSet> execute(RecordSet rsInput) throws ServiceException, Exception { return updateBelongingsLocation(rsInput); }

    /**
     * Forwards to getEventCheckMonit.
     */
    default Map<String, RecordSet> executeQuery(RecordSet rsFilter) throws ServiceException, Exception { return getEventCheckMonit(rsFilter); }

    /**
     * Forwards to addTeleconsult.
     */
    default Map<String, RecordSet> saveRecords(RecordSet rsTeleconsult) throws ServiceException, Exception { return addTeleconsult(rsTeleconsult); }

    // ---- documents, reports, photos, uploads

    default byte[] getSignedPdfDocument(long id) throws ServiceException, Exception { return downloadData(id); }

    /**
     * getPdfDocument and downloadPdfDocument share downloadImage; the signed variant uses
     * downloadData.
     */
    default byte[] getPdfDocument(long id) throws ServiceException, Exception { return downloadImage(id); }

    default byte[] downloadPdfDocument(long id) throws ServiceException, Exception { return downloadImage(id); }

    /**
     * The boolean comes straight from isAllowed, which all four report names share.
     */
    default boolean execReport(long idReport, long idReference, String fileName) throws ServiceException, Exception { return isAllowed(idReport, idReference, fileName); }

    default boolean generateReport(long idReport, long idReference, String fileName) throws ServiceException, Exception { return isAllowed(idReport, idReference, fileName); }

    default boolean runReport(long idReport, long idReference, String fileName) throws ServiceException, Exception { return isAllowed(idReport, idReference, fileName); }

    default boolean downloadReport(long idReport, long idReference, String fileName) throws ServiceException, Exception { return isAllowed(idReport, idReference, fileName); }

    /**
     * The ints c and d arrive as fromState and toState.
     */
    default boolean execReportToPdfDoc(long a, long b, int c, int d, String e) throws ServiceException, Exception { return checkStatus(a, b, c, d, e); }

    /**
     * Overloaded by arity: three strings go to fetchByCode, four to login.
     */
    default Map<String, RecordSet> signStandardPdf(String a, String b, String c) throws ServiceException, Exception { return fetchByCode(a, b, c); }

    default Map<String, RecordSet> signStandardPdf(String a, String b, String c, String d) throws ServiceException, Exception { return login(a, b, c, d); }

    /**
     * Forwards to searchByTitle.
     */
    default Map<String, RecordSet> comparePersonPhoto(String newPhotoPath, String idPerson) throws ServiceException, IOException { return searchByTitle(newPhotoPath, idPerson); }

    /**
     * The returned long is countByStatus's result.
     */
    default long uploadPatientPhoto(String a, String b, String c) throws ServiceException, IOException { return countByStatus(a, b, c); }

    /**
     * Forwards to countItems and declares no checked exception.
     */
    default long lookupPatientId(String idPatient) { return countItems(idPatient); }

    /**
     * Same target as countById.
     */
    default long lookupFile(long idPerson) { return getLastUpdated(idPerson); }

    default long countById(long idPerson) { return getLastUpdated(idPerson); }

    /** Uploads one file (multipart evolutions/uploadFiles); returns part name to saved id. */
    default Map<String, Long> uploadFile(String profile, long idReference, long referenceType, String variableName, String filePath) throws ServiceException, IOException { return countByCategory(profile, idReference, referenceType, variableName, filePath); }

    /** Uploads a document file of a record (attachment reference type 12) to this server's profile. */
    default Map<String, Long> uploadFile(long idReference, String filePath) throws ServiceException, IOException {
        // Takes the text after the last '/': "/sdcard/docs/scan.pdf" has its last slash at index
        // 12, giving "scan.pdf". With no slash, lastIndexOf gives -1, so the whole path is kept; a
        // null path throws NullPointerException.
        String name = filePath.substring(filePath.lastIndexOf('/') + 1);
        // Passes the profile as propertyId, idReference as orderDate, 12 as toDate, the name as
        // region and the path as status.
        return countByCategory(getServiceConfig().getProfile(), idReference, 12L, name, filePath);
    }

    /**
     * Identical forwarding to the five-argument uploadFile.
     */
    default Map<String, Long> uploadImage(String profile, long idReference, long referenceType, String variableName, String filePath) throws ServiceException, IOException { return countByCategory(profile, idReference, referenceType, variableName, filePath); }

    /**
     * Identical forwarding to uploadImage.
     */
    default Map<String, Long> uploadFiles(String profile, long idReference, long referenceType, String variableName, String filePath) throws ServiceException, IOException { return countByCategory(profile, idReference, referenceType, variableName, filePath); }

    /**
     * Identical forwarding to uploadFiles.
     */
    default Map<String, Long> uploadDocument(String profile, long idReference, long referenceType, String variableName, String filePath) throws ServiceException, IOException { return countByCategory(profile, idReference, referenceType, variableName, filePath); }

    /**
     * Identical forwarding to uploadDocument.
     */
    default Map<String, Long> queryIds(String profile, long idReference, long referenceType, String variableName, String filePath) throws ServiceException, IOException { return countByCategory(profile, idReference, referenceType, variableName, filePath); }

    /**
     * Identical forwarding to queryIds.
     */
    default Map<String, Long> e(String profile, long idReference, long referenceType, String variableName, String filePath) throws ServiceException, IOException { return countByCategory(profile, idReference, referenceType, variableName, filePath); }

    /**
     * Resolves to the ten-argument uploadFile by arity and forwards a to j in order.
     */
    default Map<String, RecordSet> updateEvolution(String a, long b, long c, long d, long e, String f, long g, HashMap<String, String> h, ArrayList<String> i, ArrayList<String> j) throws ServiceException, IOException { return uploadFile(a, b, c, d, e, f, g, h, i, j); }

    /**
     * Its 24 arguments map one for one onto searchAdvanced.
     */
    default Map<String, RecordSet> addEvolution(int a, Date b, Date c, long d, long e, long f, String g, int h, int i, long j, String k, int l, String m, int n, int o, ArrayList<Long> p, Date q, ArrayList<Long> r, long s, long t, HashMap<String, String> u, ArrayList<String> v, ArrayList<String> w, String x) throws ServiceException, IOException {
        return searchAdvanced(a, b, c, d, e, f, g, h, i, j, k, l, m, n, o, p, q, r, s, t, u, v, w, x);
    }

    // ---- system

    default Map<String, RecordSet> setDebugOn() throws ServiceException { return fetchAllActive(); }

    default Map<String, RecordSet> setDebugOff() throws ServiceException { return fetchCurrent(); }

    default Map<String, RecordSet> clearCache() throws ServiceException { return fetchDefault(); }

    /** Loads the summary sheet of an admission, so that the device keeps it for offline reading. */
    default void loadRecord(long idAdmission) throws ServiceException {
        // Discards the returned record sets; only a thrown ServiceException reaches the caller.
        getSummarySheetSync(idAdmission);
    }

    /** The summary sheet of an admission (medicalRecord/summarySheet/byIdAdmission). */
    Map<String, RecordSet> getSummarySheetSync(long idAdmission) throws ServiceException;

    // ---- session, user and server under the screens' names

    default String getSessionId() { return getAccessToken(); }

    /** The REST base of the server: protocol://host[:port]/IwRestAPI/ws. */
    default String getBaseUrl() { return getRefreshToken(); }

    /** The IwCareIdle token of the session (sent as a header). */
    default String getCareIdle() { return getSession().getIdle(); }

    /**
     * getConfig, getServerConfig and getServer return the same object.
     */
    default ServerConfig getConfig() { return getServiceConfig(); }

    default ServerConfig getServerConfig() { return getServiceConfig(); }

    default ServerConfig getServer() { return getServiceConfig(); }

    /**
     * Each of the UserSession accessors from here on returns getSession's result unchanged.
     */
    default UserSession getUserData() { return getSession(); }

    default UserSession getUserProfile() { return getSession(); }

    default UserSession getContext() { return getSession(); }

    default UserSession getConnection() { return getSession(); }

    default UserSession getSettings() { return getSession(); }

    default UserSession getAccount() { return getSession(); }

    default UserSession getAuth() { return getSession(); }

    default UserSession getCredentials() { return getSession(); }

    default UserSession getClient() { return getSession(); }

    default UserSession getSessionInfo() { return getSession(); }

    default UserSession getUserContext() { return getSession(); }

    default UserSession getLoggedUser() { return getSession(); }

    default UserSession getManager() { return getSession(); }

    default UserSession getMetadata() { return getSession(); }

    default UserSession getDataSource() { return getSession(); }

    default UserSession getDatabase() { return getSession(); }

    default UserSession getScanner() { return getSession(); }

    default UserSession getRepository() { return getSession(); }

    /**
     * u and K also just return getSession.
     */
    default UserSession u() { return getSession(); }

    default UserSession K() { return getSession(); }

    /**
     * Throws NullPointerException when getSession returns null.
     */
    default UserRecord getUser() { return getSession().getUser(); }

    /**
     * Adds no logic of its own beyond getUser.
     */
    default UserRecord getCurrentUser() { return getUser(); }

}
