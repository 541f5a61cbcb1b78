/*
 * Stores one notice as a row of the NoticeModule table through the activeandroid base class,
 * written by the base save. Marking read and deleting act on rows matched by date, title and
 * content rather than a row id, so identical notices change together. Marking a notice read also
 * marks messages that share its recordId, which is how the two tables are tied.
 */
package com.selnotro.cube.modules;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.activeandroid.ActiveRecordBase;
import com.activeandroid.Application;
import com.activeandroid.LocalDatabaseManager;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

/**
 * Notification entity, including the record id, title, date, content, read and editable marks
 *
 */
@Table(name = "NoticeModule")
public class NoticeModule extends ActiveRecordBase<NoticeModule> {

    /**
     * The base class keeps this context; updateNotice and deleteNotice cast its application
     * context to the library's Application, so it must come from an app using that class.
     */
    public NoticeModule(Context context) {
        super(context);
    }

    // Notice title
    @Column
    private String title;

    public String getRecordId() {
        return recordId;
    }

    public void setRecordId(String recordId) {
        this.recordId = recordId;
    }

    // Date
    @Column
    private String date;

    // Content
    @Column
    private String content;

    //ID
    @Column
    private String recordId;

    public Boolean getSelected() {
        return selected;
    }

    public void setSelected(Boolean selected) {
        this.selected = selected;
    }

    @Column
    private Boolean selected;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    // Read mark
    @Column
    private Boolean isRead;

    public Boolean getIsRead() {
        return isRead;
    }

    public void setIsRead(Boolean isRead) {
        this.isRead = isRead;
    }

    public Boolean getEditable() {
        return editable;
    }

    public void setEditable(Boolean editable) {
        this.editable = editable;
    }

    // Editable marker
    @Column
    private Boolean editable;

    @Column
    private String sort;

    public String getSort() {
        return sort;
    }

    public void setSort(String sort) {
        this.sort = sort;
    }

    @Column
    private String identify;


    public String getIdentify() {
        return identify;
    }

    public void setIdentify(String identify) {
        this.identify = identify;
    }

    @Column
    private String attachment;


    public String getAttachment() {
        return attachment;
    }

    public void setAttachment(String attachment) {
        this.attachment = attachment;
    }

    /**
     * Delegates unchanged, so unlike MessageModule, notices are written by the base class's own
     * save.
     */
    @Override
    public void save() {
        super.save();
    }

    /**
     * Update the notification status
     */
    public void updateNotice() {
        LocalDatabaseManager localDatabaseManager = ((Application) super.getContext().getApplicationContext()).getLocalDataBaseManager();
        SQLiteDatabase db = localDatabaseManager.getDB();
        String date = this.getDate();
        String content = this.getContent();
        String title = this.getTitle();
        // Binding through String.valueOf turns a null date, title or content into the text "null",
        // so such a notice only matches rows holding that text.
        String sql = "update NoticeModule set isRead=1 where date=? and title=? and content=?";
        db.execSQL(sql, new Object[] { String.valueOf(date), String.valueOf(title), String.valueOf(content) });
        // Second statement of the same call: messages whose recordId equals this notice's are
        // marked read, e.g. recordId "r7" marks every message saved with recordId "r7"; a null
        // recordId matches messages that MessageModule.save stored as "null".
        sql = "update MessageModule set msgRead=1" + " where recordId=?";
        db.execSQL(sql, new Object[] { String.valueOf(this.getRecordId()) });
    }

    /**
     * delete particular notification
     */
    public void deleteNotice() {
        LocalDatabaseManager localDatabaseManager = ((Application) super.getContext().getApplicationContext()).getLocalDataBaseManager();
        SQLiteDatabase db = localDatabaseManager.getDB();
        String date = this.getDate();
        String content = this.getContent();
        String title = this.getTitle();
        String sql = "delete from NoticeModule where date=? and title=? and content=?";
        // Only notice rows are removed; messages sharing this notice's recordId stay in their
        // table.
        db.execSQL(sql, new Object[] { String.valueOf(date), String.valueOf(title), String.valueOf(content) });
    }
}
