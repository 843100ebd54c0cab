/*
 * Notification user whose only state, the name, travels as a single ClassRegistry string, tagged
 * "NotificationUser" at format version 1.
 */
package app.notification;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import core.ClassRegistry;
import core.ResultCallback;

public class NotificationUser implements ResultCallback {

    private String userName;

    public NotificationUser(){

    }

    public String getUserName(){
        return this.userName;
    }

    @Override
    public void externalize(DataOutputStream output) throws IOException{
        ClassRegistry.writeString(getUserName(), output);
    }

    public void setUserName(String userName){
        this.userName = userName;
    }

    @Override
    public int getVersion(){
        return 1;
    }

    @Override
    public String getObjectId(){
        return "NotificationUser";
    }

    @Override
    public void internalize(int version, DataInputStream input) throws IOException {
        // Reads exactly what externalize writes, so the two must change together.
        setUserName(ClassRegistry.readString(input));
    }

    public NotificationUser(String userName){
        this.userName = userName;
    }
}
