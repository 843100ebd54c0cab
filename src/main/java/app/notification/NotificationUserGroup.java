/*
 * Notification group written as its id, a long, then its name via ClassRegistry; internalize reads
 * them back in that order. getName and getId return the same values as getGroupName and
 * getGroupId.
 */
package app.notification;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import core.ClassRegistry;
import core.ResultCallback;

public class NotificationUserGroup implements ResultCallback {

    /**
     * A primitive long, so it defaults to 0, and a null Long given to setGroupId or the
     * two-argument constructor throws NullPointerException on unboxing.
     */
    private long groupId;
    private String groupName;

    public NotificationUserGroup(){

    }

    public Long getGroupId(){
        return this.groupId;
    }

    @Override
    public void externalize(DataOutputStream outputStream) throws IOException{
        outputStream.writeLong(getGroupId());
        ClassRegistry.writeString(getGroupName(), outputStream);
    }

    public String getGroupName(){
        return this.groupName;
    }

    public void setGroupId(Long groupId){
        this.groupId = groupId;
    }

    public void setGroupName(String groupName){
        this.groupName = groupName;
    }

    @Override
    public String getObjectId(){
        return "NotificationUserGroup";
    }

    @Override
    public void internalize(int version, DataInputStream inputStream) throws IOException{
        setGroupId(inputStream.readLong());
        setGroupName(ClassRegistry.readString(inputStream));
    }

    @Override
    public int getVersion(){
        return 1;
    }

    public NotificationUserGroup(Long groupId, String groupName){
        this.groupId = groupId;
        this.groupName = groupName;
    }

    public String getName(){
        return getGroupName();
    }

    public Long getId(){
        return getGroupId();
    }

}
