/*
 * Stores one message as a row of the MessageModule table through the activeandroid base class,
 * whose columns come from the annotated fields. The overridden save writes every column itself as
 * text, while updateRead and deleteMessage reach the database through the LocalDatabaseManager
 * held by the application context. Deletion matches rows by sort and content, and NoticeModule
 * marks messages read by matching their recordId.
 */
package com.selnotro.cube.modules;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.activeandroid.ActiveRecordBase;
import com.activeandroid.Application;
import com.activeandroid.LocalDatabaseManager;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

/**
 * Message entity, including content, sorting, date, and read status
 *
 */
@Table(name = "MessageModule")
public class MessageModule extends ActiveRecordBase<MessageModule> {
    /**
     * The base class keeps this context; updateRead and deleteMessage cast its application context
     * to the library's Application, so it must come from an app using that class.
     */
    public MessageModule(Context context) {
        super(context);
    }

    @Column
    private String msgContent;// the content of the message
    @Column
    private String msgTime;// the time of the message

    @Column
    private String msgSort;// the sort of the message

    @Column
    private Boolean msgRead;// the read status of message

    @Column
    private Boolean msgSelected;

    public Boolean getMsgSelected() {
        return msgSelected;
    }

    public void setMsgSelected(Boolean msgSelected) {
        this.msgSelected = msgSelected;
    }

    public Boolean getMsgEditable() {
        return msgEditable;
    }

    public void setMsgEditable(Boolean msgEditable) {
        this.msgEditable = msgEditable;
    }

    @Column
    private Boolean msgEditable;

    public String getMsgDate() {
        return msgDate;
    }

    public void setMsgDate(String msgDate) {
        this.msgDate = msgDate;
    }

    @Column
    private String msgDate;

    public String getWarningId() {
        return warningId;
    }

    public void setWarningId(String warningId) {
        this.warningId = warningId;
    }

    @Column
    private String warningId;

    /**
     * Link to a notice: NoticeModule.updateNotice marks every message read whose stored recordId
     * equals the notice's.
     */
    @Column
    private String recordId;

    public String getRecordId() {
        return recordId;
    }

    public void setRecordId(String recordId) {
        this.recordId = recordId;
    }

    public String getMsgContent() {
        return msgContent;
    }

    public void setMsgContent(String msgContent) {
        this.msgContent = msgContent;
    }

    public String getMsgTime() {
        return msgTime;
    }

    public void setMsgTime(String msgTime) {
        this.msgTime = msgTime;
    }

    public String getMsgSort() {
        return msgSort;
    }

    public void setMsgSort(String msgSort) {
        this.msgSort = msgSort;
    }

    public Boolean getMsgRead() {
        return msgRead;
    }

    public void setMsgRead(Boolean msgRead) {
        this.msgRead = msgRead;
    }

    // Update all message reading status to read
    public void updateRead() {
        // Marks every unread MessageModule row (save stores msgRead as 'false', the ORM as '0'), not
        // only this record. Afterwards only this instance's flag is set, and it is not saved.
        LocalDatabaseManager localDatabaseManager = ((Application) super.getContext().getApplicationContext()).getLocalDataBaseManager();
        SQLiteDatabase db = localDatabaseManager.getDB();
        String sql = "update MessageModule set msgRead=1" + " where msgRead='false' or msgRead='0'";
        db.execSQL(sql);
        setMsgRead(true);
    }

    /**
     * Runs a plain insert instead of the base save, so each call adds a new row whether or not
     * this record was stored before. Every value is bound through String.valueOf, so a null field
     * is stored as the text "null" and a Boolean as "true" or "false"; for example a null msgRead
     * is written as "null", which the filter in updateRead does not match.
     */
    @Override
    public void save(SQLiteDatabase db) {
        // saveCount is static, so it counts saves across all instances and threads.
        Log.i(">>>>>>>saveTag", saveCount++ + "" + Thread.currentThread().getName());
        // The nine columns here and the nine values below are in the same order; adding a column
        // means extending both lists together.
        String sql = "insert into MessageModule(msgContent,recordId,msgTime,msgDate,warningId,msgSort,msgRead,msgSelected,msgEditable" +
                ")values(?,?,?,?,?,?,?,?,?)";
        db.execSQL(sql, new Object[] { String.valueOf(getMsgContent()), String.valueOf(getRecordId()),
                String.valueOf(getMsgTime()), String.valueOf(getMsgDate()), String.valueOf(getWarningId()),
                String.valueOf(getMsgSort()), String.valueOf(getMsgRead()), String.valueOf(getMsgSelected()),
                String.valueOf(getMsgEditable()) });
    }

    static int saveCount = 0;

    /*
	 *  delete the message entity
	 */
    public void deleteMessage() {
        // The database is looked up from the application on each call rather than kept on the
        // entity.
        LocalDatabaseManager localDatabaseManager = ((Application) super.getContext().getApplicationContext()).getLocalDataBaseManager();
        SQLiteDatabase db = localDatabaseManager.getDB();
        String sort = this.getMsgSort();
        String content = this.getMsgContent();
        String sql = "delete from MessageModule where msgSort=? and msgContent=?";
        // Every row with this sort and content is deleted, not only this record; a null sort or
        // content is compared as the text "null".
        db.execSQL(sql, new Object[] { String.valueOf(sort), String.valueOf(content) });
    }
}
