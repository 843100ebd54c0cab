/*
 * Keeps a per-user offline store on top of the LocalCache store. Items recorded offline
 * (evolutions, partial evolution states, check-in and check-out entries, delivery items, QR code
 * reads) are saved under string keys built from cachePrefix, and contract PDF images are saved
 * under keys built by pdfFileName. runSync drives a full refresh: it clears the user's keys, loads
 * pending service-log input, lets a DefaultScheduleLoader fill an OfflineServiceCaller, posts the
 * pending input back and, in mode 0, runs a ResultDispatcher. syncOffline separately downloads
 * contract PDFs, either all of them or only those whose key is absent. The state shared by these
 * methods is the cache key space plus the loading flag, pendingInput and lastSyncTime.
 */
package com.iw.mobile;

import app.model.CheckinEntry;
import app.model.CheckoutEntry;
import app.model.DeliveryItem;
import app.model.Evolution;
import app.model.EvolutionPartialState;
import app.model.QrCodeRead;
import app.model.ServerConfig;
import app.schedule.DefaultScheduleLoader;
import api.IwRestClient;
import api.DataField;
import api.DataSetBuilder;
import api.ImageDownloader;
import api.OfflineServiceCaller;
import api.Record;
import api.RecordSet;
import api.ServiceCallback;
import api.ServiceError;
import api.ServiceException;
import storage.LocalCache;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class OfflineCache {

    /**
     * Created eagerly; the constructor is private, so getInstance is the only way to reach this
     * object.
     */
    private static final OfflineCache instance = new OfflineCache();

    /**
     * Start of every PDF key. clearPdfFiles, removeFilesFor, hasImagesFor and findImageKey all
     * match on this value followed by the current user key, so changing it leaves PDFs stored
     * under the old prefix unmatched.
     */
    public String pdfPrefix = "IwContractPdfFile_";
    /**
     * Service names passed to postRequest by loadPendingInput and sendPendingInput; serviceLog is
     * the parameter name under which mobileCacheService is sent.
     */
    final String boSetExeDpcTable = "BOSetExeDpcTable";
    final String netSetExeDpcTable = "NetSetExeDpcTable";
    final String updServiceLog = "UpdServiceLog";
    final String serviceLog = "ServiceLog";
    final String mobileCacheService = "BOGetCapExec.NetGetExeCareProgram.GetMobileCacheOffline";

    /**
     * Reported by isLoading; only runSync changes it, through setLoading, setting it at its start
     * and clearing it at its end.
     */
    private boolean loading = false;

    /**
     * When runSync last finished, or null.
     */
    private Date lastSyncTime;

    /**
     * Rows fetched by loadPendingInput and posted back by sendPendingInput. Null means there is
     * nothing to send; it is reset to null only after a post that throws nothing.
     */
    private RecordSet pendingInput;
    /**
     * First segment of every key built by cachePrefix; getEvolutions also uses it alone, plus the
     * separator, as its prefix when the server name matches.
     */
    private final String persistenceTable = "TDPersistence";
    /**
     * Joins every key segment. Prefix checks end with it so that contract 1 does not match
     * contract 12: "..._1_" is not a prefix of "..._12_".
     */
    public final String separator = "_";
    /**
     * Key segments placed after cachePrefix and the separator. For example, saveEvolutionKey gives
     * "TDPersistence_3_k_u1_saveEvolutionOffline" for service id 3, user key "k" and user name
     * "u1".
     */
    private final String saveEvolutionKey = "saveEvolutionOffline";
    private final String saveEvolutionPartialKey = "saveEvolutionPartialOffline";
    private final String saveCheckinCheckoutInListKey = "saveCheckinCheckoutInListOffline";
    private final String saveCheckinCheckoutKey = "saveCheckinCheckoutOffline";
    private final String savePatientLocationKey = "savePatientLocationOffline";
    private final String saveDeliveryProtocolKey = "saveDeliveryProtocolOffline";
    private final String saveDeliveryRegisterKey = "saveDeliveryRegisterOffline";
    private final String saveAdmQrCodeReadKey = "saveAdmQrCodeReadOffline";

    LocalCache cache = LocalCache.getInstance();

    private OfflineCache() {
    }

    /**
     * User key from the active service's config. PDF keys use this value, while cachePrefix reads
     * the offline service's config.
     */
    private String currentUserKey() {
        ServerConfig config = IwMobileApp.getInstance().getActiveService().getServiceConfig();
        return config.getUserKey();
    }

    /**
     * Uses the caller's own cachePrefix, not the one in this class.
     */
    private boolean matchesPrefixOf(OfflineServiceCaller aCaller, String key) {
        return key.startsWith(aCaller.cachePrefix());
    }

    private void setLoading(boolean state) {
        this.loading = state;
    }

    /**
     * True while runSync is loading the offline data.
     */
    public boolean isLoading() {
        return this.loading;
    }

    public Date getLastSyncTime() {
        return this.lastSyncTime;
    }

    /**
     * Posts the pending rows with an empty filter through the online service. On any exception it
     * prints the message and keeps pendingInput, so a later call can try again.
     */
    private void sendPendingInput() {
        if (pendingInput == null) {
            return;
        }

        try {
            Map<String, Object> params = new HashMap<String, Object>();
            params.put(serviceLog, mobileCacheService);
            params.put("rsFilter", new RecordSet());
            params.put("rsInput", pendingInput);
            IwRestClient caller = IwMobileApp.getInstance().getOnlineService();
            caller.postRequest(boSetExeDpcTable, netSetExeDpcTable, updServiceLog, params);
            pendingInput = null;
        } catch (Exception e) {
            System.out.println(e.getMessage());
        }
    }

    /**
     * Asks the service log for the online user's rows. Besides MOBILE_USER_NAME, the filter row
     * carries the _SETNULL, _NEWROW and _KEYNAME control fields. The response's "rsResult" becomes
     * pendingInput. Only ServiceException is caught, and in that case pendingInput keeps its
     * earlier value.
     */
    private void loadPendingInput()  {
        try {
            RecordSet filter = DataSetBuilder.build(new DataField[] {
                    new DataField("_SETNULL", "String", "|"),
                    new DataField("MOBILE_USER_NAME", "String", IwMobileApp.getInstance().getOnlineService().getServiceConfig().getUserName()),
                    new DataField("_NEWROW", "Integer", Integer.valueOf(0)),
                    new DataField("_KEYNAME", "String", "ID")
            });

            Map<String, Object> params = new HashMap<String, Object>();
            params.put(serviceLog, mobileCacheService);
            params.put("rsFilter", filter);
            params.put("rsInput", new RecordSet());

            IwRestClient caller = IwMobileApp.getInstance().getOnlineService();
            Map<String, RecordSet> resultMap = caller.postRequest(
                    boSetExeDpcTable, netSetExeDpcTable, updServiceLog, params);

            pendingInput = (RecordSet)resultMap.get("rsResult");
        } catch (ServiceException e) {
            System.out.println(e.getMessage());
        }
    }

    /**
     * Sorts the list in place, ascending by creation time, then copies it into an array.
     * getEvolutions relies on the in-place sort and ignores the array.
     */
    private Object[] sortByDateToArray(ArrayList<Evolution> list) {
        java.util.Collections.sort(list, new java.util.Comparator<Evolution>() {

            @Override
            public int compare(Evolution o1, Evolution  o2) {
                o1.getCreatedAt();
                o2.getCreatedAt();

                if (o1.getCreatedAt() > o2.getCreatedAt())
                    return 1;
                else if (o1.getCreatedAt() == o2.getCreatedAt())
                    return 0;
                return -1;
            }
        });
        return list.toArray(new Object[list.size()]);
    }

    /**
     * Deletes every key under the caller's prefix that the caller does not list as pending. For
     * example, with keys P_a and P_b and pending [P_b], only P_a is removed.
     */
    final void removeStaleEntries(OfflineServiceCaller aCaller) {
        ArrayList<String> pendingKeys = aCaller.getPendingKeys();
        for ( String cacherecord : cache.keys() ) {
            if ( matchesPrefixOf(aCaller, cacherecord) && !pendingKeys.contains(cacherecord)) {
                cache.remove(cacherecord);
                System.out.println("deleted: " + cacherecord);
            }
        }
    }

    /**
     * Builds prefix, user key, contract id and image id, joined by separators. For example, user
     * key "k", contract 12 and image 7 give "IwContractPdfFile_k_12_7.pdf".
     */
    private String pdfFileName(long contractId, long imageId) {
        StringBuilder fileBuilder = new StringBuilder(pdfPrefix)
                .append(currentUserKey())
                .append(separator)
                .append(contractId)
                .append(separator)
                .append(imageId)
                .append(".pdf");
        return fileBuilder.toString();
    }

    /**
     * Removes every PDF of the current user whatever its contract; syncOffline mode 0 calls this
     * before downloading everything again.
     */
    private void clearPdfFiles() {
        String[] keys = LocalCache.getInstance().keys();

        for ( String key : keys ) {
            if ( key.startsWith(pdfPrefix + currentUserKey()) ) {
                cache.remove(key);
            }
        }
    }

    /**
     * Treats the value under key as a map of record sets and removes each file key listed on every
     * field of every record; the caller removes the key itself. Keys ending in _IDADMISSIONLIST or
     * _IDTEMPLATELIST are skipped and their values are never cast.
     */
    private void removeFilesOf(String key) {
        if(key.endsWith("_IDADMISSIONLIST") || key.endsWith("_IDTEMPLATELIST")){
            return;
        }

        Map<String, RecordSet> dataset = (Map<String, RecordSet>)cache.get(key);
        for ( Map.Entry<String, RecordSet> entry : dataset.entrySet() ) {
            RecordSet recordset = entry.getValue();
            for ( Record record : recordset.records ) {
                for ( DataField field : record.fields ) {
                    for ( String fileKey : field.getFileKeys() ) {
                        cache.remove(fileKey);
                    }
                }
            }
        }
    }

    /**
     * For each ref, removes every PDF of that contract for the current user, whatever its image
     * id. The trailing separator keeps contract 1 from matching contract 12. The work grows as
     * cache keys times refs.
     */
    private void removeFilesFor(ContractImageRef[] imageRefs) {
        for ( String key : LocalCache.getInstance().keys() ) {
            for ( ContractImageRef ref : imageRefs ) {
                if ( key.startsWith(pdfPrefix + currentUserKey() + separator + ref.getContractId() + separator)) {
                    cache.remove(key);
                }
            }
        }
    }

    /**
     * Downloads each ref's image into its pdfFileName key. The server URL comes from the active
     * session and the image URL is built from the image id.
     */
    private void generatePdfFiles(ContractImageRef[] contractImageRefs) {
        for ( ContractImageRef ref : contractImageRefs ) {
            String fileName = pdfFileName(ref.getContractId(), ref.getImageId());
            new ImageDownloader().download(
                    IwMobileApp.getInstance().getActiveService().getSession().getServerInfo().getUrl(),
                    IwMobileApp.getInstance().buildEvaluationImageUrl(ref.getImageId()),
                    fileName,
                    true );
        }
    }

    /**
     * Keeps the rows whose computed PDF key is absent from the cache keys read once at the start.
     * The match is exact, so a cached PDF of the same contract with a different image does not
     * count. For example, a row with contract 12 and image 8 is kept when only "..._12_7.pdf"
     * exists.
     */
    private RecordSet selectUncached(RecordSet recordset) {
        RecordSet selected = new RecordSet();
        String[] cachekeys = cache.keys();
        for ( Record imageRecord : recordset.records ) {
            String key = pdfFileName((Long)imageRecord.getField("IDCONTRACT").getValue(), (Long)imageRecord.getField("IDIMAGE").getValue());
            boolean cached = false;
            for ( String cachekey : cachekeys)
                if ( key.equals(cachekey) ) {
                    cached = true;
                }
            if ( !cached )
                selected.add(imageRecord);
        }
        return selected;
    }

    /**
     * Fetches rows carrying IDCONTRACT and IDIMAGE through the active service. On ServiceException
     * it returns the empty set created above; otherwise it returns whatever "rsResult" holds.
     */
    private RecordSet fetchDpcRecords() {
        RecordSet result = new RecordSet();
        Map<String, Object> args = new HashMap<String, Object>();
        args.put("ID", 0L);
        args.put("FormID", 172L);
        args.put("KeyIndex", -52);
        args.put("rsFilter", new RecordSet());
        args.put("rsInput", new RecordSet());
        try {
            Map<String, RecordSet> dpcsAsMap = IwMobileApp.getInstance().getActiveService().postRequest(
                    "BOGetDpcExec", "MtsGetExeDpcTable", "GetRecordSql", args);
            result = (RecordSet)dpcsAsMap.get("rsResult");
        } catch (ServiceException e) {
            return result;
        }

        return result;
    }

    /**
     * Pair of contract id and image id; each pair names one PDF.
     */
    private class ContractImageRef {

        long contractId;
        long imageId;

        public ContractImageRef(long contractId, long imageId) {
            this.contractId = contractId;
            this.imageId = imageId;
        }

        public long getContractId() { return this.contractId; }
        public long getImageId() { return this.imageId; }

    }

    /**
     * Turns each row of fetchDpcRecords into a ref, keeping the row order. The result is empty
     * when there are no rows, which includes a failed request.
     */
    private ContractImageRef[] fetchAllImageRefs() {
        RecordSet dpcs = fetchDpcRecords();
        if (dpcs.records.isEmpty()) {
            return new ContractImageRef[0];
        }

        List<ContractImageRef> contractImageRefs = new ArrayList<ContractImageRef>();
        for ( Record dpcRecord : dpcs.records ) {
            contractImageRefs.add(new ContractImageRef(
                    (Long)dpcRecord.getField("IDCONTRACT").getValue(),
                    (Long)dpcRecord.getField("IDIMAGE").getValue()));
        }

        ContractImageRef[] contractImages = new ContractImageRef[contractImageRefs.size()];
        int i = 0;
        for ( ContractImageRef ref : contractImageRefs ) {
            contractImages[i++] = ref;
        }

        return contractImages;
    }

    public static OfflineCache getInstance() {
        return instance;
    }

    /**
     * Same as fetchAllImageRefs but limited to rows whose PDF key is missing. The second empty
     * check returns early when every PDF is already cached.
     */
    private ContractImageRef[] fetchUncachedImageRefs() {
        RecordSet dpcs = fetchDpcRecords();
        if (dpcs.records.isEmpty()) {
            return new ContractImageRef[0];
        }

        RecordSet uncached = selectUncached(dpcs);
        if (uncached.records.isEmpty()) {
            return new ContractImageRef[0];
        }

        List<ContractImageRef> contractImageRefs = new ArrayList<ContractImageRef>();
        for ( Record pdfRecord : uncached.records ) {
            contractImageRefs.add(new ContractImageRef(
                    (Long)pdfRecord.getField("IDCONTRACT").getValue(),
                    (Long)pdfRecord.getField("IDIMAGE").getValue()));
        }

        ContractImageRef[] contractImages = new ContractImageRef[contractImageRefs.size()];
        int i = 0;
        for ( ContractImageRef ref : contractImageRefs ) {
            contractImages[i++] = ref;
        }

        return contractImages;
    }

    /**
     * Counts the check-ins and check-outs in the shared list whose admission string equals
     * idPatient in decimal form. The patient is inside when check-ins outnumber check-outs: one in
     * and none out gives true, one and one gives false. It also returns false when no list is
     * stored.
     */
    public boolean isPatientInside(long idPatient){
        ArrayList<Object> listArray = (ArrayList<Object>)LocalCache.getInstance().get(this.checkinCheckoutKey());
        if(listArray == null) {
            return false;
        } else {
            ArrayList<CheckinEntry> checkins = new ArrayList<CheckinEntry>();
            ArrayList<CheckoutEntry> checkouts = new ArrayList<CheckoutEntry>();

            for(Object objeto : listArray){
                if(objeto instanceof CheckinEntry) {
                    CheckinEntry entry = (CheckinEntry) objeto;
                    if(entry.getIdAdmissionStr().equals(Long.toString(idPatient))){
                        checkins.add(entry);
                    }
                } else if(objeto instanceof CheckoutEntry) {
                    CheckoutEntry entry = (CheckoutEntry) objeto;
                    if(entry.getIdAdmissionStr().equals(Long.toString(idPatient))) {
                        checkouts.add(entry);
                    }
                }
            }

            if(checkins.size() > checkouts.size()){
                return true;
            } else {
                return false;
            }
        }
    }

    /**
     * addQrCodeRead stores the list at exactly this key. The prefix match also accepts any longer
     * key that starts the same way.
     */
    public boolean hasQrCodeReads() {
        for ( String key : cache.keys() ) {
            if ( key.startsWith(admQrCodeReadKey()) )
                return true;
        }
        return false;
    }

    public boolean hasCheckinCheckoutEntries() {
        for ( String key : cache.keys() ) {
            if ( key.startsWith(checkinCheckoutKey()) )
                return true;
        }
        return false;
    }

    /**
     * Returns true without reading the cache when the server's product name equals the fixed
     * string. Otherwise it looks for any evolution key of the current user.
     */
    public boolean hasSavedEvolutions() {
        if ("Incoway.Helio".equals(IwMobileApp.getInstance().getActiveService().getSession().getServerInfo().getProductName())) {
            return true;
        } else {
            for ( String key : cache.keys() ) {
                if ( key.startsWith(cachePrefix() + separator + saveEvolutionKey) )
                    return true;
            }
            return false;
        }
    }

    public boolean hasDeliveryProtocols() {
        for (String key : cache.keys()) {
            if (key.startsWith(this.deliveryProtocolPrefix())) {
                return true;
            }
        }

        return false;
    }

    /**
     * Matches cachePrefix plus savePatientLocationKey; no method in this class writes such a key.
     */
    public boolean hasPatientLocations() {
        for (String key : cache.keys()) {
            if (key.startsWith(cachePrefix() + this.separator + this.savePatientLocationKey)) {
                return true;
            }
        }

        return false;
    }

    /**
     * A null or blank contractId gives false, and so does any exception during the scan. The
     * trailing separator makes contract 1 not match PDFs of contract 12.
     */
    public boolean hasImagesFor(String contractId) {
        boolean hasImages = false;

        if ( contractId == null || "".equals(contractId.trim()))
            return hasImages;

        try {
            LocalCache cache = LocalCache.getInstance();
            for (String key : cache.keys()) {
                if (key.startsWith(pdfPrefix + currentUserKey() + separator + contractId + separator)) {
                    return true;
                }
            }
        } catch (Exception e) {
            return hasImages;
        }

        return hasImages;
    }

    public Object getCached(String key) {
        return cache.get(key);
    }

    /**
     * Does nothing without a connection. When connected, it starts a mode-0 request whose
     * callbacks are empty, so this method never observes the outcome.
     */
    public void requestSync() {

        ServiceCallback<Map<String, RecordSet>> callback = new ServiceCallback<Map<String, RecordSet>>() {

            @Override public void onError(ServiceError serviceError) {
            }

            @Override public void onSuccess(Map<String, RecordSet> responses) {
            }

        };

        if (IwMobileApp.getInstance().hasConnection()) {
            IwRestClient onlineCaller = IwMobileApp.getInstance().getOnlineService();
            final OfflineServiceCaller caller = new OfflineServiceCaller(onlineCaller, 0);
            caller.request(callback);
        }
    }

    /**
     * Reads and then removes the value; returns null when the key is absent.
     */
    public Object takeCached(String keyUnique) {
        Object object = getCached(keyUnique);
        cache.remove(keyUnique);
        return object;
    }


    /**
     * Rebuilds the key used by addPartialEvolution from the same strings, so the ids must be
     * passed in the same textual form. Returns null when no state is stored.
     */
    public HashMap<String, String> getPartialEvolutions(String contractId, String imageId) {
        StringBuilder fileBuilder = new StringBuilder(cachePrefix())
                .append(separator)
                .append(saveEvolutionPartialKey)
                .append(separator)
                .append(contractId)
                .append(separator)
                .append(imageId);

        EvolutionPartialState evolutionPartial = (EvolutionPartialState) getCached(fileBuilder.toString());
        if(evolutionPartial == null){
            return null;
        }
        return evolutionPartial.getPartials();
    }

    /**
     * Appends the new read to the single list at admQrCodeReadKey, creating the list when absent,
     * and writes the whole list back. There is no duplicate check.
     */
    public QrCodeRead addQrCodeRead(long idAdmission
            ,long idReader
            ,long idAdministrator
            ,String readerCode
            ,String admCode
            ,String serDescription) {
        QrCodeRead qrCodeRead = new QrCodeRead();
        qrCodeRead.setIdAdmission(idAdmission);
        qrCodeRead.setIdReader(idReader);
        qrCodeRead.setIdAdministrator(idAdministrator);
        qrCodeRead.setReaderCode(readerCode);
        qrCodeRead.setAdmCode(admCode);
        qrCodeRead.setSerDescription(serDescription);

        String key = admQrCodeReadKey();

        ArrayList<QrCodeRead> cachedQrCodesReads = (ArrayList<QrCodeRead>) LocalCache.getInstance().get(key);
        if(cachedQrCodesReads == null) {
            cachedQrCodesReads = new ArrayList<QrCodeRead>();
        }
        cachedQrCodesReads.add(qrCodeRead);
        putCached(key, cachedQrCodesReads);
        return qrCodeRead;
    }

    /**
     * Creation time in milliseconds also serves as localId and as the last key segment. For
     * example, board 5, plan 9 and time 1000 give cachePrefix + "_saveEvolutionOffline_5_9_1000".
     * Two evolutions saved in the same millisecond for the same board and plan share a key, and
     * the second replaces the first.
     */
    public Evolution addEvolution(String contractId, String idevidence, String idprofessional,
                                             Date startTime, Date endTime, long idlogicboard,
                                             long idcplan, long idcprotocol,
                                             String description, int modequestions, long idprofquestions,
                                             String properties, ArrayList<String> fieldsLabedList, ArrayList<String> fieldsValueList,
                                             HashMap<String, String> fieldLabelAndcontents, HashMap<String, String> fieldLabelAndEvidences) {

        Evolution evolution = new Evolution();
        evolution.setCreatedAt(new Date().getTime());
        evolution.setLocalId(evolution.getCreatedAt());
        evolution.setContractId(contractId);
        evolution.setIdEvidence(idevidence);
        evolution.setIdProfessional(idprofessional);
        evolution.setFieldLabels(fieldsLabedList);
        evolution.setFieldValues(fieldsValueList);
        evolution.setStartTime(startTime.getTime());
        evolution.setEndTime(endTime.getTime());
        evolution.setIdLogicBoard(idlogicboard);
        evolution.setIdCPlan(idcplan);
        evolution.setIdCProtocol(idcprotocol);
        evolution.setDescription(description);
        evolution.setModeQuestions(modequestions);
        evolution.setIdProfQuestions(idprofquestions);
        evolution.setProperties(properties);
        evolution.setFieldContents(fieldLabelAndcontents);
        evolution.setFieldEvidences(fieldLabelAndEvidences);

        StringBuilder fileBuilder = new StringBuilder(cachePrefix())
                .append(separator)
                .append(saveEvolutionKey)
        .append(separator)
        .append(idlogicboard)
        .append(separator)
                .append(idcplan)
                .append(separator)
                .append(evolution.getCreatedAt());

        evolution.setCacheKey(fileBuilder.toString());
        putCached(fileBuilder.toString(), evolution);

        return evolution;
    }

    /**
     * Long.parseLong throws NumberFormatException for non-numeric ids before anything is stored.
     * The key holds one state per contract and image pair, so saving again replaces the earlier
     * state.
     */
    public EvolutionPartialState addPartialEvolution(String contractId, String imageId ,HashMap<String, String> partials) {
        EvolutionPartialState partial = new EvolutionPartialState();
        partial.setContractId(Long.parseLong(contractId));
        partial.setImageId(Long.parseLong(imageId));
        partial.setPartials(partials);

        StringBuilder fileBuilder = new StringBuilder(cachePrefix())
                .append(separator)
                .append(saveEvolutionPartialKey)
                .append(separator)
                .append(contractId)
                .append(separator)
                .append(imageId);

        partial.setCacheKey(fileBuilder.toString());
        putCached(fileBuilder.toString(), partial);
        return partial;
    }

    /**
     * Returns null on success, or a message when the shared list already holds a check-in with the
     * same admission string; check-outs do not block a check-in. Check-ins and check-outs share
     * one list under checkinCheckoutKey.
     */
    public String addCheckin(long locationId, long idadmission
            ,String idadmissionStr, String loadmessage, String nurseNote
            ,String attendanceNote, double cared,String message
            ,String note, String noteDetail) {
        CheckinEntry checkEntry = new CheckinEntry();
        checkEntry.setLocationId(locationId);
        checkEntry.setIdAdmission(idadmission);
        checkEntry.setIdAdmissionStr(idadmissionStr);
        checkEntry.setLoadMessage(loadmessage);
        checkEntry.setMessage(message);
        checkEntry.setNurseNote(nurseNote);
        checkEntry.setAttendanceNote(attendanceNote);
        checkEntry.setCared(cared);
        checkEntry.setNote(note);
        checkEntry.setNoteDetail(noteDetail);

        String key = checkinCheckoutKey();
        ArrayList<Object> cachedCheckins = (ArrayList<Object>)LocalCache.getInstance().get(key);
        if(cachedCheckins == null) {
            cachedCheckins = new ArrayList<Object>();
        } else {
            for(Object objeto : cachedCheckins){
                if(objeto instanceof CheckinEntry){
                    CheckinEntry checkinEntry = (CheckinEntry) objeto;
                    if (checkinEntry.getIdAdmissionStr().equals(idadmissionStr)){
                        return "Já existe registro de entrada offline para este paciente.";
                    }
                }
            }
        }
        cachedCheckins.add(checkEntry);
        putCached(key, cachedCheckins);
        return null;
    }

    /**
     * Delegates unchanged to addCheckin.
     */
    public String addCheckinWithNotes(long locationId, long idadmission
            ,String idadmissionStr, String loadmessage, String nurseNote
            ,String attendanceNote, double cared,String message
            ,String note, String noteDetail) {
        return addCheckin(locationId, idadmission, idadmissionStr, loadmessage, nurseNote,
                attendanceNote, cared, message, note, noteDetail);
    }

    /**
     * Same as addCheckin, except that note and noteDetail are stored as empty strings; the
     * duplicate rule is the same.
     */
    public String addCheckinWithoutNotes(long locationId, long idadmission
            ,String idadmissionStr, String loadmessage, String nurseNote
            ,String attendanceNote, double cared,String message) {
        CheckinEntry checkEntry = new CheckinEntry();
        checkEntry.setLocationId(locationId);
        checkEntry.setIdAdmission(idadmission);
        checkEntry.setIdAdmissionStr(idadmissionStr);
        checkEntry.setLoadMessage(loadmessage);
        checkEntry.setMessage(message);
        checkEntry.setNurseNote(nurseNote);
        checkEntry.setAttendanceNote(attendanceNote);
        checkEntry.setCared(cared);
        checkEntry.setNote("");
        checkEntry.setNoteDetail("");

        String key = checkinCheckoutKey();
        ArrayList<Object> cachedCheckins = (ArrayList<Object>)LocalCache.getInstance().get(key);
        if(cachedCheckins == null) {
            cachedCheckins = new ArrayList<Object>();
        } else {
            for(Object objeto : cachedCheckins){
                if(objeto instanceof CheckinEntry){
                    CheckinEntry checkinEntry = (CheckinEntry) objeto;
                    if (checkinEntry.getIdAdmissionStr().equals(idadmissionStr)){
                        return "Já existe registro de entrada offline para este paciente.";
                    }
                }
            }
        }
        cachedCheckins.add(checkEntry);
        putCached(key, cachedCheckins);
        return null;
    }

    /**
     * Refuses a second check-out for the same admission string and returns a message. Check-ins
     * are ignored in that test, and the entry joins the same list as the check-ins.
     */
    public String addCheckoutEntry(long idchecked,long idadmission
            ,String idadmissionStr, String nurseNote, String attendanceNote
            ,double cared,String message) {
        CheckoutEntry checkoutEntry = new CheckoutEntry();
        checkoutEntry.setIdChecked(idchecked);
        checkoutEntry.setIdAdmission(idadmission);
        checkoutEntry.setIdAdmissionStr(idadmissionStr);
        checkoutEntry.setNurseNote(nurseNote);
        checkoutEntry.setAttendanceNote(attendanceNote);
        checkoutEntry.setCared(cared);
        checkoutEntry.setMessage(message);

        String key = checkinCheckoutKey();
        ArrayList<Object> cachedCheckins = (ArrayList<Object>)LocalCache.getInstance().get(key);
        if(cachedCheckins == null) {
            cachedCheckins = new ArrayList<Object>();
        } else {
            for(Object objeto : cachedCheckins){
                if(objeto instanceof CheckoutEntry){
                    CheckoutEntry checkinEntry = (CheckoutEntry) objeto;
                    if (checkinEntry.getIdAdmissionStr().equals(idadmissionStr)){
                        return "Já existe registro de saída offline para este paciente.";
                    }
                }
            }
        }
        cachedCheckins.add(checkoutEntry);
        putCached(key, cachedCheckins);
        return null;
    }

    /**
     * Returns null without storing anything when an item with the same movement id and stringId
     * already exists. Otherwise it appends the item, writes the list back and returns the new
     * item.
     */
    public DeliveryItem addDeliveryProtocol(long idPatient, long idMovement, long idDelivery, int amount,
                                            int modelScreen, String stringId, String type, String description,
                                            String message, HashMap<String, String> fields) {
        DeliveryItem item = new DeliveryItem();
        item.setIdPatient(idPatient);
        item.setIdMovement(idMovement);
        item.setAmount(amount);
        item.setModelScreen(modelScreen);
        item.setIdDelivery(idDelivery);
        item.setStringId(stringId);
        item.setType(type);
        item.setDescription(description);
        item.setMessage(message);
        item.setFields(fields);

        String key = deliveryProtocolPrefix();
        ArrayList<DeliveryItem> cachedDeliveries = (ArrayList<DeliveryItem>) LocalCache.getInstance().get(key);
        if (cachedDeliveries == null) {
            cachedDeliveries = new ArrayList<DeliveryItem>();
        } else {
            for (Object obj : cachedDeliveries) {
                if (obj instanceof DeliveryItem) {
                    DeliveryItem deliveryItem = (DeliveryItem) obj;
                    if (deliveryItem.getIdMovement() == idMovement && deliveryItem.getStringId().equals(stringId)) {
                        return null;
                    }
                }
            }
        }

        cachedDeliveries.add(item);
        putCached(key, cachedDeliveries);
        return item;
    }


    /**
     * Delegates unchanged to addDeliveryProtocol.
     */
    public DeliveryItem addDelivery(long idPatient, long idMovement, long idDelivery, int amount,
                                    int modelScreen, String stringId, String type, String description,
                                    String message, HashMap<String, String> fields) {
        return addDeliveryProtocol(idPatient, idMovement, idDelivery, amount, modelScreen, stringId,
                type, description, message, fields);
    }

    /**
     * Writes under the evolution's own key, replacing the stored copy. The key must already be
     * set, for example by addEvolution.
     */
    public Evolution storeEvolution(Evolution evolution) {
        putCached(evolution.getCacheKey(), evolution);
        return evolution;
    }

    public void putCached(String key, Object object) {
        cache.put(key, object);
    }

    /**
     * Removes each key starting with "IWLocalCache", together with the files listed inside its
     * value, and returns how many keys were removed.
     */
    public int clearLocalCacheEntries() {
        int count = 0;

        for ( String key : cache.keys() ) {
            if ( key.startsWith("IWLocalCache") ) {
                removeFilesOf(key);
                cache.remove(key);
                count++;
            }
        }

        return count;
    }

    /**
     * Uses the prefix given by the offline service. For each matching key it removes the
     * referenced files first and then the key; runSync calls this before anything else.
     */
    public int clearEntriesForUser() {
        String prefix = IwMobileApp.getInstance().getOfflineService().cachePrefix();
        int count = 0;
        for ( String key : cache.keys() ) {
            if ( key.startsWith(prefix) ) {
                removeFilesOf(key);
                cache.remove(key);
                count++;
            }
        }

        return count;
    }

    /**
     * Removes only evolution keys, with no file cleanup, and returns how many were removed.
     */
    public int clearEvolutionEntries() {
        String prefix = evolutionPrefix();
        int count = 0;
        for ( String key : cache.keys() ) {
            if ( key.startsWith(prefix) ) {
                cache.remove(key);
                count++;
            }
        }

        return count;
    }

    /**
     * Mode 0 deletes all of the user's PDFs and downloads every one listed by the server. Any
     * other mode downloads only the missing ones, after removeFilesFor has cleared every PDF of
     * each listed contract.
     */
    public void syncOffline(int modeSync){
        if ( modeSync == 0 ) { // Sync All
            clearPdfFiles();
            ContractImageRef[] allImageRefs = fetchAllImageRefs();
            generatePdfFiles(allImageRefs);
        } else { // Only files missing from the cache
            ContractImageRef[] uncachedRefs = fetchUncachedImageRefs();
            removeFilesFor(uncachedRefs);
            generatePdfFiles(uncachedRefs);
        }
    }

    public void runSync(int modeSync, boolean onlyConfirmed, Long[] idStaffs, Long[] notInId)  {
        this.setLoading(true);

        // Clear the cached entries of the current user first
        getInstance().clearEntriesForUser();

        // Load the pending service log input of the current user
        loadPendingInput();

        // Offline caller that receives the tables fetched from the server
        IwRestClient serviceCaller =  IwMobileApp.getInstance().getOnlineService();
        // Receives the tables fetched by the loader; modeSync is passed through to it.
        final OfflineServiceCaller caller = new OfflineServiceCaller(serviceCaller, modeSync);

        // Runs between loadPendingInput and sendPendingInput, so the pending rows are fetched
        // before the schedule load and posted after it.
        new DefaultScheduleLoader().load(modeSync, idStaffs, notInId, onlyConfirmed, caller);

        // Send the pending input back to the server
        sendPendingInput();

        // Only a full sync dispatches the caller's results; other modes stop after the pending
        // input is posted.
        if ( modeSync == 0 ) {

            ResultDispatcher
                    .create(this, caller)
                    .run();

        }
        // Set only when every step above returned, so a throwing step leaves the previous time in
        // place.
        this.lastSyncTime = new Date();
        this.setLoading(false);
    }

    /**
     * Delegates unchanged to runSync.
     */
    public void start(int modeSync, boolean onlyConfirmed, Long[] idStaffs, Long[] notInId) {
        runSync(modeSync, onlyConfirmed, idStaffs, notInId);
    }

    public String admQrCodeReadKey(){
        return cachePrefix() + separator + saveAdmQrCodeReadKey;
    }

    /**
     * Returns a new empty list when nothing is stored, never null.
     */
    public ArrayList<QrCodeRead> getQrCodeReads(){
        ArrayList<QrCodeRead> cachedQrCode = (ArrayList<QrCodeRead>) LocalCache.getInstance().get(admQrCodeReadKey());

        if(cachedQrCode == null) {
            return new ArrayList<QrCodeRead>();
        }
        return cachedQrCode;
    }

    /**
     * Returns the first non-null value whose key starts with checkinCheckoutKey, or null. Unlike
     * getQrCodeReads it does not fall back to an empty list.
     */
    public ArrayList<Object> getCheckinCheckoutEntries() {
        String key = checkinCheckoutKey();

        for (String cacherecord : cache.keys()) {
            if (cacherecord.startsWith(key)) {
                Object object = cache.get(cacherecord);
                if (object != null) {
                    ArrayList<Object> cachedCheckinCheckouts = (ArrayList<Object>) object;
                    return cachedCheckinCheckouts;
                }
            }
        }
        return null;
    }

    /**
     * Uses the user's evolution prefix, or "TDPersistence_" alone when the server name matches the
     * fixed string. Each key must also contain "_saveEvolutionOffline_". Every evolution found is
     * tagged with its key through setSourceKey and the list is returned sorted by creation time.
     * hasSavedEvolutions compares the product name instead.
     */
    public ArrayList<Evolution> getEvolutions() {
        ArrayList<Evolution> result = new ArrayList<Evolution>();
        String offlinePrefix = cachePrefix() + separator + saveEvolutionKey;

        boolean enableMobile = "Incoway.Helio".equals(IwMobileApp.getInstance().getActiveService().getSession().getServerInfo().getServerName());
        if (enableMobile) {
            offlinePrefix = persistenceTable + separator;
        }

        for ( String cacherecord : cache.keys() ) {
            if ( cacherecord.startsWith(offlinePrefix) && cacherecord.contains("_saveEvolutionOffline_")) {
                Evolution evolution = (Evolution)cache.get(cacherecord);
                if ( evolution != null ) {
                    evolution.setSourceKey(cacherecord);
                    result.add(evolution);
                }
            }
        }

        sortByDateToArray(result);
        return result;
    }

    /**
     * Returns a new empty list when nothing is stored.
     */
    public ArrayList<DeliveryItem> getDeliveryProtocols() {
        ArrayList<DeliveryItem> result = (ArrayList<DeliveryItem>) LocalCache.getInstance().get(deliveryProtocolPrefix());

        if (result == null) {
            return new ArrayList<DeliveryItem>();
        } else {
            return result;
        }
    }

    /**
     * For example, service id 3, user key "k" and user name "u1" give "TDPersistence_3_k_u1". This
     * reads the offline service's config, unlike currentUserKey.
     */
    public String cachePrefix(){
        ServerConfig config = IwMobileApp.getInstance().getOfflineService().getServiceConfig();
        return persistenceTable + separator + config.getServiceId() + separator + config.getUserKey() + separator + config.getUserName();
    }

    public String evolutionPrefix(){
        return this.cachePrefix() + separator + "saveEvolutionOffline";
    }

    public String deliveryProtocolPrefix(){
        return this.cachePrefix() + separator + "saveDeliveryProtocolOffline";
    }

    /**
     * Returns the first current-user PDF key ending in "_" + idImage + ".pdf", whatever its
     * contract, or null. The separator keeps image 7 from matching "..._17.pdf".
     */
    public String findImageKey(String idImage) {
        for ( String key : LocalCache.getInstance().keys() ) {
            if ( key.startsWith(pdfPrefix + currentUserKey() + separator) && key.endsWith(separator + idImage + ".pdf") ) {
                String imageKey = key;
                return imageKey;
            }
        }
        return null;
    }

    /**
     * The single key holding the shared list of check-in and check-out entries.
     */
    public String checkinCheckoutKey(){
        return cachePrefix() + separator + saveCheckinCheckoutInListKey;
    }
}
