/*
 * Holds a serializable record of a partial save: a source name, start and end offsets, label and
 * key text, a length, a revision and a string map. externalize writes the fields in a fixed order
 * and internalize reads them back in that same order, so the two must change together. getObjectId
 * and getVersion report the identifier and format version 1 for the ResultCallback contract. The
 * aliases at the end reach the same fields under other names.
 */
package app.model;

import core.ClassRegistry;
import core.ResultCallback;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.HashMap;

public class EvolutionPartialState implements ResultCallback {

    long partialLength;
    long revision;
    String labelText;
    String keyText;
    private HashMap<String, String> attributes;
    final int blockSize = 32768;
    private final String refPrefix = "StringTDsaveEvolutionPartialRef_";

    private String sourceName;

    private long startOffset;

    private long endOffset;


    public EvolutionPartialState() {
        super();
    }

    public long getEndOffset() {
        return this.endOffset;
    }

    /**
     * Writes in this order: source name, start, end, label, key, length, revision, attributes. The
     * strings and the map go through the ClassRegistry helpers.
     */
    @Override
    public void externalize(DataOutputStream dos) throws IOException {

        ClassRegistry.writeString(this.getSourceName(), dos);
        dos.writeLong(this.getStartOffset());
        dos.writeLong(this.getEndOffset());
        ClassRegistry.writeString(this.getLabelText(), dos);
        ClassRegistry.writeString(this.getKeyText(), dos);
        dos.writeLong(this.getPartialLength());
        dos.writeLong(this.getRevision());
        ClassRegistry.writeMap(this.getAttributes(), dos);
    }

    public HashMap<String, String> getAttributes() {
        return this.attributes;
    }

    @Override
    public int getVersion() {
        return 1;
    }

    public long getPartialLength() {
        return this.partialLength;
    }

    public long getStartOffset() {
        return this.startOffset;
    }

    public long getRevision() {
        return this.revision;
    }

    public String getLabelText() {
        return this.labelText;
    }

    public String getKeyText() {
        return this.keyText;
    }

    public String getSourceName() {
        return this.sourceName;
    }

    @Override
    public String getObjectId() {
        return "TDsaveEvolutionPartial";
    }

    public void setEndOffset(long l) {
        this.endOffset = l;
    }

    public void setAttributes(HashMap<String, String> map) {
        this.attributes = map;
    }

    /**
     * Reads in the order externalize writes. The version argument is not read, so data written
     * under any version is read the same way. The map comes back through readObject and is cast to
     * HashMap.
     */
    @Override
    public void internalize(int i, DataInputStream dis) throws IOException {
        setSourceName(ClassRegistry.readString(dis));
        setStartOffset(dis.readLong());
        setEndOffset(dis.readLong());
        setLabelText(ClassRegistry.readString(dis));
        setKeyText(ClassRegistry.readString(dis));
        setPartialLength(dis.readLong());
        setRevision(dis.readLong());
        setAttributes((HashMap) ClassRegistry.readObject(dis));
    }

    public void setPartialLength(long l) {
        this.partialLength = l;
    }

    public void setStartOffset(long l) {
        this.startOffset = l;
    }

    public void setRevision(long l) {
        this.revision = l;
    }

    public void setLabelText(String string) {
        this.labelText = string;
    }

    public void setKeyText(String string) {
        this.keyText = string;
    }

    public void setSourceName(String string) {
        this.sourceName = string;
    }

    /** OfflineCache's names: the contract (start offset), the image (end offset), the partial values (attributes) and the cache key (key text). */
    public void setContractId(long contractId) {
        setStartOffset(contractId);
    }

    public void setImageId(long imageId) {
        setEndOffset(imageId);
    }

    public void setPartials(HashMap<String, String> partials) {
        setAttributes(partials);
    }

    public HashMap<String, String> getPartials() {
        return getAttributes();
    }

    public void setCacheKey(String cacheKey) {
        setKeyText(cacheKey);
    }

}
