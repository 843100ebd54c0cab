package api;

import app.model.Comment;
import app.model.ServerConfig;
import app.model.UserSession;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

// Backend operations; the asynchronous variants deliver their results through the given callback.
public interface ApiClient {

    /**
     * Declaring Exception alongside ServiceException means callers must catch Exception anyway.
     * The same holds for every method below that lists both.
     */
    boolean isAllowed(long userId, long recordSetId, String action) throws ServiceException, Exception;

    UserSession getSession();

    Map<String, RecordSet> submitRecordSet(RecordSet recordSet) throws ServiceException, Exception;

    ServerConfig getServiceConfig();

    /**
     * This is the only callback-based method with checked exceptions, so it can fail at the call
     * itself as well as through the callback.
     */
    void pushAsync(String event, Map<String, Object> data, ResponseCallback<Map<String, RecordSet>> callback) throws ServiceException, Exception;

    /**
     * The id is a boxed Long, so null is a possible argument here, unlike the primitive long in
     * fetchByIdAsync.
     */
    Map<String, RecordSet> fetchById(Long id) throws ServiceException;

    Map<String, RecordSet> fetchByOwner(long userId, String sortBy, Date refDate, long offset) throws ServiceException, Exception;

    Map<String, RecordSet> fetchByNameAndTime(String fileNumber, long id, Date issueDate) throws ServiceException, Exception;

    Map<String, RecordSet> fetchByIds(long pubId, long bizId, long ownerId, String extra, String keyword, String value) throws ServiceException;

    Map<String, RecordSet> uploadRecordSet(RecordSet recordSet) throws ServiceException, Exception;

    /**
     * No checked exceptions are declared, so failures can only arrive through the callback or as
     * unchecked exceptions. The same holds for the other asynchronous methods except pushAsync.
     */
    void loadAllRecords(ResponseCallback<Map<String, RecordSet>> callback);

    byte[] downloadData(long recordId) throws ServiceException, Exception;

    byte[] downloadFile(long recordId) throws ServiceException, Exception;

    void fetchRangeAsync(long startId, long endId, int pageSize, Date fromDate, Date toDate, ResponseCallback<Map<String, RecordSet>> callback);

    ArrayList<Comment> listComments(long recordId) throws ServiceException;

    void fetchSinceAsync(Date refDate, ResponseCallback<Map<String, RecordSet>> callback);

    Map<String, RecordSet> searchRecords(String query, String filterKey, String filterValue, boolean fuzzy) throws ServiceException;

    void fetchLatestAsync(ResponseCallback<Map<String, RecordSet>> callback);

    Map<String, RecordSet> updateSettings(String configKey, Map<String, Object> settings) throws ServiceException, Exception;

    /**
     * The collection parameters are concrete ArrayList and HashMap types, so callers cannot pass
     * other List or Map implementations.
     */
    Map<String, RecordSet> searchAdvanced(int type, Date startDate, Date endDate, long anchorId, long toId, long fromValue, String category, int flagA, int flagB, long token, String code, int subtype, String header, int scope, int limit, ArrayList<Long> tags, Date issuedDate, ArrayList<Long> relatedIds, long employeeId, long officeId, HashMap<String, String> meta, ArrayList<String> tagsA, ArrayList<String> tagsB, String region) throws ServiceException, IOException;

    void syncAsync(long syncId, Date refDate, ResponseCallback<Map<String, RecordSet>> callback);

    void loadDetailAsync(long recordId, ResponseCallback<Map<String, RecordSet>> callback);

    void cancelAsync(long recordId, ResponseCallback<Map<String, RecordSet>> callback);

    Map<String, RecordSet> uploadFile(String category, long subjectId, long bizTypeId, long orderId, long faceId, String issuedTo, long loginId, HashMap<String, String> tags, ArrayList<String> assets, ArrayList<String> signature) throws ServiceException, IOException;

    /**
     * The first six parameters match publishRecord, which adds only sla and type.
     */
    Map<String, RecordSet> createDraft(String pubId, String region, String orderNo, String status, double amount, long startDate) throws ServiceException, Exception;

    String getAccessToken();

    Map<String, RecordSet> publishRecord(String pubId, String region, String orderNo, String status, double amount, long startDate, Date sla, String type) throws ServiceException, Exception;

    void fetchDateRangeAsync(Date fromDate, Date toDate, ResponseCallback<Map<String, RecordSet>> callback);

    /**
     * The three start values are plain long numbers rather than Date objects, unlike
     * fetchDateRangeAsync.
     */
    void fetchWindowAsync(long startDate1, long startDate2, long startDate3, ResponseCallback<Map<String, RecordSet>> callback);

    Map<String, RecordSet> sendMessage(String propertyId, String targetId, String sessionId, Map<String, Object> amount, int currency) throws ServiceException;

    Map<String, RecordSet> postRequest(String providerId, String avtarUrl, String senderName, Map<String, Object> recordSet) throws ServiceException;

    void sendMessageAsync(String propertyId, String sellerId, String author, Map<String, Object> upload, ResponseCallback<Map<String, RecordSet>> callback);

    Map<String, RecordSet> fetchPage(long groupId, long orderDurationId, int pageProperties2, long pageServerId) throws ServiceException;

    void deleteAsync(long recordId, ResponseCallback<Map<String, RecordSet>> callback);

    void fetchHistoryAsync(long recordId, Date refDate, int pageSize, ResponseCallback<Map<String, RecordSet>> callback);

    Map<String, RecordSet> updateRecordDetails(String headline, String propertyId, String status, String note, double newMaxAmount, long customerId, Date dueDate) throws ServiceException, Exception;

    Map<String, RecordSet> login(String email, String password, String deviceId, String token) throws ServiceException, Exception;

    void fetchPageAsync(long typeId, int pageSize, ResponseCallback<Map<String, RecordSet>> callback);

    void fetchByIdAsync(long recordId, ResponseCallback<Map<String, RecordSet>> callback);

    Map<String, RecordSet> fetchByName(String categoryName) throws ServiceException, Exception;

    long countItems(String query);

    /**
     * The start is a long while the end is a Date, so the two bounds are passed in different
     * forms.
     */
    Map<String, RecordSet> createOrder(long customerId, String pubId, String region, double amount, long startDate, Date endDate) throws ServiceException, Exception;

    Map<String, RecordSet> createRecord(String pubId, String region, String amount, String status, double qty, long orderDate, Date extra) throws ServiceException, Exception;

    Map<String, RecordSet> saveRecordSet(RecordSet recordSet) throws ServiceException, Exception;

    Map<String, RecordSet> searchByTitle(String headline, String filterKey) throws ServiceException, IOException;

    /**
     * Results are counts keyed by string rather than record sets.
     */
    Map<String, Long> countByCategory(String propertyId, long orderDate, long toDate, String region, String status) throws ServiceException, IOException;

    Map<String, RecordSet> submitRecordSetDraft(RecordSet recordSet) throws ServiceException, Exception;

    Map<String, RecordSet> fetchByFilters(String depositAccount, String sellerId, String role, String token, String status, String searchKeyword, String sortField, String city, String type, String pubId) throws ServiceException;

    /**
     * The boxed Long admits null, unlike fetchByIdAsync.
     */
    void loadByIdAsync(Long recordId, ResponseCallback<Map<String, RecordSet>> callback);

    Map<String, RecordSet> fetchDefault() throws ServiceException;

    long getLastUpdated(long recordId);

    Map<String, RecordSet> fetchCurrent() throws ServiceException;

    /**
     * The period bounds are Strings here, whereas most other date parameters are Date or long.
     */
    Map<String, Long> countByPeriod(String dateFrom, String dateTo) throws ServiceException, IOException;

    void fetchBatchAsync(ArrayList<Long> ids, ResponseCallback<Map<String, RecordSet>> callback);

    /**
     * The parameters are the same as fetchByCodeAndType. Only this variant declares Exception.
     */
    Map<String, RecordSet> fetchByCode(String code, String type, String status) throws ServiceException, Exception;

    boolean checkStatus(long orderId, long typeId, int fromState, int toState, String userId) throws ServiceException, Exception;

    String getRefreshToken();

    Map<String, RecordSet> fetchSince(long anchorId, Date refDate) throws ServiceException, Exception;

    Map<String, RecordSet> fetchAllActive() throws ServiceException;

    Map<String, RecordSet> fetchByCodeAndType(String code, String type, String status) throws ServiceException;

    Map<String, RecordSet> fetchAllRecords() throws ServiceException;

    long resolveId(String key, String type, String value) throws ServiceException, IOException;

    /**
     * The synchronous form returns a string map. The asynchronous form below delivers record sets
     * and takes an extra String.
     */
    Map<String, String> submitForm(String firstName, String lastName, String email, String password, HashMap<String, String> form) throws ServiceException;

    void submitFormAsync(String firstName, String lastName, String email, String password, String extra, HashMap<String, String> form, ResponseCallback<Map<String, RecordSet>> callback);

    Map<String, RecordSet> fetchByKeyword(String keyword) throws ServiceException;

}
