/*
 * Push command with no data beyond the base fields; running it asks the application object to
 * reset. It is written to and read from a Parcel exactly as the base Command is.
 */
package com.selnotro.push.cubeparser.type.cmd;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.activeandroid.Application;

public class ResetCommand extends Command {

    private Context context = null;

    public static final Parcelable.Creator<ResetCommand> CREATOR = new Parcelable.Creator<ResetCommand>() {

        @Override
        public ResetCommand createFromParcel(Parcel source) {
            // The Context is not in the Parcel; callers must set it before execute.
            return new ResetCommand(source, null);
        }

        @Override
        public ResetCommand[] newArray(int size) {
            return new ResetCommand[size];
        }
    };

    public ResetCommand(String cmd, String recordId) {
        super(cmd, recordId);
    }

    public ResetCommand() {

    }

    public ResetCommand(Parcel source, Context context) {
        super(source);
        this.context = context;
    }

    /**
     * Needs a Context whose application context is the activeandroid Application subclass, or the
     * cast throws ClassCastException. A null context throws NullPointerException.
     */
    @Override
    public void execute() {
        ((Application) context.getApplicationContext()).reset();
    }

    @Override
    public void setContext(Context context) {
        this.context = context;
    }
}
