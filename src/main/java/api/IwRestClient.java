/*
 * Implements ApiClient as a REST client that logs in once, in the constructor, and then sends its
 * requests to server paths built by ServerConfig.buildUrl, carrying the headers taken from that
 * login. Most calls build a path or a parameter map and hand it to Constants.execute or
 * executeAsync, with an offline-cache lookup as the first argument where the call has one and null
 * otherwise. Several calls switch to an executeZ64 path when CacheManager reports zip input,
 * naming the real service in _SERVICE_. File uploads go through MultipartRequest and FileStore,
 * with optional compression, and evolution saves first upload files and then put the ids the
 * server returns in place of the file variables. Downloads use HttpRequest on the RequestQueue
 * behind a blocking progress dialog.
 */
package api;

import app.model.Comment;
import app.model.CacheManager;
import app.model.ServerConfig;
import app.model.UserRecord;
import app.model.UserSession;
import app.admission.LoginScreen;
import app.io.FileNameHelper;
import storage.FileStore;
import app.io.HttpRequest;
import app.io.NetworkUtil;
import app.io.RequestQueue;
import ui.Dialogs;
import ui.Application;
import util.StringUtils;
import app.widgets.ProgressFactory;

import com.iw.mobile.IwMobileApp;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;

/**
 * Holds one logged-in session per instance. The settings, session and headers are all set in the
 * constructor and nothing else in this class reassigns them, so a new login needs a new client.
 */
public class IwRestClient implements ApiClient {

    /**
     * Login endpoint. login() posts the credentials here with no headers, because the headers only
     * exist after this call returns.
     */
    private final String loginPath = "/IwRestAPI/ws/security/iwLogin";
    /**
     * Fallback URLs that login() puts in the session when the server sends no parameter row or the
     * row lacks the matching field.
     */
    private final String homePageUrl = "http://www.vendor.example";
    private final String manualPageUrl = "http://help.vendor.example:9090//Help/Mobile_Manual.html";
    private final String iosManualPageUrl = "http://help.vendor.example:9090//Help/Mobile_Manual.html";
    private final String securityPolicyUrl = "http://help.vendor.example:9090//Help/Mobile_Security_Policy.html";
    /**
     * Empty-text fallbacks. emptyText serves the maps key, the digital-sign URL and every
     * multipart HTMLCONTENT argument; the numbered ones are the defaults for the channel URL, the
     * offline cache period, the GPS message and the navigator message.
     */
    private final String emptyText = "";
    private final String emptyText2 = "";
    private final String emptyText3 = "";
    private final String emptyText4 = "";
    private final String emptyText5 = "";
    /**
     * Login fallbacks for the session's image total size and image width. login() reads them as
     * this.imageTotalSize and this.imageWidth because its own locals of the same names shadow
     * them.
     */
    private final int imageTotalSize = 1024;
    private final int imageWidth = 480;
    /**
     * evolHoriz value used when the server sends none.
     */
    private final int evolHorizDefault = -1;
    /**
     * Fallback values for login()'s integer settings. Every zero flag yields 0. The one flags
     * yield 1 for my-patients access and the standalone evolution view (oneFlag1), the
     * clinical-info view (oneFlag2), the evaluation view (oneFlag3), the my-patients view
     * (oneFlag5) and the my-agenda view (oneFlag6).
     */
    private final int zeroFlag1 = 0;
    private final int zeroFlag2 = 0;
    private final int zeroFlag3 = 0;
    private final int zeroFlag4 = 0;
    private final int zeroFlag5 = 0;
    final int zeroFlag6 = 0;
    private final int oneFlag1 = 1;
    private final int oneFlag2 = 1;
    private final int oneFlag3 = 1;
    final int zeroFlag7 = 0;
    final int oneFlag4 = 1;
    final int zeroFlag8 = 0;
    final int zeroFlag9 = 0;
    final int zeroFlag10 = 0;
    final int zeroFlag11 = 0;
    final int zeroFlag12 = 0;
    final int zeroFlag13 = 0;
    final int zeroFlag14 = 0;
    final int zeroFlag15 = 0;
    final int zeroFlag16 = 0;
    final int oneFlag5 = 1;
    final int oneFlag6 = 1;
    final int zeroFlag17 = 0;
    final int zeroFlag18 = 0;
    final int zeroFlag19 = 0;
    final int zeroFlag20 = 0;
    final int zeroFlag21 = 0;
    final int zeroFlag22 = 0;
    /**
     * Size in bytes above which uploadFiles (for non-PDF files) and searchByTitle compress a file
     * before sending it; 51200 bytes is 50 KiB. The later limit check in those methods uses a
     * local maxFileSize from getMaxUploadSize, which shadows this field.
     */
    final int maxFileSize = 51200;
    /**
     * MIME types that mimeType() returns by extension. Compressed images are always sent as
     * pngMime, whatever their original type.
     */
    final String gifMime = "image/gif";
    final String jpegMime = "image/jpeg";
    final String pngMime = "image/png";
    final String pdfMime = "application/pdf";
    final int uploadTimeout = 30000;
    /**
     * Generic execution endpoints used by sendMessage and sendMessageAsync. executeZ64Path
     * replaces executePath when CacheManager reports zip input. Both fields are public and
     * non-final, so other code can repoint them.
     */
    public String executePath = "/IwRestAPI/ws/directExecution/execute";
    public String executeZ64Path = "/IwRestAPI/ws/directExecution/executeZ64";
    /**
     * Connection settings built once in the constructor. Every server address in this class comes
     * from buildUrl or from the protocol, host and port read from these settings.
     */
    private final ServerConfig settings;
    /**
     * Session produced by login(). It supplies the header values and is what getSession and
     * getAccessToken return.
     */
    private UserSession session;
    /**
     * Headers sent with every request after login, filled once in the constructor: IwCareIdle,
     * IwUserp when the session has one, and IwCareUrlUsedUserLogin.
     */
    private HashMap<String, String> headers;

    /**
     * Builds the settings, logs in synchronously and then builds the headers from the session. The
     * order matters: login() reads the settings, and the headers need the session's values. A
     * failed login throws ServiceException out of the constructor, so no client exists without a
     * session.
     */
    public IwRestClient(String serverUrl, int port, String profile, String userId, String password,
            boolean allowCache) throws ServiceException {
        settings = new ServerConfig(
                "",
                serverUrl,
                port,
                profile,
                userId,
                password,
                allowCache);
        session = login();
        headers = new HashMap<>();
        headers.put("IwCareIdle", session.getIdle());
        // IwUserp is optional in the login response, so this header is added only when the session
        // carries a value.
        if (session.getUserp() != null)
            headers.put("IwUserp", session.getUserp());

        headers.put("IwCareUrlUsedUserLogin", settings.getLoginUrl());
    }

    /**
     * Decides by extension alone and ignores case: NAME.JPG and a.png pass, while a.bmp and a.pdf
     * fail. A null name throws NullPointerException.
     */
    private boolean isImageFile(String fileName) {
        String lowerFileName = fileName.toLowerCase();
        return (lowerFileName.endsWith(".gif") || lowerFileName.endsWith(".jpg") || lowerFileName.endsWith(".jpeg")
                || lowerFileName.endsWith(".png"));
    }

    /**
     * Uploads each image or PDF variable that filterImages keeps, one request per file, and merges
     * the maps the server returns. The values are the ids parsed from rsBinaryFilesSaved, keyed by
     * the name the server sends. When filterImages keeps nothing, an empty map is returned without
     * any request.
     */
    private Map<String, Long> collectImageSizes(
            String profile,
            HashMap<String, String> hmVariables,
            ArrayList<String> alImageFieldNames,
            ArrayList<String> alPDFFieldNames)
            throws ServiceException, IOException {
        HashMap<String, String> hmFilteredVariables = filterImages(hmVariables, alImageFieldNames, alPDFFieldNames);
        if (hmFilteredVariables.isEmpty()) {
            return new HashMap<>();
        }
        Map<String, Long> binarySaved = new HashMap<>();
        for (Map.Entry<String, String> entry : hmFilteredVariables.entrySet()) {
            String variableName = entry.getKey();
            String filePath = entry.getValue();
            // A path of 12 characters or fewer is skipped without an upload. For example,
            // file:/a.png has 11 characters and is not sent.
            if (filePath != null && filePath.length() > 12) {
                // putAll lets a later file's entry replace an earlier one that came back under the
                // same name.
                binarySaved.putAll(uploadImage(profile, variableName, entry.getValue()));
            }
        }
        return binarySaved;
    }

    /**
     * Sends one file as a multipart upload with IDREFERENCE -1 and REFERENCETYPE 0, the bytes in a
     * part named data_ plus the variable name, and a 120000 ms timeout. The server must answer
     * with exactly one rsBinaryFilesSaved row: its first field becomes the key and its second is
     * parsed as a long id. The local file is deleted only after that parsing succeeds, so any
     * exception leaves it in the FileStore.
     */
    private Map<String, Long> uploadImage(String profile, String variableName, String filePath)
            throws ServiceException, IOException {
        // Initialize multipart request
        MultipartRequest oMultipartRequest = new MultipartRequest();
        oMultipartRequest.addArgument("PROFILE", profile);
        oMultipartRequest.addArgument("IDREFERENCE", "-1");
        oMultipartRequest.addArgument("REFERENCETYPE", "0");
        oMultipartRequest.addArgument("HTMLCONTENT", emptyText);


        oMultipartRequest.addFileReference(variableName, filePath);
        // The part size passed below is the FileStore length read at this moment, before the
        // stream is opened.
        long imageSize = FileStore.getInstance().getLength(filePath);
        oMultipartRequest.addData(
                "data_" + variableName,
                FileStore.getInstance().openInputStream(filePath),
                imageSize,
                mimeType(filePath));

        System.out.println("IWDEBUG - File " + filePath + "added to Multipart successful");

        // Execute the multipart request

        Map<String, RecordSet> respData = oMultipartRequest.submit(
                settings.buildUrl(
                        "/IwRestAPI/ws/medicalRecord/evolutions/uploadFiles",
                        false),
                headers,
                120000);


        System.out.println("MultipartRequest executed successful.");

        // Handle response
        RecordSet binarySaved = respData.get("rsBinaryFilesSaved");
        
        // A missing result set throws code -10, and any row count other than one throws code -11.
        // Both errors name the file path, with an English and a Portuguese message.
        if (binarySaved == null) {
            throw new ServiceException(new ServiceError(
                    -10, 0,
                    "Error Saving Image [" + filePath + "]",
                    "Erro ao salvar imagem [" + filePath + "]"));
        }

        if (binarySaved.rows.size() != 1) {
            throw new ServiceException(new ServiceError(
                    -11, 0,
                    "Error saving image [" + filePath + "]",
                    "Erro ao salvar imagem [" + filePath + "]"));
        }

        Map<String, Long> resultMap = new HashMap<>();

        // With the one-row rule above, this loop runs once. A non-numeric second field throws
        // NumberFormatException before the file is deleted.
        for (Record r : binarySaved.rows) {
            resultMap.put(r.fields.get(0).getString(),
                    Long.parseLong(r.fields.get(1).getString()));
        }

        FileStore.getInstance().delete(filePath);

        System.out.println("IW-MOBILE - Image [" + resultMap.toString() + "] saved.");

        return resultMap;
    }

    /**
     * Parses two "latitude,longitude" strings, asks IwMobileApp.distance for the distance between
     * them, and throws when a tolerance is set and the distance exceeds it. A tolerance of -1 or
     * below turns the check off. For example, with a tolerance of 100 a distance of 150 throws and
     * 80 passes, while a tolerance of -1 passes any distance. A string without a comma throws
     * NoSuchElementException and a non-numeric part throws NumberFormatException, both before any
     * request.
     */
    private void checkGeoTolerance(String geoPat, String geoProf, double dScTolerance) throws Exception {
        // Extract latitude and longitude from geoPat
        StringTokenizer pat = new StringTokenizer(geoPat, ",");
        double dPatLatitude = Double.parseDouble(pat.nextToken());
        double dPatLongitude = Double.parseDouble(pat.nextToken());
        // Extract latitude and longitude from geoProf
        StringTokenizer prof = new StringTokenizer(geoProf, ",");
        double dProfLatitude = Double.parseDouble(prof.nextToken());
        double dProfLongitude = Double.parseDouble(prof.nextToken());
        // Calculate the distance between patient and professional locations
        double dAux = IwMobileApp.getInstance().distance(dPatLatitude, dPatLongitude, dProfLatitude, dProfLongitude);
        // Reject when a tolerance is set and the distance exceeds it
        if (dAux > dScTolerance && dScTolerance > -1) {
            // The Portuguese message lists both positions, formats the distance and the tolerance
            // to two decimals through the app localization, and labels both with m.
            throw new Exception("Check-In fora tolerância." +
                    "\ngeoPat:" + geoPat +
                    "\ngeoProf:" + geoProf +
                    "\ndistância: " + Application.getInstance().getLocalization().formatDecimal(dAux, 2) +
                    " m." +
                    "\nTolerância: " + Application.getInstance().getLocalization().formatDecimal(dScTolerance, 2) +
                    " m." +
                    "\nNão foi Registrado.");
        }
    }

    /**
     * Copies one scheduled-visit row into a Comment, taking each value from rowResult and the
     * matching colour text from rowColors. rowColors must be the row at the same index in the
     * colour result set. Values are cast straight to Long, Date or Double, so a server value of
     * another type throws ClassCastException. scspeciality arrives as text instead and is parsed
     * with Long.parseLong. Every column read here must be present in both rows.
     */
    private Comment buildScheduledVisit(
            Record rowResult,
            Record rowColors) {

        Comment visit = new Comment();

        visit.setUuid(
                rowResult.getField("UUID").getString());

        visit.setStartHour(
                rowResult.getField("startHour").getString());

        visit.setSpecialityId(Long.parseLong(rowResult.getField("scspeciality").getString()));

        visit.setElapsedTime((Long) rowResult.getField("elapsedtime").getValue());

        visit.setIdConsult((Long) rowResult.getField("IDCONSULT").getValue());
        visit.setIdColor(
                rowColors.getField("IDCONSULT").getString());

        visit.setAgendaStartDate((Date) rowResult.getField("AGENDASTARTDATE").getValue());
        visit.setAgendaStartDateColor(
                rowColors.getField("AGENDASTARTDATE").getString());

        visit.setAgendaEndDate((Date) rowResult.getField("AGENDAENDDATE").getValue());
        visit.setAgendaEndDateColor(
                rowColors.getField("AGENDAENDDATE").getString());

        visit.setPatientName(
                rowResult.getField("PATIENTNAME").getString());
        visit.setPatientNameColor(
                rowColors.getField("PATIENTNAME").getString());

        visit.setIdAdmission((Long) rowResult.getField("IDADMISSION").getValue());
        visit.setIdColor(
                rowColors.getField("IDADMISSION").getString());

        visit.setGender(
                rowResult.getField("GENDER").getString());
        visit.setGenderColor(
                rowColors.getField("GENDER").getString());

        visit.setPatientAge(
                rowResult.getField("PATIENTAGE").getString());
        visit.setPatientAgeColor(
                rowColors.getField("PATIENTAGE").getString());

        visit.setRiskClassificationName(
                rowResult.getField("RISKCLASSIFICATIONNAME").getString());
        visit.setRiskClassificationNameColor(
                rowColors.getField("RISKCLASSIFICATIONNAME").getString());

        visit.setRiskClassBeginDate((Date) rowResult.getField("RISKCLASBEGINDATE").getValue());
        visit.setRiskClassBeginDateColor(
                rowColors.getField("RISKCLASBEGINDATE").getString());

        visit.setRiskClassDays((Double) rowResult.getField("RISKCLASDAYS").getValue());
        visit.setRiskClassDaysColor(
                rowColors.getField("RISKCLASDAYS").getString());

        visit.setLastVisitDate((Date) rowResult.getField("LASTVISITDATE").getValue());
        visit.setLastVisitDateColor(
                rowColors.getField("LASTVISITDATE").getString());

        visit.setLastVisitDays((Double) rowResult.getField("LASTVISITDAYS").getValue());
        visit.setLastVisitDaysColor(
                rowColors.getField("LASTVISITDAYS").getString());

        visit.setNextVisitMaxDate((Date) rowResult.getField("NEXTVISITMAXDATE").getValue());
        visit.setNextVisitMaxDateColor(
                rowColors.getField("NEXTVISITMAXDATE").getString());

        visit.setNextVisitMaxDays((Double) rowResult.getField("NEXTVISITMAXDAYS").getValue());
        visit.setNextVisitMaxDaysColor(
                rowColors.getField("NEXTVISITMAXDAYS").getString());

        visit.setZoneCodeName(
                rowResult.getField("ZONECODENAME").getString());
        visit.setZoneCodeNameColor(
                rowColors.getField("ZONECODENAME").getString());

        visit.setPatientAddress(
                rowResult.getField("PATIENTADRESS").getString());
        visit.setPatientAddressColor(
                rowColors.getField("PATIENTADRESS").getString());

        visit.setLabel1(
                rowResult.getField("LABEL1").getString());
        visit.setLabel1Color(
                rowColors.getField("LABEL1").getString());

        visit.setLabel2(
                rowResult.getField("LABEL2").getString());
        visit.setLabel2Color(
                rowColors.getField("LABEL2").getString());

        visit.setLabel3(
                rowResult.getField("LABEL3").getString());
        visit.setLabel3Color(
                rowColors.getField("LABEL3").getString());

        visit.setLabel4(
                rowResult.getField("LABEL4").getString());
        visit.setLabel4Color(
                rowColors.getField("LABEL4").getString());

        visit.setLabel5(
                rowResult.getField("LABEL5").getString());
        visit.setLabel5Color(
                rowColors.getField("LABEL5").getString());

        visit.setLabel6(
                rowResult.getField("LABEL6").getString());
        visit.setLabel6Color(
                rowColors.getField("LABEL6").getString());

        visit.setLabel7(
                rowResult.getField("LABEL7").getString());
        visit.setLabel7Color(
                rowColors.getField("LABEL7").getString());

        visit.setLabel8(
                rowResult.getField("LABEL8").getString());
        visit.setLabel8Color(
                rowColors.getField("LABEL8").getString());

        visit.setLabel9(
                rowResult.getField("LABEL9").getString());
        visit.setLabel9Color(
                rowColors.getField("LABEL9").getString());

        visit.setLabel10(
                rowResult.getField("LABEL10").getString());
        visit.setLabel10Color(
                rowColors.getField("LABEL10").getString());

        visit.setLabel11(
                rowResult.getField("LABEL11").getString());
        visit.setLabel11Color(
                rowColors.getField("LABEL11").getString());

        visit.setLabel12(
                rowResult.getField("LABEL12").getString());
        visit.setLabel12Color(
                rowColors.getField("LABEL12").getString());

        visit.setLabel13(
                rowResult.getField("LABEL13").getString());
        visit.setLabel13Color(
                rowColors.getField("LABEL13").getString());

        return visit;
    }

    /**
     * Posts the credentials, client version 3 and best-effort device details to the login path,
     * with no headers and no offline data, and turns the response into a UserSession. Row 0 of
     * rsHttpHeaders supplies the idle and userp values, row 0 of rsUserInfo the user fields and
     * permissions, and row 0 of rsIwParameters the server parameters; absent values fall back to
     * defaults. rsHttpHeaders and rsUserInfo must each be present with at least one row.
     */
    private UserSession login() throws ServiceException {
        HashMap<String, Object> urlParams = new HashMap<>();
        urlParams.put("requesterType", "mobile");
        urlParams.put("profile", settings.getProfile());
        urlParams.put("userId", settings.getUserId());
        urlParams.put("password", settings.getPassword());
        urlParams.put("version", "3");
        // Device details are optional. Any exception here is swallowed so the login goes on, and
        // any parameters put before the failure stay in the map. Both properties default to a dot.
        try {
            String os = Application.getInstance().getProperty("OS", ".");
            String osVer = Application.getInstance().getProperty("OSVer", ".");
            urlParams.put("ipaddress", NetworkUtil.getIpAddress());
            urlParams.put("hostname", os);
            urlParams.put("os", os + " " + osVer);
        } catch (Exception ignored) {
        }

        Map<String, RecordSet> response = new Constants().execute(
                null,
                settings.buildUrl(loginPath, false),
                null,
                urlParams,
                Constants.DEFAULT_TIMEOUT);

        // A null response is reported as error -1, with a Portuguese hint to check the connection
        // and the server settings.
        if (response == null) {
            throw new ServiceException(new ServiceError(-1, -1, "Communication error",
                    "Não foi possível estabelecer conexão com o servidor. Verifique a sua conexão com a internet e parâmetros de acesso ao servidor."));
        }

        RecordSet rsHttpHeaders = response.get("rsHttpHeaders");
        Record httpHeadersData = rsHttpHeaders.rows.get(0);
        String idle = httpHeadersData.getField("IwCareIdle").getString();
        String iwUserP = null;
        // IwUserp may be absent from the header row, which leaves iwUserP null; the constructor
        // then omits that header.
        if (httpHeadersData.getField("IwUserp") != null) {
            iwUserP = httpHeadersData.getField("IwUserp").getString();
        }
        RecordSet rsUserHealthProviders = response.get("rsUserHealthProviders");
        RecordSet rsUserDepartments = response.get("rsUserDepartments");

        RecordSet rsUserInfo = response.get("rsUserInfo");
        Record row = rsUserInfo.rows.get(0);

        DataField userIdField = row.getField("userId");
        DataField userNameField = row.getField("userName");
        DataField sysAdminField = row.getField("isSysAdministrator");
        DataField canParamSearchField = row.getField("canDoParameterizedSearch");
        DataField canParamSearch2Field = row.getField("canDoParameterizedSearch2");
        DataField canViewContractsField = row.getField("canViewContracts");
        DataField canDoPrescriptionField = row.getField("canDoPrescription");

        DataField canDoExceptionField = row.getField("canDoException");
        DataField canDoIntercurrenceField = row.getField("canDoIntercurrence");

        DataField isMatDeliveryCtrField = row.getField("isMatDeliveryCtr");
        DataField isMatDeliveryMultiField = row.getField("isMatDeliveryMulti");

        DataField idPersonField = row.getField("idPerson");
        DataField idProfessionalField = row.getField("idProfessional");
        DataField registryTypeField = row.getField("registryType");
        DataField registryNumberField = row.getField("registryNumber");
        DataField digitalSignField = row.getField("digitalSign");
        DataField certificatePinField = row.getField("certificatePin");
        DataField seniorAddPatientField = row.getField("canSeniorAddPatient");
        DataField mobileAgreementField = row.getField("mobileAgreementDsp");
        DataField userPasswBypassEnabledField = row.getField("userPasswBypassEnabled");
        DataField myPatientsAutoSearchEnabledField = row.getField("myPatientsAutoSearchEnabled");

        // Text fields default to an empty string when the field or its value is missing.
        String userId = "";
        if (userIdField != null && userIdField.getValue() != null) {
            userId = (String) userIdField.getValue();
        }

        String userName = "";
        if (userNameField != null && userNameField.getValue() != null) {
            userName = (String) userNameField.getValue();
        }

        // Each permission is true only when its field is present and its text is exactly 1. An
        // absent field gives false, and any other text, such as 0 or true, also gives false.
        boolean isSysAdmin = false;
        if (sysAdminField != null) {
            isSysAdmin = sysAdminField.getString().equals("1");
        }

        boolean canParamSearch = false;
        if (canParamSearchField != null) {
            canParamSearch = canParamSearchField.getString().equals("1");
        }

        boolean canParamSearch2 = false;
        if (canParamSearch2Field != null) {
            canParamSearch2 = canParamSearch2Field.getString().equals("1");
        }

        boolean canViewContracts = false;
        if (canViewContractsField != null) {
            canViewContracts = canViewContractsField.getString().equals("1");
        }

        boolean canDoPrescription = false;
        if (canDoPrescriptionField != null) {
            canDoPrescription = canDoPrescriptionField.getString().equals("1");
        }

        boolean canDoException = false;
        if (canDoExceptionField != null) {
            canDoException = canDoExceptionField.getString().equals("1");
        }

        boolean canDoIntercurrence = false;
        if (canDoIntercurrenceField != null) {
            canDoIntercurrence = canDoIntercurrenceField.getString().equals("1");
        }

        boolean isMatDeliveryCtr = false;
        if (isMatDeliveryCtrField != null) {
            isMatDeliveryCtr = isMatDeliveryCtrField.getString().equals("1");
        }

        boolean isMatDeliveryMulti = false;
        if (isMatDeliveryMultiField != null) {
            isMatDeliveryMulti = isMatDeliveryMultiField.getString().equals("1");
        }

        boolean canSeniorAddPatient = false;
        if (seniorAddPatientField != null) {
            canSeniorAddPatient = seniorAddPatientField.getString().equals("1");
        }

        boolean userPasswBypassEnabled = false;
        if (userPasswBypassEnabledField != null) {
            userPasswBypassEnabled = userPasswBypassEnabledField.getString().equals("1");
        }

        boolean myPatientsAutoSearchEnabled = false;
        if (myPatientsAutoSearchEnabledField != null) {
            myPatientsAutoSearchEnabled = myPatientsAutoSearchEnabledField.getString().equals("1");
        }

        // Ids default to -1 when the field is absent. A present field is unboxed as a long, so its
        // value must be a non-null Long.
        long idPerson = -1;
        if (idPersonField != null) {
            idPerson = (long) idPersonField.getValue();
        }
        long idProfessional = -1;
        if (idProfessionalField != null) {
            idProfessional = (long) idProfessionalField.getValue();
        }

        // Unless LoginScreen reports the current server as locked, the login is refused when the
        // registry type or number is missing. The refusal is a ServiceException with a Portuguese
        // message naming the missing field. On a locked server the defaults below apply instead:
        // type -1 and an empty number.
        if (!LoginScreen.isCurrentServerLocked()){
            if (registryTypeField == null || registryTypeField.getValue() == null) {
                throw new ServiceException("Usuário não possui [RegistryType] cadastrado.");
            }
    
            if (registryNumberField == null || registryNumberField.getValue() == null) {
                throw new ServiceException("Usuário não possui [RegistryNumber] cadastrado.");
            }
        }

        int registryType = -1;
        if (registryTypeField != null && registryTypeField.getValue() != null) {
            registryType = (int) registryTypeField.getValue();
        }

        String registryNumber = "";
        if (registryNumberField != null && registryNumberField.getValue() != null) {
            registryNumber = (String) registryNumberField.getValue();
        }

        // digitalSign defaults to 0, certificatePin to 1 and mobileAgreement to 0 when the field
        // or its value is missing. A present value is unboxed as an int.
        int digitalSign = 0;
        if (digitalSignField != null && digitalSignField.getValue() != null) {
            digitalSign = (int) digitalSignField.getValue();
        }

        int certificatePin = 1;
        if (certificatePinField != null && certificatePinField.getValue() != null) {
            certificatePin = (int) certificatePinField.getValue();
        }

        int mobileAgreement = 0;
        if (mobileAgreementField != null && mobileAgreementField.getValue() != null) {
            mobileAgreement = (int) mobileAgreementField.getValue();
        }

        // Server parameters are gathered into locals first, so both branches below can fill them
        // and the session setters further down can read them. The locals imageTotalSize and
        // imageWidth shadow the fields of the same names.
        int passwordPolicy;
        int passwordMinLength;
        int passwordExpiration;
        String mapsApiKey;
        int uploadProfGeoLoc;
        int vibrateUnread;
        int canAddAgenda;
        int canAccessMyPatients;
        int canViewEquipments;
        int canViewEquipmentKits;
        int canViewGasRecharge;
        int canViewMatMedConsumption;
        int canViewTestRequest;
        int blockWithoutInstructions;
        int mustUseElectronicSignature;
        int canViewNurseMedCheck;
        int canViewCleanning;
        int canViewMyPatients;
        int canViewMyAgenda;
        int canEditPatientPhoto;
        int canDoMultipleCheckin;
        int canInsertDocument;
        int canEditAdmissionQr;
        int canDoCareStaffNotification;
        int canDoMatDeliveryProtocol;
        int canViewEvolInfoClin;
        int canViewEvolEvaluation;
        int canViewEvolStandalone;
        String homePage;
        String manualPage;
        String iosManualPage;
        String iwChannelUrl;
        String cacheOfflinePeriod;
        String gpsAccessMsg;
        String navigatorAccessMsg;
        String securityPolicy;
        int imageTotalSize;
        int imageWidth;
        int evolHoriz;
        String digitalSignUrl;
        int codBarEan13;
        Long agreementTemplateId;

        RecordSet rsIwParameters = response.get("rsIwParameters");
        // With no parameter row at all, every setting takes its fallback field. Taking this branch
        // is also what later marks the session as using default parameters.
        if (rsIwParameters == null || rsIwParameters.rows.isEmpty()) {
            passwordPolicy = zeroFlag1;
            passwordMinLength = zeroFlag2;
            passwordExpiration = zeroFlag3;
            mapsApiKey = emptyText;
            uploadProfGeoLoc = zeroFlag4;
            vibrateUnread = zeroFlag5;
            canAddAgenda = zeroFlag6;
            canAccessMyPatients = oneFlag1;
            canViewEquipments = zeroFlag8;
            canViewEquipmentKits = zeroFlag9;
            canViewGasRecharge = zeroFlag10;
            canViewMatMedConsumption = zeroFlag11;
            canViewTestRequest = zeroFlag12;
            blockWithoutInstructions = zeroFlag13;
            mustUseElectronicSignature = zeroFlag14;
            canViewNurseMedCheck = zeroFlag15;
            canViewCleanning = zeroFlag16;
            canViewMyPatients = oneFlag5;
            canViewMyAgenda = oneFlag6;
            canEditPatientPhoto = zeroFlag18;
            canDoMultipleCheckin = zeroFlag19;
            canInsertDocument = zeroFlag20;
            canEditAdmissionQr = zeroFlag21;
            canDoCareStaffNotification = zeroFlag22;
            canDoMatDeliveryProtocol = zeroFlag7;
            homePage = homePageUrl;
            manualPage = manualPageUrl;
            iosManualPage = iosManualPageUrl;
            iwChannelUrl = emptyText2;
            cacheOfflinePeriod = emptyText3;
            gpsAccessMsg = emptyText4;
            navigatorAccessMsg = emptyText5;
            securityPolicy = securityPolicyUrl;
            imageTotalSize = this.imageTotalSize;
            imageWidth = this.imageWidth;
            evolHoriz = evolHorizDefault;
            digitalSignUrl = emptyText;
            codBarEan13 = zeroFlag17;
            agreementTemplateId = null;
            canViewEvolEvaluation = oneFlag3;
            canViewEvolInfoClin = this.oneFlag2;
            canViewEvolStandalone = this.oneFlag1;
        } else {
            // ds is the rsIwParameters set already fetched above, and only its row 0 is read.
            RecordSet ds = response.get("rsIwParameters");
            Record dr = ds.rows.get(0);

            DataField passwordPolicyField = dr.getField("IwSecPasswordPolicy");
            DataField passwordMinLengthField = dr.getField("IwSecPasswordMinLength");
            DataField IwSecPasswordExpirationField = dr.getField("IwSecPasswordExpiration");

            DataField mapsApiKeyField = dr.getField("IwSysGoogleMapsApiKey");
            DataField uploadProfGeoLocField = dr.getField("BRuleAllowUploadProfGeoLoc");
            DataField vibrateUnreadField = dr.getField("BRuleVibrateWhenUnreadNofifications");
            DataField canAddAgendaField = dr.getField("BRuleCanAddAgenda");
            DataField canAccessPatientsField = dr.getField("BRuleCanAccessMyPatients");
            DataField canViewEquipmentField = dr.getField("BRuleCanViewEquipments");
            DataField canViewEquipmentKitsField = dr.getField("BRuleCanViewEquipmentKits");
            DataField canViewGasRechargeField = dr.getField("BRuleCanViewGasRecharge");
            DataField canViewMatMedConsumptionField = dr.getField("BRuleCanViewMatMedConsumption");
            DataField canViewTestRequestField = dr.getField("BRuleCanViewTestRequest");
            DataField blockWithoutInstructionsField = dr.getField("bRuleBlockWithoutCheckInstructions");
            DataField mustUseElectronicSignatureField = dr.getField("BRuleMustUseElectronicSignature");
            DataField canViewNurseMedCheckField = dr.getField("BRuleCanViewNurseMedCheck");
            DataField canViewCleanningActivitiesField = dr.getField("BRuleCanViewCleanningActivities");
            DataField canViewMyPatientsField = dr.getField("BRuleCanViewMyPatients");
            DataField canViewMyAgendaField = dr.getField("BRuleCanViewMyAgenda");
            DataField canEditPatientPhotoField = dr.getField("BRuleCanEditPatientPhoto");
            DataField canDoMultipleCheckinField = dr.getField("BRuleCanDoMultipleCheckin");
            DataField canInsertDocumentField = dr.getField("BRuleCanInsertDocument");
            DataField canEditAdmissionQrField = dr.getField("BRuleCanEditAdmissionQrCode");
            DataField canDoCareStaffNotificationField = dr.getField("BRuleCanDoCareStaffNotification");
            DataField canDoMatDeliveryProtocolField = dr.getField("BRuleCanDoMatDeliveryProtocol");

            DataField canViewEvolInfoClinField = dr.getField("BRuleCanViewEvolInfoClin");
            DataField canViewEvolEvaluationField = dr.getField("BRuleCanViewEvolEvaluation");
            DataField canViewEvolStandaloneField = dr.getField("BRuleCanViewEvolStandalone");

            DataField homePageField = dr.getField("IwSoftwareHomePageUrl");
            DataField manualPageField = dr.getField("IwMobileManualPageUrl");
            DataField iosManualPageField = dr.getField("IwMobileIOSManualPageUrl");
            DataField iwChannelUrlField = dr.getField("IwMobileIwChannelUrl");
            DataField cacheOfflinePeriodField = dr.getField("IwMobileCacheOfflinePeriod");
            DataField gpsAccessMsgField = dr.getField("IwMobileGPSAccessMsg");
            DataField navigatorAccessMsgField = dr.getField("IwMobileNavigatorAccessMsg");
            DataField securityPolicyField = dr.getField("IwMobileSecurityPolicyUrl");
            DataField imageTotalSizeField = dr.getField("IwMobileImageTotalSize");
            DataField imageWidthField = dr.getField("IwMobileImageWidth");
            DataField evolHorizField = dr.getField("IwMobileEvolHoriz");

            DataField digitalSignUrlField = dr.getField("IwDigitalSignUrl");
            DataField codBarEan13Field = dr.getField("IwMobileCodBarEAN13");
            DataField agreementTemplateField = dr.getField("IwIDTemplateAgreement");

            // Each setting uses the server value when the field exists and otherwise the same
            // fallback as the branch above. A present int field is unboxed, so its value must be a
            // non-null Integer; a present text field may still yield null.
            passwordPolicy = passwordPolicyField != null ? (int) passwordPolicyField.getValue() : zeroFlag1;
            passwordMinLength = passwordMinLengthField != null ? (int) passwordMinLengthField.getValue() : zeroFlag2;
            passwordExpiration = IwSecPasswordExpirationField != null ? (int) IwSecPasswordExpirationField.getValue() : zeroFlag3;

            mapsApiKey = mapsApiKeyField != null ? (String) mapsApiKeyField.getValue() : emptyText;
            uploadProfGeoLoc = uploadProfGeoLocField != null ? (int) uploadProfGeoLocField.getValue() : zeroFlag4;
            vibrateUnread = vibrateUnreadField != null ? (int) vibrateUnreadField.getValue() : zeroFlag5;
            canAddAgenda = canAddAgendaField != null ? (int) canAddAgendaField.getValue() : zeroFlag6;
            canAccessMyPatients = canAccessPatientsField != null ? (int) canAccessPatientsField.getValue() : oneFlag1;
            canViewEquipments = canViewEquipmentField != null ? (int) canViewEquipmentField.getValue() : zeroFlag8;
            canViewEquipmentKits = canViewEquipmentKitsField != null ? (int) canViewEquipmentKitsField.getValue() : zeroFlag9;
            canViewGasRecharge = canViewGasRechargeField != null ? (int) canViewGasRechargeField.getValue() : zeroFlag10;
            canViewMatMedConsumption = canViewMatMedConsumptionField != null ? (int) canViewMatMedConsumptionField.getValue() : zeroFlag11;
            canViewTestRequest = canViewTestRequestField != null ? (int) canViewTestRequestField.getValue() : zeroFlag12;
            blockWithoutInstructions = blockWithoutInstructionsField != null ? (int) blockWithoutInstructionsField.getValue() : zeroFlag13;
            mustUseElectronicSignature = mustUseElectronicSignatureField != null ? (int) mustUseElectronicSignatureField.getValue() : zeroFlag14;
            canViewNurseMedCheck = canViewNurseMedCheckField != null ? (int) canViewNurseMedCheckField.getValue() : zeroFlag15;
            canViewCleanning = canViewCleanningActivitiesField != null ? (int) canViewCleanningActivitiesField.getValue() : zeroFlag16;
            canViewMyPatients = canViewMyPatientsField != null ? (int) canViewMyPatientsField.getValue() : oneFlag5;
            canViewMyAgenda = canViewMyAgendaField != null ? (int) canViewMyAgendaField.getValue() : oneFlag6;
            canEditPatientPhoto = canEditPatientPhotoField != null ? (int) canEditPatientPhotoField.getValue() : zeroFlag18;
            canDoMultipleCheckin = canDoMultipleCheckinField != null ? (int) canDoMultipleCheckinField.getValue() : zeroFlag19;
            canInsertDocument = canInsertDocumentField != null ? (int) canInsertDocumentField.getValue() : zeroFlag20;
            canEditAdmissionQr = canEditAdmissionQrField != null ? (int) canEditAdmissionQrField.getValue() : zeroFlag21;
            canDoCareStaffNotification = canDoCareStaffNotificationField != null ? (int) canDoCareStaffNotificationField.getValue() : zeroFlag22;
            canDoMatDeliveryProtocol = canDoMatDeliveryProtocolField != null ? (int) canDoMatDeliveryProtocolField.getValue() : zeroFlag7;
            canViewEvolInfoClin = canViewEvolInfoClinField != null ? (int) canViewEvolInfoClinField.getValue() : oneFlag2;
            canViewEvolEvaluation = canViewEvolEvaluationField != null ? (int) canViewEvolEvaluationField.getValue() : oneFlag3;
            canViewEvolStandalone = canViewEvolStandaloneField != null ? (int) canViewEvolStandaloneField.getValue() : oneFlag1;

            homePage = homePageField != null ? (String) homePageField.getValue() : homePageUrl;
            manualPage = manualPageField != null ? (String) manualPageField.getValue() : manualPageUrl;
            iosManualPage = iosManualPageField != null ? (String) iosManualPageField.getValue() : iosManualPageUrl;
            iwChannelUrl = iwChannelUrlField != null ? (String) iwChannelUrlField.getValue() : emptyText2;
            cacheOfflinePeriod = cacheOfflinePeriodField != null ? (String) cacheOfflinePeriodField.getValue() : emptyText3;
            gpsAccessMsg = gpsAccessMsgField != null ? (String) gpsAccessMsgField.getValue() : emptyText4;
            navigatorAccessMsg = navigatorAccessMsgField != null ? (String) navigatorAccessMsgField.getValue() : emptyText5;
            securityPolicy = securityPolicyField != null ? (String) securityPolicyField.getValue() : securityPolicyUrl;
            imageTotalSize = imageTotalSizeField != null ? (int) imageTotalSizeField.getValue() : this.imageTotalSize;
            imageWidth = imageWidthField != null ? (int) imageWidthField.getValue() : this.imageWidth;
            evolHoriz = evolHorizField != null ? (int) evolHorizField.getValue() : evolHorizDefault;

            digitalSignUrl = digitalSignUrlField != null ? (String) digitalSignUrlField.getValue() : emptyText;
            codBarEan13 = codBarEan13Field != null ? (int) codBarEan13Field.getValue() : zeroFlag17;
            // agreementTemplateId stays null when the field is absent, and a present value must be
            // a Long.
            agreementTemplateId = agreementTemplateField != null ? (Long) agreementTemplateField.getValue() : null;
        }

        UserSession session = new UserSession();

        session.setIdle(idle);
        session.setUserp(iwUserP);

        // Remove the suffix from userId if present
        if (userId.indexOf("|Incoway.") > 0) {
            // indexOf > 0 cuts the marker only when it appears after the first character, keeping
            // the text before it. For example, abc followed by the marker gives abc, while a
            // userId that starts with the marker is left whole.
            userId = userId.substring(0, userId.indexOf("|Incoway."));
        }

        // The user record takes the stripped userId, plus the health-provider and department
        // result sets exactly as the response holds them, which may be null if the response lacks
        // them.
        UserRecord user = new UserRecord();

        user.setUserId(userId);
        user.setUserName(userName);
        user.setIdPerson(idPerson);
        user.setSysAdministrator(isSysAdmin);
        user.setCanDoParameterizedSearch(canParamSearch);
        user.setCanDoParameterizedSearch2(canParamSearch2);
        user.setCanDoPrescription(canDoPrescription);
        user.setCanDoException(canDoException);
        user.setCanDoIntercurrence(canDoIntercurrence);
        user.setCanViewContracts(canViewContracts);
        user.setMatDeliveryCtr(isMatDeliveryCtr);
        user.setMatDeliveryMulti(isMatDeliveryMulti);
        user.setIdProfessional(idProfessional);
        user.setRegistryType(registryType);
        user.setRegistryNumber(registryNumber);
        user.setHealthProviders(rsUserHealthProviders);
        user.setDepartments(rsUserDepartments);
        user.setDigitalSign(digitalSign);
        user.setCertificatePin(certificatePin);
        user.setCanSeniorAddPatient(canSeniorAddPatient);
        user.setMobileAgreementDsp(mobileAgreement);
        user.setUserPasswBypassEnabled(userPasswBypassEnabled);
        user.setMyPatientsAutoSearchEnabled(myPatientsAutoSearchEnabled);

        session.setUser(user);

        // Both branches call the same setters with two differences. The default branch does not
        // set equipment kits, the GPS access message or the navigator access message, and it marks
        // the session with setUsingDefaultParameters(true) instead of false.
        if (rsIwParameters == null || rsIwParameters.rows.isEmpty()) {
            session.setPasswordPolicy(passwordPolicy);
            session.setPasswordMinLength(passwordMinLength);
            session.setPasswordExpiration(passwordExpiration);
            session.setMapsApiKey(mapsApiKey);
            session.setAllowUploadProfGeoLoc(uploadProfGeoLoc);
            session.setVibrateWhenUnreadNotifications(vibrateUnread);
            session.setCanAddAgenda(canAddAgenda);
            session.setCanAccessMyPatients(canAccessMyPatients);
            session.setCanViewEquipments(canViewEquipments);
            session.setCanViewGasRecharge(canViewGasRecharge);
            session.setCanViewMatMedConsumption(canViewMatMedConsumption);
            session.setCanViewTestRequest(canViewTestRequest);
            session.setBlockWithoutCheckInstructions(blockWithoutInstructions);
            session.setMustUseElectronicSignature(mustUseElectronicSignature);
            session.setCanViewNurseMedCheck(canViewNurseMedCheck);
            session.setCanViewCleaningActivities(canViewCleanning);
            session.setCanViewMyPatients(canViewMyPatients);
            session.setCanViewMyAgenda(canViewMyAgenda);
            session.setCanEditPatientPhoto(canEditPatientPhoto);
            session.setCanDoMultipleCheckin(canDoMultipleCheckin);
            session.setCanInsertDocument(canInsertDocument);
            session.setCanEditAdmissionQrCode(canEditAdmissionQr);
            session.setCanDoCareStaffNotification(canDoCareStaffNotification);
            session.setCanDoMatDeliveryProtocol(canDoMatDeliveryProtocol);
            session.setCanViewEvolInfoClin(canViewEvolInfoClin);
            session.setCanViewEvolEvaluation(canViewEvolEvaluation);
            session.setCanViewEvolStandalone(canViewEvolStandalone);
            session.setHomePageUrl(homePage);
            session.setManualPageUrl(manualPage);
            session.setIosManualPageUrl(iosManualPage);
            session.setIwChannelUrl(iwChannelUrl);
            session.setCacheOfflinePeriod(cacheOfflinePeriod);
            session.setImageTotalSize(imageTotalSize);
            session.setImageWidth(imageWidth);
            session.setSecurityPolicyUrl(securityPolicy);
            session.setEvolHoriz(evolHoriz);
            session.setDigitalSignUrl(digitalSignUrl);
            session.setCodBarEan13(codBarEan13);
            session.setAgreementTemplateId(agreementTemplateId);
            session.setUsingDefaultParameters(true);
        } else {
            session.setPasswordPolicy(passwordPolicy);
            session.setPasswordMinLength(passwordMinLength);
            session.setPasswordExpiration(passwordExpiration);
            session.setMapsApiKey(mapsApiKey);
            session.setAllowUploadProfGeoLoc(uploadProfGeoLoc);
            session.setVibrateWhenUnreadNotifications(vibrateUnread);
            session.setCanAddAgenda(canAddAgenda);
            session.setCanAccessMyPatients(canAccessMyPatients);
            session.setCanViewEquipments(canViewEquipments);
            session.setCanViewEquipmentKits(canViewEquipmentKits);
            session.setCanViewGasRecharge(canViewGasRecharge);
            session.setCanViewMatMedConsumption(canViewMatMedConsumption);
            session.setCanViewTestRequest(canViewTestRequest);
            session.setBlockWithoutCheckInstructions(blockWithoutInstructions);
            session.setMustUseElectronicSignature(mustUseElectronicSignature);
            session.setCanViewNurseMedCheck(canViewNurseMedCheck);
            session.setCanViewCleaningActivities(canViewCleanning);
            session.setCanViewMyPatients(canViewMyPatients);
            session.setCanViewMyAgenda(canViewMyAgenda);
            session.setCanEditPatientPhoto(canEditPatientPhoto);
            session.setCanDoMultipleCheckin(canDoMultipleCheckin);
            session.setCanInsertDocument(canInsertDocument);
            session.setCanEditAdmissionQrCode(canEditAdmissionQr);
            session.setCanDoCareStaffNotification(canDoCareStaffNotification);
            session.setCanDoMatDeliveryProtocol(canDoMatDeliveryProtocol);
            session.setCanViewEvolInfoClin(canViewEvolInfoClin);
            session.setCanViewEvolEvaluation(canViewEvolEvaluation);
            session.setCanViewEvolStandalone(canViewEvolStandalone);
            session.setHomePageUrl(homePage);
            session.setManualPageUrl(manualPage);
            session.setIosManualPageUrl(iosManualPage);
            session.setIwChannelUrl(iwChannelUrl);
            session.setCacheOfflinePeriod(cacheOfflinePeriod);
            session.setGpsAccessMsg(gpsAccessMsg);
            session.setNavigatorAccessMsg(navigatorAccessMsg);
            session.setImageTotalSize(imageTotalSize);
            session.setImageWidth(imageWidth);
            session.setSecurityPolicyUrl(securityPolicy);
            session.setEvolHoriz(evolHoriz);
            session.setDigitalSignUrl(digitalSignUrl);
            session.setCodBarEan13(codBarEan13);
            session.setAgreementTemplateId(agreementTemplateId);

            session.setUsingDefaultParameters(false);
        }

        return session;
    }

    /**
     * Replaces the first six characters of a variable name with $evol_; for example, abcdefweight
     * becomes $evol_weight. A name of exactly six characters gives $evol_ alone, and a shorter
     * name throws StringIndexOutOfBoundsException.
     */
    private String evolPrefix(String originalName) {
        return "$evol_" + originalName.substring(6);
    }

    /**
     * Joins the ids with commas and no trailing comma: [3, 7, 9] gives 3,7,9. A null or empty list
     * gives an empty string, and a null element throws NullPointerException.
     */
    private String joinIds(ArrayList<Long> list) {
        if (list == null) {
            return "";
        }

        StringBuilder sb = new StringBuilder();

        int size = list.size();

        for (int i = 0; i < size; i++) {

            sb.append(list.get(i).toString());

            // The separator is skipped after the last element, which is why the loop counts
            // indexes instead of using for-each.
            if (i != size - 1) {
                sb.append(",");
            }
        }

        return sb.toString();
    }

    /**
     * Returns the variables that name local files of the right kind. An image field is kept when
     * its value starts with file: and has an image extension; a PDF field is kept when its value
     * starts with file: and ends in .pdf, ignoring case. Either list may be null and is then
     * skipped, and a name with no variable is skipped too. Example: {photo=file:/x/a.png,
     * scan=file:/x/b.txt, sign=12} with image names [photo, scan, sign] keeps only photo.
     */
    private HashMap<String, String> filterImages(HashMap<String, String> hmVariables,
            ArrayList<String> alImageFieldNames, ArrayList<String> alPDFFieldNames) {
        HashMap<String, String> hmFilteredVariables = new HashMap<>();

        if (alImageFieldNames != null) {
            for (String name : alImageFieldNames) {
                final String value = hmVariables.get(name);

                // The file: prefix is checked case-sensitively, while the extension check ignores
                // case.
                if (value == null || !value.startsWith("file:") || !isImageFile(value)) {
                    continue;
                }

                hmFilteredVariables.put(name, value);
            }
        }

        System.out.println("Image Files to save: " + hmFilteredVariables);

        if (alPDFFieldNames != null) {
            for (String name : alPDFFieldNames) {
                final String value = hmVariables.get(name);

                if (value == null || !value.startsWith("file:") || !value.toLowerCase().endsWith(".pdf")) {
                    continue;
                }

                hmFilteredVariables.put(name, value);
            }
        }

        return hmFilteredVariables;
    }

    /**
     * Maps the extension to a MIME type, ignoring case. Any other extension, or none, falls back
     * to image/jpg.
     */
    private String mimeType(String fileName) {
        String lowerFileName = fileName.toLowerCase();
        if (lowerFileName.endsWith(".gif")) {
            return gifMime;
        } else if (lowerFileName.endsWith(".jpg")) {
            return jpegMime;
        } else if (lowerFileName.endsWith(".jpeg")) {
            return jpegMime;
        } else if (lowerFileName.endsWith(".png")) {
            return pngMime;
        } else if (lowerFileName.endsWith(".pdf")) {
            return pdfMime;
        } else {
            return "image/jpg";
        }
    }

    /**
     * Lists the image field names whose variable is present but is not a file: reference, such as
     * a value that already holds a saved id; uploadFile removes these before saving. Names missing
     * from the map are not listed. Only the image list is read, and it must not be null.
     */
    private ArrayList<String> nonFileKeys(HashMap<String, String> hmVariables,
            ArrayList<String> alImageFieldNames, ArrayList<String> alPDFFieldNames) {
                
        ArrayList<String> result = new ArrayList<>();
        for (String name : alImageFieldNames) {
            String value = hmVariables.get(name);
            if (value != null && !value.startsWith("file:")) {
                result.add(name);
            }
        }
        return result;
    }

    
    /**
     * Requests the admissions list asynchronously, with the offline cache's admissions as the
     * first argument and an empty parameter map; the callback is handed to Constants.executeAsync.
     */
    @Override
    public void loadAllRecords(final ServiceCallback<Map<String, RecordSet>> callback) {
        OfflineCache offlineCache = IwMobileApp.getInstance().getOfflineCache();

        new Constants().executeAsync(
                offlineCache.getAdmissions(), 
                settings.buildUrl("/IwRestAPI/ws/medicalRecord/admissions", false), 
                headers, 
                new HashMap<>(), 
                callback,
                Constants.DEFAULT_TIMEOUT);
    }

    /**
     * Builds the nurse-med-check check-in path from the doctor id, the admission id and the date
     * in epoch milliseconds, or -1 when the date is null. For example, doctor D7, admission 55 and
     * no date end the path in D7/55/-1. The values go into the path as given, without encoding.
     */
    @Override
    public Map<String, RecordSet> fetchByNameAndTime(String doctorId, long admissionId, Date historyDate) throws ServiceException, Exception {
        String serviceName = "/IwRestAPI/ws/medicalRecord/geoLocation/professional/nurseMedCheckcheckIn/"
                + doctorId + "/"
                + admissionId + "/"
                + (historyDate != null ? historyDate.getTime()
                        : -1);
        
        return new Constants().execute(null, 
        settings.buildUrl(serviceName,
                            false), headers,
                            new HashMap<>(),
                            Constants.DEFAULT_TIMEOUT);

    }

    /**
     * Reports the same flag as LoginScreen.isCurrentServerLocked. The calls in this class that
     * switch to executeZ64 read CacheManager.isZipInputEnabled instead.
     */
    public boolean isZ64Enabled(){
        return LoginScreen.isCurrentServerLocked();
    }

    /**
     * A null or empty name is sent as -1, so the path always ends with that segment. Any other
     * name is appended without encoding.
     */
    @Override
    public Map<String, RecordSet> fetchByName(String patientName) throws ServiceException, Exception {
        String serviceUrl = "/IwRestAPI/ws/medicalRecord/getConfigDataNurseMedCheck/" + (patientName == null || patientName.length() == 0 ? "-1" : patientName);
        
        Constants service = new Constants();
        
        return service.execute(null,
                settings.buildUrl(serviceUrl, false),
                headers,
                new HashMap<>(),
                Constants.DEFAULT_TIMEOUT);
    }

    /**
     * Runs the geo tolerance check before building the check-in path, so an out-of-tolerance or
     * malformed position throws without contacting the server. The path carries the profile, the
     * user, both positions, the admission and the time in milliseconds, with -1 for a null time.
     * Each position keeps its comma inside its own segment.
     */
    @Override
    public Map<String, RecordSet> createRecord(String profile, String idUser, String geoPat, String geoProf, double geoTolerance, long idAdmission, Date timeStamp) throws ServiceException, Exception {

        checkGeoTolerance(geoPat, geoProf, geoTolerance);

        String serviceUrl = "/IwRestAPI/ws/medicalRecord/geoLocation/professional/checkIn/"
                + profile + "/"
                + idUser + "/"
                + geoPat + "/"
                + geoProf + "/"
                + idAdmission + "/"
                + (timeStamp != null ? timeStamp.getTime() : -1);

        return new Constants().execute(null, settings.buildUrl(serviceUrl, false), headers, new HashMap<>(), Constants.DEFAULT_TIMEOUT);
    
    }

        /**
         * Uploads one file as multipart to the evolution upload endpoint and returns the server's
         * name-to-id map. idText and idTemplate become IDREFERENCE and REFERENCETYPE. Templates
         * 20, 12 and 0 also send the current user id and the variable name as FILENAME, and
         * templates 12 and 0 name the data part after the variable itself rather than data_ plus
         * the variable. The compressed copy of a large image is deleted after a successful
         * response; the original file stays in place.
         */
        public Map<String, Long> uploadFiles(String profile, long idText, long idTemplate, String variableName,
            String filePath, String idPerson) throws ServiceException, IOException {
        // Initialize multipart request
        MultipartRequest oMultipartRequest = new MultipartRequest();
        oMultipartRequest.addArgument("PROFILE", profile);
        oMultipartRequest.addArgument("IDREFERENCE", idText+"");
        oMultipartRequest.addArgument("REFERENCETYPE", idTemplate+"");
        oMultipartRequest.addArgument("HTMLCONTENT", emptyText);
        FileStore.getInstance().prepare();
        // Add file
        String mimeType = mimeType(filePath);
        
        oMultipartRequest.addFileReference(variableName, filePath);

        if (idPerson != null)
            oMultipartRequest.addArgument("IDPERSONPATIENT", idPerson);
        // The user id comes from the app-wide ApiClient's session, not from this instance's
        // session field; the two match only when this client is the app's client.
        if (idTemplate == 20 ||  idTemplate == 12 || idTemplate == 0 ){
            oMultipartRequest.addArgument("IDUSER", IwMobileApp.getInstance().getApiClient().getSession().getUser().getUserId());
            oMultipartRequest.addArgument("FILENAME", variableName);
        }
        String compressedImageFilePath = null;
        long imageSize = FileStore.getInstance().getLength(filePath);

        // Large images are compressed before upload
        if (imageSize > maxFileSize && !mimeType.contains("pdf")) {
            // Example: an 80000-byte JPEG exceeds the 51200-byte threshold, so compressImage
            // writes a new file. Its length, not the original's, is then used for the part and for
            // the limit check below. A PDF is never compressed here, whatever its size.
            compressedImageFilePath = IwMobileApp.getInstance().compressImage(filePath);
            System.out.println("IWDEBUG - File " + compressedImageFilePath + " created successful");
            imageSize = FileStore.getInstance().getLength(compressedImageFilePath);
            oMultipartRequest.addData(
                    idTemplate == 12 || idTemplate == 0 ? variableName : "data_" + variableName,
                    FileStore.getInstance().openInputStream(compressedImageFilePath),
                    imageSize,
                    pngMime);
            System.out.println("IWDEBUG - File " + compressedImageFilePath + " added Multipart successful.");

        } else {
            // Small files and all PDFs are attached by path, with the MIME type taken from their
            // extension.
            oMultipartRequest.addFile(idTemplate == 12 || idTemplate == 0 ? variableName : "data_" + variableName, filePath, mimeType);
        }
        // The app's upload limit is checked against the size actually sent, after compression, and
        // only for non-PDF files. Exceeding it throws IOException before submit; for example, a
        // limit of 20000 with a 30000-byte compressed image throws.
        if (!mimeType.contains("pdf")) {
            int maxFileSize = IwMobileApp.getInstance().getMaxUploadSize();
            if (imageSize > maxFileSize) {
                throw new IOException("Request too long : size > " + maxFileSize);
            }

        }

        // Execute the multipart request
        Map<String, RecordSet> respData = oMultipartRequest.submit(
                settings.buildUrl(
                        "/IwRestAPI/ws/medicalRecord/evolutions/uploadFiles",
                        false),
                headers,
                300000);
        // Handle response
        RecordSet binarySaved = respData.get("rsBinaryFilesSaved");
        // Unlike uploadImage, this accepts any number of rows, and an empty set gives an empty
        // map.
        if (binarySaved == null) {
            throw new ServiceException(new ServiceError(
                    -10, 0,
                    "Error Saving Images.",
                    "Erro ao salvar imagens."));
        }
        Map<String, Long> resultMap = new HashMap<>();
        for (Record r : binarySaved.rows) {
            resultMap.put(r.fields.get(0).getString(),
                    Long.parseLong(r.fields.get(1).getString()));
        }
        // Only the compressed copy is removed; the file the caller passed in is kept.
        if (compressedImageFilePath != null) {
            FileStore.getInstance().delete(compressedImageFilePath);
        }
        return resultMap;
    }

    /**
     * The six positional arguments map in order onto idAdmission, idPerson, idProfessional,
     * geolocationBefore, geolocationAfter and editionReason, which are sent as named parameters.
     */
    @Override
    public Map<String, RecordSet> fetchByIds(long a, long b, long c, String d, String e, String f) throws ServiceException {

        HashMap<String, Object> oAux = new HashMap<>();
        oAux.put("idAdmission", a);
        oAux.put("idPerson", b);
        oAux.put("idProfessional", c);
        oAux.put("geolocationBefore", d);
        oAux.put("geolocationAfter", e);
        oAux.put("editionReason", f);

        String serviceName = "/IwRestAPI/ws/medicalRecord"
                + "/geoLocation/patient/updateCtrHist";

        return new Constants().execute(null, settings.buildUrl(serviceName, false),
                headers, oAux, Constants.DEFAULT_TIMEOUT);
        
    }

    /**
     * Sends the caller's record set as rsInput, with the profile read from the app-wide
     * ApiClient's configuration; that profile matches this.settings only when this instance is the
     * app's client.
     */
    @Override
    public Map<String, RecordSet> updateClothingLocation(RecordSet clothingData) throws ServiceException, Exception {
        String serviceName = "/IwRestAPI/ws/medicalRecord"
                + "/admission/updateClothingLocation";

        HashMap<String, Object> urlParams = new HashMap<>();
        urlParams.put("rsInput", clothingData);
        urlParams.put("profile", IwMobileApp.getInstance().getApiClient().getServiceConfig().getProfile());

        return new Constants().execute(null, settings.buildUrl(serviceName, false), headers, urlParams, Constants.DEFAULT_TIMEOUT);
    }

    /**
     * Fetches the signed PDF for a document id with a GET that copies every session header,
     * waiting on the RequestQueue while a blocking progress dialog is shown. Any status other than
     * 200 throws Exception with the code and the error text; otherwise the raw body bytes are
     * returned.
     */
    @Override
    public byte[] downloadData(long docId) throws ServiceException, Exception {
        String serviceURL = "/IwRestAPI/ws/medicalRecord/documents/getSignedPdfDocument/" + docId;

        HttpRequest request = new HttpRequest();

        if (headers != null) {
            for (Map.Entry<String, String> entry : headers.entrySet()) {
                request.addHeader(entry.getKey(), entry.getValue());
            }
        }

        request.setPost(false);
        request.setFailSilently(true);
        request.setReadResponseForErrors(false);
        request.setDuplicateSupported(true);
        request.setUrl(settings.buildUrl(serviceURL, false));

        Dialogs dlgWait;
        // The dialog stays up for the duration of addAndWait and is disposed as soon as it
        // returns, before the status is judged.
        dlgWait = new ProgressFactory().showBlocking();

        RequestQueue.getInstance().addAndWait(request);

        dlgWait.dispose();

        if (request.getResponseCode() != 200) {
            throw new Exception(request.getResponseCode() + " (" + request.getResponseErrorMessage() + ")");
        }

        return request.getResponseData();

    }

    /**
     * Reads rsResult and rsColors from the scheduled-visits response and builds one Comment per
     * result row, paired with the colour row at the same index. rsColors therefore needs at least
     * as many rows as rsResult. An empty rsResult gives an empty list.
     */
    @Override
    public ArrayList<Comment> listComments(long idAdmission) throws ServiceException {
        Constants service;
        String serviceName = "/IwRestAPI/ws/medicalRecord/ScheduledVisits/" + idAdmission;

        service = new Constants();
        Map<String, RecordSet> map = service.execute(null, settings.buildUrl(serviceName, false),
                headers, new HashMap<>(), Constants.DEFAULT_TIMEOUT);

        RecordSet dsResult = map.get("rsResult");
        RecordSet dsColors = map.get("rsColors");
        int count = dsResult.rows.size();

        ArrayList<Comment> visits = new ArrayList<>();

        for (int i = 0; i < count; i++) {
            visits.add(buildScheduledVisit(
                    dsResult.rows.get(i),
                    dsColors.rows.get(i)));
        }

        return visits;
    }

      /**
       * Sends the job, division and patient as idHealthProvider, idDepartment and patientName, and
       * adds patientMiniPhoto=1 for the mobile version. When zip input is on, the same parameters
       * go to executeZ64 with _Z64_=1, and _SERVICE_ holds the real service's path relative to
       * medicalRecord.
       */
      @Override
    public Map<String, RecordSet> searchRecords(String idJob, String idDivision, String patientId, boolean isMobileVersion) throws ServiceException {
        String serviceName = "/IwRestAPI/ws/medicalRecord/admissions/parameterized";
        HashMap<String, Object> oAux = new HashMap<>();
        oAux.put("idHealthProvider", idJob);
        oAux.put("idDepartment", idDivision);
        oAux.put("patientName", patientId);
        if (isMobileVersion) {
            oAux.put("patientMiniPhoto", "1");
        }
        Constants service;
        if (CacheManager.isZipInputEnabled()){
            oAux.put("_Z64_", "1");
            oAux.put("_SERVICE_", "admissions/parameterized");

            serviceName = "/IwRestAPI/ws/medicalRecord/executeZ64";
        }

        service = new Constants();

        return service.execute(null,
                settings.buildUrl(serviceName, false), headers,
                oAux, Constants.DEFAULT_TIMEOUT);
    }

    /**
     * Builds the informed check-out path from the admission, the profile, the date in milliseconds
     * and the person. Unlike the check-in calls, dtDate must not be null, because getTime is
     * called on it directly.
     */
    @Override
    public Map<String, RecordSet> fetchByOwner(long idAdmission, String profile, Date dtDate,
            long idPerson) throws ServiceException, Exception {
        String serviceName = "/IwRestAPI/ws/medicalRecord/geoLocation/professional/informedCheckOut/"
                + idAdmission + "/"
                + profile + "/"
                + dtDate.getTime() + "/"
                + idPerson;

        return new Constants().execute(null, settings.buildUrl(serviceName,
                false), headers,
                new HashMap<>(),
                Constants.DEFAULT_TIMEOUT);

    }
    
    @Override
    public final ServerConfig getServiceConfig() {
        return settings;
    }

    /**
     * Sends the filter set together with the profile from the app-wide client's configuration.
     */
    @Override
    public Map<String, RecordSet> getEventCheckMonit(RecordSet rsFilter) throws ServiceException, Exception {
        HashMap<String, Object> oAux = new HashMap<>();
        oAux.put("rsFilter", rsFilter);
        oAux.put("profile", IwMobileApp.getInstance().getApiClient().getServiceConfig().getProfile());

        return new Constants().execute(null, settings.buildUrl("/IwRestAPI/ws/medicalRecord/getEventCheckMonit", false),
                headers, oAux, Constants.DEFAULT_TIMEOUT);
    }

    /**
     * Runs the server's consistency function for an evolution form. Every entry of hmData becomes
     * a String field in one rsHtmlVariables row, sent with the text, template, patient and
     * admission ids and a 30000 ms timeout. Row 0 of the reply's rsVariables is flattened into a
     * name-to-text map. hmData itself is left unchanged.
     */
    @Override
    public Map<String, String> submitForm(String idText, String idTemplate, String idPatient, String idAdmission,
            HashMap<String, String> hmData) throws ServiceException {
        HashMap<String, Object> oAux = new HashMap<>();

        Constants service;
        String serviceName = "/IwRestAPI/ws/medicalRecord/evolutions/execConsistPluggedFunction";

        // The zip switch only changes the path and adds _Z64_ and _SERVICE_; the parameters added
        // afterwards are sent unchanged either way.
        if (CacheManager.isZipInputEnabled()) {
            oAux.put("_Z64_", "1");
            oAux.put("_SERVICE_", "evolutions/execConsistPluggedFunction");
            serviceName = "/IwRestAPI/ws/medicalRecord/executeZ64";
        }

        service = new Constants();
    
        oAux.put("idText", idText);
        oAux.put("idTemplate", idTemplate);
        oAux.put("idPatient", idPatient);
        oAux.put("idAdmission", idAdmission);

        RecordSet rsHtmlVariables = new RecordSet();
        Record row = new Record();

        for (Map.Entry<String, String> entry : hmData.entrySet()) {
            row.addField(new DataField(
                    entry.getKey(),
                    "String",
                    entry.getValue()));
        }

        rsHtmlVariables.addRow(row);

        oAux.put("rsHtmlVariables", rsHtmlVariables);

        // Send the request to the server and wait for response
        Map<String, RecordSet> result = service.execute(null, settings.buildUrl(serviceName,
                false), headers, oAux, 30000);

        // rsVariables must be present and hold at least one row.
        RecordSet rsVariables = result.get("rsVariables");
        Record row2 = rsVariables.rows.get(0);
        HashMap<String, String> data = new HashMap<>();
        for (DataField field : row2.fields) {
            data.put(field.getName(), field.getString());
        }

        return data;
    }

    /**
     * Sends the clean-event update with its four values as path segments, in argument order.
     */
    @Override
    public Map<String, RecordSet> fetchPage(long a, long b, int c, long d) throws ServiceException {
        String serviceName = "/IwRestAPI/ws/medicalRecord/attendanceplace/cleanevent/update/" + a + "/" + b + "/" + c + "/" + d;
        return new Constants().execute(null, settings.buildUrl(serviceName, false), headers, new HashMap<>(), Constants.DEFAULT_TIMEOUT);
    }

    /**
     * Wraps the record set as rsInput. Unlike the location updates, no profile is added here.
     */
    @Override
    public Map<String, RecordSet> addTeleconsult(RecordSet rsInput) throws ServiceException, Exception {
        Map<String, Object> urlParams = new HashMap<>();
        urlParams.put("rsInput", rsInput);

        String serviceUrl = "/IwRestAPI/ws/telemedicine/addTeleconsult";
        return new Constants().execute(null,settings.buildUrl(serviceUrl, false), headers, urlParams, Constants.DEFAULT_TIMEOUT);
    }

    /**
     * Same flow as createRecord, with the tolerance check first, but sent to the nurse-med-check
     * check-in path.
     */
    @Override
    public Map<String, RecordSet> updateRecordDetails(
            String profile, 
            String idUser, 
            String geoPat, 
            String geoProf, 
            double geoTolerance, 
            long idAdmission, 
            Date timeStamp) throws ServiceException, Exception {

        checkGeoTolerance(geoPat, geoProf, geoTolerance);

        String serviceUrl = "/IwRestAPI/ws/medicalRecord/geoLocation/professional/nurseMedCheckcheckIn/"
                + profile + "/"
                + idUser + "/"
                + geoPat + "/"
                + geoProf + "/"
                + idAdmission + "/"
                + (timeStamp != null ? timeStamp.getTime() : -1);

        return new Constants().execute(null, settings.buildUrl(serviceUrl, false), headers, new HashMap<>(), Constants.DEFAULT_TIMEOUT);
    
    }

    /**
     * Sends the keyword as idDepartment to the second parameterized admissions service, with the
     * same zip redirection as searchRecords.
     */
    @Override
    public Map<String, RecordSet> fetchByKeyword(String keyword) throws ServiceException {
        Constants service;
        HashMap<String, Object> oAux = new HashMap<>();

        oAux.put("idDepartment", keyword);

        String serviceName = "/IwRestAPI/ws/medicalRecord/admissions/parameterized2";

        if (CacheManager.isZipInputEnabled()) {
            oAux.put("_Z64_", "1");
            oAux.put("_SERVICE_", "admissions/parameterized2");

            serviceName = "/IwRestAPI/ws/medicalRecord/executeZ64";
        }

        service = new Constants();
               
        Map<String, RecordSet> map = service.execute(null, settings.buildUrl(serviceName, false), headers, oAux, Constants.DEFAULT_TIMEOUT);

        return map;
    }

    /**
     * Synchronous counterpart of loadAllRecords: the same path and the same offline admissions
     * argument, with the result returned directly.
     */
    @Override
    public Map<String, RecordSet> fetchAdmissions() throws ServiceException {
        OfflineCache offlineCache = IwMobileApp.getInstance().getOfflineCache();

        return new Constants().execute(offlineCache.getAdmissions(), 
                    settings.buildUrl("/IwRestAPI/ws/medicalRecord/admissions", false), 
                    headers,
                    new HashMap<>(),
                    Constants.DEFAULT_TIMEOUT);
    }


    /**
     * Builds the limited evolution search path from three ids and two formatted dates, and passes
     * no offline data. Each slash in a formatted date becomes an underscore, so a formatted a/b/c
     * becomes a_b_c and stays inside one path segment.
     */
    @Override
    public void fetchRangeAsync(
            long a,
            long b,
            int c,
            Date dtBeginDate,
            Date dtEndDate,
            final ServiceCallback<Map<String, RecordSet>> callback) {
        String serviceName = "/IwRestAPI/ws/medicalRecord/evolutions/limitedSearch/"
                + (a + "") + "/"
                + b + "/"
                + c + "/"
                + StringUtils.replaceAll(IwMobileApp.getInstance().formatDate(dtBeginDate), "/", "_")
                + "/"
                + StringUtils.replaceAll(IwMobileApp.getInstance().formatDate(dtEndDate), "/", "_");

        DataSetBuilder.of(new DataField[0]);
        new Constants().executeAsync(
                null, settings.buildUrl(serviceName, false), headers, new HashMap<>(),
                callback,
                Constants.DEFAULT_TIMEOUT);
    }

    /**
     * Same check-in path as createRecord but without the time segment; the tolerance check still
     * runs first.
     */
    @Override
    public Map<String, RecordSet> createDraft(String profile, String idUser, String geoPat, String geoProf, double geoTolerance, long idAdmission) throws ServiceException, Exception {

        checkGeoTolerance(geoPat, geoProf, geoTolerance);

        String serviceUrl = "/IwRestAPI/ws/medicalRecord/geoLocation/professional/checkIn/"
                + profile + "/"
                + idUser + "/"
                + geoPat + "/"
                + geoProf + "/"
                + idAdmission;

        return new Constants().execute(null, settings.buildUrl(serviceUrl, false), headers, new HashMap<>(), Constants.DEFAULT_TIMEOUT);
    
    }

    /**
     * Public overload unrelated to the private login(). It asks the server to sign the standard
     * PDF, with all four values as path segments without encoding.
     */
    @Override
    public Map<String, RecordSet> login(String doctorID, String patientID, String comment, String groupId) throws ServiceException, Exception {
        String serviceName = "/IwRestAPI/ws/medicalRecord/documents/signStandardPdf/" + doctorID + "/" + patientID + "/" + comment + "/" + groupId;
        
        return new Constants().execute(null,
                settings.buildUrl(serviceName,false),
                headers, 
                new HashMap<>(),
                Constants.DEFAULT_TIMEOUT);
    }

    /**
     * Loads the evolutions for an admission and registration type, with the matching offline-cache
     * lookup for the same two values.
     */
    @Override
    public void fetchPageAsync(
            long a,
            int b,
            final ServiceCallback<Map<String, RecordSet>> callback) {
        OfflineCache offlineCache = IwMobileApp.getInstance().getOfflineCache();

        String serviceName = "/IwRestAPI/ws/medicalRecord/evolutions/byIdAdmissionRegType/" + a
                + "/" + b;

        DataSetBuilder.of(new DataField[0]);
        new Constants().executeAsync(
                offlineCache.getEvolutionsByAdmissionRegType(a, b), 
                settings.buildUrl(serviceName, false), headers,
                new HashMap<>(),
                callback,
                Constants.DEFAULT_TIMEOUT);
    }

    /**
     * Requests the system reports list, with no offline data.
     */
    @Override
    public void refreshAsync(final ServiceCallback<Map<String, RecordSet>> callback) {
        String serviceName = "/IwRestAPI/ws/system/reports";

        new Constants().executeAsync(
                null, settings.buildUrl(serviceName, false),
                headers, new HashMap<>(), callback,
                Constants.DEFAULT_TIMEOUT);
    }

    /**
     * Calls the system clear-cache service and returns its response.
     */
    @Override
    public Map<String, RecordSet> fetchDefault() throws ServiceException {
        String serviceUrl = "/IwRestAPI/ws/system/clearCache";

        return new Constants().execute(null, 
                settings.buildUrl(serviceUrl, false), headers, 
                new HashMap<>(), Constants.DEFAULT_TIMEOUT);
    }

    /**
     * Saves an existing evolution. It uploads the file-backed image and PDF variables, writes the
     * returned ids back into hmVariables, drops image variables that hold a non-file value,
     * renames every remaining variable with evolPrefix, and posts them with the ids to the
     * evolution update service with a 60000 ms timeout. hmVariables is changed in place, so the
     * caller sees the replaced and removed entries. Both name lists must be non-null.
     */
    @Override
    public Map<String, RecordSet> uploadFile(
            String timeStamp,
            long idTemplate,
            long idText,
            long idUser,
            long idAdmission,
            String uid,
            long idPerson, 
            HashMap<String, String> hmVariables,
            ArrayList<String> alImageFieldNames,
            ArrayList<String> alPDFFieldNames) throws ServiceException, IOException {
        // This must run before the upload loop. Afterwards the uploaded variables hold plain ids,
        // no longer start with file:, and would be removed as well.
        ArrayList<String> nonFileKeys = nonFileKeys(hmVariables, alImageFieldNames, alPDFFieldNames);
        Map<String, Long> binarySaved = new HashMap<>();

        if (alImageFieldNames.isEmpty() && alPDFFieldNames.isEmpty()) {
            binarySaved = new HashMap<>();
        } else {
            binarySaved = collectImageSizes(settings.getProfile(), hmVariables, alImageFieldNames, alPDFFieldNames);
        }

        // Replace uploaded file variables with the saved binary ids
        for (Map.Entry<String, Long> entry : binarySaved.entrySet()) {
            // The server returns keys of the form data_ plus the variable name, so the first five
            // characters are cut. For example, data_photo with id 42 sets photo to 42. A key
            // shorter than five characters would throw.
            hmVariables.put(entry.getKey().substring("data_".length()), entry.getValue().toString());
        }

        // A file-backed variable that was not uploaded, for example one whose path has 12
        // characters or fewer, is neither replaced nor removed and keeps its file: value.
        for (String postfix : nonFileKeys) {
            hmVariables.remove(postfix);
        }
        
        HashMap<String, Object> oAux = new HashMap<>();

        // The parameters take the arguments by position as written here: the second argument fills
        // idEvolution, the third idAdmission, the fourth idTemplate, the fifth idText, uid fills
        // tableName and idPerson fills idRowOfDynTable.
        oAux.put("timeStampCtr", timeStamp);
        oAux.put("idEvolution", idTemplate);
        oAux.put("idAdmission", idText);
        // A zero fourth argument is sent as a null idTemplate rather than 0.
        if (idUser == 0) {
            oAux.put("idTemplate", null);
        } else {
            oAux.put("idTemplate", idUser);
        }
        oAux.put("idText", idAdmission);
        oAux.put("tableName", uid);
        oAux.put("idRowOfDynTable", idPerson);

        RecordSet rsHtmlVariables = new RecordSet();
        Record row = new Record();

        // Every remaining variable is sent as text in one row, with its name rewritten by
        // evolPrefix.
        for (Map.Entry<String, String> entry : hmVariables.entrySet()) {
            row.addField(new DataField(
                    evolPrefix(entry.getKey()),
                    "String",
                    entry.getValue()));
        }

        rsHtmlVariables.addRow(row);

        oAux.put("rsHtmlVariables", rsHtmlVariables);

        Constants service;
        String serviceName = "/IwRestAPI/ws/medicalRecord/evolutions/update";

        if (CacheManager.isZipInputEnabled()) {
            oAux.put("_Z64_", "1");
            oAux.put("_SERVICE_", "evolutions/update");

            serviceName = "/IwRestAPI/ws/medicalRecord/executeZ64";
        }

        service = new Constants();

        Map<String, RecordSet> result = service.execute(null, settings.buildUrl(serviceName, false),
                headers, oAux, 60000);

        return result;
    }

    /**
     * Runs a named server-side service through the generic execution endpoint. The project, class
     * and service names are added to the caller's map d, which is therefore modified, and the
     * request uses the caller's timeout e in milliseconds. With zip input on, _Z64_=1 is added and
     * executeZ64Path is used; no _SERVICE_ entry is added on this path.
     */
    @Override
    public Map<String, RecordSet> sendMessage(String a, String b, String c, Map<String, Object> d, int e) throws ServiceException {

        d.put("_projectName", a);
        d.put("_className", b);
        d.put("_serviceName", c);

        String serviceName = executePath;

        if (CacheManager.isZipInputEnabled()) {
            d.put("_Z64_", "1");

            serviceName = executeZ64Path;
        }
        return new Constants().execute(null, settings.buildUrl(serviceName, false), headers, d, e);
    }

    /**
     * Asynchronous form of sendMessage with the default timeout. It also writes the three names
     * into the caller's map.
     */
    @Override
    public void sendMessageAsync(String a, String b, String c, Map<String, Object> d, final ServiceCallback<Map<String, RecordSet>> callback) {

        d.put("_projectName", a);
        d.put("_className", b);
        d.put("_serviceName", c);
        d.put("_serviceName", c);

        String serviceName = executePath;

        if (CacheManager.isZipInputEnabled()) {
            d.put("_Z64_", "1");

            serviceName = executeZ64Path;
        }

        new Constants().executeAsync(
                        null, settings.buildUrl(serviceName, false), headers, d, callback, Constants.DEFAULT_TIMEOUT);

    }

            /**
             * sendMessage with Constants.DEFAULT_TIMEOUT.
             */
            @Override
    public Map<String, RecordSet> postRequest(String a, String b, String c, Map<String, Object> d) throws ServiceException {
        return sendMessage(a, b, c, d, Constants.DEFAULT_TIMEOUT);
    }

    /**
     * Loads an admission's summary sheet, with the offline summary sheet for the same id as the
     * first argument.
     */
    @Override
    public void fetchByIdAsync(
            long id,
            final ServiceCallback<Map<String, RecordSet>> callback) {
        OfflineCache offlineCache = IwMobileApp.getInstance().getOfflineCache();

        String serviceName = "/IwRestAPI/ws/medicalRecord/summarySheet/byIdAdmission/" + id;

        DataSetBuilder.of(new DataField[0]);
        new Constants().executeAsync(
                offlineCache.getSummarySheet(id), settings.buildUrl(serviceName, false), headers,
                new HashMap<>(),
                callback,
                Constants.DEFAULT_TIMEOUT);
    }

    /**
     * Asks for the no-PIN standard PDF signature, with the three values as path segments without
     * encoding.
     */
    @Override
    public Map<String, RecordSet> fetchByCode(String code, String d, String i) throws ServiceException, Exception {
        String serviceName = "/IwRestAPI/ws/medicalRecord/documents/signStandardPdfNoPIN/" + code + "/" + d + "/" + i;

        return new Constants().execute(null, 
                settings.buildUrl(serviceName,false),
                headers,
                new HashMap<>(),
                Constants.DEFAULT_TIMEOUT);

    
    }

    /**
     * Calls the remove-patient-photo service and returns the id in the first field of row 0 of
     * rsPatientPhotoId. Any failure is swallowed and -1 is returned: a ServiceException, a missing
     * or empty set, or a non-numeric value. Callers therefore cannot tell a failure from an id of
     * -1.
     */
    @Override
    public long countItems(String idPatient) {
        String serviceName = "/IwRestAPI/ws/medicalRecord/removePatientPhoto/" + idPatient;
        Constants service = new Constants();
        long patientPhotoId = -1;

        RecordSet rsPatientPhotoId;
        try {
            Map<String, RecordSet> imageData = service.execute(
                    null,
                    settings.buildUrl(serviceName, false), headers,
                    new HashMap<>(),
                    Constants.DEFAULT_TIMEOUT);
            rsPatientPhotoId = imageData.get("rsPatientPhotoId");
            Record row = rsPatientPhotoId.rows.get(0);
            patientPhotoId = Long.parseLong(row.fields.get(0).getString());
        } catch (Exception e) {
        }
        return patientPhotoId;
    }

            /**
             * Requests the evolutions of admission id, with the offline evolutions for that
             * admission as the first argument.
             */
            @Override
    public void deleteAsync(
            long id,
            final ServiceCallback<Map<String, RecordSet>> callback) {
        OfflineCache offlineCache = IwMobileApp.getInstance().getOfflineCache();

        String serviceName = "/IwRestAPI/ws/medicalRecord/evolutions/byIdAdmission/" + id;

        DataSetBuilder.of(new DataField[0]);
        new Constants().executeAsync(
                offlineCache.getEvolutionsByAdmission(id), settings.buildUrl(serviceName, false), headers,
                new HashMap<>(),
                callback,
                Constants.DEFAULT_TIMEOUT);
    }

    /**
     * Uploads through uploadFiles with no patient id. Its second argument becomes uploadFiles'
     * idText, sent as IDREFERENCE. Its third becomes idTemplate, sent as REFERENCETYPE and used
     * for the template-specific rules there.
     */
    @Override
    public Map<String, Long> countByCategory(String profile, long idTemplate, long idText, String variableName, String filePath) throws ServiceException, IOException {
        return uploadFiles(profile, idTemplate, idText, variableName, filePath, null);
    }

    /**
     * Loads one evolution for editing, with no offline data.
     */
    @Override
    public void loadDetailAsync(
            long id, 
            final ServiceCallback<Map<String, RecordSet>> callback) {
        String serviceName = "/IwRestAPI/ws/medicalRecord/evolutions/edit/" + id;

        new Constants().executeAsync(null, settings.buildUrl(serviceName, false), headers, new HashMap<>(), callback, Constants.DEFAULT_TIMEOUT);
    }

    /**
     * Builds the path from the admission id, the formatted minimum date with slashes turned into
     * underscores, and the registration type. It passes the offline lookup for the same three
     * values.
     */
    @Override
    public void fetchHistoryAsync(long idText, Date b, int c, final ServiceCallback<Map<String, RecordSet>> callback) {
        OfflineCache offlineCache = IwMobileApp.getInstance().getOfflineCache();

        String serviceName = "/IwRestAPI/ws/medicalRecord/evolutions/byIdAdmissionDateMinRegType/"
                + idText + "/"
                + StringUtils.replaceAll(IwMobileApp.getInstance().formatDate(b), "/", "_") +
                "/"
                + c;

        DataSetBuilder.of(new DataField[0]);
        new Constants().executeAsync(
                offlineCache.getEvolutionsByAdmissionDateMinRegType(idText, b, c), settings.buildUrl(serviceName, false), headers,
                new HashMap<>(),
                callback,
                Constants.DEFAULT_TIMEOUT);
    }

    /**
     * Builds the check-out path from the id, the admission, the time in milliseconds (-1 when d is
     * null) and the patient position last. Unlike the check-ins, no tolerance check runs here.
     */
    @Override
    public Map<String, RecordSet> createOrder(long id, String profile, String geoPat, double geoTolerance, long idAdmission, Date d) throws ServiceException, Exception {
        
        String serviceUrl = "/IwRestAPI/ws/medicalRecord/geoLocation/professional/checkOut/"
                + id + "/"
                + idAdmission + "/"
                + (d != null ? d.getTime() : -1) + "/"
                + geoPat;

        return new Constants().execute(null, settings.buildUrl(serviceUrl, false), headers, new HashMap<>(), Constants.DEFAULT_TIMEOUT);
    
    }

    /**
     * Sends the photo file a, plus the person id b when given, to the face-comparison endpoint and
     * returns the raw response. Files over maxFileSize bytes are compressed whatever their type
     * and sent as PNG. The app's upload limit is then checked against the size actually sent.
     */
    @Override
    public Map<String, RecordSet> searchByTitle(String a, String b) throws ServiceException, IOException {

        // Initialize multipart request
        MultipartRequest oMultipartRequest = new MultipartRequest();
        oMultipartRequest.addArgument("PROFILE", settings.getProfile());
        oMultipartRequest.addArgument("IDREFERENCE", "-1");
        oMultipartRequest.addArgument("REFERENCETYPE", "-1");
        oMultipartRequest.addArgument("HTMLCONTENT", emptyText);
        // Add file
        String mimeType = mimeType(a);

        oMultipartRequest.addFileReference("PersonPhoto", a);

        if (b != null)
            oMultipartRequest.addArgument("IDPERSON", b);

        long imageSize = FileStore.getInstance().getLength(a);

        String compressedImageFilePath = null;
        if (imageSize > maxFileSize) {
            String filePath = IwMobileApp.getInstance().compressImage(a);
            // compressImage can return the same path. In that case nothing is marked for deletion,
            // so the caller's file is kept; only a distinct compressed copy is ever deleted.
            compressedImageFilePath = filePath.equals(a) ? null : filePath;
            imageSize = FileStore.getInstance().getLength(filePath);

            oMultipartRequest.addData(
                    "data_" + "PersonPhoto",
                    FileStore.getInstance().openInputStream(filePath),
                    imageSize,
                    pngMime);

        } else {
            oMultipartRequest.addFile("data_" + "PersonPhoto", a, mimeType);
        }
        // The limit check and the submit sit inside try, so the finally block removes the
        // compressed copy whether the size check throws, the request fails or the response comes
        // back.
        try {
            int maxFileSize = IwMobileApp.getInstance().getMaxUploadSize();
            if (imageSize > maxFileSize) {
                throw new IOException("Request too long : size > " + maxFileSize);
            }

            // Execute the multipart request
            Map<String, RecordSet> respData = oMultipartRequest.submit(
                    settings.buildUrl(
                            "/IwRestAPI/ws/medicalRecord/comparePersonFace",
                            false),
                    headers,
                    300000);

            return respData;
        } finally {
            if (compressedImageFilePath != null) {
                FileStore.getInstance().delete(compressedImageFilePath);
            }
        }
    }

    /**
     * Same as updateClothingLocation but for the belongings service: the caller's set goes as
     * rsInput with the app-wide client's profile.
     */
    @Override
    public Map<String, RecordSet> updateBelongingsLocation(RecordSet dsInput) throws ServiceException, Exception {
        String serviceName = "/IwRestAPI/ws/medicalRecord"
                + "/admission/updateBelongingsLocation";

        HashMap<String, Object> urlParams = new HashMap<>();
        urlParams.put("rsInput", dsInput);
        urlParams.put("profile", IwMobileApp.getInstance().getApiClient().getServiceConfig().getProfile());

        return new Constants().execute(null,
                settings.buildUrl(serviceName,false), headers,
                urlParams, Constants.DEFAULT_TIMEOUT);
    }

    /**
     * Requests the professional's shifts with the id in the path and an empty parameter map. A
     * null id throws NullPointerException before any request.
     */
    @Override
    public void loadByIdAsync(Long iPHYSICIANNUMBER, final ServiceCallback<Map<String, RecordSet>> callback) {

        HashMap<String, Object> oAux = new HashMap<>();
        oAux.put("idProfessional", iPHYSICIANNUMBER);
        Constants service;
        String serviceName = "/IwRestAPI/ws/medicalRecord/profShifts/" + iPHYSICIANNUMBER.toString();

        service = new Constants();

        service.executeAsync(
                null, settings.buildUrl(serviceName, false),
                headers, new HashMap<>(), callback,
                Constants.DEFAULT_TIMEOUT);
    }

    /**
     * Uploads a patient photo with idText and idTemplate set to -1, so the part is named
     * data_PatientPhoto and requesterKey is sent as IDPERSONPATIENT. It then links the returned id
     * to the patient through updateImageId with a 60000 ms timeout. With several upload entries,
     * HashMap iteration order decides which value is kept; an empty map leaves -1, which is still
     * sent to updateImageId and returned.
     */
    @Override
    public long countByStatus(String patientId, String requesterKey, String filePath) throws ServiceException, IOException {
        Long imageId = -1L;
        Map<String, Long> binarySaved = uploadFiles(settings.getProfile(), -1, -1, "PatientPhoto", filePath, requesterKey);

        for (Map.Entry<String, Long> entry : binarySaved.entrySet()) {
            imageId = entry.getValue();
        }
        String serviceName = "/IwRestAPI/ws/medicalRecord/updateImageId/" + patientId + "/" + imageId;
        new Constants().execute(null, settings.buildUrl(serviceName, false), headers, new HashMap<>(), 60000);

        return imageId;
    }

        /**
         * Loads the data needed to add an evolution for id, with the matching offline data.
         */
        @Override
    public void cancelAsync(
            long id, 
            final ServiceCallback<Map<String, RecordSet>> callback){
        OfflineCache offlineCache = IwMobileApp.getInstance().getOfflineCache();

        String serviceName = "/IwRestAPI/ws/medicalRecord/evolutions/getData4AddEvolution/"
                + id;
        
        DataSetBuilder.of(new DataField[0]);
        new Constants().executeAsync(
                offlineCache.getData4AddEvolution(id), settings.buildUrl(serviceName, false), headers,
                new HashMap<>(),
                callback,
                Constants.DEFAULT_TIMEOUT);
    }

    /**
     * Posts the caller's map b as the parameters of the nurse-med-check synchronization service.
     */
    @Override
    public Map<String, RecordSet> updateSettings(String a, Map<String, Object> b) throws ServiceException, Exception {
        String serviceName = "/IwRestAPI/ws/medicalRecord/synchronizeNurseMedCheck";

        return new Constants().execute(null, settings.buildUrl(serviceName, false),headers,b,Constants.DEFAULT_TIMEOUT);
    
    }

    /**
     * Same GET flow as downloadData but for the unsigned PDF of the given id; returns its bytes or
     * throws on any status other than 200.
     */
    @Override
    public byte[] downloadImage(long idPerson) throws ServiceException, Exception {
        String serviceURL = "/IwRestAPI/ws/medicalRecord/documents/getPdfDocument/" + idPerson;

        HttpRequest request = new HttpRequest();

        if (headers != null) {
            for (Map.Entry<String, String> entry : headers
                    .entrySet()) {
                request.addHeader(entry.getKey(), entry.getValue());
            }
        }
        request.setPost(false);
        request.setFailSilently(true);
        request.setReadResponseForErrors(false);
        request.setDuplicateSupported(true);
        request.setUrl(settings.buildUrl(serviceURL, false));

        Dialogs dlgWait;
        dlgWait = new ProgressFactory().showBlocking();

        RequestQueue.getInstance().addAndWait(request);

        dlgWait.dispose();

        if (request.getResponseCode() != 200) {
            throw new Exception(request.getResponseCode() + " (" + request.getResponseErrorMessage() + ")");
        }

        return request.getResponseData();

    }

    /**
     * Calls a named plugged function asynchronously. funcName is sent with the form ids, and every
     * hmData entry becomes a String field of one rsHtmlVariables row, with a 30000 ms timeout.
     * Unlike submitForm, this path never switches to executeZ64.
     */
    @Override
    public void submitFormAsync(String idText, String idTemplate, String funcName, String idPatient,
                                String idAdmission, HashMap<String, String> hmData,
                                final ServiceCallback<Map<String, RecordSet>> callback) {
        
        Constants service;
        HashMap<String, Object> oAux = new HashMap<>();
        String serviceName = "/IwRestAPI/ws/medicalRecord/evolutions/execPluggedFunction";

        service = new Constants();
       
        oAux.put("idText", idText);
        oAux.put("idTemplate", idTemplate);
        oAux.put("idPatient", idPatient);
        oAux.put("idAdmission", idAdmission);
        oAux.put("funcName", funcName);

        RecordSet rsHtmlVariables = new RecordSet();
        Record row = new Record();

        for (Map.Entry<String, String> entry : hmData.entrySet()) {
            row.addField(new DataField(
                    entry.getKey(),
                    "String",
                    entry.getValue()));
        }

        rsHtmlVariables.addRow(row);

        oAux.put("rsHtmlVariables", rsHtmlVariables);
        
        service.executeAsync(null, settings.buildUrl(serviceName,false),headers,oAux,callback,30000);
    }

    /**
     * Sends all the filters to the parameterized admissions service under the server's parameter
     * names, for example professionalId as idProfessional, qrcodeId as qrCode and
     * idDepHealthProviders as idHealthProvider. It uses the same zip redirection as searchRecords.
     * Null filters go into the map as null.
     */
    @Override
    public Map<String, RecordSet> fetchByFilters(String status, String idAdmission, String idContract, String patientName,
                                               String carePlanRegister, String onlyMyEnroll, String professionalId,
                                               String qrcodeId, String zoneCode, String idDepHealthProviders) throws ServiceException {
        HashMap<String, Object> oAux = new HashMap<>();
        oAux.put("status", status);
        oAux.put("idAdmission", idAdmission);
        oAux.put("idContract", idContract);
        oAux.put("patientName", patientName);
        oAux.put("carePlanRegister", carePlanRegister);
        oAux.put("onlyMyEnroll", onlyMyEnroll);
        oAux.put("idProfessional", professionalId);
        oAux.put("qrCode", qrcodeId);
        oAux.put("zoneCode", zoneCode);
        oAux.put("zoneCode", zoneCode);
        oAux.put("idHealthProvider", idDepHealthProviders);

        String serviceName = "/IwRestAPI/ws/medicalRecord/admissions/parameterized";
        Constants service;
        if (CacheManager.isZipInputEnabled()) {
            oAux.put("_Z64_", "1");
            oAux.put("_SERVICE_", "admissions/parameterized");

            serviceName = "/IwRestAPI/ws/medicalRecord/executeZ64";
        }

        service = new Constants();
        return service.execute(null,
                settings.buildUrl(serviceName, false), headers,
                oAux, Constants.DEFAULT_TIMEOUT);
 
    }

    /**
     * Reads the patient photo id from row 0 of rsPatientPhotoId. Returns -1 when the call or the
     * parsing fails in any way, exactly like countItems.
     */
    @Override
    public long getLastUpdated(long idPerson) {
        String serviceName = "/IwRestAPI/ws/medicalRecord/patientPhotoId/" + idPerson;
        Constants service = new Constants();
        long patientPhotoId = -1;

        RecordSet rsPatientPhotoId;
        try {
            Map<String, RecordSet> imageData = service.execute(
                    null,
                    settings.buildUrl(serviceName, false), headers,
                    new HashMap<>(),
                    Constants.DEFAULT_TIMEOUT);
            rsPatientPhotoId = imageData.get("rsPatientPhotoId");
            Record row = rsPatientPhotoId.rows.get(0);
            patientPhotoId = Long.parseLong(row.fields.get(0).getString());
        } catch (Exception e) {
        }
        return patientPhotoId;
    }

    /**
     * Calls the system debug/off service.
     */
    @Override
    public Map<String, RecordSet> fetchCurrent() throws ServiceException {
        String serviceUrl = "/IwRestAPI/ws/system/debug/off";

        return new Constants().execute(null, 
                settings.buildUrl(serviceUrl, false), headers, 
                new HashMap<>(), Constants.DEFAULT_TIMEOUT);
    }

    /**
     * Sends the three values as path segments of the patient location update, in argument order.
     */
    @Override
    public Map<String, RecordSet> fetchByCodeAndType(String a, String b, String c) throws ServiceException {
        String serviceName = "/IwRestAPI/ws/medicalRecord/geoLocation/patient/update/" + a + "/" + b + "/" + c;

        return new Constants().execute(null, 
                settings.buildUrl(serviceName,false), headers,
                new HashMap<>(),
                Constants.DEFAULT_TIMEOUT);
    }
    
    /**
     * Returns the session's idle value, the same text the constructor sent as the IwCareIdle
     * header.
     */
    @Override
    public String getAccessToken() {
        return getSession().getIdle();
    }

    /**
     * Joins the consult ids with commas into one path segment, with the offline consults for the
     * same list as the first argument. For example, [5, 8] first builds 5,8, and dropping the last
     * comma gives 5,8. The list must hold at least one id: with an empty list the text is empty
     * and substring(0, -1) throws StringIndexOutOfBoundsException.
     */
    @Override
    public void fetchBatchAsync(
            ArrayList<Long> alConsultIds, 
            final ServiceCallback<Map<String, RecordSet>> callback) {
        
        String idAux, oAux = "";

        for (Long p : alConsultIds) {
            oAux += p.toString() + ",";
        }
        
        idAux = oAux.substring(0, oAux.length() - 1);

        OfflineCache offlineCache = IwMobileApp.getInstance().getOfflineCache();

        String serviceName = "/IwRestAPI/ws/medicalRecord/evolutions/consult/"
                + idAux;

        DataSetBuilder.of(new DataField[0]);
        new Constants().executeAsync(
                offlineCache.getConsults(alConsultIds), settings.buildUrl(serviceName, false), headers,
                new HashMap<>(),
                callback,
                Constants.DEFAULT_TIMEOUT);
        
    }

        /**
         * Chooses between two schedule requests using the session user's schedule-query flags.
         * With neither flag, the mySchedule path carries both formatted dates with slashes turned
         * into underscores, plus the offline schedule for the start date. With either flag, the
         * request goes through sendMessageAsync to a generic record query with a one-row filter of
         * professional id, start date and end date; those dates keep their slashes because they
         * travel in the record, not the path.
         */
        @Override
    public void fetchDateRangeAsync(
            Date a, 
            Date b, 
            final ServiceCallback<Map<String, RecordSet>> callback){
        Calendar c = Calendar.getInstance();
        c.setTime(a);
        
        boolean manyDays = (IwMobileApp.getInstance().getApiClient().getSession().getUser().isScheduleQueryEnabled()
                || IwMobileApp.getInstance().getApiClient().getSession().getUser().isScheduleQueryMultiEnabled());

        if (!manyDays) {
            OfflineCache offlineCache = IwMobileApp.getInstance().getOfflineCache();

            String serviceName = "/IwRestAPI/ws/medicalRecord/mySchedule/"
                    + StringUtils.replaceAll(IwMobileApp.getInstance().formatDate(a), "/", "_")
                    + "/"
                    + StringUtils.replaceAll(IwMobileApp.getInstance().formatDate(b), "/", "_");

            new Constants().executeAsync(
                    offlineCache.getMySchedule(a), settings.buildUrl(serviceName, false), headers,
                    new HashMap<>(),
                    callback,
                    Constants.DEFAULT_TIMEOUT);
        } else {
            
            Long IDPROFESSIONAL = new Long(IwMobileApp.getInstance().getApiClient().getSession().getUser().getIdProfessional());
            RecordSet dsFilter = new RecordSet();

            DataField field;
            Record row = new Record();
            field = new DataField("IDPROFESSIONAL", "Long", IDPROFESSIONAL);
            row.addField(field);

            field = new DataField("STARTDATE", "String", IwMobileApp.getInstance().formatDate(a));
            row.addField(field);

            field = new DataField("ENDDATE", "String", IwMobileApp.getInstance().formatDate(b));
            row.addField(field);
            dsFilter.addRow(row);

            Map<String, Object> oAux = new HashMap<>();
            // ID, FormID and KeyIndex are fixed values sent to the generic query with an empty
            // rsInput; fetchSinceAsync and getMyScheduleSync send the same ones.
            oAux.put("ID", new Long(0));
            oAux.put("FormID", new Long(172));
            oAux.put("KeyIndex", -98);
            oAux.put("rsFilter", dsFilter);
            oAux.put("rsInput", new RecordSet());

            sendMessageAsync(
                    "BOGetDpcExec", "MtsGetExeDpcTable", "GetRecordSql", 
                    oAux,
                    callback);
        }
    }

    /**
     * Loads the evolutions of admission a from the formatted minimum date b, with the matching
     * offline lookup.
     */
    @Override
    public void syncAsync(long a, Date b, final ServiceCallback<Map<String, RecordSet>> callback) {
        OfflineCache offlineCache = IwMobileApp.getInstance().getOfflineCache();

        String serviceName = "/IwRestAPI/ws/medicalRecord/evolutions/byIdAdmissionDateMin/"
                + a + "/"
                + StringUtils.replaceAll(IwMobileApp.getInstance().formatDate(b), "/", "_");

        DataSetBuilder.of(new DataField[0]);
        new Constants().executeAsync(
                offlineCache.getEvolutionsByAdmissionDateMin(a, b),
                settings.buildUrl(serviceName, false), headers,
                new HashMap<>(),
                callback,
                Constants.DEFAULT_TIMEOUT);
    }

    /**
     * Builds the base web-service address from the settings' protocol, host and port, followed by
     * /IwRestAPI/ws. Port 8443 puts :8443 after the host, and port 0 puts nothing there.
     */
    @Override
    public String getRefreshToken() {
        int p = settings.getPort();
        String port = p == 0 ? "" : (":" + p);

        String url = settings.getProtocol() + "://" +
         settings.getHost() + port + "/IwRestAPI/ws";

        return url;
    }

    /**
     * Loads the template for the three ids p, d and i, in that order as path segments, with the
     * matching offline template.
     */
    @Override
    public void fetchWindowAsync(
            long p, 
            long d, 
            long i, 
            final ServiceCallback<Map<String, RecordSet>> callback) {
        OfflineCache offlineCache = IwMobileApp.getInstance().getOfflineCache();

        String serviceName = "/IwRestAPI/ws/medicalRecord/evolutions/getTemplateByIdText/"
                + p + "/"
                + d + "/"
                + i;

        DataSetBuilder.of(new DataField[0]);
        new Constants().executeAsync(
                offlineCache.getTemplateByIdText(p, d, i),
                settings.buildUrl(serviceName, false),
                headers,
                new HashMap<>(),
                callback,
                Constants.DEFAULT_TIMEOUT);
    }
    
    /**
     * Uploads a PDF. The first argument is sent as PROFILE and the second is the local file path,
     * whose FileNameHelper name is used both for the FILENAME argument and for the parts. The
     * extension and the app's upload limit are checked after the parts are added but before
     * submit, so a non-PDF or oversize file throws IOException without a request. The file is
     * attached by path and is not deleted afterwards.
     */
    @Override
    public Map<String, Long> countByPeriod(String idHealthProviders, String profile) throws ServiceException, IOException {
        // Initialize multipart request
        MultipartRequest oMultipartRequest = new MultipartRequest();
        oMultipartRequest.addArgument("PROFILE", idHealthProviders);
        oMultipartRequest.addArgument("IDREFERENCE", "-1");
        oMultipartRequest.addArgument("REFERENCETYPE", "-1");
        oMultipartRequest.addArgument("HTMLCONTENT", emptyText);
        oMultipartRequest.addArgument("IDUSER", IwMobileApp.getInstance().getApiClient().getSession().getUser().getUserId());

        // Add file
        String mimeType = mimeType(profile);

        FileNameHelper fnh = new FileNameHelper(profile);
        String variableName = fnh.getName();
        oMultipartRequest.addArgument("FILENAME", variableName);
        oMultipartRequest.addFileReference(variableName, profile);
        oMultipartRequest.addFile("data_" + variableName, profile, mimeType);
        if (!profile.toLowerCase().endsWith(".pdf")) {
            throw new IOException("arquivo precisa ser PDF");
        }

        // PDFs are never compressed here, so the stored length is what would be sent and is what
        // the limit is checked against.
        long imageSize = FileStore.getInstance().getLength(profile);

        // Validar tamanho máximo
        int maxFileSize = IwMobileApp.getInstance().getMaxUploadSize();
        if (imageSize > maxFileSize) {
            throw new IOException("Arquivo muito grande : maior que  " + maxFileSize);
        }

        // Execute the multipart request
        Map<String, RecordSet> respData = oMultipartRequest.submit(
                settings.buildUrl(
                        "/IwRestAPI/ws/medicalRecord/evolutions/uploadFiles",
                        false),
                headers,
                300000);

        // Handle response
        RecordSet binarySaved = respData.get("rsBinaryFilesSaved");

        // Any number of saved rows is accepted; each first field maps to the id parsed from the
        // second.
        if (binarySaved == null) {
            throw new ServiceException(new ServiceError(
                    -10, 0,
                    "Error uploading PDF.",
                    "Erro ao salvar PDF."));
        }

        Map<String, Long> resultMap = new HashMap<>();

        for (Record r : binarySaved.rows) {
            resultMap.put(r.fields.get(0).getString(),
                    Long.parseLong(r.fields.get(1).getString()));
        }

        return resultMap;
    }

    /**
     * Stores the date as the app's schedule date, then loads the schedule for that single day.
     * Without either schedule-query flag it uses the mySchedule path with one formatted date and
     * offline data; otherwise it uses the generic record query with both start and end set to that
     * date.
     */
    @Override
    public void fetchSinceAsync(Date a, final ServiceCallback<Map<String, RecordSet>> callback) {
        // The schedule date is recorded before either request is built, so it changes even if the
        // request later fails.
        IwMobileApp.getInstance().setScheduleDate(a);
        Calendar c = Calendar.getInstance();
        c.setTime(a);

        OfflineCache offlineCache = IwMobileApp.getInstance().getOfflineCache();

        boolean manyDays = (IwMobileApp.getInstance().getApiClient().getSession().getUser().isScheduleQueryEnabled()
        || IwMobileApp.getInstance().getApiClient().getSession().getUser().isScheduleQueryMultiEnabled());

        if (!manyDays) {
            String serviceName = "/IwRestAPI/ws/medicalRecord/mySchedule/"
                    + StringUtils.replaceAll(IwMobileApp.getInstance().formatDate(
                    a), "/", "_");

            new Constants().executeAsync(
                    offlineCache.getMySchedule(a),
                    settings.buildUrl(serviceName, false),
                    headers,
                    new HashMap<>(),
                    callback,
                    Constants.DEFAULT_TIMEOUT);
        } else {

            Long IDPROFESSIONAL = new Long(IwMobileApp.getInstance().getApiClient().getSession().getUser().getIdProfessional());
            RecordSet dsFilter = new RecordSet();

            DataField field;
            Record row = new Record();
            field = new DataField("IDPROFESSIONAL", "Long", IDPROFESSIONAL);
            row.addField(field);

            field = new DataField("STARTDATE", "String",
                    IwMobileApp.getInstance().formatDate(a));
            row.addField(field);

            field = new DataField("ENDDATE", "String", IwMobileApp.getInstance().formatDate(a));
            row.addField(field);
            dsFilter.addRow(row);

            Map<String, Object> oAux = new HashMap<>();
            oAux.put("ID", new Long(0));
            oAux.put("FormID", new Long(172));
            oAux.put("KeyIndex", -98);
            oAux.put("rsFilter", dsFilter);
            oAux.put("rsInput", new RecordSet());

            sendMessageAsync(
                    "BOGetDpcExec", "MtsGetExeDpcTable", "GetRecordSql",
                    oAux,
                    callback);
        }
    }

    
    /**
     * Adds a new evolution. File-backed image variables are uploaded first, their ids replace the
     * file paths in hmVariables, and every other image variable is removed. The rest are sent with
     * evolPrefix names and the consult details to the evolution add service with a 60000 ms
     * timeout. No PDF is uploaded here, because an empty PDF list is passed. hmVariables is
     * changed in place, and alImageFieldNames must be non-null.
     */
    @Override
    public Map<String, RecordSet> searchAdvanced(
        int TipoConsulta, 
        Date DataConsulta, 
        Date DataChegSaida, 
        long idSpecialtyPrevConsult, 
        long idSpecialtyPrevEvol, 
        long IDPROF, 
        String INTERCONSULTDOCTORNAME, 
        int quantidade, 
        int listascodEspConsult, 
        long areaApurada,
        String QTDMINUTOS, 
        int consultPBandConsult, 
        String Diagnostico, 
        int TipoZeroDiagnostico, 
        int IDMOTIVOSCANCONSPB,
        ArrayList<Long> alListItems, 
        Date dAditionalData, 
        ArrayList<Long> alPrevCheckin, 
        long idAdmission, 
        long idProfessional, 
        HashMap<String, String> hmVariables, 
        ArrayList<String> alImageFieldNames, 
        ArrayList<String> aalPDFFieldNames, 
        String UUID) throws ServiceException, IOException {


        Map<String, Long> binarySaved = new HashMap<>();

        // Upload the image files
        if (!alImageFieldNames.isEmpty()) {
            binarySaved = collectImageSizes(settings.getProfile(), hmVariables, alImageFieldNames, new ArrayList<>());
        }
        System.out.println("IW-MOBILE: binarySaved\n" + binarySaved.toString());
        // Replace variables with uploaded image IDs
        ArrayList<String> remaims = new ArrayList<>();
        for (Map.Entry<String, Long> entry : binarySaved.entrySet()) {
            // Keys come back as data_ plus the variable name. Cutting the five-character prefix
            // gives the variable, which is also recorded as uploaded.
            hmVariables.put(entry.getKey().substring("data_".length()), entry.getValue().toString());
            remaims.add(entry.getKey().substring("data_".length()));
        }
        System.out.println("IW-MOBILE: hmVariables\n" + hmVariables.toString());
    

        // Drop image variables that were not uploaded
        for (String postfix : alImageFieldNames) {
            // Unlike uploadFile, this removes every image variable that was not uploaded,
            // including file paths that were filtered out or too short, so image fields reach the
            // server only as ids.
            if (!remaims.contains(postfix)) {
                hmVariables.remove(postfix);
            }
        }


        
        // Create the main request parameters
        HashMap<String, Object> oAux = new HashMap<>();
        // The parameter names are filled from the arguments by position as written. For example,
        // TipoConsulta becomes consultType, idSpecialtyPrevConsult becomes idAdmission and
        // idProfessional becomes idCapAdmProfCheckin.
        oAux.put("consultType", TipoConsulta);
        oAux.put("startDate", DataConsulta);
        oAux.put("endDate", DataChegSaida);
        oAux.put("idAdmission", idSpecialtyPrevConsult);
        oAux.put("idTemplate", idSpecialtyPrevEvol);
        oAux.put("idText", IDPROF);
        oAux.put("tableName", INTERCONSULTDOCTORNAME);
        oAux.put("persistType", quantidade);
        oAux.put("skipGenConsult", listascodEspConsult);
        oAux.put("idSpeciality", areaApurada);
        oAux.put("specialityName", QTDMINUTOS);
        oAux.put("additionalReason", consultPBandConsult);
        oAux.put("additionalReasonTx", Diagnostico);
        oAux.put("canceledConsult1", TipoZeroDiagnostico);
        oAux.put("canceledConsult2", IDMOTIVOSCANCONSPB);
        // Both id lists are sent as comma-joined text, with an empty string for a null or empty
        // list.
        oAux.put("consultSelectedList1", joinIds(alListItems));
        oAux.put("programmedStart", dAditionalData);
        oAux.put("idCampaignItem", idAdmission);
        oAux.put("idCapAdmProfCheckin", idProfessional);
        oAux.put("consultSelectedList2", joinIds(alPrevCheckin));
        oAux.put("UUID", UUID);
        
        // Preparing the service call
        Constants service;
        String serviceName = "/IwRestAPI/ws/medicalRecord/evolutions/add";
        if (CacheManager.isZipInputEnabled()) {
            oAux.put("_Z64_", "1");
            oAux.put("_SERVICE_", "evolutions/add");

            serviceName = "/IwRestAPI/ws/medicalRecord/executeZ64";
        }

        service = new Constants();
        // Convert the variables to a DataSet
        RecordSet rsHtmlVariables = new RecordSet();
        Record rows = new Record();

        for (Map.Entry<String, String> entry : hmVariables.entrySet()) {
            System.out.println("Field - " + evolPrefix(entry.getKey()) + "/" + entry.getValue());
            rows.addField(new DataField(
                    evolPrefix(entry.getKey()),
                    "String",
                    entry.getValue()));
        }

        rsHtmlVariables.addRow(rows);

        oAux.put("rsHtmlVariables", rsHtmlVariables);

        // Send the request to the server and wait for response
        return service.execute(null, settings.buildUrl(serviceName, false), headers, oAux,
                60000);

    }

    /**
     * Synchronous counterpart of cancelAsync, returning the add-evolution data for id.
     */
    public Map<String, RecordSet> getEvolutionDataSync(long id) throws ServiceException {
        OfflineCache offlineCache = IwMobileApp.getInstance().getOfflineCache();

        String serviceName = "/IwRestAPI/ws/medicalRecord/evolutions/getData4AddEvolution/" + id;

        return new Constants().execute(offlineCache.getData4AddEvolution(id), settings.buildUrl(serviceName, false), headers, new HashMap<>(), Constants.DEFAULT_TIMEOUT);
    }

    /**
     * Downloads the report for a and b straight into the destination file c, using the same
     * header-copying GET flow as downloadData. Returns true on status 200; any other status throws
     * Exception, so false is never returned.
     */
    @Override
    public boolean isAllowed(long a, long b, String c) throws ServiceException, Exception {
        String serviceURL = "/IwRestAPI/ws/report/execReport/"
                + a + "/"
                + b;

        HttpRequest request = new HttpRequest();

        if (headers != null) {
            for (Map.Entry<String, String> entry : headers
                    .entrySet()) {
                request.addHeader(entry.getKey(), entry.getValue());
            }
        }
        request.setPost(false);
        request.setFailSilently(true);
        request.setReadResponseForErrors(false);
        request.setDuplicateSupported(true);
        request.setUrl(settings.buildUrl(serviceURL, false));
        request.setDestinationFile(c);

        Dialogs dlgWait;
        dlgWait = new ProgressFactory().showBlocking();

        RequestQueue.getInstance().addAndWait(request);

        dlgWait.dispose();

        if (request.getResponseCode() != 200) {
            throw new Exception(request.getResponseCode() + " (" + request.getResponseErrorMessage() + ")");
        }

        return true;
    }

    /**
     * Synchronous counterpart of deleteAsync, with the same path and offline lookup.
     */
    public Map<String, RecordSet> getEvolutionsByAdmissionSync(long id) throws ServiceException {
        OfflineCache offlineCache = IwMobileApp.getInstance().getOfflineCache();

        String serviceName = "/IwRestAPI/ws/medicalRecord/evolutions/byIdAdmission/" + id;

        return new Constants().execute(offlineCache.getEvolutionsByAdmission(id), settings.buildUrl(serviceName, false), headers, new HashMap<>(),
                Constants.DEFAULT_TIMEOUT);
    }

    /**
     * Asynchronous counterpart of updateSettings: the map b goes to the same synchronization
     * service with the default timeout.
     */
    @Override
    public void pushAsync(String a, Map<String, Object> b, final ServiceCallback<Map<String, RecordSet>> callback) throws ServiceException, Exception {
        String serviceName = "/IwRestAPI/ws/medicalRecord/synchronizeNurseMedCheck";

        new Constants().executeAsync(null, settings.buildUrl(serviceName, false), headers, b, callback, Constants.DEFAULT_TIMEOUT);
    
    }

    /**
     * Synchronous counterpart of fetchBatchAsync, with the same rule that the id list must not be
     * empty.
     */
    public Map<String, RecordSet> getConsultsSync(ArrayList<Long> alIDCONSULT) throws ServiceException {
        String idAux, oAux = "";

        for (Long p : alIDCONSULT) {
            oAux += p.toString() + ",";
        }
        idAux = oAux.substring(0, oAux.length() - 1);

        OfflineCache offlineCache = IwMobileApp.getInstance().getOfflineCache();

        String serviceName = "/IwRestAPI/ws/medicalRecord/evolutions/consult/" + idAux;

        return new Constants().execute(offlineCache.getConsults(alIDCONSULT), settings.buildUrl(serviceName, false), headers, new HashMap<>(),
                Constants.DEFAULT_TIMEOUT);
    }

    @Override
    public UserSession getSession() {
        return session;
    }

    /**
     * Has the server render a report to a PDF document. The plain path takes a, b and c; d equal
     * to 1 switches to the signed variant, with e as an extra segment. Returns true on status 200
     * and throws Exception otherwise; the response body is not read.
     */
    @Override
    public boolean checkStatus(long a, long b, int c, int d, String e) throws ServiceException, Exception {
        String serviceURL = "/IwRestAPI/ws/report/execReportToPdfDoc/"
                + a + "/"
                + b + "/"
                + c;

        if (d == 1){
            serviceURL = "/IwRestAPI/ws/report/execReportToPdfDocSigned/"
                + a + "/"
                + b + "/"
                + c + "/"
                + e;
        }

        HttpRequest request = new HttpRequest();

        if (headers != null) {
            for (Map.Entry<String, String> entry : headers
                    .entrySet()) {
                request.addHeader(entry.getKey(), entry.getValue());
            }
        }
        request.setPost(false);
        request.setFailSilently(true);
        request.setReadResponseForErrors(false);
        request.setDuplicateSupported(true);
        request.setUrl(settings.buildUrl(serviceURL, false));

        Dialogs dlgWait;
        dlgWait = new ProgressFactory().showBlocking();

        RequestQueue.getInstance().addAndWait(request);

        dlgWait.dispose();

        if (request.getResponseCode() != 200) {
            throw new Exception(request.getResponseCode() + " (" + request.getResponseErrorMessage() + ")");
        }

        return true;
    }

    /**
     * Synchronous counterpart of fetchWindowAsync, with the same path and offline template.
     */
    public Map<String, RecordSet> getTemplateSync(long p, long d, long i) throws ServiceException {
        OfflineCache offlineCache = IwMobileApp.getInstance().getOfflineCache();

        String serviceName = "/IwRestAPI/ws/medicalRecord/evolutions/getTemplateByIdText/" + p + "/" + d
                + "/" + i;

        return new Constants().execute(offlineCache.getTemplateByIdText(p, d, i), settings.buildUrl(serviceName, false), headers, new HashMap<>(),
                Constants.DEFAULT_TIMEOUT);
    }

    /**
     * Calls the system debug/on service.
     */
    @Override
    public Map<String, RecordSet> fetchAllActive() throws ServiceException {
        String serviceUrl = "/IwRestAPI/ws/system/debug/on";

        return new Constants().execute(null, 
                settings.buildUrl(serviceUrl,false), headers,
                new HashMap<>(),Constants.DEFAULT_TIMEOUT
        );
    }

    /**
     * Builds the nurse-med-check check-out path with the time first (-1 for a null date) and the
     * id a last.
     */
    @Override
    public Map<String, RecordSet> fetchSince(long a, Date b) throws ServiceException, Exception {
        String serviceName = "/IwRestAPI/ws/medicalRecord/geoLocation/professional/nurseMedCheckcheckOut/"
                + (b != null ? b.getTime()
                        : -1)
                + "/" + a;

        return new Constants().execute(null, settings.buildUrl(serviceName, false),headers,new HashMap<>(),Constants.DEFAULT_TIMEOUT);
        
    }

    /**
     * Synchronous single-day schedule. It makes the same choice as fetchSinceAsync but does not
     * record the schedule date, and it sends the generic query through postRequest with the
     * default timeout.
     */
    public Map<String, RecordSet> getMyScheduleSync(Date date) throws ServiceException {
        OfflineCache offlineCache = IwMobileApp.getInstance().getOfflineCache();

        boolean manyDays = (IwMobileApp.getInstance().getApiClient().getSession().getUser().isScheduleQueryEnabled()
                || IwMobileApp.getInstance().getApiClient().getSession().getUser().isScheduleQueryMultiEnabled());

        if (!manyDays) {
            String serviceName = "/IwRestAPI/ws/medicalRecord/mySchedule/"
                    + StringUtils.replaceAll(IwMobileApp.getInstance().formatDate(date), "/", "_");

            return new Constants().execute(offlineCache.getMySchedule(date), settings.buildUrl(serviceName, false), headers,
                    new HashMap<>(), Constants.DEFAULT_TIMEOUT);
        } else {
            Long IDPROFESSIONAL = new Long(IwMobileApp.getInstance().getApiClient().getSession().getUser().getIdProfessional());
            RecordSet dsFilter = new RecordSet();

            DataField field;
            Record row = new Record();
            field = new DataField("IDPROFESSIONAL", "Long", IDPROFESSIONAL);
            row.addField(field);

            field = new DataField("STARTDATE", "String", IwMobileApp.getInstance().formatDate(date));
            row.addField(field);

            field = new DataField("ENDDATE", "String", IwMobileApp.getInstance().formatDate(date));
            row.addField(field);
            dsFilter.addRow(row);

            Map<String, Object> oAux = new HashMap<>();
            oAux.put("ID", new Long(0));
            oAux.put("FormID", new Long(172));
            oAux.put("KeyIndex", -98);
            oAux.put("rsFilter", dsFilter);
            oAux.put("rsInput", new RecordSet());

            return postRequest("BOGetDpcExec", "MtsGetExeDpcTable", "GetRecordSql", oAux);
        }
    }

    /**
     * Synchronous form of loadByIdAsync, sent through executeWithFlag with false as the last
     * argument.
     */
    @Override
    public Map<String, RecordSet> fetchById(Long iPHYSICIANNUMBER) throws ServiceException {
        HashMap<String, Object> oAux = new HashMap<>();
        oAux.put("idProfessional", iPHYSICIANNUMBER);

        Constants service;
        String serviceName = "/IwRestAPI/ws/medicalRecord/profShifts/" + iPHYSICIANNUMBER.toString();

        service = new Constants();

        return service.executeWithFlag(
                null, settings.buildUrl(serviceName, false), headers,
                new HashMap<>(), Constants.DEFAULT_TIMEOUT, false);
    }

    /**
     * Contingency check-in. Unlike createRecord, it sends the positions without running the
     * tolerance check, and it appends autoCheckInContingency as a last segment after the time,
     * which is -1 for a null timeStamp.
     */
    @Override
    public Map<String, RecordSet> publishRecord(String profile, String idUser, String geoPat, String geoProf, double geoTolerance, long idAdmission, Date timeStamp, String autoCheckInContingency) throws ServiceException, Exception {
        String serviceUrl = "/IwRestAPI/ws/medicalRecord/geoLocation/professional/checkInContingency/"
                + profile + "/"
                + idUser + "/"
                + geoPat + "/"
                + geoProf + "/"
                + idAdmission + "/"
                + (timeStamp != null ? timeStamp.getTime() : -1) + "/"
                + autoCheckInContingency;

        return new Constants().execute(null, settings.buildUrl(serviceUrl, false), headers, new HashMap<>(), Constants.DEFAULT_TIMEOUT);
    
    }

    /**
     * Synchronous counterpart of fetchByIdAsync, with the same path and offline summary sheet.
     */
    public Map<String, RecordSet> getSummarySheetSync(long id) throws ServiceException {
        OfflineCache offlineCache = IwMobileApp.getInstance().getOfflineCache();

        String serviceName = "/IwRestAPI/ws/medicalRecord/summarySheet/byIdAdmission/" + id;

        return new Constants().execute(offlineCache.getSummarySheet(id), settings.buildUrl(serviceName, false), headers, new HashMap<>(),
                Constants.DEFAULT_TIMEOUT);
    }

    // ---- ApiClient methods under the names this client does not use itself: each hands on to
    // ---- the method of this client that does the same work.

    @Override
    public byte[] downloadFile(long a) throws ServiceException, Exception { return downloadImage(a); }

    /**
     * Returns the admissions list synchronously, with the offline admissions passed along.
     */
    @Override
    public Map<String, RecordSet> fetchAllRecords() throws ServiceException { return fetchAdmissions(); }

    @Override
    public void fetchLatestAsync(ServiceCallback<Map<String, RecordSet>> a) { refreshAsync(a); }

    /**
     * Uploads a patient photo, links it to the patient and returns the new image id, or -1 when
     * the upload returns nothing.
     */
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

    /**
     * Public but not an override: the same request as getTemplateSync.
     */
    public Map<String, RecordSet> getTemplateByIdTextSync(long p, long d, long i) throws ServiceException { return getTemplateSync(p, d, i); }
}
