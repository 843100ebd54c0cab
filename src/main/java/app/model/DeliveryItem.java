package app.model;

import core.ClassRegistry;
import core.ResultCallback;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.HashMap;

/**
 * A material delivery (protocol write-off) registered while offline, kept by
 * com.iw.mobile.OfflineCache until DeliveryPanel sends it. Stored under the type name
 * "TDexecMatDeliveryProtocol". The setters carry the names OfflineCache.addDeliveryProtocol calls;
 * each one's comment names the value it receives (as DeliveryRegistrationScreen passes it).
 */
public class DeliveryItem implements ResultCallback {
    private long patientProtocolId = -1;
    private long id;
    private long timestamp;
    private int volumes;
    private int claimIndex = -1;
    private String admissionId;
    private String professionalId;
    private String receiverName;
    private String claimDescription;
    private HashMap<String, String> photos = new HashMap<String, String>();

    public DeliveryItem() {
    }

    /** The patient protocol id (-1 offline). */
    public void setIdPatient(long patientProtocolId) {
        this.patientProtocolId = patientProtocolId;
    }

    /** The protocol id (the barcode read). */
    public void setIdMovement(long id) {
        this.id = id;
    }

    public long getId() {
        return id;
    }

    public long getIdMovement() {
        return getId();
    }

    /** The write-off time, in milliseconds. */
    public void setIdDelivery(long timestamp) {
        this.timestamp = timestamp;
    }

    public long getTimestamp() {
        return timestamp;
    }

    /** The number of volumes delivered. */
    public void setAmount(int volumes) {
        this.volumes = volumes;
    }

    public int getVolumes() {
        return volumes;
    }

    /** The divergence (claim) code, -1 for none. */
    public void setModelScreen(int claimIndex) {
        this.claimIndex = claimIndex;
    }

    public int getClaimIndex() {
        return claimIndex;
    }

    /** The admission id, as text. */
    public void setStringId(String admissionId) {
        this.admissionId = admissionId;
    }

    public String getStringId() {
        return admissionId;
    }

    /** The professional id, as text. */
    public void setType(String professionalId) {
        this.professionalId = professionalId;
    }

    public String getProfessionalId() {
        return professionalId;
    }

    /** Who received the delivery. */
    public void setDescription(String receiverName) {
        this.receiverName = receiverName;
    }

    public String getReceiverName() {
        return receiverName;
    }

    /** The divergence text. */
    public void setMessage(String claimDescription) {
        this.claimDescription = claimDescription;
    }

    public String getClaimDescription() {
        return claimDescription;
    }

    /** The photos taken: field name to file path. */
    public void setFields(HashMap<String, String> photos) {
        this.photos = photos;
    }

    public HashMap<String, String> getPhotos() {
        return photos;
    }

    public int getVersion() {
        return 1;
    }

    public void externalize(DataOutputStream out) throws IOException {
        out.writeLong(patientProtocolId);
        out.writeLong(id);
        out.writeLong(timestamp);
        out.writeInt(volumes);
        out.writeInt(claimIndex);
        ClassRegistry.writeString(admissionId, out);
        ClassRegistry.writeString(professionalId, out);
        ClassRegistry.writeString(receiverName, out);
        ClassRegistry.writeString(claimDescription, out);
        ClassRegistry.writeObject(photos, out);
    }

    public void internalize(int version, DataInputStream in) throws IOException {
        patientProtocolId = in.readLong();
        id = in.readLong();
        timestamp = in.readLong();
        volumes = in.readInt();
        claimIndex = in.readInt();
        admissionId = ClassRegistry.readString(in);
        professionalId = ClassRegistry.readString(in);
        receiverName = ClassRegistry.readString(in);
        claimDescription = ClassRegistry.readString(in);
        Object stored = ClassRegistry.readObject(in);
        photos = new HashMap<String, String>();
        if (stored instanceof java.util.Map) {
            photos.putAll((java.util.Map<String, String>) stored);
        }
    }

    public String getObjectId() {
        return "TDexecMatDeliveryProtocol";
    }
}
