package app.model;

import core.ClassRegistry;
import core.ResultCallback;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * An admission QR code read while offline, kept by com.iw.mobile.OfflineCache until CacheSyncScreen
 * sends it to CAPADMQRCODEREAD. Stored under the type name "TDadmQrCodeRead". The setters carry the
 * names OfflineCache.addQrCodeRead calls and the getters the ones CacheSyncScreen reads (a, c, d,
 * e, f, g); each comment names the value.
 */
public class QrCodeRead implements ResultCallback {
    private long eventDate;
    private long admissionId;
    private long professionalId;
    private String qrCode;
    private String contingencyCode;
    private String contingencyDescription;

    public QrCodeRead() {
    }

    /** The time of the read, in milliseconds. */
    public void setIdAdmission(long eventDate) {
        this.eventDate = eventDate;
    }

    public long a() {
        return eventDate;
    }

    /** The admission (IDADMISSION). */
    public void setIdReader(long admissionId) {
        this.admissionId = admissionId;
    }

    public long c() {
        return admissionId;
    }

    /** The professional who read it (IDPROFESSIONAL). */
    public void setIdAdministrator(long professionalId) {
        this.professionalId = professionalId;
    }

    public long d() {
        return professionalId;
    }

    /** The code read (QRCODE), null for a contingency entry. */
    public void setReaderCode(String qrCode) {
        this.qrCode = qrCode;
    }

    public String e() {
        return qrCode;
    }

    /** The contingency code (QRCODECONTING). */
    public void setAdmCode(String contingencyCode) {
        this.contingencyCode = contingencyCode;
    }

    public String f() {
        return contingencyCode;
    }

    /** The contingency text (QRCODECONTINGDESC). */
    public void setSerDescription(String contingencyDescription) {
        this.contingencyDescription = contingencyDescription;
    }

    public String g() {
        return contingencyDescription;
    }

    public int getVersion() {
        return 1;
    }

    public void externalize(DataOutputStream out) throws IOException {
        out.writeLong(eventDate);
        out.writeLong(admissionId);
        out.writeLong(professionalId);
        ClassRegistry.writeString(qrCode, out);
        ClassRegistry.writeString(contingencyCode, out);
        ClassRegistry.writeString(contingencyDescription, out);
    }

    public void internalize(int version, DataInputStream in) throws IOException {
        eventDate = in.readLong();
        admissionId = in.readLong();
        professionalId = in.readLong();
        qrCode = ClassRegistry.readString(in);
        contingencyCode = ClassRegistry.readString(in);
        contingencyDescription = ClassRegistry.readString(in);
    }

    public String getObjectId() {
        return "TDadmQrCodeRead";
    }
}
