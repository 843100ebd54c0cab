package app.model;

import core.ClassRegistry;
import core.ResultCallback;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * An evolution filled in while offline, kept by com.iw.mobile.OfflineCache (addEvolution) until it
 * is sent. Stored under the type name "TDaddEvolutionOffline". The setters carry the names
 * OfflineCache.addEvolution calls, with the values OfflineEvolutionScreen passes them (each
 * comment names the value); the one-letter getters are the names SpecialityProvider reads when the
 * evolution is sent.
 */
public class Evolution implements ResultCallback {
    private long createdAt;
    private long localId;
    private String recordId;
    private String professionalCode;
    private String templateName;
    private long startTime;
    private long endTime;
    private long patientId;
    private long templateId;
    private long templateVersion;
    private String description;
    private int revision;
    private long admissionId;
    private String html;
    private ArrayList<String> items = new ArrayList<String>();
    private ArrayList<String> images = new ArrayList<String>();
    private HashMap<String, String> values = new HashMap<String, String>();
    private HashMap<String, String> selection = new HashMap<String, String>();
    private String cacheKey;
    private String sourceKey;

    public Evolution() {
    }

    /** When the evolution was saved, in milliseconds. */
    public void setCreatedAt(long createdAt) {
        this.createdAt = createdAt;
    }

    public long getCreatedAt() {
        return createdAt;
    }

    public long getSavedAt() {
        return getCreatedAt();
    }

    public long t() {
        return getCreatedAt();
    }

    /** The local id (the creation time). */
    public void setLocalId(long localId) {
        this.localId = localId;
    }

    public long getId() {
        return localId;
    }

    /** The record (form) id the evolution belongs to. */
    public void setContractId(String recordId) {
        this.recordId = recordId;
    }

    /** The record id as a number (the admission whose summary sheet "Síntese" opens), -1 when it is not one. */
    public long getRecordId() {
        try {
            return recordId == null ? -1 : Long.parseLong(recordId.trim());
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /** The professional's code. */
    public void setIdEvidence(String professionalCode) {
        this.professionalCode = professionalCode;
    }

    /** The professional's code as a number, -1 when it is not one. */
    public long getProfessionalId() {
        try {
            return professionalCode == null ? -1 : Long.parseLong(professionalCode.trim());
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /** The template, as text. */
    public void setIdProfessional(String templateName) {
        this.templateName = templateName;
    }

    public String getTemplateName() {
        return templateName;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public long e() {
        return startTime;
    }

    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }

    public long m() {
        return endTime;
    }

    /** The patient. */
    public void setIdLogicBoard(long patientId) {
        this.patientId = patientId;
    }

    /** The template id. */
    public void setIdCPlan(long templateId) {
        this.templateId = templateId;
    }

    public long getTemplateId() {
        return templateId;
    }

    public long o() {
        return getTemplateId();
    }

    /** The template version (its text id). */
    public void setIdCProtocol(long templateVersion) {
        this.templateVersion = templateVersion;
    }

    public long p() {
        return templateVersion;
    }

    /** The description shown for the evolution. */
    public void setDescription(String description) {
        this.description = description;
    }

    public String getDescription() {
        return description;
    }

    public String getTitle() {
        return getDescription();
    }

    /** The name EvolutionForm shows the evolution under (its title). */
    public String getSourceId() {
        return getTitle();
    }

    /** The template's local revision, also its schedule type. */
    public void setModeQuestions(int revision) {
        this.revision = revision;
    }

    public int r() {
        return revision;
    }

    public int getScheduleType() {
        return r();
    }

    /** The admission. */
    public void setIdProfQuestions(long admissionId) {
        this.admissionId = admissionId;
    }

    public long getAdmissionId() {
        return admissionId;
    }

    public long k() {
        return getAdmissionId();
    }

    /** The evolution's HTML text. */
    public void setProperties(String html) {
        this.html = html;
    }

    public String j() {
        return html;
    }

    public String v() {
        return j();
    }

    /** The combo items of the form. */
    public void setFieldLabels(ArrayList<String> items) {
        this.items = items;
    }

    /** The id the evolution form opens with (EvolutionScreen's evolution id: the admission). */
    public long getItems() {
        return getAdmissionId();
    }

    /** The image fields of the form. */
    public void setFieldValues(ArrayList<String> images) {
        this.images = images;
    }

    /** The values of the form's variables. */
    public void setFieldContents(HashMap<String, String> values) {
        this.values = values;
    }

    public HashMap<String, String> getValues() {
        return values;
    }

    public HashMap<String, String> getInitialValues() {
        return getValues();
    }

    public HashMap<String, String> h() {
        return getValues();
    }

    /** The event day the form recorded (variable iwvar_eventdate), or null. */
    public String getScheduleEventDay() {
        return values == null ? null : values.get("iwvar_eventdate");
    }

    /** The options chosen in the form's selections. */
    public void setFieldEvidences(HashMap<String, String> selection) {
        this.selection = selection;
    }

    public HashMap<String, String> getDefaultValues() {
        return selection;
    }

    public void setSelection(HashMap selection) {
        setFieldEvidences(selection);
    }

    /** The key the evolution was stored under. */
    public void setCacheKey(String cacheKey) {
        this.cacheKey = cacheKey;
    }

    public String getCacheKey() {
        return cacheKey;
    }

    /** The key the evolution was found under when read back. */
    public void setSourceKey(String sourceKey) {
        this.sourceKey = sourceKey;
    }

    public String getKey() {
        return sourceKey != null ? sourceKey : cacheKey;
    }

    public String getFileName() {
        return getKey();
    }

    public int getVersion() {
        return 1;
    }

    public void externalize(DataOutputStream out) throws IOException {
        out.writeLong(createdAt);
        out.writeLong(localId);
        ClassRegistry.writeString(recordId, out);
        ClassRegistry.writeString(professionalCode, out);
        ClassRegistry.writeString(templateName, out);
        out.writeLong(startTime);
        out.writeLong(endTime);
        out.writeLong(patientId);
        out.writeLong(templateId);
        out.writeLong(templateVersion);
        ClassRegistry.writeString(description, out);
        out.writeInt(revision);
        out.writeLong(admissionId);
        ClassRegistry.writeString(html, out);
        ClassRegistry.writeObject(items, out);
        ClassRegistry.writeObject(images, out);
        ClassRegistry.writeObject(values, out);
        ClassRegistry.writeObject(selection, out);
        ClassRegistry.writeString(cacheKey, out);
    }

    public void internalize(int version, DataInputStream in) throws IOException {
        createdAt = in.readLong();
        localId = in.readLong();
        recordId = ClassRegistry.readString(in);
        professionalCode = ClassRegistry.readString(in);
        templateName = ClassRegistry.readString(in);
        startTime = in.readLong();
        endTime = in.readLong();
        patientId = in.readLong();
        templateId = in.readLong();
        templateVersion = in.readLong();
        description = ClassRegistry.readString(in);
        revision = in.readInt();
        admissionId = in.readLong();
        html = ClassRegistry.readString(in);
        items = toList(ClassRegistry.readObject(in));
        images = toList(ClassRegistry.readObject(in));
        values = toMap(ClassRegistry.readObject(in));
        selection = toMap(ClassRegistry.readObject(in));
        cacheKey = ClassRegistry.readString(in);
    }

    private static ArrayList<String> toList(Object stored) {
        ArrayList<String> list = new ArrayList<String>();
        if (stored instanceof java.util.Collection) {
            list.addAll((java.util.Collection<String>) stored);
        }
        return list;
    }

    private static HashMap<String, String> toMap(Object stored) {
        HashMap<String, String> map = new HashMap<String, String>();
        if (stored instanceof java.util.Map) {
            map.putAll((java.util.Map<String, String>) stored);
        }
        return map;
    }

    public String getObjectId() {
        return "TDaddEvolutionOffline";
    }
}
