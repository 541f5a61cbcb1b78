/*
 * Push command that, when run, downloads downloadUrl to fileName silently on a shared thread pool.
 * It goes through a Parcel with the base fields first, then downloadUrl and fileName. A command
 * rebuilt by CREATOR has no Context, so setContext must be called before execute.
 */
package com.selnotro.push.cubeparser.type.cmd;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.selnotro.cube.modules.task.DownloadFileAsyncTask;
import com.selnotro.cube.modules.task.ThreadPlatformUtils;
import com.selnotro.cube.util.PushUtil;

public class DownloadCommand extends Command {

    public static final Parcelable.Creator<DownloadCommand> CREATOR = new Parcelable.Creator<DownloadCommand>() {

        @Override
        public DownloadCommand createFromParcel(Parcel source) {
            // A Context cannot be put in a Parcel, so it is left null here and must be supplied
            // later through setContext.
            return new DownloadCommand(source, null);
        }

        @Override
        public DownloadCommand[] newArray(int size) {
            return new DownloadCommand[size];
        }

    };

    private String downloadUrl = null;
    private String fileName = null;
    private Context context = null;

    public DownloadCommand(String cmd, String recordId) {
        super(cmd, recordId);
    }

    public DownloadCommand(String cmd, String recordId, String downloadUrl, String fileName) {
        super(cmd, recordId);
        this.downloadUrl = downloadUrl;
        this.fileName = fileName;
    }

    public DownloadCommand() {

    }

    /**
     * Reads the base fields through super first, then the two download fields, matching the order
     * in which writeToParcel writes them.
     */
    public DownloadCommand(Parcel source, Context context) {
        super(source);
        downloadUrl = source.readString();
        fileName = source.readString();
        this.context = context;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(downloadUrl);
        dest.writeString(fileName);
    }

    /**
     * Builds a task whose overrides only delegate to the base behaviour and turns off its progress
     * dialog. It then hands the task to the pool with the URL, the file name, the literal "SDCARD"
     * and the package name. The context must be non-null here, or getPackageName throws
     * NullPointerException.
     */
    @Override
    public void execute() {
        DownloadFileAsyncTask task = new DownloadFileAsyncTask(context) {

            @Override
            public void doPreExecuteWithoutDialog() {
                super.doPreExecuteWithoutDialog();
            }

            @Override
            protected void doPostExecute(String result) {
                super.doPostExecute(result);
            }

            @Override
            protected void doHttpFail(Exception e) {
                super.doHttpFail(e);
            }
        };
        // 静默操作
        task.setNeedProgressDialog(false);
        task.setShowProgressDialog(false);
        // 使用线程池
        ThreadPlatformUtils.executeByPlatform(task, PushUtil.getPool(), downloadUrl, fileName, "SDCARD",
                this.context.getPackageName());
    }

    @Override
    public void setContext(Context context) {
        this.context = context;
    }

}
