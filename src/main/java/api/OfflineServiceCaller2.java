/*
 * Answers ApiClient calls without a server. Read-only queries are looked up in OfflineCache under
 * keys that mirror the REST paths: each path is joined to a host/app/environment prefix, with
 * every slash turned into the separator, and a missing entry becomes a ServiceError with code
 * -2001. Other operations do one of three things: throw a ServiceException, report an offline
 * ServiceError (code -2000) through the callback, or return a fixed empty value. Some cached
 * results are rewritten before they are returned. Template HTML has its embedded variables JSON
 * reparsed, with the event date and times reset. HTML for summary sheets and evolution consults
 * has its GetImageServlet images replaced by PNG data URIs read from LocalCache. Evolution lists
 * are cut down to the entries whose consult detail is cached. The server config and session come
 * from the two-argument constructor or from internalize, and every key builder reads the config,
 * so one of these must run before any lookup.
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
import com.iw.mobile.IwMobileApp;
import com.iw.mobile.OfflineCache;
import json.JsonWriter;
import ui.Dialogs;
import codec.DataUri;
import core.ClassRegistry;
import io.JsonParser;
import storage.LocalCache;
import core.ResultCallback;
import util.StringUtils;
import html.HtmlElement;
import html.HtmlParser;

public class OfflineServiceCaller2 implements ApiClient, ResultCallback {

    /**
     * Joins the prefix parts and replaces every "/" in the REST paths when keys are built.
     * Changing it changes every key, so entries stored under keys built with the old value would
     * no longer be found.
     */
    private String separator = "_";
    private final String offlineMessageLegacy = "opera\u00e7\u00e3o n\u00e3o dispon\u01d8el offline";
    private final String offlineMessage = "operação não disponível offline";

    /**
     * Text searched for in template HTML; the JSON that extractJsonSegment returns starts right
     * after it.
     */
    String jsonStartMarker = "$scope.variables =";
    /**
     * The segment ends at the first "}" found at or after the start marker, and that brace is kept
     * in the segment.
     */
    String jsonEndMarker = "}";

    /**
     * Supplies host, app name and environment for cacheKeyPrefix, and protocol, host and port for
     * getBaseUrl.
     */
    private ServerConfig serverConfig;
    /**
     * Source of getSessionId and of what externalize writes after the config.
     */
    private UserSession clientInfo;

    /**
     * Leaves both fields null until internalize fills them. Until then, cacheKeyPrefix, getBaseUrl
     * and getSessionId would throw NullPointerException.
     */
    public OfflineServiceCaller2() {
    }

    public OfflineServiceCaller2(ServerConfig serverConfig, UserSession clientInfo) {
        this.serverConfig = serverConfig;
        this.clientInfo = clientInfo;
    }

    // Replaces a GetImageServlet image source with a data URI when the image is in local storage
    private String inlineImageSrc(String src) {

        // Images already inlined as data URIs are returned unchanged.
        if (src.startsWith("data:image")) {
            return src;
        }

        // Only sources pointing at GetImageServlet are mapped; any other URL is returned as given.
        if (src.indexOf("GetImageServlet") != -1) {
            LocalCache cache = LocalCache.getInstance();

            // With returnDelims set to true, the "=" signs come back as tokens too, so the last
            // token is the text after the final "=". Example: "GetImageServlet?id=42" yields
            // "GetImageServlet?id", "=", "42", so the key becomes "IwImage_42_png". If src ends
            // with "=", that sign is the last token.
            StringTokenizer st = new StringTokenizer(src, "=", true);
            ArrayList endPiece = new ArrayList();
            while (st.hasMoreTokens()) {
                endPiece.add(st.nextToken());
            }

            String key = "IwImage_" + endPiece.get(endPiece.size() - 1) + "_png";

            // When the image is not in LocalCache, src falls through to the return unchanged.
            if (cache.contains(key)) {
                // The catch is empty, so an IOException while reading leaves the original src in
                // place.
                try {
                    InputStream is = LocalCache.getInstance().openStream(key);
                    ByteArrayOutputStream bos = new ByteArrayOutputStream();
                    // Copies the whole stored image into memory so it can be Base64-encoded into
                    // the data URI.
                    ClassRegistry.copy(is, bos);
                    byte[] data = bos.toByteArray();
                    String newDataUri = DataUri.toDataUri(data, "image/png");

                    src = newDataUri;
                } catch (java.io.IOException e) {
                }
            }

        }

        return src;
    }

    /**
     * Both debug toggles throw a ServiceException built from the method name alone, not from the
     * offline ServiceError that offlineException uses.
     */
    @Override
    public Map<String, RecordSet> setDebugOn() throws ServiceException {
        throw new ServiceException("setDebugOn");
    }

    @Override
    public Map<String, RecordSet> setDebugOff() throws ServiceException {
        throw new ServiceException("setDebugOff");
    }

    @Override
    public Map<String, RecordSet> clearCache() throws ServiceException {
        // Reports a user-facing label rather than the method name.
        throw offlineException("Limpar Cache");
    }

    @Override
    public void execIwService(String target, String method, String action, Map<String, Object> valueObjects, ServiceCallback<Map<String, RecordSet>> serviceCallback) {
        // The callback form reports the offline error through onError and never calls onSuccess.
        serviceCallback.onError(offlineError("execIwService"));
    }

    @Override
    public Map<String, RecordSet> execIwService(String target, String method, String action, Map<String, Object> valueObjects, int timeout) throws ServiceException {
        throw offlineException("execIwService");
    }

    @Override
    public Map<String, RecordSet> execIwService(String target, String method, String action, Map<String, Object> valueObjects) throws ServiceException {
        // Adds the default timeout and so ends in the same offline exception as the timed
        // overload.
        return execIwService(target, method, action, valueObjects, Constants.DEFAULT_TIMEOUT);
    }

    @Override
    public void execPluggedFunctionAsync(String title, String beanClass, String beanAction, String argsString, String iwArgsString, HashMap<String, String> argDefs, ServiceCallback<Map<String, RecordSet>> serviceCallback) {
        serviceCallback.onError(offlineError("execPluggedFunctionAsync"));
    }

    @Override
    public Map<String, String> execConsistPluggedFunctionSync(String title, String beanClass, String beanAction, String argFiltersString, HashMap<String, String> argDefsString) throws ServiceException {
        throw offlineException("execConsistPluggedFunctionSync");
    }

    /**
     * This and the two patient searches below throw the same offline error with a shared label.
     */
    @Override
    public Map<String, RecordSet> getAutocompleteData(String autocompleteSevice, String idField, String descField,
            String idParent, String descParent, String idDefault, String descDefault,
            String idComboCompl, String filter, String contents) throws ServiceException {
        throw offlineException("Obter Pacientes");
    }

    @Override
    public Map<String, RecordSet> searchPatients(String pesquisa, String prontuario, String diaPesquisa, boolean eventosTerapeuticos) throws ServiceException {
        throw offlineException("Obter Pacientes");
    }

    @Override
    public Map<String, RecordSet> findPatients(String pesquisa) throws ServiceException {
        throw offlineException("Obter Pacientes");
    }

    /**
     * Report, evolution and most check-in, sync and upload operations below throw a
     * ServiceException built from the method name.
     */
    @Override
    public boolean execReport(long iduser, long userGroup, String respPwd) throws ServiceException, Exception {
        throw new ServiceException("execReport");
    }

    @Override
    public boolean execReportToPdfDoc(long iduser, long userGroup, int numDoc, int version, String respPwd) throws ServiceException, Exception {
        throw new ServiceException("execReportToPdfDoc");
    }

    @Override
    public Map<String, RecordSet> updateEvolution(String respPwd, long homecare, long hrAtendimento, long prevSeq, long idUser, String operation, long idProf, HashMap<String, String> itens, ArrayList<String> filesPaths, ArrayList<String> filesIds) throws ServiceException, IOException {
        throw new ServiceException("updateEvolution");
    }

    @Override
    public Map<String, RecordSet> addEvolution(int idEvol, Date dateExecution, Date hourExecution, long idIndicator, long idThreat, long idNic, String idNoc, int cardiacLine, int alert, long idUser, String patientCode, int taxonomy, String startingSituation, int action, int severity, ArrayList<Long> actCheckList, Date expectedResult, ArrayList<Long> actRsultCheckList, long idProf, long idUserGroup, HashMap<String, String> evolFieldItems, ArrayList<String> filesPaths, ArrayList<String> filesIds, String fileName) throws ServiceException, IOException {
        // Unlike its neighbours, wraps the offline ServiceError (code -2000) in the exception.
        throw new ServiceException(offlineError("addEvolution"));
    }

    @Override
    public Map<String, RecordSet> getAdmissions() throws ServiceException {
        // Must build the same key as admissionsCacheKey when the entry was stored, or the lookup
        // misses.
        String cacheKey = admissionsCacheKey();
        Map<String, RecordSet> result = (Map<String, RecordSet>) OfflineCache.getInstance().getCached(cacheKey);
        // A null cache entry is the only miss case; it becomes code -2001 with status 404.
        if (result == null) {
            throw notInCacheException("getAdmissions");
        } else {
            return result;
        }
    }

    @Override
    public void getAdmissions(final ServiceCallback<Map<String, RecordSet>> serviceCallback) {
        // Same lookup as the synchronous form, but the outcome goes to the callback instead of
        // being returned or thrown.
        String cacheKey = admissionsCacheKey();
        Map<String, RecordSet> result = (Map<String, RecordSet>) OfflineCache.getInstance().getCached(cacheKey);
        if (result != null) {
            serviceCallback.onSuccess(result);
        } else {
            serviceCallback.onError(notInCacheError("getAdmissions"));
        }
    }

    public String admissionsCacheKey() {
        // Example: host "h", app "a", env "e" give prefix "IWLocalCache_h_a_e". The path's leading
        // "/" becomes "_", so the key is
        // "IWLocalCache_h_a_e__IwRestAPI_ws_medicalRecord_admissions", with a double underscore.
        String cacheKey = cacheKeyPrefix() + separator + StringUtils.replace("/IwRestAPI/ws/medicalRecord/admissions", "/", separator);
        return cacheKey;
    }

    public HashMap getCachedAdmissionIds() {
        // Reads from LocalCache, not OfflineCache, under the admissions key plus a fixed suffix,
        // and casts the object read to HashMap.
        String key = admissionsCacheKey() + "_IDADMISSIONLIST";
        return (HashMap) LocalCache.getInstance().readObject(key);
    }

    public HashMap getCachedTemplateIds() {
        // Same scheme as getCachedAdmissionIds, with the template-list suffix.
        String key = admissionsCacheKey() + "_IDTEMPLATELIST";
        return (HashMap) LocalCache.getInstance().readObject(key);
    }

    // IwTemplate get by Id_template, Id_text and Id_admission
    @Override
    public void getIwTemplateByIdText(long idTemplate, long idText, long idAdmission, final ServiceCallback<Map<String, RecordSet>> serviceCallback) {
        // A cached template is passed through injectDataIntoHtml before onSuccess, so the caller
        // sees the event date and times reset to now.
        String cacheKey = templateByIdTextCacheKey(idTemplate, idText, idAdmission);

        Map<String, RecordSet> result = (Map<String, RecordSet>) OfflineCache.getInstance().getCached(cacheKey);
        if (result != null) {
            Map<String, RecordSet> newResult = injectDataIntoHtml(result);

            serviceCallback.onSuccess(newResult);
        } else {
            serviceCallback.onError(notInCacheError("getIwTemplateByIdText(idTemplate, idText, idAdmission)"));
        }
    }

    /**
     * Rewrites the variables JSON inside the cached HTML. If there is no "rsHtml" entry, the
     * chained field access throws NullPointerException.
     */
    private Map<String, RecordSet> injectDataIntoHtml(Map<String, RecordSet> result) {
        Map<String, RecordSet> newResult = result;

        // The HTML is taken from the first field of the first record, so rsHtml must hold at least
        // one record with one field.
        String html = result.get("rsHtml").records.get(0).fields.get(0).getStringValue();

        String newResultString = substituteEmbeddedData(html);

        if (newResultString == null) {
            return newResult;
        }

        // newResult is the same map object as result, so the put below modifies the map passed in.
        newResult = (Map) result;
        // Replaces rsHtml with a new one-field record set whose field is named "HTML".
        newResult.put("rsHtml", DataSetBuilder.build(new DataField[]{new DataField("HTML", "String", newResultString)}));

        return newResult;
    }

    /**
     * Runs extract, parse, default, serialise and replace in that order. Any exception along the
     * way is printed, and the HTML is returned as received.
     */
    private String substituteEmbeddedData(String html) {
        try {
            String jsonText = extractJsonSegment(html);

            Map jsonMap = parseEmbeddedJson(jsonText);

            jsonMap = applyEventDefaults(jsonMap);

            String jsFormedString2 = jsonToJsLiteral(jsonMap);

            // jsonText begins right after the "=" of the marker, so any space there is replaced
            // along with the JSON.
            html = StringUtils.replace(html, jsonText, jsFormedString2);
        } catch (Exception ex) {
            System.out.println("IWDEBUG: " + ex.getMessage());
        }

        return html;
    }

    private String extractJsonSegment(String html) throws Exception {
        // Returns the position of the "$" of the marker. Adding the marker length below skips past
        // it.
        int beginIndex = html.indexOf(jsonStartMarker);
        // If the marker is missing, beginIndex is -1 and this search starts at 0; the check below
        // still rejects that case.
        int endIndex = html.indexOf(jsonEndMarker, beginIndex);

        if (beginIndex == -1 || endIndex == -1 || beginIndex >= endIndex) {
            throw new Exception("Error extrating json string in html:"
                    + "Begin_Index=" + beginIndex + ", End_Index=" + endIndex);
        }

        // Example: for "...$scope.variables = {\"a\":\"1\"};" the result is " {\"a\":\"1\"}". It
        // starts at the space after "=" and ends with the brace, leaving the ";" outside.
        return html.substring(beginIndex + jsonStartMarker.length(), endIndex + 1);
    }

    private Map parseEmbeddedJson(String json) throws Exception {
        JsonParser jsonParser = new JsonParser();
        // The bytes and the reader both use the platform default charset, so the text comes back
        // unchanged.
        ByteArrayInputStream bais = new ByteArrayInputStream(json.getBytes());
        InputStreamReader streamReader = new InputStreamReader(bais);

        return jsonParser.parse(streamReader);
    }

    // Sets the event date and start time to now and clears the end time
    private Map applyEventDefaults(Map jsonMap) {
        // Builds a new HashMap instead of editing the parsed map, so the output order of keys
        // follows HashMap rather than the parsed map.
        Map tempMap = new HashMap();

        for (Iterator it = jsonMap.entrySet().iterator(); it.hasNext();) {
            Map.Entry me = (Map.Entry) it.next();

            Calendar now = Calendar.getInstance();

            DateFormatter2 sdf = new DateFormatter2("dd/MM/yyyy");
            DateFormatter2 sdfTime = new DateFormatter2("HH:mm");

            Object value;

            // Each key must be a String. Another key type throws ClassCastException and a null key
            // throws NullPointerException, and substituteEmbeddedData catches either.
            switch ((String) me.getKey()) {
                case "iwvar_eventdate":
                    // Sets the date to today, as day/month/four-digit year.
                    value = sdf.format(new Date());
                    break;
                case "iwvar_eventtime_ini":
                    // Sets the start time to the current time, as 24-hour hours:minutes.
                    value = sdfTime.format(new Date());
                    break;
                case "iwvar_eventtime_end":
                    // The end time is cleared to an empty string rather than removed, so the key
                    // stays in the JSON.
                    value = "";
                    break;
                default:
                    // Every other variable keeps its parsed value.
                    value = ((Map.Entry) me).getValue();
                    break;
            }

            tempMap.put(((Map.Entry) me).getKey(), value);
        }

        return tempMap;
    }

    private String jsonToJsLiteral(Map jsonMap) {
        // Serialises the map back to JSON text, which then replaces the original segment in the
        // HTML.
        JsonWriter jsonWriter = new JsonWriter(jsonMap);
        String jsonString = jsonWriter.toString();
        // Unquotes string booleans so the script sees real booleans: {"x":"true"} becomes
        // {"x":true}. Only the exact text :"true" matches, with no space after the colon, and it
        // matches at any depth.
        String jsFormedString1 = StringUtils.replace(jsonString, ":\"true\"", ":true");
        String jsFormedString2 = StringUtils.replace(jsFormedString1, ":\"false\"", ":false");
        return jsFormedString2;
    }

    /**
     * Parses the HTML only to find img sources. The changes are then made by text replacement on
     * the original string, not by writing the DOM back out.
     */
    private Map<String, RecordSet> inlineHtmlImages(Map<String, RecordSet> result) {
        // Maps each old src to its data URI. An image that appears several times is stored once
        // and replaced everywhere by the text pass.
        HashMap<String, String> filesToReplace = new HashMap<>();
        String html = result.get("rsHtml").records.get(0).fields.get(0).getStringValue();
        HtmlParser parser = new HtmlParser();
        try {
            HtmlElement html_web_dom = parser.parse(new InputStreamReader(new ByteArrayInputStream(html.getBytes()), "UTF-8"));
            Vector<HtmlElement> images = html_web_dom.getElementsByTagName("img");
            for (HtmlElement img : images) {
                String old_src = img.getAttribute("src");
                // An img with no src gives null on both sides and is not recorded.
                String new_src = old_src == null ? null : inlineImageSrc(old_src);
                // Records only sources that inlineImageSrc changed; unchanged and already-inlined
                // sources are skipped.
                if (!(old_src == null ? new_src == null : old_src.equals(new_src))) {
                    filesToReplace.put(old_src, new_src);
                }
            }
        } catch (Exception e) {
            // A parse failure shows a dialog, but the method goes on: it applies whatever
            // replacements were collected before the error and still returns a result.
            Dialogs.showMessage("Erro", e.getMessage(), "OK", null);
        }

        for (Map.Entry<String, String> entry : filesToReplace.entrySet()) {
            if (!entry.getKey().equals(entry.getValue())) {
                html = StringUtils.replace(html, entry.getKey(), entry.getValue());
            }
        }

        // rsHtml is always rebuilt, even with no replacements, as a single field named "html" in
        // the map passed in.
        result.put("rsHtml", DataSetBuilder.build(new DataField[]{new DataField("html", "String", html)}));
        return result;
    }

    public String templateByIdTextCacheKey(long idTemplate, long idText, long idAdmission) {
        // Example: ids 1, 2, 3 give the prefix plus
        // "__IwRestAPI_ws_medicalRecord_evolutions_getTemplateByIdText_1_2_3". A negative id keeps
        // its minus sign.
        String cacheKey = cacheKeyPrefix() + separator +
                StringUtils.replace("/IwRestAPI/ws/medicalRecord/evolutions/getTemplateByIdText/" + idTemplate + "/" + idText + "/" + idAdmission, "/", separator);
        return cacheKey;
    }

    @Override
    public void getAddEvolutionFormData(final long idAdmission, final ServiceCallback<Map<String, RecordSet>> serviceCallback) {
        String cacheKey = addEvolutionFormCacheKey(idAdmission);
        // A plain cache read: no HTML rewriting and no filtering. The error label uses the
        // server-side operation name.
        Map<String, RecordSet> result = (Map<String, RecordSet>) OfflineCache.getInstance().getCached(cacheKey);
        if (result != null) {
            serviceCallback.onSuccess(result);
        } else {
            serviceCallback.onError(notInCacheError("getData4FormAddEvolution"));
        }
    }

    public String addEvolutionFormCacheKey(long idAdmission) {
        String cacheKey = cacheKeyPrefix() + separator
                + StringUtils.replace("/IwRestAPI/ws/medicalRecord/evolutions/getData4AddEvolution/" + idAdmission, "/", separator);
        return cacheKey;
    }

    @Override
    public void getSummarySheet(long idAdmission, final ServiceCallback<Map<String, RecordSet>> serviceCallback) {
        String cacheKey = summarySheetCacheKey(idAdmission);
        Map<String, RecordSet> result = (Map<String, RecordSet>) OfflineCache.getInstance().getCached(cacheKey);
        if (result != null) {
            // Summary sheets go through inlineHtmlImages, so cached images are inlined before the
            // callback runs.
            serviceCallback.onSuccess(inlineHtmlImages(result));
        } else {
            serviceCallback.onError(notInCacheError("getSummarySheet"));
        }
    }

    /**
     * Synchronous twin of the callback form: a miss throws instead of calling onError.
     */
    public Map<String, RecordSet> getSummarySheet(long idAdmission) throws ServiceException {
        String cacheKey = summarySheetCacheKey(idAdmission);
        Map<String, RecordSet> result = (Map<String, RecordSet>) OfflineCache.getInstance().getCached(cacheKey);
        if (result == null) {
            throw notInCacheException("getSummarySheet");
        }
        return inlineHtmlImages(result);
    }

    // GET IwEvolution consult list from IdAdmission and RegType
    @Override
    public void getEvolutions(long idAdmission, int regType, final ServiceCallback<Map<String, RecordSet>> serviceCallback) {
        String cacheKey = evolutionsByRegTypeCacheKey(idAdmission, regType);
        Map<String, RecordSet> result = (Map<String, RecordSet>) OfflineCache.getInstance().getCached(cacheKey);
        if (result != null) {
            // The evolution list is cut down to the entries whose consult detail is also cached.
            serviceCallback.onSuccess(filterCachedEvolutions(result));

        } else {
            serviceCallback.onError(notInCacheError("getEvolutions(long idAdmssion, int regType)"));
        }
    }

    // GET IwEvolution consult list from IdAdmission
    @Override
    public void getEvolutions(long idAdmission, final ServiceCallback<Map<String, RecordSet>> serviceCallback) {
        String cacheKey = evolutionsByAdmissionCacheKey(idAdmission);
        Map<String, RecordSet> result = (Map<String, RecordSet>) OfflineCache.getInstance().getCached(cacheKey);
        if (result != null) {
            // Same filtering as the other cached evolution lists.
            serviceCallback.onSuccess(filterCachedEvolutions(result));
        } else {
            serviceCallback.onError(notInCacheError("getEvolutions(long idAdmssion)"));
        }
    }

    // GET IwEvolution consult list from IdAdmission, min DateInsc and RegType
    @Override
    public void getEvolutions(long idAdmission, Date dateMin, int regType, final ServiceCallback<Map<String, RecordSet>> serviceCallback) {
        String cacheKey = evolutionsByDateCacheKey(idAdmission, dateMin, regType);
        Map<String, RecordSet> result = (Map<String, RecordSet>) OfflineCache.getInstance().getCached(cacheKey);
        if (result != null) {
            // Same filtering; the key includes the formatted minimum date.
            serviceCallback.onSuccess(filterCachedEvolutions(result));
        } else {
            serviceCallback.onError(notInCacheError("getEvolutions(long idAdmssion, Date dateMin, int regType)"));
        }
    }

    // GET IwEvolution consult list from IdAdmission and min DateInsc
    @Override
    public void getEvolutions(long idAdmission, Date dateMin, final ServiceCallback<Map<String, RecordSet>> serviceCallback) {
        String cacheKey = evolutionsFromDateCacheKey(idAdmission, dateMin);
        Map<String, RecordSet> result = (Map<String, RecordSet>) OfflineCache.getInstance().getCached(cacheKey);
        if (result != null) {
            // Same filtering; the key includes the minimum date but no record type.
            serviceCallback.onSuccess(filterCachedEvolutions(result));
        } else {
            serviceCallback.onError(notInCacheError("getEvolutions(long idAdmssion, Date dateMin)"));
        }
    }

    // GET IwEvolution consult list from IdAdmission and Date Min and Max
    @Override
    public void getEvolutions(long idAdmission, long idPatient, int regtype, Date startDate, Date endDate, final ServiceCallback<Map<String, RecordSet>> serviceCallback) {
        // The date-range query is never looked up in the cache; it always reports the offline
        // error.
        serviceCallback.onError(offlineError("getEvolutions(long idAdmission, long idTemplate, int regtype, Date startDate, Date endDate)"));
    }

    public String evolutionsByRegTypeCacheKey(long idAdmission, int regType) {
        // Example: admission 9, regType 2 give the prefix plus
        // "__IwRestAPI_ws_medicalRecord_evolutions_byIdAdmissionRegType_9_2".
        String cacheKey = cacheKeyPrefix() + separator
                + StringUtils.replace("/IwRestAPI/ws/medicalRecord/evolutions/byIdAdmissionRegType/" + idAdmission + "/" + regType, "/", separator);
        return cacheKey;
    }

    public String evolutionsByAdmissionCacheKey(long idAdmission) {
        // Key for the list of evolutions of one admission.
        String cacheKey = cacheKeyPrefix() + separator
                + StringUtils.replace("/IwRestAPI/ws/medicalRecord/evolutions/byIdAdmission/" + idAdmission, "/", separator);
        return cacheKey;
    }

    public String evolutionsByDateCacheKey(long idAdmission, Date dateMin, int regType) {
        String cacheKey = cacheKeyPrefix()
                + separator
                + StringUtils.replace(
                        "/IwRestAPI/ws/medicalRecord/evolutions/byIdAdmissionDateMinRegType/" + idAdmission + "/" + StringUtils.replace(IwMobileApp.getInstance().formatDateBr(dateMin), "/", "_") + "/" + regType,
                        "/", separator);

        return cacheKey;
    }

    public String evolutionsFromDateCacheKey(long idAdmission, Date dateMin) {
        String cacheKey = cacheKeyPrefix()
                + separator
                + StringUtils.replace(
                        "/IwRestAPI/ws/medicalRecord/evolutions/byIdAdmissionDateMin/" + idAdmission + "/" + StringUtils.replace(IwMobileApp.getInstance().formatDateBr(dateMin), "/", "_"),
                        "/", separator);

        return cacheKey;
    }

    public String summarySheetCacheKey(long idAdmission) {
        // Key for the summary sheet of one admission.
        String cacheKey = cacheKeyPrefix() + separator
                + StringUtils.replace("/IwRestAPI/ws/medicalRecord/summarySheet/byIdAdmission/" + idAdmission, "/", separator);
        return cacheKey;
    }

    @Override
    public void getEvolution(long idEvol, final ServiceCallback<Map<String, RecordSet>> serviceCallback) {
    }

    @Override
    public void loadUserData(ServiceCallback<Map<String, RecordSet>> serviceCallback) {
    }

    // GET IwEvolution consult list from IdEvolution List
    @Override
    public void getEvolutions(ArrayList<Long> idEvolList, final ServiceCallback<Map<String, RecordSet>> serviceCallback) {
        // The key depends on the order of the ids, so [5, 7] and [7, 5] look up different entries.
        String cacheKey = evolutionsConsultCacheKey(idEvolList);
        Map<String, RecordSet> result = (Map<String, RecordSet>) OfflineCache.getInstance().getCached(cacheKey);

        if (result != null) {
            // Consult results get images inlined but are not filtered.
            serviceCallback.onSuccess(inlineHtmlImages(result));
        } else {
            serviceCallback.onError(notInCacheError("getEvolutions(ArrayList<Long> evolIdList)"));
        }

    }

    public String evolutionsConsultCacheKey(ArrayList<Long> idEvolList) {
        // Builds "5,7," for [5, 7], then drops the last comma, giving a key ending
        // "_evolutions_consult_5,7". The list must be non-empty: an empty one makes substring(0,
        // -1) throw StringIndexOutOfBoundsException. A null element fails when unboxed to long.
        String strList = "";
        for (long evolID : idEvolList) {
            strList = strList + Long.valueOf(evolID).toString() + ",";
        }

        String cacheKey = cacheKeyPrefix() + separator
                + StringUtils.replace("/IwRestAPI/ws/medicalRecord/evolutions/consult/" + strList.substring(0, strList.length() - 1), "/", separator);
        return cacheKey;
    }

    @Override
    public void getProfShifts(Long idUserGroup, ServiceCallback<Map<String, RecordSet>> serviceCallback) {
        // Reports a cache miss without looking in the cache.
        serviceCallback.onError(notInCacheError("getProfShifts"));
    }

    // GET MY SCHEDULE
    @Override
    public void getMySchedule(Date minDate, final ServiceCallback<Map<String, RecordSet>> serviceCallback) {
        // Schedule lookup from a start date only; the key holds that one date.
        String cacheKey = myScheduleCacheKey(minDate);
        Map<String, RecordSet> result = (Map<String, RecordSet>) OfflineCache.getInstance().getCached(cacheKey);
        if (result != null) {
            serviceCallback.onSuccess(result);
        } else {
            serviceCallback.onError(notInCacheError("getMySchedule"));
        }
    }

    // GET MY SCHEDULE
    @Override
    public void getMySchedule(Date minDate, Date maxDate, final ServiceCallback<Map<String, RecordSet>> serviceCallback) {
        // Range lookup. Its key has two date parts, so it never collides with the single-date key.
        String cacheKey = myScheduleRangeCacheKey(minDate, maxDate);
        Map<String, RecordSet> result = (Map<String, RecordSet>) OfflineCache.getInstance().getCached(cacheKey);
        if (result != null) {
            serviceCallback.onSuccess(result);
        } else {
            serviceCallback.onError(notInCacheError("getMySchedule"));
        }
    }

    public String myScheduleCacheKey(Date minDate) {
        // The date's own slashes become underscores before the path slashes are replaced, as in
        // the evolution date keys.
        String cacheKey = cacheKeyPrefix()
                + separator
                + StringUtils.replace(
                        "/IwRestAPI/ws/medicalRecord/mySchedule/"
                        + StringUtils.replace(IwMobileApp.getInstance().formatDateBr(minDate), "/", "_"),
                        "/", separator);

        return cacheKey;
    }

    public String myScheduleRangeCacheKey(Date minDate, Date maxDate) {
        // The start date comes first and the end date second; swapping the arguments gives a
        // different key.
        String cacheKey = cacheKeyPrefix()
                + separator
                + StringUtils.replace(
                        "/IwRestAPI/ws/medicalRecord/mySchedule/"
                        + StringUtils.replace(IwMobileApp.getInstance().formatDateBr(minDate), "/", "_") + "/"
                        + StringUtils.replace(IwMobileApp.getInstance().formatDateBr(maxDate), "/", "_"),
                        "/", separator);

        return cacheKey;
    }

    /**
     * Photo comparison, photo and file upload, and PDF retrieval below all throw a
     * ServiceException built from the method name.
     */
    @Override
    public Map<String, RecordSet> comparePersonPhoto(String newPhotoPath, String oldPhotoPath) throws ServiceException, IOException {
        throw new ServiceException("comparePersonPhoto");
    }

    @Override
    public long uploadPatientPhoto(String imagePath, String idPessoa, String tipoImagem) throws ServiceException, IOException {
        throw new ServiceException("uploadPatientPhoto");
    }

    @Override
    public Map<String, Long> uploadFile(String filePath, long tamanhoImagem, long idCliente, String idPessoa, String tipoArquivo) throws ServiceException, IOException {
        throw new ServiceException("uploadFile");
    }

    @Override
    public long lookupPatientId(String patientId) {
        // Returns -1 instead of throwing when the id cannot be looked up offline.
        return -1;
    }

    @Override
    public long lookupFile(long fileId) {
        // Same -1 result as lookupPatientId.
        return -1;
    }

    @Override
    public Map<String, Long> countByPeriod(String filterId, String filterValue) throws ServiceException, IOException {
        // Returns a new empty map rather than an error, so callers see zero counts.
        return new HashMap<>();
    }

    @Override
    public Map<String, RecordSet> synchronizeNurseMedCheck(String deviceId, Map<String, Object> serviceCalls) throws ServiceException {
        throw new ServiceException("synchronizeNurseMedCheck");
    }

    @Override
    public void synchronizeNurseMedCheck(String deviceId, Map<String, Object> serviceCalls, ServiceCallback<Map<String, RecordSet>> serviceCallState) throws ServiceException {
        // Even the callback form throws instead of calling onError, so callers must catch.
        throw new ServiceException("synchronizeNurseMedCheck");
    }

    @Override
    public Map<String, RecordSet> getConfigDataNurseMedCheck(String profCode) throws ServiceException, Exception {
        throw new ServiceException("getConfigDataNurseMedCheck");
    }

    @Override
    public Map<String, RecordSet> execProfCheckinContingency(String execId, String profCode, String devId, String medAdmInterv, double medAdmVolumeMl, long planProf, Date presId, String observations) throws ServiceException, Exception {
        throw new ServiceException("execProfCheckinContingency");
    }

    @Override
    public byte[] getSignedPdfDocument(long idDocument) throws ServiceException, Exception {
        throw new ServiceException("getSignedPdfDocument");
    }

    @Override
    public byte[] getPdfDocument(long idDocument) throws ServiceException, Exception {
        throw new ServiceException("getPdfDocument");
    }

    /**
     * Writes the config, then the session. internalize must read in exactly this order, and
     * getVersion is the value to consult if the layout changes.
     */
    @Override
    public void externalize(DataOutputStream stream) throws IOException {
        ClassRegistry.writeObject(getServiceConfig(), stream);
        ClassRegistry.writeObject(getSession(), stream);
    }

    @Override
    public int getVersion() {
        return 1;
    }

    @Override
    public void internalize(int streamVersion, DataInputStream ois) throws IOException {
        // Reads in the same order externalize writes: config first, then session.
        serverConfig = (ServerConfig) ClassRegistry.readObject(ois);
        clientInfo = (UserSession) ClassRegistry.readObject(ois);
    }

    @Override
    public UserSession getSession() {
        return clientInfo;
    }

    @Override
    public ServerConfig getServiceConfig() {
        return serverConfig;
    }

    @Override
    public String getSessionId() {
        // Throws NullPointerException if no session has been set.
        return getSession().getSessionId();
    }

    @Override
    public String getBaseUrl() {
        int port = serverConfig.getPort();
        String portSuffix = port == 0 ? "" : ":" + port;
        return serverConfig.getProtocol() + "://" + serverConfig.getHost() + portSuffix + "/IwRestAPI/ws";
    }

    public String cacheKeyPrefix() {
        // The local variable shadows the field but holds the same object, read through the getter.
        ServerConfig serverConfig = getServiceConfig();

        // Example: host "h", app "a", env "e" give "IWLocalCache_h_a_e". Every key built by this
        // class starts with it.
        String cacheKey = "IWLocalCache" + separator + serverConfig.getHost() + separator
                + serverConfig.getAppName()
                + separator + serverConfig.getEnvironment();
        return cacheKey;
    }

    private ServiceException notInCacheException(String msg) {
        // Same ServiceError as notInCacheError, wrapped for the synchronous methods that throw.
        return new ServiceException(notInCacheError(msg));
    }

    private ServiceException offlineException(String functionality) {
        return new ServiceException(offlineError(functionality));
    }

    private ServiceError notInCacheError(String msg) {
        // Code -2001 marks a cache miss, as opposed to -2000 for an operation not offered offline;
        // both carry status 404. The message carries the requested label.
        return new ServiceError(-2001, 404,
                "Data for [" + msg + "]not available in cache.", "Dados não presentes no cache.");
    }

    private ServiceError offlineError(String functionality) {
        // Prefixes both messages with the functionality label so the caller can see which
        // operation was refused.
        return new ServiceError(-2000, 404,
                functionality + ": operation not allowed offline", functionality + ": operação não disponível offline");
    }

    private boolean isEvolutionCached(long idEvol) {
        // Wraps the single id in a list so the key matches the consult of that one evolution. A
        // batch consult cached under "5,7" does not count as cached for 5 alone.
        ArrayList<Long> idEvolList = new ArrayList();
        idEvolList.add(idEvol);

        String cacheKey = evolutionsConsultCacheKey(idEvolList);
        Map<String, RecordSet> result = (Map<String, RecordSet>) OfflineCache.getInstance().getCached(cacheKey);
        if (result != null) {
            return true;
        } else {
            return false;
        }
    }

    // Keeps only the evolutions whose details are in the offline cache
    private Map<String, RecordSet> filterCachedEvolutions(Map<String, RecordSet> result) {
        // Copies matching records into a new RecordSet and keeps their order. An rsEvolutions
        // entry is required, and each record needs an "ID" field.
        RecordSet newPrefResult = new RecordSet();

        RecordSet rsEvolutions = result.get("rsEvolutions");
        for (Record rec : rsEvolutions.records) {
            // Casting the value to long requires a boxed Long; any other type throws
            // ClassCastException.
            long idEvol = (long) rec.getField("ID").getValue();
            if (isEvolutionCached(idEvol)) {
                newPrefResult.add(rec);
            }
        }

        // Replaces rsEvolutions in the map passed in rather than in a copy.
        result.put("rsEvolutions", newPrefResult);

        return result;
    }

    @Override
    public String getObjectId() {
        // The fixed identity string for this client.
        return "IwServiceCallerOffline";
    }

    @Override
    public Map<String, RecordSet> getIndicatorComments(Long id) {
        // Returns null, not an empty map, when asked for indicator comments.
        return null;
    }

    @Override
    public ArrayList<Comment> getCommentList(long idAdmission) throws ServiceException {
        // Returns an empty comment list instead of throwing.
        return new ArrayList<Comment>() {};
    }

    @Override
    public Map<String, RecordSet> execProfCheckout(long idUser, String codeProf, String extraInfo,
            double locationAccuracy, long locationTimeMs, Date dateCheckout) throws ServiceException, Exception {
        // The check-in, check-out, signing, geolocation and location-update operations below all
        // throw a ServiceException built from the method name.
        throw new ServiceException("execProfCheckout");
    }

    @Override
    public Map<String, RecordSet> execProfCheckin(String devId, String profCode, String execIds, String presId, double medQtd,
            long planOrdemProf, Date lastSyncDate) throws ServiceException, Exception {
        throw new ServiceException("execProfCheckin");
    }

    @Override
    public Map<String, RecordSet> execProfCheckoutInformed(long idUser, String extraInfo, Date dateCheckout, long idMedicSvc) throws ServiceException, Exception {
        throw new ServiceException("execProfCheckoutInformed");
    }

    @Override
    public Map<String, RecordSet> execProfCheckinNurseMedCheck(String deviceId, String planProfParams, String execId, String presId, double medQty,
            long planProf, Date lastSyncDate) throws ServiceException, Exception {
        throw new ServiceException("execProfCheckinNurseMedCheck");
    }

    @Override
    public Map<String, RecordSet> execProfCheckin(String deviceId, String planProfParams, String execId, String presId, double medQty,
            long planProf) throws ServiceException, Exception {
        throw new ServiceException("execProfCheckin");
    }

    @Override
    public Map<String, RecordSet> execProfCheckinNurseMedCheck(String profCode, long id, Date dateTime) throws ServiceException, Exception {
        throw new ServiceException("execProfCheckinNurseMedCheck");
    }

    @Override
    public Map<String, RecordSet> execProfCheckoutNurseMedCheck(long idMedicalSvc, Date lastSyncDate) throws ServiceException, Exception {
        throw new ServiceException("execProfCheckoutNurseMedCheck");
    }

    @Override
    public Map<String, RecordSet> signStandardPdf(String devId, String execIds, String GPSAddress) throws ServiceException, Exception {
        throw new ServiceException("signStandardPdf");
    }

    @Override
    public Map<String, RecordSet> signStandardPdf(String deviceId, String profCode, String password, String execIds) throws ServiceException, Exception {
        throw new ServiceException("signStandardPdf");
    }

    @Override
    public Map<String, RecordSet> setPatientGeoLocationEditCtrHist(long idProf, long idPatient, long idAdmission, String devId, String gpsAddress,
            String locationAccuracy) throws ServiceException {
        throw new ServiceException("setPatientGeoLocationEditCtrHist");
    }

    @Override
    public Map<String, RecordSet> setPatientGeoLocation(String devId, String profCode, String GPSAddress) throws ServiceException {
        throw new ServiceException("setPatientGeoLocation");
    }

    @Override
    public Map<String, RecordSet> addTeleconsult(RecordSet rsTeleconsult) throws ServiceException, Exception {
        throw new ServiceException("addTeleconsult");
    }

    @Override
    public Map<String, RecordSet> getEventCheckMonit(RecordSet rsMedControl) throws ServiceException, Exception {
        throw new ServiceException("getEventCheckMonit");
    }

    @Override
    public Map<String, RecordSet> updateBelongingsLocation(RecordSet rsClothingList) throws ServiceException, Exception {
        throw new ServiceException("updateBelongingsLocation");
    }

    @Override
    public Map<String, RecordSet> updateClothingLocation(RecordSet rsClothingList) throws ServiceException, Exception {
        throw new ServiceException("updateClothingLocation");
    }

    @Override
    public Map<String, RecordSet> updCleanEvent(long idClothing, long idLocation, int qtd, long idUser) throws ServiceException {
        throw new ServiceException("updCleanEvent");
    }

    // ---- ApiClient methods under the names this client does not use itself: each hands on to
    // ---- the method of this client that does the same work.

    @Override
    public void cancelAsync(long a, ServiceCallback<Map<String, RecordSet>> b) { getAddEvolutionFormData(a, b); }

    /**
     * Ends in execReportToPdfDoc and so always throws.
     */
    @Override
    public boolean checkStatus(long a, long b, int c, int d, String e) throws ServiceException, Exception { return execReportToPdfDoc(a, b, c, d, e); }

    /**
     * Calls the five-argument uploadFile, which throws.
     */
    @Override
    public Map<String, Long> countByCategory(String a, long b, long c, String d, String e) throws ServiceException, IOException { return uploadFile(a, b, c, d, e); }

    @Override
    public long countByStatus(String a, String b, String c) throws ServiceException, IOException { return uploadPatientPhoto(a, b, c); }

    /**
     * Returns the -1 from lookupPatientId.
     */
    @Override
    public long countItems(String a) { return lookupPatientId(a); }

    @Override
    public Map<String, RecordSet> createDraft(String a, String b, String c, String d, double e, long f) throws ServiceException, Exception { return execProfCheckin(a, b, c, d, e, f); }

    @Override
    public Map<String, RecordSet> createOrder(long a, String b, String c, double d, long e, Date f) throws ServiceException, Exception { return execProfCheckout(a, b, c, d, e, f); }

    @Override
    public Map<String, RecordSet> createRecord(String a, String b, String c, String d, double e, long f, Date g) throws ServiceException, Exception { return execProfCheckin(a, b, c, d, e, f, g); }

    @Override
    public void deleteAsync(long a, ServiceCallback<Map<String, RecordSet>> b) { getEvolutions(a, b); }

    @Override
    public byte[] downloadData(long a) throws ServiceException, Exception { return getSignedPdfDocument(a); }

    @Override
    public byte[] downloadFile(long a) throws ServiceException, Exception { return getPdfDocument(a); }

    @Override
    public byte[] downloadImage(long a) throws ServiceException, Exception { return getPdfDocument(a); }

    /**
     * Both admission aliases read the cached admissions and throw on a miss.
     */
    @Override
    public Map<String, RecordSet> fetchAdmissions() throws ServiceException { return getAdmissions(); }

    /**
     * Throws like setDebugOn.
     */
    @Override
    public Map<String, RecordSet> fetchAllActive() throws ServiceException { return setDebugOn(); }

    @Override
    public Map<String, RecordSet> fetchAllRecords() throws ServiceException { return getAdmissions(); }

    @Override
    public void fetchBatchAsync(ArrayList<Long> a, ServiceCallback<Map<String, RecordSet>> b) { getEvolutions(a, b); }

    /**
     * Calls the three-argument signStandardPdf; login below calls the four-argument one.
     */
    @Override
    public Map<String, RecordSet> fetchByCode(String a, String b, String c) throws ServiceException, Exception { return signStandardPdf(a, b, c); }

    @Override
    public Map<String, RecordSet> fetchByCodeAndType(String a, String b, String c) throws ServiceException { return setPatientGeoLocation(a, b, c); }

    @Override
    public Map<String, RecordSet> fetchByFilters(String a, String b, String c, String d, String e, String f, String g, String h, String i, String j) throws ServiceException { return getAutocompleteData(a, b, c, d, e, f, g, h, i, j); }

    /**
     * Returns null, as getIndicatorComments does.
     */
    @Override
    public Map<String, RecordSet> fetchById(Long a) throws ServiceException { return getIndicatorComments(a); }

    /**
     * Callback summary sheet, with images inlined.
     */
    @Override
    public void fetchByIdAsync(long a, ServiceCallback<Map<String, RecordSet>> b) { getSummarySheet(a, b); }

    @Override
    public Map<String, RecordSet> fetchByIds(long a, long b, long c, String d, String e, String f) throws ServiceException { return setPatientGeoLocationEditCtrHist(a, b, c, d, e, f); }

    /**
     * Throws the offline patient-search error.
     */
    @Override
    public Map<String, RecordSet> fetchByKeyword(String a) throws ServiceException { return findPatients(a); }

    @Override
    public Map<String, RecordSet> fetchByName(String a) throws ServiceException, Exception { return getConfigDataNurseMedCheck(a); }

    @Override
    public Map<String, RecordSet> fetchByNameAndTime(String a, long b, Date c) throws ServiceException, Exception { return execProfCheckinNurseMedCheck(a, b, c); }

    @Override
    public Map<String, RecordSet> fetchByOwner(long a, String b, Date c, long d) throws ServiceException, Exception { return execProfCheckoutInformed(a, b, c, d); }

    /**
     * Throws like setDebugOff.
     */
    @Override
    public Map<String, RecordSet> fetchCurrent() throws ServiceException { return setDebugOff(); }

    /**
     * Schedule lookup for a date range.
     */
    @Override
    public void fetchDateRangeAsync(Date a, Date b, ServiceCallback<Map<String, RecordSet>> c) { getMySchedule(a, b, c); }

    /**
     * Throws the offline error that clearCache uses.
     */
    @Override
    public Map<String, RecordSet> fetchDefault() throws ServiceException { return clearCache(); }

    /**
     * Date and record-type evolution lookup, filtered to cached consults.
     */
    @Override
    public void fetchHistoryAsync(long a, Date b, int c, ServiceCallback<Map<String, RecordSet>> d) { getEvolutions(a, b, c, d); }

    @Override
    public void fetchLatestAsync(ServiceCallback<Map<String, RecordSet>> a) { loadUserData(a); }

    @Override
    public Map<String, RecordSet> fetchPage(long a, long b, int c, long d) throws ServiceException { return updCleanEvent(a, b, c, d); }

    /**
     * Record-type evolution lookup, filtered to cached consults.
     */
    @Override
    public void fetchPageAsync(long a, int b, ServiceCallback<Map<String, RecordSet>> c) { getEvolutions(a, b, c); }

    /**
     * Ends in the date-range evolution query, which always reports the offline error.
     */
    @Override
    public void fetchRangeAsync(long a, long b, int c, Date d, Date e, ServiceCallback<Map<String, RecordSet>> f) { getEvolutions(a, b, c, d, e, f); }

    @Override
    public Map<String, RecordSet> fetchSince(long a, Date b) throws ServiceException, Exception { return execProfCheckoutNurseMedCheck(a, b); }

    /**
     * Single-date schedule lookup.
     */
    @Override
    public void fetchSinceAsync(Date a, ServiceCallback<Map<String, RecordSet>> b) { getMySchedule(a, b); }

    /**
     * Template lookup, with the event date and times reset in the embedded JSON.
     */
    @Override
    public void fetchWindowAsync(long a, long b, long c, ServiceCallback<Map<String, RecordSet>> d) { getIwTemplateByIdText(a, b, c, d); }

    /**
     * Returns the session id.
     */
    @Override
    public String getAccessToken() { return getSessionId(); }

    @Override
    public long getLastUpdated(long a) { return lookupFile(a); }

    /**
     * Returns the base URL built by getBaseUrl.
     */
    @Override
    public String getRefreshToken() { return getBaseUrl(); }

    /**
     * Synchronous summary sheet; throws on a miss.
     */
    @Override
    public Map<String, RecordSet> getSummarySheetSync(long a) throws ServiceException { return getSummarySheet(a); }

    @Override
    public boolean isAllowed(long a, long b, String c) throws ServiceException, Exception { return execReport(a, b, c); }

    /**
     * Returns the empty comment list.
     */
    @Override
    public ArrayList<Comment> listComments(long a) throws ServiceException { return getCommentList(a); }

    /**
     * Callback admissions lookup.
     */
    @Override
    public void loadAllRecords(ServiceCallback<Map<String, RecordSet>> a) { getAdmissions(a); }

    /**
     * Always reports a cache miss, as getProfShifts does.
     */
    @Override
    public void loadByIdAsync(Long a, ServiceCallback<Map<String, RecordSet>> b) { getProfShifts(a, b); }

    @Override
    public void loadDetailAsync(long a, ServiceCallback<Map<String, RecordSet>> b) { getEvolution(a, b); }

    @Override
    public Map<String, RecordSet> login(String a, String b, String c, String d) throws ServiceException, Exception { return signStandardPdf(a, b, c, d); }

    /**
     * Four-argument service call, which adds the default timeout and then throws.
     */
    @Override
    public Map<String, RecordSet> postRequest(String a, String b, String c, Map<String, Object> d) throws ServiceException { return execIwService(a, b, c, d); }

    @Override
    public Map<String, RecordSet> publishRecord(String a, String b, String c, String d, double e, long f, Date g, String h) throws ServiceException, Exception { return execProfCheckinContingency(a, b, c, d, e, f, g, h); }

    /**
     * Throws instead of calling the callback, as the method it calls does.
     */
    @Override
    public void pushAsync(String a, Map<String, Object> b, ServiceCallback<Map<String, RecordSet>> c) throws ServiceException, Exception { synchronizeNurseMedCheck(a, b, c); }

    @Override
    public void refreshAsync(ServiceCallback<Map<String, RecordSet>> a) { loadUserData(a); }

    @Override
    public long resolveId(String a, String b, String c) throws ServiceException, IOException { return uploadPatientPhoto(a, b, c); }

    @Override
    public Map<String, RecordSet> submitRecordSet(RecordSet a) throws ServiceException, Exception { return addTeleconsult(a); }

    @Override
    public Map<String, RecordSet> uploadRecordSet(RecordSet a) throws ServiceException, Exception { return updateBelongingsLocation(a); }

    @Override
    public Map<String, RecordSet> saveRecordSet(RecordSet a) throws ServiceException, Exception { return updateClothingLocation(a); }

    @Override
    public Map<String, RecordSet> submitRecordSetDraft(RecordSet a) throws ServiceException, Exception { return getEventCheckMonit(a); }

    /**
     * Calls addEvolution with all 24 arguments in the same order; the call throws the offline
     * error.
     */
    @Override
    public Map<String, RecordSet> searchAdvanced(int a, Date b, Date c, long d, long e, long f, String g, int h, int i, long j, String k, int l, String m, int n, int o, ArrayList<Long> p, Date q, ArrayList<Long> r, long s, long t, HashMap<String, String> u, ArrayList<String> v, ArrayList<String> w, String x) throws ServiceException, IOException { return addEvolution(a, b, c, d, e, f, g, h, i, j, k, l, m, n, o, p, q, r, s, t, u, v, w, x); }

    @Override
    public Map<String, RecordSet> searchByTitle(String a, String b) throws ServiceException, IOException { return comparePersonPhoto(a, b); }

    /**
     * Throws the offline patient-search error.
     */
    @Override
    public Map<String, RecordSet> searchRecords(String a, String b, String c, boolean d) throws ServiceException { return searchPatients(a, b, c, d); }

    @Override
    public Map<String, RecordSet> sendMessage(String a, String b, String c, Map<String, Object> d, int e) throws ServiceException { return execIwService(a, b, c, d, e); }

    /**
     * Reports the offline error through the callback.
     */
    @Override
    public void sendMessageAsync(String a, String b, String c, Map<String, Object> d, ServiceCallback<Map<String, RecordSet>> e) { execIwService(a, b, c, d, e); }

    @Override
    public Map<String, String> submitForm(String a, String b, String c, String d, HashMap<String, String> e) throws ServiceException { return execConsistPluggedFunctionSync(a, b, c, d, e); }

    @Override
    public void submitFormAsync(String a, String b, String c, String d, String e, HashMap<String, String> f, ServiceCallback<Map<String, RecordSet>> g) { execPluggedFunctionAsync(a, b, c, d, e, f, g); }

    /**
     * Minimum-date evolution lookup, filtered to cached consults.
     */
    @Override
    public void syncAsync(long a, Date b, ServiceCallback<Map<String, RecordSet>> c) { getEvolutions(a, b, c); }

    @Override
    public Map<String, RecordSet> updateRecordDetails(String a, String b, String c, String d, double e, long f, Date g) throws ServiceException, Exception { return execProfCheckinNurseMedCheck(a, b, c, d, e, f, g); }

    @Override
    public Map<String, RecordSet> updateSettings(String a, Map<String, Object> b) throws ServiceException, Exception { return synchronizeNurseMedCheck(a, b); }

    /**
     * This ten-argument uploadFile calls updateEvolution, not the five-argument uploadFile, and
     * throws.
     */
    @Override
    public Map<String, RecordSet> uploadFile(String a, long b, long c, long d, long e, String f, long g, HashMap<String, String> h, ArrayList<String> i, ArrayList<String> j) throws ServiceException, IOException { return updateEvolution(a, b, c, d, e, f, g, h, i, j); }

    /**
     * Returns the same prefix as cacheKeyPrefix.
     */
    public String cachePrefix() { return cacheKeyPrefix(); }
}
