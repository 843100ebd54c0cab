package app.model;

import core.ClassRegistry;
import core.ResultCallback;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * A check-out registered while offline, kept by com.iw.mobile.OfflineCache until CacheSyncPanel
 * sends it. Stored under the type name "TDexecProfCheckout". The setters carry the names
 * OfflineCache.addCheckoutEntry calls; each one's comment names the value it receives.
 */
public class CheckoutEntry implements ResultCallback {
    private long entryId = -1;
    private long timestamp;
    private String admissionNumber;
    private String unitCode;
    private String professionalName;
    private double latitude;
    private String patientName;

    public CheckoutEntry() {
    }

    /** The id of the check-in this check-out closes (-1 while that check-in is not synced). */
    public void setEntryId(long entryId) {
        this.entryId = entryId;
    }

    public void setIdChecked(long entryId) {
        setEntryId(entryId);
    }

    public long getEntryId() {
        return entryId;
    }

    /** The time of the check-out, in milliseconds. */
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

    /** The unit code. */
    public void setNurseNote(String unitCode) {
        this.unitCode = unitCode;
    }

    public String getUnitCode() {
        return unitCode;
    }

    /** The professional's name. */
    public void setAttendanceNote(String professionalName) {
        this.professionalName = professionalName;
    }

    public String getProfessionalName() {
        return professionalName;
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

    public int getVersion() {
        return 1;
    }

    public void externalize(DataOutputStream out) throws IOException {
        out.writeLong(entryId);
        out.writeLong(timestamp);
        ClassRegistry.writeString(admissionNumber, out);
        ClassRegistry.writeString(unitCode, out);
        ClassRegistry.writeString(professionalName, out);
        out.writeDouble(latitude);
        ClassRegistry.writeString(patientName, out);
    }

    public void internalize(int version, DataInputStream in) throws IOException {
        entryId = in.readLong();
        timestamp = in.readLong();
        admissionNumber = ClassRegistry.readString(in);
        unitCode = ClassRegistry.readString(in);
        professionalName = ClassRegistry.readString(in);
        latitude = in.readDouble();
        patientName = ClassRegistry.readString(in);
    }

    public String getObjectId() {
        return "TDexecProfCheckout";
    }
}
