/*
 * Notification subject in the core ResultCallback stream format. externalize writes the id as a
 * long followed by the name through ClassRegistry, and internalize reads them back in that order,
 * ignoring the version argument. category and sequence are set only by the four-argument
 * constructor and are not written.
 */
package app.notification;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import core.ClassRegistry;
import core.ResultCallback;

public class NotificationSubject implements ResultCallback {

    private Long subjectId;
    private String subjectName;
    private String category;
    private Long sequence;

    public NotificationSubject(){

    }

    public Long getSubjectId(){
        return this.subjectId;
    }

    @Override
    public void externalize(DataOutputStream output) throws IOException{
        // subjectId is unboxed here, so it must be set first or writeLong throws
        // NullPointerException.
        output.writeLong(getSubjectId());
        ClassRegistry.writeString(getSubjectName(), output);
    }

    public String getSubjectName(){
        return this.subjectName;
    }

    public void setSubjectId(Long subjectId){
        this.subjectId = subjectId;
    }

    public void setSubjectName(String subjectName){
        this.subjectName = subjectName;
    }

    @Override
    public String getObjectId(){
        return "NotificationSubject";
    }

    @Override
    public void internalize(int version, DataInputStream input) throws IOException {
        setSubjectId(input.readLong());
        setSubjectName(ClassRegistry.readString(input));
    }

    @Override
    public int getVersion(){
        return 1;
    }

    public NotificationSubject(Long subjectId, String subjectName, String category, Long sequence){
        this.subjectId = subjectId;
        this.subjectName = subjectName;
        this.category = category;
        this.sequence = sequence;
    }

}
