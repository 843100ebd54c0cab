package app.model;

import core.ClassRegistry;
import core.ResultCallback;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * A check-in registered while offline, kept by com.iw.mobile.OfflineCache until CacheSyncPanel
 * sends it. Stored under the type name "TDexecProfCheckin". The setters carry the names
 * OfflineCache.addCheckin calls; each one's comment names the value it receives.
 */
public class CheckinEntry implements ResultCallback {
    private long locationId = -1;
    private long timestamp;
    private String admissionNumber;
    private String userId;
    private String serviceCode;
    private String sectorCode;
    private double latitude;
    private String patientName;
    private String contingencyCode;
    private String contingencyDescription;

    public CheckinEntry() {
    }

    /** The location row id (-1 while not synced). */
    public void setLocationId(long locationId) {
        this.locationId = locationId;
    }

    /** The time of the check-in, in milliseconds. */
    public void setIdAdmission(long timestamp) {
        this.timestamp = timestamp;
    }

    public long getTimestamp() {
        return timestamp;
    }

    /** The admission number. */
    public void setIdAdmissionStr(String admissionNumber) {
        this.admissionNumber = admissionNumber;
    }

    public String getAdmissionNumber() {
        return admissionNumber;
    }

    public String getIdAdmissionStr() {
        return getAdmissionNumber();
    }

    /** The user id of the professional. */
    public void setLoadMessage(String userId) {
        this.userId = userId;
    }

    public String getUserId() {
        return userId;
    }

    /** The service code. */
    public void setNurseNote(String serviceCode) {
        this.serviceCode = serviceCode;
    }

    public String getServiceCode() {
        return serviceCode;
    }

    /** The sector code. */
    public void setAttendanceNote(String sectorCode) {
        this.sectorCode = sectorCode;
    }

    public String getSectorCode() {
        return sectorCode;
    }

    /** The position of the professional. */
    public void setCared(double latitude) {
        this.latitude = latitude;
    }

    public double getLatitude() {
        return latitude;
    }

    /** The patient's name. */
    public void setMessage(String patientName) {
        this.patientName = patientName;
    }

    public String getPatientName() {
        return patientName;
    }

    /** The contingency code of a check-in made without the usual reading ("" for none). */
    public void setNote(String contingencyCode) {
        this.contingencyCode = contingencyCode;
    }

    public String getContingencyCode() {
        return contingencyCode;
    }

    public void setNoteDetail(String contingencyDescription) {
        this.contingencyDescription = contingencyDescription;
    }

    public String getContingencyDescription() {
        return contingencyDescription;
    }

    public int getVersion() {
        return 1;
    }

    public void externalize(DataOutputStream out) throws IOException {
        out.writeLong(locationId);
        out.writeLong(timestamp);
        ClassRegistry.writeString(admissionNumber, out);
        ClassRegistry.writeString(userId, out);
        ClassRegistry.writeString(serviceCode, out);
        ClassRegistry.writeString(sectorCode, out);
        out.writeDouble(latitude);
        ClassRegistry.writeString(patientName, out);
        ClassRegistry.writeString(contingencyCode, out);
        ClassRegistry.writeString(contingencyDescription, out);
    }

    public void internalize(int version, DataInputStream in) throws IOException {
        locationId = in.readLong();
        timestamp = in.readLong();
        admissionNumber = ClassRegistry.readString(in);
        userId = ClassRegistry.readString(in);
        serviceCode = ClassRegistry.readString(in);
        sectorCode = ClassRegistry.readString(in);
        latitude = in.readDouble();
        patientName = ClassRegistry.readString(in);
        contingencyCode = ClassRegistry.readString(in);
        contingencyDescription = ClassRegistry.readString(in);
    }

    public String getObjectId() {
        return "TDexecProfCheckin";
    }
}
