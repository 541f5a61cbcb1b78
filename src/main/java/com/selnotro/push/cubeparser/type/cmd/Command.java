/*
 * Base for push commands that carry a command string and a record id and are passed around as a
 * Parcel. Subclasses add their own fields after these and supply execute and setContext.
 */
package com.selnotro.push.cubeparser.type.cmd;

import android.content.Context;
import android.os.Parcel;

import com.selnotro.push.cubeparser.type.PushModule;

public abstract class Command extends PushModule {

    private String command = null;
    private String recordId = null;

    /**
     * Writes startTime, then command, then recordId. The Parcel constructor reads them back in
     * this order, so subclasses must write their extra fields only after calling this.
     */
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(startTime);
        dest.writeString(command);
        dest.writeString(recordId);
    }

    public Command() {

    }

    public Command(String cmd, String recordId) {
        this.command = cmd;
        this.recordId = recordId;
    }

    public Command(Parcel source) {
        startTime = source.readLong();
        command = source.readString();
        recordId = source.readString();
    }

    public String getRecordId() {
        return recordId;
    }

    public void setRecordId(String recordId) {
        this.recordId = recordId;
    }

    public String getCommand() {
        return command;
    }

    public void setCommand(String command) {
        this.command = command;
    }

    public abstract void execute();

    public abstract void setContext(Context context);

}
