// Builds the keys under which the replies of the REST reads are kept on the device for offline use
// ("IWLocalCache_<host>_<context>_<profile>_" + the service path with "/" as "_", dates as dd_MM_yyyy).
// IwRestClient passes them to api.Constants, which keeps each reply under its key; the offline callers
// (OfflineServiceCaller, OfflineServiceCaller2) build the same keys to read them back.
package api;

import app.model.ServerConfig;
import com.iw.mobile.IwMobileApp;

import java.util.ArrayList;
import java.util.Date;

public class OfflineCache {

    private static final String SEPARATOR = "_";
    private static final String BASE = "/IwRestAPI/ws/medicalRecord/";
    private final ServerConfig config;

    public OfflineCache(ServerConfig config) {
        this.config = config;
    }

    /** The key of one service path of this server and profile. */
    public String keyOf(String path) {
        String prefix = "IWLocalCache" + SEPARATOR + config.getHost() + SEPARATOR + config.getContextPath()
                + SEPARATOR + config.getSchemaName();
        return prefix + SEPARATOR + path.replace("/", SEPARATOR);
    }

    private static String date(Date d) {
        return IwMobileApp.getInstance().formatDateBr(d).replace("/", SEPARATOR);
    }

    public String getAdmissions() {
        return keyOf(BASE + "admissions");
    }

    public String getSummarySheet(long idAdmission) {
        return keyOf(BASE + "summarySheet/byIdAdmission/" + idAdmission);
    }

    public String getEvolutionsByAdmission(long idAdmission) {
        return keyOf(BASE + "evolutions/byIdAdmission/" + idAdmission);
    }

    public String getEvolutionsByAdmissionRegType(long idAdmission, int regType) {
        return keyOf(BASE + "evolutions/byIdAdmissionRegType/" + idAdmission + "/" + regType);
    }

    public String getEvolutionsByAdmissionDateMin(long idAdmission, Date dateMin) {
        return keyOf(BASE + "evolutions/byIdAdmissionDateMin/" + idAdmission + "/" + date(dateMin));
    }

    public String getEvolutionsByAdmissionDateMinRegType(long idAdmission, Date dateMin, int regType) {
        return keyOf(BASE + "evolutions/byIdAdmissionDateMinRegType/" + idAdmission + "/" + date(dateMin) + "/" + regType);
    }

    public String getData4AddEvolution(long idAdmission) {
        return keyOf(BASE + "evolutions/getData4AddEvolution/" + idAdmission);
    }

    /** The ids joined with commas in list order, as the consult path takes them. */
    public String getConsults(ArrayList<Long> ids) {
        StringBuilder sb = new StringBuilder();
        for (Long id : ids) {
            if (sb.length() > 0) {
                sb.append(',');
            }
            sb.append(id);
        }
        return keyOf(BASE + "evolutions/consult/" + sb);
    }

    public String getTemplateByIdText(long idTemplate, long idText, long idAdmission) {
        return keyOf(BASE + "evolutions/getTemplateByIdText/" + idTemplate + "/" + idText + "/" + idAdmission);
    }

    public String getMySchedule(Date minDate) {
        return keyOf(BASE + "mySchedule/" + date(minDate));
    }
}
