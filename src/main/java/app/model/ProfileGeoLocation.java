/*
 * Serializes a location snapshot through the ResultCallback contract: externalize writes latitude,
 * longitude, date and address in that order, and internalize reads them back in the same order to
 * rebuild the object. getVersion and getObjectId supply constant identifiers alongside the data.
 */
package app.model;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Date;
import core.ClassRegistry;
import core.ResultCallback;

public class ProfileGeoLocation implements ResultCallback {
    private long latitude;
    private long longitude;
    private Date date;
    private String address;

    public ProfileGeoLocation() {
    }

    public Date getDate() {
        return this.date;
    }

    // Field order must match read()
    @Override
    public void externalize(DataOutputStream stream) throws IOException {
        stream.writeLong(getLatitude());
        stream.writeLong(getLongitude());
        // The date must be set before externalizing; a null date throws NullPointerException here,
        // after the two coordinates are already written.
        stream.writeLong(getDate().getTime());
        ClassRegistry.writeString(getAddress(), stream);

    }

    public String getAddress() {
        return this.address;
    }

    @Override
    public int getVersion() {
        return 1;
    }

    public long getLongitude() {
        return this.longitude;
    }

    public long getLatitude() {
        return this.latitude;
    }

    public void setDate(Date val) {
        this.date = val;
    }

    public void setAddress(String val) {
        this.address = val;
    }

    public void setLongitude(long val) {
        this.longitude = val;
    }

    public void setLatitude(long val) {
        this.latitude = val;
    }

    @Override
    public String getObjectId() {
        return "ProfGeoLocation";
    }

    @Override
    public void internalize(int version, DataInputStream stream) throws IOException {
        setLatitude(stream.readLong());
        setLongitude(stream.readLong());
        // Rebuilds the date from its millisecond count, so the restored Date equals the written
        // one to the millisecond.
        setDate(new Date(stream.readLong()));
        setAddress(ClassRegistry.readString(stream));
    }
}
