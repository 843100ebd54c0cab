/*
 * Carries a latitude, longitude and accuracy as strings and writes them to a stream through
 * ClassRegistry; getObjectId and getVersion name the stored type. internalize ignores the version
 * and reads the three strings back in the order externalize writes them, so the two methods must
 * change together.
 */
package app.model;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import core.ClassRegistry;
import core.ResultCallback;

public class PatientGeoLocation implements ResultCallback {
	
	private String latitude;
	private String longitude;
	private String accuracy;
	public String getAccuracy() {
		return accuracy;
	}
	
	@Override
	public void externalize(DataOutputStream dataOutputStream) throws IOException {
		ClassRegistry.writeString(getLatitude(), dataOutputStream);
		ClassRegistry.writeString(getLongitude(), dataOutputStream);
		ClassRegistry.writeString(getAccuracy(), dataOutputStream);
	}
	
	public String getLatitude() {
		return latitude;
	}
	
	@Override
	public int getVersion() {
		return 1;
	}
	
	public String getLongitude() {
		return longitude;
	}
	
	public void setAccuracy(String accuracy) {
		this.accuracy = accuracy;
	}
	
	public void setLatitude(String latitude) {
		this.latitude = latitude;
	}
	
	public void setLongitude(String longitude) {
		this.longitude = longitude;
	}
	
	@Override
	public String getObjectId() {
		return "TDsetPatientGeoLocation";
	}
	
	@Override
	public void internalize(int version, DataInputStream dataInputStream) throws IOException {
		// Same order as externalize; reordering either side swaps the values on read.
		setLatitude(ClassRegistry.readString(dataInputStream));
		setLongitude(ClassRegistry.readString(dataInputStream));
		setAccuracy(ClassRegistry.readString(dataInputStream));
	}

}
